/*
 * Renders search results, each row showing a Book's cover, title, intro, author, serial status and
 * first category. Unlike the plain adapters, it reuses recycled rows and keeps their looked-up
 * views in a SearchViewHolder stored as the view's tag.
 */
package com.dortara.momo.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dortara.momo.R;
import com.dortara.momo.model.my.Book;

import java.util.List;

public class SearchResultAdapter extends BaseAdapter {

    private Context context;
    private List<Book> books;

    public SearchResultAdapter(Context context, List<Book> books) {
        this.context = context;
        this.books = books;
    }

    @Override
    public int getCount() {
        return books.size();
    }

    @Override
    public Object getItem(int position) {
        return books.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchViewHolder holder;
        // A recycled row carries its holder in the tag, so findViewById runs only once for each
        // inflated row.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_search_result, null);
            holder = new SearchViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (SearchViewHolder) convertView.getTag();
        }

        Book book = books.get(position);
        // Every field is set on every call, because a recycled row still shows the previous book's
        // values.
        Glide.with(context).load(book.getImage())
                .placeholder(R.drawable.book_default)
                .error(R.drawable.book_default)
                .into(holder.cover);
        holder.titleView.setText(book.getBook());
        holder.introView.setText(book.getIntro());
        holder.authorView.setText(book.getAuthor());
        // Only "0" and "1" have a status text; any other status shows none.
        if ("0".equals(book.getStatus())) {
            holder.statusView.setText("连载");
        } else if ("1".equals(book.getStatus())) {
            holder.statusView.setText("完结");
        } else {
            holder.statusView.setText("");
        }
        // An empty or null category shows "其它" (other). Otherwise only the text before the first
        // comma is shown, so "a,b" shows "a".
        if (TextUtils.isEmpty(book.getCategory())) {
            holder.categoryView.setText("其它");
        } else {
            holder.categoryView.setText(book.getCategory().split(",")[0]);
        }

        return convertView;
    }

    class SearchViewHolder {
        ImageView cover;
        TextView titleView;
        TextView introView;
        TextView authorView;
        TextView statusView;
        TextView categoryView;

        public SearchViewHolder(View view) {
            // With a null view, every field stays null.
            if (view == null) return;
            cover = view.findViewById(R.id.image);
            titleView = view.findViewById(R.id.tv_book);
            introView = view.findViewById(R.id.tv_intro);
            authorView = view.findViewById(R.id.tv_author);
            statusView = view.findViewById(R.id.tv_status);
            categoryView = view.findViewById(R.id.tv_category);
        }
    }
}
