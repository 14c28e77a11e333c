/*
 * Shows a list of Book items, each row built from item_other_book with its cover image and title.
 * getItem returns null, so a caller must take the Book from its own list by position.
 */
package com.dortara.momo.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dortara.momo.R;
import com.dortara.momo.model.my.Book;

import java.util.List;

public class OtherBookAdapter extends BaseAdapter {

    private Context context;
    private List<Book> books;

    public OtherBookAdapter(Context context, List<Book> books) {
        this.context = context;
        this.books = books;
    }

    @Override
    public int getCount() {
        return books.size();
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
        View view = View.inflate(context, R.layout.item_other_book, null);
        Book book = books.get(position);

        ImageView imageView = view.findViewById(R.id.img);
        TextView nameView = view.findViewById(R.id.tv_name);

        // book_default is both the placeholder while the cover loads and the image shown when
        // loading fails.
        Glide.with(context).load(book.getImage())
                .placeholder(R.drawable.book_default)
                .error(R.drawable.book_default)
                .into(imageView);
        nameView.setText(book.getBook());

        return view;
    }
}
