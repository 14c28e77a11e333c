/*
 * Shows selectable category chips built from maps, each holding a "name" text and a "check" flag.
 * Checked chips get white text on the checked background; the others get coloured text on the
 * normal background.
 */
package com.dortara.momo.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dortara.momo.R;

import java.util.List;
import java.util.Map;

public class ChooseCategoryAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, Object>> items;

    public ChooseCategoryAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = View.inflate(context, R.layout.item_choose_category, null);
        Map<String, Object> item = items.get(position);
        TextView nameView = view.findViewById(R.id.tv_name);

        nameView.setText((String) item.get("name"));
        // Unboxing requires each map to hold a Boolean under "check"; a missing key gives null and
        // a NullPointerException. A changed selection only shows after the caller updates the map
        // and calls notifyDataSetChanged.
        boolean check = (Boolean) item.get("check");
        if (check) {
            nameView.setTextColor(Color.WHITE);
            nameView.setBackgroundResource(R.drawable.select_category_checked);
        } else {
            nameView.setTextColor(Color.parseColor("#6978E6"));
            nameView.setBackgroundResource(R.drawable.select_category_normal);
        }

        return view;
    }
}
