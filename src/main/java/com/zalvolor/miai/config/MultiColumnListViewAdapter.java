/*
 * Feeds a list view from a list of string maps, one row per map. getView inflates the row layout
 * only when no recycled view is offered, then fills the row's three text views from the map's
 * "First", "Second" and "Third" keys. getCount and getItem read the list directly, and an item's
 * position doubles as its id.
 */
package com.zalvolor.miai.config;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvolor.miai.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows each config entry as one row of three columns: the map's "First" (name), "Second"
 * (category) and "Third" (url) values.
 */
public class MultiColumnListViewAdapter extends BaseAdapter {
    ArrayList<HashMap<String, String>> list;
    Activity activity;

    public MultiColumnListViewAdapter(Context context, Activity activity, ArrayList<HashMap<String, String>> list) {
        this.activity = activity;
        // The list is kept by reference, so getCount and getView read its current contents, not a
        // snapshot.
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row keeps its old texts until the three setText calls below overwrite
            // them. So every column must be set on every call, even when a value is null.
            convertView = activity.getLayoutInflater().inflate(R.layout.multicol_list_row, parent, false);
        }
        HashMap<String, String> row = list.get(position);
        ((TextView) convertView.findViewById(R.id.col_name)).setText(row.get("First"));
        ((TextView) convertView.findViewById(R.id.col_category)).setText(row.get("Second"));
        ((TextView) convertView.findViewById(R.id.col_url)).setText(row.get("Third"));
        return convertView;
    }
}
