/*
 * Shows a paged list of books for the category taken from the launching intent's "title" extra,
 * fetched as JSON and rendered through SearchResultAdapter. Pull-to-refresh resets page to 1 and
 * clears the list, load-more increments page, and both then call loadBooks. The loadBooks callback
 * appends the parsed results, removes duplicates and ends the refresh or load-more animation. The
 * books list is shared by the adapter, the click handler and the callback, so it is changed in
 * place and the adapter is notified after each change.
 */
package com.dortara.momo.ui.activity;

import io.reactivex.disposables.Disposable;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.dortara.momo.R;
import com.dortara.momo.net.ApiClient;
import com.dortara.momo.net.CallbackObserver;
import com.dortara.momo.net.ResultCallback;
import com.dortara.momo.model.my.Book;
import com.dortara.momo.ui.adapter.SearchResultAdapter;
import com.dortara.momo.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class BookListActivity extends BaseActivity {

    //页码
    private int page = 1;

    //每页数量
    private int pageSize = 10;

    /**
     * This is the same list instance handed to the adapter, so it is cleared and refilled rather
     * than replaced, otherwise the adapter would keep showing the old list.
     */
    private List<Book> books = new ArrayList<>();
    private SearchResultAdapter bookAdapter;
    private ListView listView;
    private SmartRefreshLayout refreshLayout;
    private ImageView backButton;
    private ImageView noDataImage;
    private TextView titleText;
    private String title;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_list);

        // The title doubles as the category sent to the server in loadBooks and as the header
        // text.
        title = getIntent().getStringExtra("title");

        backButton = findViewById(R.id.iv_back);
        titleText = findViewById(R.id.tv_title);
        refreshLayout = findViewById(R.id.refreshLayout);
        listView = findViewById(R.id.listView);
        noDataImage = findViewById(R.id.iv_no_data);
        titleText.setText(title);

        bookAdapter = new SearchResultAdapter(this, books);
        listView.setAdapter(bookAdapter);

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Clearing before the request means a refresh starts from an empty list, and page
                // 1 maps to offset 0.
                page = 1;
                books.clear();
                bookAdapter.notifyDataSetChanged();
                loadBooks();
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                page++;
                loadBooks();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(BookListActivity.this, BookDetailActivity.class);
                // Position indexes books directly because the adapter was built on this same list.
                intent.putExtra("book", books.get(position));
                startActivity(intent);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Fires the refresh listener, which performs the first load.
        refreshLayout.autoRefresh();
    }

    /**
     * 加载书籍
     */
    private void loadBooks(){
        // Size and offset are sent as strings, with offset equal to (page-1)*pageSize, so page 3
        // with pageSize 10 requests offset 20.
        try {
            JSONObject params = new JSONObject();
            params.put("category",title);
            params.put("size",""+pageSize);
            params.put("offset",""+(page-1)*pageSize);
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                    params.toString());
            // Results arrive through the ResultCallback, and onSubscribe hands the Disposable to
            // addDisposable so that BaseActivity disposes it in onDestroy.
            ApiClient.getCategoryBooks(requestBody, new CallbackObserver(new ResultCallback() {
                @Override
                public void onSubscribe(Disposable disposable) {
                    addDisposable(disposable);
                }

                @Override
                public void onSuccess(String content) {
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        // The "data" field is read as a string and parsed by Gson into a list of
                        // Book.
                        String dataStr = jsonObject.getString("data");
                        Gson gson = new Gson();
                        TypeToken<List<Book>> typeToken = new TypeToken<List<Book>>() {};
                        books.addAll(gson.fromJson(dataStr, typeToken.getType()));
                        // New results are appended first and then the whole list is deduplicated,
                        // so a book already shown from an earlier page is not listed twice.
                        List<Book> uniqueBooks = removeDuplicates(books);
                        books.clear();
                        books.addAll(uniqueBooks);

                        bookAdapter.notifyDataSetChanged();

                        // The empty-state image appears only when nothing has been loaded at all.
                        if(books.size()>0){
                            noDataImage.setVisibility(View.GONE);
                        }else{
                            noDataImage.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Both are called because the callback does not know whether a refresh or a
                    // load-more started the request.
                    refreshLayout.finishRefresh();
                    refreshLayout.finishLoadMore();
                }

                @Override
                public void onError(String errorMessage) {
                    ToastUtil.show(errorMessage);
                    // A failed next page is asked for again by the next load more.
                    if (page > 1) {
                        page--;
                    }
                    // Passing false reports the refresh or load-more to SmartRefreshLayout as
                    // failed.
                    refreshLayout.finishRefresh(false);
                    refreshLayout.finishLoadMore(false);
                }
            }));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Keeps the first occurrence of each book in its original order, with duplicates decided by
     * HashSet through Book's equals and hashCode.
     */
    private static List<Book> removeDuplicates(List<Book> list) {
        Set<Book> set = new HashSet<>();
        List<Book> newList = new ArrayList<>();

        for (Book element : list) {
            if (set.add(element)) {
                newList.add(element);
            }
        }

        return newList;
    }
}
