package dralador.messages;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactLookup
{

    // Checks whether a contact with the given name exists
    public boolean contactExists(Context context,String name)
    {
        try {
            // The contacts table URI:
            Uri contacts = ContactsContract.Contacts.CONTENT_URI;
            // Columns:
            String[] projection = new String[]
                    {
                            ContactsContract.Contacts.DISPLAY_NAME
                    };
            // Selection: by name
            String selection = ContactsContract.Contacts.DISPLAY_NAME +
                    " = ?";
            String[] selectionArgs = new String[]
                    {
                            name
                    };
            // Query the contacts:
            Cursor cursor = context.getContentResolver().query(
                    contacts, // Table to query
                    projection, // Columns to return
                    selection, // Selection
                    selectionArgs, // Selection arguments
                    null); // Sort order

            if (cursor == null)
                return false;

            try {
                // Step through the results:
                while (cursor.moveToNext())
                {
                    // Index of the name column:
                    int columnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                    // That column's value in this row:
                    String displayName = cursor.getString(columnIndex);
                    if (displayName.equals(name))
                        return true; // This is the contact
                }
                return false; // No such contact
            } finally {
                cursor.close();
            }
        }
        catch (Exception e)
        {
            return true; // On an error the contact counts as existing
        }
    }

}
