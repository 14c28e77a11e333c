/*
 * Lists a book's chapters by name, drawing the chapter at selectedIndex in a highlight colour and
 * the rest in a plain one. setSelectedIndex moves the highlight and redraws the list.
 */
package com.dortara.momo.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dortara.momo.R;
import com.dortara.momo.model.bean.Chapter;

import java.util.List;

public class ChapterAdapter extends BaseAdapter {

    private Context context;
    private List<Chapter> chapters;
    /**
     * Starts at 0, so the first chapter is highlighted until setSelectedIndex is called; an index
     * outside the list highlights no row.
     */
    private int selectedIndex = 0;

    public ChapterAdapter(Context context, List<Chapter> chapters) {
        this.context = context;
        this.chapters = chapters;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return chapters.size();
    }

    @Override
    public Object getItem(int position) {
        return chapters.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id, so ids stay stable only while the list is
        // unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = View.inflate(context, R.layout.item_chapter, null);
        Chapter chapter = chapters.get(position);
        TextView nameView = view.findViewById(R.id.tv_name);

        nameView.setText(chapter.getName());
        if (selectedIndex == position) {
            nameView.setTextColor(Color.parseColor("#FC6D5E"));
        } else {
            nameView.setTextColor(Color.parseColor("#333333"));
        }

        return view;
    }
}
