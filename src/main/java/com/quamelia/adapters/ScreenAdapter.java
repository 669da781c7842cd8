/*
 * Shows a page's items as rows of the platform's one-line list item, each with its element's title
 * in the app's list text colour.
 */
package com.quamelia.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quamelia.R;
import com.quamelia.entity.ScreenElement;

import java.util.List;

// Lists a page's items by title
public class ScreenAdapter extends ArrayAdapter<ScreenElement> {

    public ScreenAdapter(Context context, List<ScreenElement> screenElements) {
        super(context, android.R.layout.simple_list_item_1, screenElements);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row layout's root is a TextView, so the cast holds; the base class fills it with the
        // item's toString, which the title then replaces.
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setText(getItem(position).getTitle());
        row.setTextColor(ContextCompat.getColor(getContext(), R.color.list_view_text_color));
        return row;
    }
}
