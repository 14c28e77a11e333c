/*
 * Builds the chapter index for the reader: each TxtChapter title goes through
 * ChapterTitleUtils.formatTitle, and the chapter at selectedIndex is highlighted.
 */
package com.dortara.momo.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dortara.momo.R;
import com.dortara.momo.utils.ChapterTitleUtils;
import com.dortara.momo.widgets.page.TxtChapter;

import java.util.List;

public class ReaderChapterAdapter extends BaseAdapter {

    private Context context;
    private List<TxtChapter> chapters;
    private int selectedIndex = 0;

    public ReaderChapterAdapter(Context context, List<TxtChapter> chapters) {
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
        // The position doubles as the item id, matching getItem, which returns the chapter at that
        // position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = View.inflate(context, R.layout.item_chapter, null);
        TxtChapter chapter = chapters.get(position);
        TextView nameView = view.findViewById(R.id.tv_name);

        // The row shows the title after formatTitle with this context, not the raw stored title.
        nameView.setText(ChapterTitleUtils.formatTitle(chapter.getTitle(), context));
        // Only the row whose position equals selectedIndex gets the highlight colour.
        // setSelectedIndex redraws every row, so the old highlight is cleared.
        if (selectedIndex == position) {
            nameView.setTextColor(Color.parseColor("#FC6D5E"));
        } else {
            nameView.setTextColor(Color.parseColor("#333333"));
        }

        return view;
    }
}
