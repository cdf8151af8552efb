/*
 * Supplies Spinner rows that pair an icon resource with a text, both taken by index from two
 * parallel arrays given to the constructor. The row count comes from the image array alone, so the
 * text array must be at least as long.
 */
package dralador.messages.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dralador.messages.R;

public class IconSpinnerAdapter extends BaseAdapter {
    int[] images;
    String[] texts;
    LayoutInflater inflater;

    public IconSpinnerAdapter(Context context, int[] images, String[] texts) {
        this.images = images;
        this.texts = texts;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return images.length;
    }

    /**
     * Returns null here and id 0 below for every row, so callers must identify the selection by
     * its position.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        // Inflates a new row on every call; the recycled view passed in is not reused.
        view = inflater.inflate(R.layout.spinner_min_layout, null);
        ImageView icon = view.findViewById(R.id.imageView);
        TextView names = view.findViewById(R.id.textView);
        icon.setImageResource(images[i]);
        names.setText(texts[i]);
        return view;
    }
}
