package dralador.messages;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactLookup
{

    // Проверяет, есть ли контакт с указанным именем
    public boolean contactExists(Context context,String name)
    {
        try {
            // Формируем Uri таблицы контактов:
            Uri contacts = ContactsContract.Contacts.CONTENT_URI;
            // Список колонок:
            String[] projection = new String[]
                    {
                            ContactsContract.Contacts.DISPLAY_NAME
                    };
            // Задаем условие выборки - по имени:
            String selection = ContactsContract.Contacts.DISPLAY_NAME +
                    " = ?";
            String[] selectionArgs = new String[]
                    {
                            name
                    };
            // Выполняем запрос к контактам:
            Cursor cursor = context.getContentResolver().query(
                    contacts, // Таблица для запроса
                    projection, // Столбцы для выборки
                    selection, // Условия выборки
                    selectionArgs, // Значения для условий
                    null); // Порядок сортировки

            if (cursor == null)
                return false;

            try {
                // Стандартный код перехода по результату:
                while (cursor.moveToNext())
                {
                    // Узнаем номер поля с именем:
                    int columnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                    // Выбираем из курсора содержимое этого поля:
                    String displayName = cursor.getString(columnIndex);
                    if (displayName.equals(name))
                        return true; // Это нужный нам контакт
                }
                return false; // Контакт не найден
            } finally {
                cursor.close();
            }
        }
        catch (Exception e)
        {
            return true; // При ошибке считаем, что контакт есть
        }
    }

}
