/*
 * Runs the book search screen, where showOnly keeps exactly one of four stacked views visible: hot
 * keywords, suggestions, results or a no-data image. onCreate binds each list view to an adapter
 * over a field list and requests the hot keywords. Typing fetches up to 10 suggestions, and
 * clearing the field returns to the hot list. A hot keyword, a suggestion, the search button and
 * the keyboard's search action all call search, which fetches up to 20 books. suggestRequest lets
 * a search or an emptied field cancel a pending suggestion reply.
 */
package com.dortara.momo.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dortara.momo.R;
import com.dortara.momo.model.my.Book;
import com.dortara.momo.model.my.Suggest;
import com.dortara.momo.net.ApiClient;
import com.dortara.momo.net.CallbackObserver;
import com.dortara.momo.net.ResultCallback;
import com.dortara.momo.ui.adapter.HotSearchAdapter;
import com.dortara.momo.ui.adapter.SearchResultAdapter;
import com.dortara.momo.ui.adapter.SuggestAdapter;
import com.dortara.momo.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search by a book's name or author: hot keywords first, suggestions while typing, then results.
 */
public class SearchActivity extends BaseActivity {

    private EditText searchEdit;
    private ListView hotList;
    private ListView suggestList;
    private ListView resultList;
    private ImageView noDataImage;

    /**
     * Each adapter holds one of these lists, so replies clear and refill them in place and then
     * call notifyDataSetChanged.
     */
    private List<String> keywords = new ArrayList<>();
    private List<Suggest> suggests = new ArrayList<>();
    private List<Book> books = new ArrayList<>();
    private HotSearchAdapter hotAdapter;
    private SuggestAdapter suggestAdapter;
    private SearchResultAdapter resultAdapter;
    /**
     * The suggestion request in flight; a search drops it so that its answer cannot cover the
     * results.
     */
    private Disposable suggestRequest;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        searchEdit = findViewById(R.id.et_search);
        hotList = findViewById(R.id.lv_hot);
        suggestList = findViewById(R.id.lv_suggest);
        resultList = findViewById(R.id.lv_result);
        noDataImage = findViewById(R.id.iv_no_data);

        hotAdapter = new HotSearchAdapter(this, keywords);
        hotList.setAdapter(hotAdapter);
        suggestAdapter = new SuggestAdapter(this, suggests);
        suggestList.setAdapter(suggestAdapter);
        resultAdapter = new SearchResultAdapter(this, books);
        resultList.setAdapter(resultAdapter);

        hotList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes keywords directly, the same list the hot adapter shows.
                search(keywords.get(position));
            }
        });
        suggestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Searches with the suggestion's getBook value, which search also writes into the
                // field.
                search(suggests.get(position).getBook());
            }
        });
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SearchActivity.this, BookDetailActivity.class);
                intent.putExtra("book", books.get(position));
                startActivity(intent);
            }
        });
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tv_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(searchEdit.getText().toString());
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; returning false for any other action leaves
                // it to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(searchEdit.getText().toString());
                    return true;
                }
                return false;
            }
        });
        // search detaches and reattaches this same watcher instance while it writes into the
        // field.
        searchEdit.addTextChangedListener(textWatcher);

        // Called only from onCreate, and its reply appends without clearing, so keywords fills
        // once per creation.
        loadHotKeywords();
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Trimmed, so a field holding only spaces counts as empty.
            String keyword = s.toString().trim();
            if (keyword.isEmpty()) {
                // Cancels a pending suggestion reply so it cannot replace the hot list with stale
                // suggestions.
                dropSuggestRequest();
                showOnly(hotList);
            } else {
                // Every edit starts a request, and loadSuggests cancels the one before it.
                loadSuggests(keyword);
            }
        }
    };

    private void loadHotKeywords() {
        ApiClient.getRecommend(new CallbackObserver(new ResultCallback() {
            @Override
            public void onSubscribe(Disposable disposable) {
                addDisposable(disposable);
            }

            @Override
            public void onSuccess(String result) {
                try {
                    // The data object's tuijian_v3 field holds a JSON array; getString yields its
                    // text, which Gson turns into strings.
                    JSONObject data = new JSONObject(result).getJSONObject("data");
                    List<String> list = new Gson().fromJson(data.getString("tuijian_v3"),
                            new TypeToken<List<String>>() {
                            }.getType());
                    keywords.addAll(list);
                    hotAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String msg) {
                ToastUtil.show(msg);
            }
        }));
    }

    private void loadSuggests(String keyword) {
        // Disposes the earlier request first, so only the latest keystroke's reply reaches the
        // list.
        dropSuggestRequest();
        ApiClient.searchBooks(searchBody(keyword, "10"), new CallbackObserver(new ResultCallback() {
            @Override
            public void onSubscribe(Disposable disposable) {
                // Kept so that dropSuggestRequest can cancel this request.
                suggestRequest = disposable;
                addDisposable(disposable);
            }

            @Override
            public void onSuccess(String result) {
                try {
                    List<Suggest> list = new Gson().fromJson(new JSONObject(result).getString("data"),
                            new TypeToken<List<Suggest>>() {
                            }.getType());
                    suggests.clear();
                    suggests.addAll(list);
                    suggestAdapter.notifyDataSetChanged();
                    // Showing suggestions hides the results, so typing after a search leaves them
                    // behind.
                    showOnly(suggestList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Failures change nothing, and whatever view was shown stays.
            @Override
            public void onError(String msg) {
            }
        }));
    }

    private void search(String keyword) {
        // For example " tolstoy " becomes "tolstoy"; a blank keyword stops at the toast without a
        // request.
        keyword = keyword.trim();
        if (keyword.isEmpty()) {
            ToastUtil.show("请输入搜索内容");
            return;
        }
        // Otherwise a late suggestion reply would call showOnly(suggestList) and hide the results.
        dropSuggestRequest();
        // The keyword goes into the field without asking for suggestions.
        searchEdit.removeTextChangedListener(textWatcher);
        searchEdit.setText(keyword);
        // The cursor goes to the end: position 7 for a seven-character keyword.
        searchEdit.setSelection(keyword.length());
        searchEdit.addTextChangedListener(textWatcher);

        // Same endpoint as the suggestions, but a page of 20 from offset 0.
        ApiClient.searchBooks(searchBody(keyword, "20"), new CallbackObserver(new ResultCallback() {
            @Override
            public void onSubscribe(Disposable disposable) {
                addDisposable(disposable);
            }

            @Override
            public void onSuccess(String result) {
                try {
                    List<Book> list = new Gson().fromJson(new JSONObject(result).getString("data"),
                            new TypeToken<List<Book>>() {
                            }.getType());
                    books.clear();
                    books.addAll(list);
                    resultAdapter.notifyDataSetChanged();
                    // An empty reply shows the no-data image instead of an empty list.
                    showOnly(books.isEmpty() ? noDataImage : resultList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String msg) {
                ToastUtil.show(msg);
            }
        }));
    }

    private void dropSuggestRequest() {
        // Null until the first suggestion request subscribes; disposing a finished or already
        // disposed request does nothing.
        if (suggestRequest != null) {
            suggestRequest.dispose();
        }
    }

    private RequestBody searchBody(String keyword, String size) {
        // keyword, size and offset all go out as strings, for example size "10" and offset "0" for
        // suggestions.
        JSONObject params = new JSONObject();
        try {
            params.put("keyword", keyword);
            params.put("size", size);
            params.put("offset", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), params.toString());
    }

    private void showOnly(View view) {
        // When one of the four views is passed, only it stays visible; any other view hides all
        // four.
        hotList.setVisibility(view == hotList ? View.VISIBLE : View.GONE);
        suggestList.setVisibility(view == suggestList ? View.VISIBLE : View.GONE);
        resultList.setVisibility(view == resultList ? View.VISIBLE : View.GONE);
        noDataImage.setVisibility(view == noDataImage ? View.VISIBLE : View.GONE);
    }
}
