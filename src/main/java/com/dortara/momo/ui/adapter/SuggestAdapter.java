/*
 * Lists search suggestions, each row showing only the suggested book's title from item_suggest.
 * getItem returns null, so a click handler must take the Suggest from the list by position.
 */
package com.dortara.momo.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dortara.momo.R;
import com.dortara.momo.model.my.Suggest;

import java.util.List;

public class SuggestAdapter extends BaseAdapter {

    private Context context;
    private List<Suggest> suggests;

    public SuggestAdapter(Context context, List<Suggest> suggests) {
        this.context = context;
        this.suggests = suggests;
    }

    @Override
    public int getCount() {
        return suggests.size();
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
        View view = View.inflate(context, R.layout.item_suggest, null);
        Suggest suggest = suggests.get(position);

        TextView nameView = view.findViewById(R.id.tv_name);
        // Only the book title is shown; the Suggest's other fields are not read.
        nameView.setText(suggest.getBook());

        return view;
    }
}
