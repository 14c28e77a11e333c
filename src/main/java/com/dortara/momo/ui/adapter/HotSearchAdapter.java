/*
 * Shows a ranked list of hot search keywords, numbering each row from 1 and tinting the number's
 * background by rank. The list holds plain strings, and getItem and getItemId return no data, so
 * callers read the keyword from the list by position.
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

public class HotSearchAdapter extends BaseAdapter {

    private Context context;
    private List<String> keywords;

    public HotSearchAdapter(Context context, List<String> keywords) {
        this.context = context;
        this.keywords = keywords;
    }

    @Override
    public int getCount() {
        return keywords.size();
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
        View view = View.inflate(context, R.layout.item_hot_search, null);

        TextView numView = view.findViewById(R.id.tv_num);
        TextView nameView = view.findViewById(R.id.tv_name);
        // The rank is the position plus one, so the first keyword shows "1" and the tenth shows
        // "10".
        numView.setText("" + (position + 1));
        nameView.setText(keywords.get(position));

        // The first three ranks each get their own colour; every rank from 4 on shares one colour.
        if (position == 0) {
            numView.setBackgroundColor(Color.parseColor("#F27654"));
        } else if (position == 1) {
            numView.setBackgroundColor(Color.parseColor("#FF9783"));
        } else if (position == 2) {
            numView.setBackgroundColor(Color.parseColor("#FFB3A9"));
        } else {
            numView.setBackgroundColor(Color.parseColor("#D0D0D0"));
        }
        return view;
    }
}
