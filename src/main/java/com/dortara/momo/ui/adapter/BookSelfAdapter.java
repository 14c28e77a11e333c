/*
 * Shows the user's saved books, one row per CollBookBean: the cover loaded with Glide, the title,
 * a status icon and an update marker. In edit mode each row also shows a checkbox whose state is
 * read from the owning BookSelfFragment. setEditMode switches the mode and redraws every row.
 */
package com.dortara.momo.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dortara.momo.R;
import com.dortara.momo.model.bean.CollBookBean;
import com.dortara.momo.ui.fragment.BookSelfFragment;

import java.util.List;

public class BookSelfAdapter extends BaseAdapter {

    private Context context;
    private List<CollBookBean> books;
    /**
     * When true, getView shows the checkbox layout and reads the fragment, so setFragment must be
     * called before edit mode is turned on.
     */
    private boolean editMode;
    private BookSelfFragment fragment;

    public BookSelfAdapter(Context context, List<CollBookBean> books) {
        this.context = context;
        this.books = books;
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * notifyDataSetChanged makes the rows already on screen rebuild with or without the checkbox.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    public void setFragment(BookSelfFragment fragment) {
        this.fragment = fragment;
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
        View view = View.inflate(context, R.layout.item_book_self, null);
        CollBookBean book = books.get(position);
        ImageView imageView = view.findViewById(R.id.image);
        ImageView statusView = view.findViewById(R.id.iv_status);
        ImageView updateView = view.findViewById(R.id.iv_update);
        TextView bookView = view.findViewById(R.id.tv_book);
        RelativeLayout checkedLayout = view.findViewById(R.id.layout_checked);
        ImageView checkedView = view.findViewById(R.id.iv_checked);

        // Glide shows book_default while the cover loads and again if loading fails.
        Glide.with(context).load(book.getImage())
                .placeholder(R.drawable.book_default)
                .error(R.drawable.book_default)
                .into(imageView);
        if (book.isUpdate()) {
            updateView.setVisibility(View.VISIBLE);
        } else {
            updateView.setVisibility(View.GONE);
        }
        // Status "1" picks ico_finish; any other value, null included, picks ico_serial.
        if ("1".equals(book.getStatus())) {
            statusView.setImageResource(R.drawable.ico_finish);
        } else {
            statusView.setImageResource(R.drawable.ico_serial);
        }
        bookView.setText(book.getBook());
        if (editMode) {
            checkedLayout.setVisibility(View.VISIBLE);
            // The selection is looked up by the row's position in the fragment's checked states,
            // so those states must line up with the books list.
            boolean selected = fragment.getCheckedStates().get(position);
            if (selected) {
                checkedView.setImageResource(R.drawable.ico_xuanzhong);
            } else {
                checkedView.setImageResource(R.drawable.ico_weixuan);
            }
        } else {
            checkedLayout.setVisibility(View.GONE);
        }
        return view;
    }
}
