package com.cyvelor.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cyvelor.widget.greendroid.Item;
import com.cyvelor.widget.greendroid.ItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter of Items: each row's view is made by its item and filled from it.
 */
public class ItemAdapter extends BaseAdapter {

    private Context mContext;
    private List<Item> mItems = new ArrayList<Item>();

    public ItemAdapter(Context context) {
        mContext = context;
    }

    /**
     * Adds an item at the end; the caller calls notifyDataSetChanged.
     */
    public void add(Item item) {
        mItems.add(item);
    }

    public int getCount() {
        return mItems.size();
    }

    public Item getItem(int position) {
        return mItems.get(position);
    }

    public long getItemId(int position) {
        // The id is the position; since items are only added at the end, earlier ids never change.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // A disabled item's row cannot be clicked or selected in the list.
        return getItem(position).enabled;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = getItem(position);
        // Every row view must implement ItemView for this cast.
        ItemView cell = (ItemView) convertView;
        // a recycled row is reused only when it shows this kind of item
        if (cell == null || !cell.matchItem(item)) {
            cell = item.newView(mContext, parent);
            // prepareItemView runs once per new view, setObject on every bind.
            cell.prepareItemView();
        }
        cell.setObject(item);
        return (View) cell;
    }
}
