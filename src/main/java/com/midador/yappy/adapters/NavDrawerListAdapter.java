/*
 * Supplies the navigation drawer's rows from a list of items. Each row comes from one layout and
 * is filled with the item's icon resource and title. Row views passed back for reuse are refilled
 * rather than inflated again, and an item's position doubles as its id.
 */
package com.midador.yappy.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.midador.endlessjabber.R;
import com.midador.yappy.utilities.NavDrawerItem;

import java.util.ArrayList;

/**
 * Rows of the navigation drawer (icon and title), in the order of the given list.
 */
public class NavDrawerListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<NavDrawerItem> navDrawerItems;

    public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems) {
        this.context = context;
        this.navDrawerItems = navDrawerItems;
    }

    @Override
    public int getCount() {
        return navDrawerItems.size();
    }

    @Override
    public Object getItem(int position) {
        return navDrawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Because the id is the position, an item's id changes whenever the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing false keeps the new row detached. The list view attaches the returned row
            // itself, while parent still supplies its layout params.
            convertView = inflater.inflate(R.layout.list_item_nav_drawer, parent, false);
        }

        ImageView icon = convertView.findViewById(R.id.navIcon);
        TextView title = convertView.findViewById(R.id.navTitle);

        // A reused row still shows an earlier item, so both views are always overwritten here.
        NavDrawerItem item = navDrawerItems.get(position);
        icon.setImageResource(item.getIcon());
        title.setText(item.getTitle());

        return convertView;
    }
}
