/*
 * Shows one book's detail page and the actions on it. The Book passed in the launching intent
 * supplies the id; the detail is fetched from the server and fills the views. A CollBookBean is
 * then taken from the shelf copy in BookRepository, or built from the response, and every action
 * button works on it. Adding to the shelf fetches the detail again to build the chapter list, and
 * can go straight on to a whole-book cache handed to DownloadManager. While started, the activity
 * binds DownloadService so its status callback keeps the cache button label current.
 */
package com.dortara.momo.ui.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.dortara.momo.R;
import com.dortara.momo.repository.BookRepository;
import com.dortara.momo.model.bean.CollBookBean;
import com.dortara.momo.model.bean.Chapter;
import com.dortara.momo.model.bean.DownloadTask;
import com.dortara.momo.model.my.Book;
import com.dortara.momo.net.ApiClient;
import com.dortara.momo.net.CallbackObserver;
import com.dortara.momo.net.ResultCallback;
import com.dortara.momo.service.DownloadService;
import com.dortara.momo.ui.adapter.OtherBookAdapter;
import com.dortara.momo.ui.dialog.LoadingDialog;
import com.dortara.momo.utils.DownloadManager;
import com.dortara.momo.utils.ToastUtil;
import com.dortara.momo.widgets.MyGridView;
import com.dortara.momo.widgets.RefreshLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书籍详情界面
 */

public class BookDetailActivity extends BaseActivity implements View.OnClickListener {
    //书籍信息
    private String bookId;
    /**
     * Cache task for this book. It is reloaded from BookRepository in each onStart, replaced by
     * the service callback and by cacheWholeBook, and read by getCacheState; null means no task
     * exists.
     */
    private DownloadTask downloadTask;
    //加载对话框
    private LoadingDialog loadingDialog;
    //UI
    private ImageView backIcon;
    private ImageView shareIcon;
    private RefreshLayout refreshLayout;
    private ScrollView scrollView;
    private ImageView bookCover;
    private TextView bookNameText;
    private TextView authorText;
    private TextView statusText;
    private TextView categoryText;
    private TextView introText;
    private TextView lastChapterText;
    private LinearLayout catalogLayout;
    private MyGridView relatedGrid;
    private OtherBookAdapter relatedAdapter;
    private TextView cacheAllText;
    private TextView readText;
    private TextView addShelfText;

    //书籍
    private Book book;
    /**
     * Stays null until loadBookDetail succeeds. Every action except back and share-permission
     * prompting checks it first, so taps before the detail arrives do nothing.
     */
    private CollBookBean collBook;
    /**
     * Backs relatedAdapter directly, so it is changed in place and never reassigned; the adapter
     * is then notified.
     */
    private List<Book> relatedBooks = new ArrayList<>();
    //缓存状态
    private static final int STATE_NOT_CACHED = 1;
    /**
     * Task status codes 1, 2 and 3 all map to this state in getCacheState; 4 maps to STATE_RECACHE
     * and 5 to STATE_CACHED.
     */
    private static final int STATE_CACHING = 2;
    private static final int STATE_RECACHE = 3;
    private static final int STATE_CACHED = 4;
    //是否在书架上
    private boolean isCollected = false;

    /**
     * The intent must carry a Serializable Book under "book": its id is read right away, so a
     * missing extra fails here. Views are found before any data is shown, and the first detail
     * request starts only after the listeners are in place.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_detail);
        book = (Book) getIntent().getSerializableExtra("book");
        bookId = book.getId();
        loadingDialog = new LoadingDialog(this);
        //获取控件
        backIcon = findViewById(R.id.iv_back);
        shareIcon = findViewById(R.id.iv_share);
        refreshLayout = findViewById(R.id.refreshLayout);
        scrollView = findViewById(R.id.scrollView);
        bookCover = findViewById(R.id.iv_book);
        bookNameText = findViewById(R.id.tv_book);
        authorText = findViewById(R.id.tv_author);
        statusText = findViewById(R.id.tv_status);
        categoryText = findViewById(R.id.tv_category);
        introText = findViewById(R.id.tv_intro);
        lastChapterText = findViewById(R.id.tv_last_chapter_name);
        catalogLayout = findViewById(R.id.layout_catalog);
        relatedGrid = findViewById(R.id.gv_other);
        cacheAllText = findViewById(R.id.tv_cache_all);
        readText = findViewById(R.id.tv_read);
        addShelfText = findViewById(R.id.tv_add_bookshelf);
        //设置数据
        if ("0".equals(book.getStatus())) {
            // Status "0" shows as serializing and "1" as finished; any other value leaves the
            // layout's own text in place.
            statusText.setText("连载");
        } else if ("1".equals(book.getStatus())) {
            statusText.setText("完结");
        }
        // Only the first comma-separated part is shown, so "Fantasy,Wuxia" shows "Fantasy"; an
        // empty or null category shows the fallback label.
        if (TextUtils.isEmpty(book.getCategory())) {
            categoryText.setText("其它");
        } else {
            categoryText.setText(book.getCategory().split(",")[0]);
        }
        relatedAdapter = new OtherBookAdapter(this, relatedBooks);
        relatedGrid.setAdapter(relatedAdapter);
        // A tapped related book opens BookDetailActivity2 with that Book as its "book" extra,
        // using the list position to pick it from relatedBooks.
        relatedGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(BookDetailActivity.this, BookDetailActivity2.class);
                intent.putExtra("book", relatedBooks.get(position));
                startActivity(intent);
            }
        });
        //设置点击监听
        backIcon.setOnClickListener(this);
        shareIcon.setOnClickListener(this);
        catalogLayout.setOnClickListener(this);
        cacheAllText.setOnClickListener(this);
        readText.setOnClickListener(this);
        addShelfText.setOnClickListener(this);
        // The error view's reload action repeats the same detail request, which sets the finish or
        // error view again when it returns.
        refreshLayout.setOnReloadingListener(new RefreshLayout.ReloadListener() {
            @Override
            public void onReload() {
                loadBookDetail();
            }
        });
        // The loading view stays up until loadBookDetail's callback calls showFinish or showError.
        refreshLayout.showLoading();

        loadBookDetail();
    }

    /**
     * Binding happens on every start and is undone in onStop, so the callback only updates the
     * label while the page is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, DownloadService.class);
        // The flag takes bindService's return value, so it is true as soon as the bind is
        // accepted, before onServiceConnected runs.
        isServiceBound = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        //获取缓存任务
        downloadTask = BookRepository.getInstance().getDownloadTask(bookId);
        //显示缓存状态
        switch (getCacheState()) {
            case STATE_NOT_CACHED:
                cacheAllText.setText("全本缓存");
                break;
            case STATE_CACHING:
                cacheAllText.setText("缓存中...");
                break;
            case STATE_RECACHE:
                cacheAllText.setText("重新缓存");
                break;
            case STATE_CACHED:
                cacheAllText.setText("缓存完成");
                break;
        }
    }

    /**
     * Maps the stored task to a button state. No task, or a status outside 1 to 5, gives
     * STATE_NOT_CACHED. For example, a task with status 4 gives STATE_RECACHE, and onClick then
     * starts a new cache.
     */
    private int getCacheState() {
        int state = STATE_NOT_CACHED;
        if (downloadTask != null) {
            switch (downloadTask.getStatus()) {
                case 1:
                    state = STATE_CACHING;
                    break;
                case 2:
                    state = STATE_CACHING;
                    break;
                case 3:
                    state = STATE_CACHING;
                    break;
                case 4:
                    state = STATE_RECACHE;
                    break;
                case 5:
                    state = STATE_CACHED;
                    break;
            }
        }
        return state;
    }

    /**
     * DownloadService
     */
    private DownloadService.DownloadBinder downloadBinder;
    /**
     * Set from bindService and by the connection callbacks; both onStop and onDestroy check and
     * clear it before unbinding.
     */
    private boolean isServiceBound = false;
    /**
     * On connection the binder's callback is replaced with one that tracks this page's book. The
     * callback only changes the label and the stored task.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            isServiceBound = true;
            downloadBinder = (DownloadService.DownloadBinder) iBinder;
            downloadBinder.setCallback(new DownloadService.DownloadCallback() {
                @Override
                public void onStatusChanged(DownloadTask downloadTask, int status, String msg) {
                    // The service reports tasks for every book, so updates for other books are
                    // ignored.
                    if (downloadTask.getBookId().equals(bookId)) {
                        BookDetailActivity.this.downloadTask = downloadTask;
                        // Same mapping as getCacheState: 5 is done, 4 needs recaching, and any
                        // other status counts as caching.
                        if (5 == status) {
                            cacheAllText.setText("缓存完成");
                        } else if (4 == status) {
                            cacheAllText.setText("重新缓存");
                        } else {
                            cacheAllText.setText("缓存中...");
                        }
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only clears the flag; the binder reference is kept.
            isServiceBound = false;
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        // The flag is set when the bind is asked for, so a connection not yet reported is released
        // too. The flag is then cleared so onDestroy does not unbind a second time.
        if (isServiceBound) {
            unbindService(serviceConnection);
            isServiceBound = false;
        }
    }

    //加载书籍详情
    private void loadBookDetail() {
        // Posts {"row": bookId} as JSON. The outer catch covers the checked exception of
        // JSONObject.put.
        try {
            JSONObject json = new JSONObject();
            json.put("row", bookId);

            // Each of the three requests in this class sends its body as a UTF-8 JSON string with
            // this media type.
            ApiClient.getBookDetail(
                    RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString()),
                    new CallbackObserver(new ResultCallback() {
                        @Override
                        public void onSuccess(String data) {
                            try {
                                JSONObject json = new JSONObject(data);
                                JSONObject list = json.getJSONObject("data");

                                // getString and getInt throw when a key is absent. Every key read
                                // here must be present for the page to show the book and for
                                // collBook to be set; else the error view shows.
                                String image = list.getString("m:image");
                                String book = list.getString("m:book");
                                String author = list.getString("m:author");
                                String intro = list.getString("m:intro");
                                String status = list.getString("m:status");
                                String source = list.getString("m:source");
                                String update = list.getString("m:update");
                                int lastChapterId = list.getInt("m:last_chapter_id");
                                String lastChapterName = list.getString("m:last_chapter_name");

                                // The default cover shows while loading and when the image URL
                                // fails.
                                Glide.with(BookDetailActivity.this)
                                        .load(image)
                                        .placeholder(R.drawable.book_default)
                                        .error(R.drawable.book_default)
                                        .into(bookCover);
                                bookNameText.setText(book);
                                authorText.setText("作者:" + author);
                                introText.setText(intro);
                                lastChapterText.setText(lastChapterName);
                                // The content view is shown before the shelf lookup, so the
                                // related-books request and shelf state follow a visible page.
                                refreshLayout.showFinish();

                                // A book already on the shelf is used as stored, so its saved
                                // chapter list and other fields win over the fresh response.
                                collBook = BookRepository.getInstance().getCollBook(bookId);
                                if (collBook != null) {
                                    // Chapters are filled from the repository only when the stored
                                    // bean has none loaded, so later actions such as the catalog,
                                    // reading and caching see a list.
                                    if (collBook.getChapters() == null) {
                                        List<Chapter> chapters = BookRepository.getInstance().getChapters(bookId);
                                        collBook.setChapters(chapters);
                                    }
                                    isCollected = true;
                                    addShelfText.setText("已在书架");
                                } else {
                                    addShelfText.setText("加入书架");
                                    // Not on the shelf yet, so a bean is built from the response.
                                    // The category is taken from the intent's Book, because the
                                    // response fields read here do not include it.
                                    collBook = buildCollBook(bookId, book, author, intro, source, image, status, BookDetailActivity.this.book.getCategory(), update, lastChapterId, lastChapterName);
                                }

                                // Related books load only after a successful detail, because the
                                // author from the response is the search keyword.
                                loadRelatedBooks(author);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A missing key or bad JSON shows the error view, whose reload
                                // repeats this request.
                                refreshLayout.showError();
                            }
                        }

                        @Override
                        public void onError(String msg) {
                            ToastUtil.show(msg);
                            // A network or server error shows both a toast and the reloadable
                            // error view.
                            refreshLayout.showError();
                        }

                        @Override
                        public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
                            // Each subscription is handed to the base activity through
                            // addDisposable.
                            addDisposable(disposable);
                        }
                    }));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Searches by author and appends the results, minus the current book, to relatedBooks, then
     * drops repeats. A failure only toasts, and the grid keeps whatever it held.
     */
    private void loadRelatedBooks(String author) {
        try {
            JSONObject json = new JSONObject();
            json.put("keyword", author);
            // Page size and offset are sent as strings, asking for the first five matches.
            json.put("size", "5");
            json.put("offset", "0");

            ApiClient.searchBooks(
                    RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString()),
                    new CallbackObserver(new ResultCallback() {
                        @Override
                        public void onSuccess(String data) {
                            try {
                                JSONObject json = new JSONObject(data);
                                String datas = json.getString("data");
                                List<Book> list = new Gson().fromJson(datas, new TypeToken<List<Book>>() {
                                }.getType());
                                // The current book is skipped so it never appears among its own
                                // related books.
                                for (Book b : list) {
                                    if (!bookId.equals(b.getId())) {
                                        relatedBooks.add(b);
                                    }
                                }
                                // Results are appended to what the list already holds. Removing
                                // repeats and refilling the same list object keeps the adapter
                                // bound to it.
                                List<Book> books = removeDuplicateBooks(relatedBooks);
                                relatedBooks.clear();
                                relatedBooks.addAll(books);
                                relatedAdapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(String msg) {
                            // An error here leaves the detail page as shown and only toasts.
                            ToastUtil.show(msg);
                        }

                        @Override
                        public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
                            addDisposable(disposable);
                        }
                    }));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //收藏的数据转为Entity
    public CollBookBean buildCollBook(String bookId, String book, String author, String intro, String source,
                                      String image, String status, String category, String update, int lastChapterId, String lastChapterName) {
        // Copies each argument into a new bean without checks. The bean is not saved here; addBook
        // saves it to the shelf.
        CollBookBean collBookBean = new CollBookBean();
        collBookBean.setId(bookId);
        collBookBean.setBook(book);
        collBookBean.setAuthor(author);
        collBookBean.setIntro(intro);
        collBookBean.setSource(source);
        collBookBean.setImage(image);
        collBookBean.setStatus(status);
        collBookBean.setCategory(category);
        collBookBean.setUpdate(update);
        collBookBean.setLast_chapter_id(lastChapterId);
        collBookBean.setLast_chapter_name(lastChapterName);
        return collBookBean;
    }

    /**
     * 分享
     */
    private String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.SYSTEM_ALERT_WINDOW,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.WRITE_APN_SETTINGS};

    /**
     * Dispatches the clicks for the six views registered in onCreate. The catalog, shelf, cache
     * and read actions do nothing while collBook is null.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_share:
                // Only storage write access is checked, but the whole permissions array is
                // requested, under request code 123. The share panel opens on a later tap once
                // write access is granted.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // We don't have permission so prompt the user
                    ActivityCompat.requestPermissions(this, permissions, 123);
                } else {
                    // The shared page carries the book's title, cover and intro. shareListener
                    // reports the outcome, and the panel is limited to the five listed targets.
                    if (collBook != null) {
                        UMWeb web = new UMWeb("http://download.example/app");
                        web.setTitle(collBook.getBook());//标题
                        web.setThumb(new UMImage(this, collBook.getImage()));//缩略图
                        web.setDescription(collBook.getIntro());//描述
                        new ShareAction(BookDetailActivity.this).withMedia(web)
                                .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA)
                                .setCallback(shareListener).open();
                    }
                }

                break;
            case R.id.layout_catalog:
                // The chapter list is started with request 200. Its chosen position comes back in
                // onActivityResult, which then opens the reader there.
                if (collBook != null) {
                    Intent catalogIntent = new Intent(this, ChapterActivity.class);
                    catalogIntent.putExtra("mCollBookBean", collBook);
                    startActivityForResult(catalogIntent, 200);
                }
                break;
            case R.id.tv_add_bookshelf:
                // A second add is refused with a toast, so the saved bean is not overwritten.
                if (isCollected) {
                    ToastUtil.show("该书籍已加入书架");
                } else if (collBook != null) {
                    addBook(collBook, false);
                }
                break;
            case R.id.tv_cache_all:
                if (collBook != null) {
                    // Not cached and recache act alike. A shelved book is cached at once;
                    // otherwise it is first added with cacheAfter true, so the cache starts once
                    // the save succeeds. The caching and cached states only toast.
                    switch (getCacheState()) {
                        case STATE_NOT_CACHED:
                            if (isCollected) {
                                cacheWholeBook();
                            } else {
                                addBook(collBook, true);
                            }
                            break;
                        case STATE_CACHING:
                            ToastUtil.show("正在缓存，请稍等...");
                            break;
                        case STATE_RECACHE:
                            if (isCollected) {
                                cacheWholeBook();
                            } else {
                                addBook(collBook, true);
                            }
                            break;
                        case STATE_CACHED:
                            ToastUtil.show("书籍已缓存");
                            break;
                    }
                }
                break;
            case R.id.tv_read:
                if (collBook != null) {
                    // The reader is started with request 100 so it can report whether the book
                    // ended up on the shelf.
                    Intent readIntent = new Intent(this, ReadActivity.class);
                    readIntent.putExtra("extra_is_collected", isCollected);
                    readIntent.putExtra("extra_coll_book", collBook);
                    startActivityForResult(readIntent, 100);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Share results are forwarded before the RESULT_OK check, so the share library sees every
        // result code.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
            // The reader returns the shelf state, and the button label follows it. A missing extra
            // counts as not shelved.
            case 100:
                if (data != null) {
                    isCollected = data.getBooleanExtra("isCollected", false);
                    if (isCollected) {
                        addShelfText.setText("已在书架");
                    } else {
                        addShelfText.setText("加入书架");
                    }
                }
                break;
            case 200:
                if (data != null) {
                    // The chapter list returns the picked position, default 0. The reader then
                    // opens with request 100, so its shelf result still reaches the case above.
                    int chapterPos = data.getIntExtra("position", 0);
                    if (collBook != null) {
                        Intent readIntent = new Intent(this, ReadActivity.class);
                        readIntent.putExtra("extra_is_collected", isCollected);
                        readIntent.putExtra("extra_coll_book", collBook);
                        readIntent.putExtra("position", chapterPos);
                        startActivityForResult(readIntent, 100);
                    }
                }
                break;
        }
    }

    /**
     * Each share outcome except the start is shown as a long toast.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(BookDetailActivity.this, "分享成功", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(BookDetailActivity.this, "分享失败", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(BookDetailActivity.this, "取消分享", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Fetches the detail again to build the chapter list, saves bean to the shelf, and marks the
     * page as shelved. With cacheAfter true the whole-book cache starts right after. The loading
     * dialog covers the request, and a failure leaves the book unsaved.
     */
    private void addBook(final CollBookBean bean, final boolean cacheAfter) {
        try {
            loadingDialog.show();
            JSONObject json = new JSONObject();
            json.put("row", bookId);

            ApiClient.getBookDetail(
                    RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString()),
                    new CallbackObserver(new ResultCallback() {
                        @Override
                        public void onSuccess(String data) {
                            try {
                                JSONObject json = new JSONObject(data);
                                JSONObject list = json.getJSONObject("data");

                                String book = list.getString("m:book");
                                String author = list.getString("m:author");
                                String source = list.getString("m:source");
                                int lastChapterId = list.getInt("m:last_chapter_id");

                                List<Chapter> chapters = new ArrayList<>();
                                // Chapters are numbered from 1 to the last chapter id. A number is
                                // kept only when both its name key and its content key are
                                // present, so gaps are skipped and a last id of 0 gives an empty
                                // list.
                                for (int i = 1; i <= lastChapterId; i++) {
                                    if (list.has("m:c" + i + "n") && list.has("m:c" + i + "c")) {
                                        Chapter chapter = new Chapter();
                                        // The chapter id joins the book id and the number as text.
                                        // For example, book "42" and chapter 3 give "423".
                                        chapter.setId(bookId + i);
                                        chapter.setBook(book);
                                        chapter.setAuthor(author);
                                        chapter.setSource(source);
                                        chapter.setBookId(bookId);
                                        chapter.setName(list.getString("m:c" + i + "n"));
                                        chapters.add(chapter);
                                    }
                                }
                                // Only the chapter names are stored here; the content key is
                                // checked for presence but not read.
                                bean.setChapters(chapters);
                                BookRepository.getInstance().saveCollBook(bean);
                                isCollected = true;
                                addShelfText.setText("已在书架");

                                // The shelf flag is set before caching so cacheWholeBook runs for
                                // a shelved book.
                                if (cacheAfter) {
                                    cacheWholeBook();
                                } else {
                                    ToastUtil.show("加入书架成功");
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Placed after the catch so the dialog closes on both success and
                            // parse failure.
                            loadingDialog.dismiss();
                        }

                        @Override
                        public void onError(String msg) {
                            loadingDialog.dismiss();
                            ToastUtil.show(msg);
                        }

                        @Override
                        public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
                            addDisposable(disposable);
                        }
                    }));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a task over every chapter of collBook, queues it in DownloadManager and saves it to
     * the repository. It does nothing when the chapter list is null. The label changes at once;
     * the service callback updates it later.
     */
    private void cacheWholeBook() {
        if (collBook.getChapters() != null) {
            downloadTask = new DownloadTask();
            downloadTask.setBookId(bookId);
            downloadTask.setChapters(collBook.getChapters());
            // The last chapter is the chapter count, so a list of 120 chapters records 120.
            downloadTask.setLastChapter(collBook.getChapters().size());
            DownloadManager.getInstance().addTask(downloadTask);
            BookRepository.getInstance().saveDownloadTask(downloadTask);
            cacheAllText.setText("缓存中...");
            ToastUtil.show("正在缓存，请稍等...");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Repeats the onStop guard. onStop clears the flag after unbinding, so a service is not
        // unbound twice.
        if (isServiceBound) {
            unbindService(serviceConnection);
            isServiceBound = false;
        }
    }

    /**
     * Keeps the first of each group of equal books in its original order. Equality comes from
     * Book's equals and hashCode through the HashSet.
     */
    private static List<Book> removeDuplicateBooks(List<Book> books) {
        Set<Book> set = new HashSet<>();
        List<Book> newList = new ArrayList<>();
        for (Book book : books) {
            if (set.add(book)) {
                newList.add(book);
            }
        }
        return newList;
    }
}
