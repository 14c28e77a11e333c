/*
 * Shows the user's collected books in a grid and keeps that list in step with the repository and
 * the server. Each resume reads a stored flag: if it is unset and the network is up, recommended
 * keywords are fetched, the first search hit for each is saved with its chapter list, and the flag
 * is then set; if it is set, books come straight from the repository. The first display also
 * refreshes details for every non-local book and flags those whose last chapter changed. A long
 * press enters an edit mode where checkedStates runs parallel to books, and confirmed deletions
 * are removed on an IO thread and then from the grid.
 */
package com.dortara.momo.ui.fragment;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dortara.momo.R;
import com.dortara.momo.repository.BookRepository;
import com.dortara.momo.model.bean.Chapter;
import com.dortara.momo.model.bean.CollBookBean;
import com.dortara.momo.model.my.Book;
import com.dortara.momo.net.ApiClient;
import com.dortara.momo.net.CallbackObserver;
import com.dortara.momo.net.ResultCallback;
import com.dortara.momo.net.RetrofitHelper;
import com.dortara.momo.ui.adapter.BookSelfAdapter;
import com.dortara.momo.ui.activity.BookDetailActivity;
import com.dortara.momo.ui.activity.ReadActivity;
import com.dortara.momo.ui.activity.SearchActivity;
import com.dortara.momo.ui.dialog.LoadingDialog;
import com.dortara.momo.utils.ChapterTitleUtils;
import com.dortara.momo.utils.NetworkUtils;
import com.dortara.momo.utils.SharedPreUtils;
import com.dortara.momo.utils.ToastUtil;
import com.dortara.momo.utils.UrlUtils;
import com.dortara.momo.widgets.page.PageData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the click listener for the search, cancel and delete buttons, telling them apart
 * by view id in onClick.
 */
public class BookSelfFragment extends BaseFragment implements View.OnClickListener {
    private LoadingDialog loadingDialog;
    private ImageView noDataView;
    private GridView gridView;
    private ImageView noNetView;
    /**
     * The adapter holds this same list instance, so code below only clears and refills it and then
     * calls notifyDataSetChanged; assigning a new list would leave the grid showing the old one.
     */
    private List<CollBookBean> books = new ArrayList<>();
    /**
     * Entry i is the selection state of books.get(i). It is empty outside edit mode, filled with
     * one entry per book on the long press that enters edit mode, and cleared again by
     * exitEditMode. The getter returns this live list, not a copy.
     */
    private ArrayList<Boolean> checkedStates = new ArrayList<>();
    private BookSelfAdapter adapter;
    private ImageView searchButton;
    private TextView cancelButton;
    private ImageView deleteButton;
    /**
     * Decides whether a tap toggles a selection or opens the book, and whether a long press does
     * anything.
     */
    private boolean editMode;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book_self, null);
        loadingDialog = new LoadingDialog(getActivity());
        searchButton = view.findViewById(R.id.iv_search);
        gridView = view.findViewById(R.id.gridView);
        noDataView = view.findViewById(R.id.iv_no_data);
        noNetView = view.findViewById(R.id.iv_no_net);
        cancelButton = view.findViewById(R.id.tv_cancle);
        deleteButton = view.findViewById(R.id.iv_delete);
        adapter = new BookSelfAdapter(getActivity(), books);
        adapter.setFragment(this);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In edit mode a tap flips the selection at this position and swaps the icon on
                // the tapped cell directly, without notifying the adapter. It relies on
                // checkedStates having been sized at the long press.
                if (editMode) {
                    ImageView imageView = view.findViewById(R.id.iv_checked);
                    if (checkedStates.get(position)) {
                        imageView.setImageResource(R.drawable.ico_weixuan);
                        checkedStates.set(position, false);
                    } else {
                        imageView.setImageResource(R.drawable.ico_xuanzhong);
                        checkedStates.set(position, true);
                    }
                } else {
                    CollBookBean collBookBean = books.get(position);
                    if (collBookBean.isLocal()) {   //是本地书籍
                        String image = collBookBean.getImage();
                        File file = new File(image);
                    } else { //网络书籍
                        // A network book with no reading record opens the detail screen with a
                        // minimal Book carrying only id, status and category; once a record exists
                        // the reader opens with the collected bean itself.
                        if (BookRepository.getInstance().getBookRecord(collBookBean.getId()) == null) {
                            Book book = new Book();
                            book.setId(collBookBean.getId());
                            book.setStatus(collBookBean.getStatus());
                            book.setCategory(collBookBean.getCategory());
                            Intent intent = new Intent(getActivity(), BookDetailActivity.class);
                            intent.putExtra("book", book);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(getActivity(), ReadActivity.class);
                            intent.putExtra("extra_is_collected", true);
                            intent.putExtra("extra_coll_book", collBookBean);
                            startActivity(intent);
                        }
                    }
                }
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the long press that starts edit mode does work; later ones are ignored.
                // Returning true in both cases consumes the press, so no item click follows it.
                if (!editMode) {
                    // Seeds one false per book so indices in checkedStates match positions in
                    // books.
                    for (int i = 0; i < books.size(); i++) {
                        View v = adapter.getView(i, view, parent);
                        ImageView imageView = v.findViewById(R.id.iv_checked);
                        imageView.setImageResource(R.drawable.ico_weixuan);
                        checkedStates.add(false);
                    }
                    // editMode must be true before updateEditViews runs, or the buttons would keep
                    // their normal-mode visibility.
                    editMode = true;
                    updateEditViews();
                    ImageView imageView = view.findViewById(R.id.iv_checked);
                    imageView.setImageResource(R.drawable.ico_xuanzhong);
                    // The pressed item starts selected. For example, a long press on position 2
                    // with five books leaves [false, false, true, false, false].
                    checkedStates.set(position, true);
                    adapter.setEditMode(true);
                }
                return true;
            }
        });

        searchButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        return view;
    }

    /**
     * In edit mode the search button gives way to the cancel and delete buttons; outside it the
     * reverse holds.
     */
    private void updateEditViews() {
        if (editMode) {
            searchButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            searchButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }
    }

    public ArrayList<Boolean> getCheckedStates() {
        return checkedStates;
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Clearing first matters because the next long press appends one entry per book; without it
     * the new entries would land after stale ones and indices would no longer match books.
     */
    public void exitEditMode() {
        checkedStates.clear();
        editMode = false;
        updateEditViews();
        adapter.setEditMode(false);
    }

    /**
     * Hiding this fragment, as a show/hide transaction does, drops any selection so it is not
     * still active when the fragment is shown again.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            exitEditMode();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_search:
                startActivity(new Intent(getActivity(), SearchActivity.class));
                break;
            case R.id.tv_cancle:
                exitEditMode();
                break;
            case R.id.iv_delete:
                // Delete only opens the confirmation when at least one entry is true; otherwise a
                // toast asks for a selection. This also means deleteBooks never receives an empty
                // list.
                if (!checkedStates.contains(true)) {
                    ToastUtil.show("请选择删除的书籍");
                } else {
                    showDeleteDialog();
                }
                break;
        }
    }

    /**
     * The flag is read again on every resume, and it is set only after a recommendation load
     * succeeds. Until then each resume retries the load, or shows the no-network image and
     * dismisses the loading dialog when the network is unavailable.
     */
    @Override
    public void onResume() {
        super.onResume();
        isRecommend = SharedPreUtils.getInstance().getBoolean(IS_RECOMMEND, false);
        if (isRecommend) {
            showBooks(BookRepository.getInstance().getCollBooks());
        } else {
            loadingDialog.show();
            if (NetworkUtils.isAvailable()) {
                noNetView.setVisibility(View.GONE);
                loadRecommend();
            } else {
                noNetView.setVisibility(View.VISIBLE);
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Preference key for the flag that tells whether the recommended books have been loaded and
     * saved.
     */
    private static final String IS_RECOMMEND = "isRecommend";
    private boolean isRecommend = false;
    /**
     * Limits the server-side refresh in showBooks to the first display during this fragment
     * instance's lifetime.
     */
    private boolean firstLoad = true;

    /**
     * 加载推荐书籍
     */
    private void loadRecommend() {
        // The response is parsed as JSON; the value under data.tuijian_v3 is read as text and
        // parsed by Gson into a list of keywords that drives loadBooksByKeywords.
        ApiClient.getRecommend(new CallbackObserver(new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    JSONObject data = object.getJSONObject("data");
                    Gson gson = new Gson();
                    TypeToken<List<String>> token = new TypeToken<List<String>>() {
                    };
                    List<String> keywords = gson.fromJson(data.getString("tuijian_v3"), token.getType());
                    loadBooksByKeywords(keywords);
                } catch (JSONException e) {
                    e.printStackTrace();
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onError(String msg) {
                ToastUtil.show(msg);
                loadingDialog.dismiss();
            }
        }));
    }

    /**
     * Builds one search per keyword, keeps the first hit of each, and zips the results in keyword
     * order. The combined list then gets its chapters, is saved, and is shown on the main thread.
     */
    private void loadBooksByKeywords(List<String> keywords) {
        List<Observable<CollBookBean>> observables = new ArrayList<>();
        for (int i = 0; i < keywords.size(); i++) {
            final String keyword = keywords.get(i);
            // Because subscribeOn(io) sits after the zip, these sources are subscribed on an IO
            // thread, one after another in list order. Each makes a blocking request, so the
            // searches run sequentially on that thread.
            observables.add(Observable.create(new ObservableOnSubscribe<CollBookBean>() {
                @Override
                public void subscribe(ObservableEmitter<CollBookBean> e) throws Exception {
                    JSONObject object = new JSONObject();
                    object.put("keyword", keyword);
                    // Asks for a single result from offset 0, so only the best match per keyword
                    // is considered.
                    object.put("size", "1");
                    object.put("offset", "0");
                    RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), object.toString());
                    // execute() blocks, which is acceptable only because this runs on the IO
                    // scheduler. An exception thrown here or while parsing is routed by
                    // Observable.create to onError, which fails the whole zip rather than just
                    // this keyword.
                    ResponseBody responseBody = RetrofitHelper.getInstance().getService().searchBooks(body).execute().body();
                    String result = responseBody.string();
                    JSONObject resultObj = new JSONObject(result);
                    int error = resultObj.getInt("error");
                    if (error == 0) {
                        String data = resultObj.getString("data");
                        Gson gson = new Gson();
                        List<Book> books = gson.fromJson(data, new TypeToken<List<Book>>() {
                        }.getType());
                        if (books.size() > 0) {
                            Book book = books.get(0);
                            e.onNext(buildCollBook(book.getId(), book.getBook(), book.getAuthor(),
                                    book.getIntro(), book.getSource(), book.getImage(), book.getStatus(), book.getCategory(),
                                    book.getUpdate(), book.getLast_chapter_id(), book.getLast_chapter_name()));
                        } else {
                            // An empty bean has no id; the zip function below filters such beans
                            // out, so a keyword with no hit simply contributes no book.
                            e.onNext(new CollBookBean());
                        }
                        e.onComplete();
                    } else {
                        // A keyword whose search fails is dropped like one without a hit.
                        e.onNext(new CollBookBean());
                        e.onComplete();
                    }
                }
            }));
        }

        // Zip emits once, after every keyword has produced its single value. The objects array
        // follows the order of the observables list, so the result keeps keyword order minus the
        // dropped entries.
        Observable.zip(observables, new Function<Object[], List<CollBookBean>>() {
            @Override
            public List<CollBookBean> apply(Object[] objects) throws Exception {
                List<CollBookBean> collBookBeans = new ArrayList<>();
                for (int i = 0; i < objects.length; i++) {
                    CollBookBean collBookBean = (CollBookBean) objects[i];
                    // TextUtils.isEmpty treats a null id as empty too, so beans built without an
                    // id are dropped.
                    if (!TextUtils.isEmpty(collBookBean.getId())) {
                        collBookBeans.add(collBookBean);
                    }
                }
                return collBookBeans;
            }
        }).doOnNext(new Consumer<List<CollBookBean>>() {
            @Override
            public void accept(List<CollBookBean> collBookBeans) throws Exception {
                //加载最新章节
                fetchChapters(collBookBeans);
                BookRepository.getInstance().saveCollBooks(collBookBeans);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<CollBookBean>>() {
                    // Setting the flag here, only after a successful load, makes later resumes
                    // read from the repository instead of searching again.
                    public void onBooksLoaded(List<CollBookBean> books) {
                        showBooks(books);
                        SharedPreUtils.getInstance().putBoolean(IS_RECOMMEND, true);
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(List<CollBookBean> collBookBeans) {
                        onBooksLoaded(collBookBeans);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The flag stays unset, so the next resume asks again.
                        ToastUtil.show("网络请求失败，请稍后重试");
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Copies the search result fields into a new collected-book bean. The id set here is what the
     * zip filter uses to tell a real hit from a placeholder.
     */
    public CollBookBean buildCollBook(String id, String book, String author,
                                      String intro, String source, String image,
                                      String status, String category, String update,
                                      int last_chapter_id, String last_chapter_name) {
        CollBookBean collBookBean = new CollBookBean();
        collBookBean.setId(id);
        collBookBean.setBook(book);
        collBookBean.setAuthor(author);
        collBookBean.setIntro(intro);
        collBookBean.setSource(source);
        collBookBean.setImage(image);
        collBookBean.setStatus(status);
        collBookBean.setCategory(category);
        collBookBean.setUpdate(update);
        collBookBean.setLast_chapter_id(last_chapter_id);
        collBookBean.setLast_chapter_name(last_chapter_name);
        return collBookBean;
    }

    /**
     * Requests details for each book and builds its chapter list. Concat subscribes to the
     * requests one at a time and delivers responses in request order, which the shared iterator
     * depends on. A failed request ends the concatenation, and onError ignores it, so books after
     * that point keep no chapter list.
     */
    private void fetchChapters(List<CollBookBean> collBookBeans) throws JSONException {
        List<Observable<ResponseBody>> responseBodies = new ArrayList<>(collBookBeans.size());
        for (CollBookBean collBookBean : collBookBeans) {
            JSONObject object = new JSONObject();
            object.put("row", collBookBean.getId());
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), object.toString());
            responseBodies.add(RetrofitHelper.getInstance().getService().getBookDetail(body));
        }

        Iterator<CollBookBean> bookIterator = collBookBeans.iterator();
        Observable.concat(responseBodies).subscribe(new Observer<ResponseBody>() {
            public void parseChapters(ResponseBody response) {
                // Concat delivers responses in the same order as the requests were built, so each
                // response, failed or not, is paired with the next book from this iterator.
                CollBookBean collBookBean = bookIterator.next();
                try {
                    String result = response.string();
                    JSONObject object = new JSONObject(result);
                    // A nonzero error code leaves this book untouched, with no chapters and no
                    // last-read time.
                    int error = object.getInt("error");

                    if (error == 0) {
                        JSONObject data = object.getJSONObject("data");
                        String book = data.getString("m:book");
                        String author = data.getString("m:author");
                        String source = data.getString("m:source");
                        int lastChapter = data.getInt("m:last_chapter_id");

                        List<Chapter> chapterBeans = new ArrayList<>();
                        // Chapters are numbered from 1 to last_chapter_id, and a number is kept
                        // only when both its name key and its content key are present. For
                        // example, with last_chapter_id 3 and keys for chapters 1 and 3, two
                        // chapters result, with ids equal to the book id followed by "1" and by
                        // "3".
                        for (int i = 1; i <= lastChapter; i++) {
                            if (data.has("m:c" + i + "n") && data.has("m:c" + i + "c")) {
                                Chapter chapterBean = new Chapter();
                                // The chapter id is plain string concatenation of the book id and
                                // the chapter number, not an arithmetic sum.
                                chapterBean.setId(collBookBean.getId() + i);
                                chapterBean.setBook(book);
                                chapterBean.setAuthor(author);
                                chapterBean.setSource(source);
                                chapterBean.setBookId(collBookBean.getId());
                                chapterBean.setName(data.getString("m:c" + i + "n"));
                                chapterBeans.add(chapterBean);
                            }
                        }
                        // Stamps the book as read now, in ISO-like local time format.
                        collBookBean.setLastRead(ChapterTitleUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd'T'HH:mm:ss"));
                        collBookBean.setChapters(chapterBeans);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(ResponseBody responseBody) {
                parseChapters(responseBody);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Replaces the contents of the shared list rather than the list itself, then refreshes the
     * grid and the no-data image. Only the first call starts fetchBookInfo, which later reloads
     * the list from the repository again.
     */
    public void showBooks(List<CollBookBean> books) {
        this.books.clear();
        this.books.addAll(books);
        adapter.notifyDataSetChanged();
        if (firstLoad) {
            firstLoad = false;
            try {
                fetchBookInfo(this.books);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        complete();
    }

    /**
     * Refreshes details for every non-local book. fetchedBooks is a copy with local books removed,
     * so it stays index-aligned with fetchObservables, and the zip pairs fetchedBooks.get(i) with
     * objects[i]. A null or empty list returns at once.
     */
    public void fetchBookInfo(List<CollBookBean> collBookBeans) throws JSONException {
        if (collBookBeans == null || collBookBeans.isEmpty()) {
            return;
        }
        final List<CollBookBean> fetchedBooks = new ArrayList<>(collBookBeans);
        List<Observable<CollBookBean>> fetchObservables = new ArrayList<>(fetchedBooks.size());
        Iterator<CollBookBean> iterator = fetchedBooks.iterator();
        while (iterator.hasNext()) {
            CollBookBean collBookBean = iterator.next();
            if (collBookBean.isLocal()) {
                // Local books are dropped from the copy only; they remain in the caller's list and
                // in the repository.
                iterator.remove();
                continue;
            }
            JSONObject object = new JSONObject();
            object.put("row", collBookBean.getId());
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), object.toString());
            Observable<CollBookBean> map = RetrofitHelper.getInstance().getService().getBookDetail(body).map(new Function<ResponseBody, CollBookBean>() {
                @Override
                public CollBookBean apply(ResponseBody response) throws Exception {
                    String result = response.string();
                    JSONObject jsonObject = new JSONObject(result);
                    int error = jsonObject.getInt("error");
                    // Stays empty, without an id, when the server reports an error, and the zip
                    // below then keeps the old book at that position.
                    CollBookBean newBook = new CollBookBean();
                    if (error == 0) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        String image = data.getString("m:image");
                        String book = data.getString("m:book");
                        String author = data.getString("m:author");
                        String intro = data.getString("m:intro");
                        String status = data.getString("m:status");
                        String source = data.getString("m:source");
                        String update = data.getString("m:update");
                        int lastChapterId = data.getInt("m:last_chapter_id");
                        String lastChapterName = data.getString("m:last_chapter_name");

                        newBook.setId(collBookBean.getId());
                        newBook.setBook(book);
                        newBook.setAuthor(author);
                        newBook.setIntro(intro);
                        newBook.setStatus(status);
                        // Category is carried over from the stored bean because the detail
                        // response is not read for it here.
                        newBook.setCategory(collBookBean.getCategory());
                        newBook.setSource(source);
                        newBook.setImage(image);
                        newBook.setUpdate(update);
                        newBook.setLast_chapter_id(lastChapterId);
                        newBook.setLast_chapter_name(lastChapterName);
                    }
                    return newBook;
                }
            });
            fetchObservables.add(map);
        }
        Observable.zip(fetchObservables, new Function<Object[], List<CollBookBean>>() {
            @Override
            public List<CollBookBean> apply(Object[] objects) throws Exception {
                List<CollBookBean> newBooks = new ArrayList<>();
                for (int i = 0; i < fetchedBooks.size(); i++) {
                    CollBookBean oldBook = fetchedBooks.get(i);
                    CollBookBean newBook = (CollBookBean) objects[i];
                    if (!TextUtils.isEmpty(newBook.getId())) {
                        // A book stays marked not-updated only if it was not already marked and
                        // its last chapter name is unchanged. For example, an unmarked book at
                        // "Chapter 10" that now reports "Chapter 11" becomes marked, and once
                        // marked it stays marked on later refreshes even when the name is
                        // unchanged.
                        if (!oldBook.isUpdate()
                                && oldBook.getLast_chapter_name().equals(newBook.getLast_chapter_name())) {
                            newBook.setIsUpdate(false);
                        } else {
                            newBook.setIsUpdate(true);
                        }
                        // Keeps the stored last-read value, which the detail response does not
                        // carry.
                        newBook.setLastRead(oldBook.getLastRead());
                        newBooks.add(newBook);
                        // Each refreshed book is saved from inside the zip function, which runs on
                        // the IO thread.
                        BookRepository.getInstance().saveCollBook(newBook);
                    } else {
                        // A failed fetch keeps the stored bean at this position, so the result has
                        // the same size and order as fetchedBooks.
                        newBooks.add(oldBook);
                    }
                }
                return newBooks;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<CollBookBean>>() {

                    // Ignores the zipped list and reloads everything from the repository, which
                    // also brings back the local books that were left out of the refresh.
                    public void onBooksUpdated(List<CollBookBean> collBookBeans) {
                        books.clear();
                        books.addAll(BookRepository.getInstance().getCollBooks());
                        adapter.notifyDataSetChanged();
                        complete();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Shows the exception text and still updates the no-data image.
                        ToastUtil.show(e.toString());
                        complete();
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(List<CollBookBean> collBookBeans) {
                        onBooksUpdated(collBookBeans);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Toggles the no-data image from the current size of books; callers run it after each change
     * to the list.
     */
    public void complete() {
        if (books.size() > 0) {
            noDataView.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 确认删除dialog
     */
    private void showDeleteDialog() {
        View confirmDeleteView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_delete_book, null);
        TextView tvCancel = confirmDeleteView.findViewById(R.id.tv_cancle);
        TextView tvConfirm = confirmDeleteView.findViewById(R.id.tv_confirm);
        final Dialog dialog = new Dialog(getActivity(), R.style.NoFrameNoDim_Dialog);
        dialog.setContentView(confirmDeleteView);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = UrlUtils.dpToPx(getActivity(), 265.0F);
        window.setAttributes(params);
        dialog.show();
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final List<CollBookBean> selectedBooks = new ArrayList<CollBookBean>();
                // Selection is by index, so this relies on checkedStates still matching the
                // current order of books.
                for (int i = 0; i < checkedStates.size(); i++) {
                    if (checkedStates.get(i)) {
                        selectedBooks.add(books.get(i));
                    }
                }
                deleteBooks(selectedBooks);
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows a loading dialog that cannot be cancelled, deletes each selected book through the
     * repository on an IO thread, and only after every deletion completes updates the grid, leaves
     * edit mode and confirms with a toast.
     */
    private void deleteBooks(final List<CollBookBean> selectedBooks) {
        loadingDialog.setLoadingText("正在删除，请稍等...");
        loadingDialog.setCanCancel(false);
        loadingDialog.show();

        List<Observable<PageData>> observables = new ArrayList<>(selectedBooks.size());
        for (int i = 0; i < selectedBooks.size(); i++) {
            final CollBookBean collBook = selectedBooks.get(i);
            // Each deletion emits a placeholder PageData only so concat has a value to pass on;
            // the observer does nothing with it.
            observables.add(Observable.create(new ObservableOnSubscribe<PageData>() {
                @Override
                public void subscribe(ObservableEmitter<PageData> e) throws Exception {
                    BookRepository.getInstance().deleteCollBook(collBook);
                    e.onNext(new PageData());
                    e.onComplete();
                }
            }));
        }
        // Concat runs the deletions one after another and signals onComplete only after the last
        // one finishes.
        Observable.concat(observables)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<PageData>() {
                    public void onDeleted(PageData page) {

                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(PageData page) {
                        onDeleted(page);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                        // The selected beans are the same instances taken from books, so each
                        // remove finds its entry. Removal happens only after all repository
                        // deletions succeed, and exitEditMode then clears checkedStates.
                        for (CollBookBean collBook : selectedBooks) {
                            books.remove(collBook);
                        }
                        exitEditMode();
                        complete();

                        loadingDialog.dismiss();
                        ToastUtil.show("删除成功！");
                    }
                });
    }
}
