/*
 * Fills a list of categories from maps. Each row shows the Drawable stored under key "img" and the
 * String stored under "name", in a row inflated from item_category on every call.
 */
package com.dortara.momo.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortara.momo.R;

import java.util.List;
import java.util.Map;

public class CategoryAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, Object>> items;

    public CategoryAdapter(Context context, List<Map<String, Object>> items) {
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
        View view = View.inflate(context, R.layout.item_category, null);
        Map<String, Object> item = items.get(position);
        ImageView imageView = view.findViewById(R.id.image);
        TextView nameView = view.findViewById(R.id.tv_name);

        // The map values are cast directly, so "img" must hold a Drawable and "name" must hold a
        // String, or a ClassCastException is thrown.
        imageView.setImageDrawable((Drawable) item.get("img"));
        nameView.setText((String) item.get("name"));

        return view;
    }
}
