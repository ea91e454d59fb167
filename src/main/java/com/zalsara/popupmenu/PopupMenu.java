/*
 * Adapts a fixed array of PopupMenuItem entries to list rows inflated from the custom_popup_menu
 * layout, showing each entry's name and icon. Rows are recycled through a ViewHolder kept in the
 * view tag, so each bind rewrites the text, color and icon for the new position.
 */
package com.zalsara.popupmenu;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsara.speedyuploaderlite.R;

public class PopupMenu extends ArrayAdapter<PopupMenuItem> {
    private LayoutInflater inflater;
    /**
     * The same layout backs both the ArrayAdapter constructor and the inflation in getView.
     */
    private static final int RESOURCE = R.layout.custom_popup_menu;

    public PopupMenu(Context context, PopupMenuItem[] items) {
        super(context, RESOURCE, items);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PopupMenu.ViewHolder holder;
        // A new row is inflated once and its two child views are cached in a holder; a recycled
        // row reuses its cached holder instead of looking the views up again.
        if (convertView == null) {
            convertView = inflater.inflate(RESOURCE, null);
            holder = new PopupMenu.ViewHolder();
            holder.nameTxVw = (TextView) convertView.findViewById(R.id.menuText);
            holder.contextIcon = (ImageView) convertView.findViewById(R.id.contextMenuIcon);
            convertView.setTag(holder);
        } else {
            holder = (PopupMenu.ViewHolder) convertView.getTag();
        }

        PopupMenuItem item = getItem(position);
        if (item == null) {
            Log.e("Test", "Invalid category for position: " + position);
        }
        
        // Color is set on every bind, not only for disabled entries, because a recycled row keeps
        // whatever color its previous item gave it.
        if (!item.getEnabled()) {
       		holder.nameTxVw.setTextColor(Color.rgb(222, 222, 222));
       	} else {
       		holder.nameTxVw.setTextColor(Color.BLACK);
       	}
        
        holder.nameTxVw.setText(item.getName());
        holder.contextIcon.setImageResource(item.getImg());
        return convertView;
    }

    static class ViewHolder {
        TextView nameTxVw;
        ImageView contextIcon;
    }
}
