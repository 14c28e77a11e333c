/*
 * Loads the book's chapter list, then shows one chapter at a time as pages cut from BookManager's
 * text so that they fit tv_content. A chapter with no file on disk is fetched from book/chapter
 * and saved as a file before it is shown. Each page shown is saved as the book's reading record,
 * holding the chapter index and start offset, and that record is where the book reopens. Page
 * cutting runs on the main thread because it measures the text by laying it out in tv_content.
 */
package com.dortara.momo.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortara.momo.R;
import com.dortara.momo.model.bean.BookRecordBean;
import com.dortara.momo.model.bean.Chapter;
import com.dortara.momo.model.bean.CollBookBean;
import com.dortara.momo.net.ApiClient;
import com.dortara.momo.net.CallbackObserver;
import com.dortara.momo.net.ResultCallback;
import com.dortara.momo.net.RetrofitHelper;
import com.dortara.momo.repository.BookRepository;
import com.dortara.momo.ui.adapter.ReaderChapterAdapter;
import com.dortara.momo.utils.BookManager;
import com.dortara.momo.utils.ToastUtil;
import com.dortara.momo.widgets.page.PageData;
import com.dortara.momo.widgets.page.TxtChapter;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reader: shows a book ("extra_coll_book") page by page, chapter by chapter, and keeps where it
 * was left. It returns "isCollected" to the screen that opened it.
 */
public class ReadActivity extends BaseActivity implements View.OnClickListener {

    private CollBookBean collBook;
    /**
     * Starts from the extra_is_collected extra and decides whether back offers to add the book to
     * the shelf.
     */
    private boolean isCollected;
    /**
     * chapterIndex and the record's chapter are indexes into this list; txtChapters holds the same
     * chapters' names for the catalog.
     */
    private List<Chapter> chapters = new ArrayList<>();
    private List<TxtChapter> txtChapters = new ArrayList<>();
    private ReaderChapterAdapter chapterAdapter;
    private BookManager bookManager = BookManager.getInstance();
    /**
     * The index of the chapter on screen; it changes only in showChapter, once that chapter's text
     * is ready.
     */
    private int chapterIndex;
    /**
     * Null until the first page is shown, so previous and next do nothing before then.
     */
    private PageData page;

    private TextView titleText;
    private TextView contentText;
    private ListView chapterList;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read);
        collBook = getIntent().getParcelableExtra("extra_coll_book");
        isCollected = getIntent().getBooleanExtra("extra_is_collected", false);

        titleText = findViewById(R.id.tv_chapter_title);
        contentText = findViewById(R.id.tv_content);
        chapterList = findViewById(R.id.lv_chapters);
        chapterAdapter = new ReaderChapterAdapter(this, txtChapters);
        chapterList.setAdapter(chapterAdapter);
        chapterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Hides the catalog and opens the tapped chapter at its start.
                chapterList.setVisibility(View.GONE);
                openChapter(position, 0, false);
            }
        });
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_prev).setOnClickListener(this);
        findViewById(R.id.tv_next).setOnClickListener(this);
        findViewById(R.id.tv_catalog).setOnClickListener(this);

        // Cached texts are keyed by chapter name alone, so another book's must go.
        bookManager.clear();
        // Pages are cut to tv_content's size, so the first one waits until it has one.
        contentText.post(new Runnable() {
            @Override
            public void run() {
                loadChapters();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.tv_prev:
                previousPage();
                break;
            case R.id.tv_next:
                nextPage();
                break;
            case R.id.tv_catalog:
                // The catalog toggles; when it opens, it scrolls to the current chapter.
                if (chapterList.getVisibility() == View.VISIBLE) {
                    chapterList.setVisibility(View.GONE);
                } else {
                    chapterList.setVisibility(View.VISIBLE);
                    chapterList.setSelection(chapterIndex);
                }
                break;
        }
    }

    /**
     * The book's own chapters, else the stored ones, else the server's.
     */
    private void loadChapters() {
        // Only one local source is used: stored chapters are read only when the book carries none.
        if (collBook.getChapters() != null && !collBook.getChapters().isEmpty()) {
            chapters.addAll(collBook.getChapters());
        } else {
            chapters.addAll(BookRepository.getInstance().getChapters(collBook.getId()));
        }
        if (!chapters.isEmpty()) {
            onChaptersLoaded();
            return;
        }
        try {
            JSONObject params = new JSONObject();
            // The server looks the book up by its id under the "row" key.
            params.put("row", collBook.getId());
            ApiClient.getChapterList(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                    params.toString()), new CallbackObserver(new ResultCallback() {
                @Override
                public void onSubscribe(Disposable disposable) {
                    // Registered so that leaving the reader disposes the request.
                    addDisposable(disposable);
                }

                @Override
                public void onSuccess(String content) {
                    try {
                        JSONObject data = new JSONObject(content).getJSONObject("data");
                        // Chapters are numbered from 1 up to m:last_chapter_id.
                        int lastIndex = data.getInt("m:last_chapter_id");
                        for (int i = 1; i <= lastIndex; i++) {
                            // A chapter is kept only when both its n and c entries exist, so a gap
                            // sets list index and chapter number apart; with chapter 2 missing,
                            // for example, index 1 holds chapter 3.
                            if (data.has("m:c" + i + "n") && data.has("m:c" + i + "c")) {
                                Chapter chapter = new Chapter();
                                // The book id followed by the number, e.g. book "b7" chapter 3
                                // gives "b73"; openChapter cuts the book id off to get 3 back.
                                chapter.setId(collBook.getId() + i);
                                chapter.setBook(data.getString("m:book"));
                                chapter.setAuthor(data.getString("m:author"));
                                chapter.setSource(data.getString("m:source"));
                                chapter.setBookId(collBook.getId());
                                chapter.setName(data.getString("m:c" + i + "n"));
                                chapters.add(chapter);
                            }
                        }
                        // When the reply is malformed, this call is not reached and no page
                        // appears.
                        onChaptersLoaded();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String msg) {
                    ToastUtil.show(msg);
                }
            }));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens at the "position" extra's chapter, else where the reading record says, else at the
     * start.
     */
    private void onChaptersLoaded() {
        for (Chapter chapter : chapters) {
            // The catalog shows names only: one TxtChapter per chapter, in the same order.
            txtChapters.add(new TxtChapter(chapter.getName()));
        }
        chapterAdapter.notifyDataSetChanged();
        // The record is looked up even when the position extra overrides it.
        BookRecordBean record = BookRepository.getInstance().getBookRecord(collBook.getId());
        if (getIntent().hasExtra("position")) {
            // The extra's chapter opens at its start, and the record's offset is not used.
            openChapter(getIntent().getIntExtra("position", 0), 0, false);
        } else if (record != null) {
            openChapter(record.getChapter(), record.getPagePos(), false);
        } else {
            openChapter(0, 0, false);
        }
    }

    /**
     * Shows the chapter from the position, or its last page when fromEnd; a chapter not saved yet
     * is fetched and saved first.
     */
    private void openChapter(final int index, final long position, final boolean fromEnd) {
        // An index outside the list, such as a record index beyond the chapters loaded, does
        // nothing and leaves the current page as it is.
        if (index < 0 || index >= chapters.size()) {
            return;
        }
        final Chapter chapter = chapters.get(index);
        // A saved file means no request is made; the file is found by book id and chapter name.
        if (BookManager.chapterExists(collBook.getId(), chapter.getName())) {
            showChapter(index, position, fromEnd);
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("book", chapter.getBook());
            params.put("author", chapter.getAuthor());
            params.put("source", chapter.getSource());
            // The chapter number is the id with the book id prefix removed, e.g. "b73" minus "b7"
            // gives "3"; this relies on the id starting with the book id.
            params.put("chapter", chapter.getId().substring(chapter.getBookId().length()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The request, the parsing and the file write all run on the io scheduler; only the result
        // reaches the main thread.
        RetrofitHelper.getInstance().getService()
                .loadChapter(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), params.toString()))
                .map(new Function<ResponseBody, Boolean>() {
                    @Override
                    public Boolean apply(ResponseBody responseBody) throws Exception {
                        JSONObject result = new JSONObject(responseBody.string());
                        // A nonzero error field means no text came back; returning false lets the
                        // main thread report the failure.
                        if (result.getInt("error") != 0) {
                            return false;
                        }
                        // Each <br> becomes a newline before saving, so the file holds plain lines
                        // of text.
                        BookRepository.getInstance().saveChapterInfo(collBook.getId(), chapter.getName(),
                                result.getString("data").replace("<br>", "\n"));
                        return true;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Disposed with the activity, so a late reply cannot show a chapter after
                        // the reader has closed.
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(Boolean saved) {
                        if (saved) {
                            showChapter(index, position, fromEnd);
                        } else {
                            ToastUtil.show("章节加载失败");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Network, IO and JSON failures all land here, and the current page stays.
                        ToastUtil.show("章节加载失败");
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private void showChapter(int index, long position, boolean fromEnd) {
        Chapter chapter = chapters.get(index);
        // chapterIndex moves only now that the text exists, so a failed fetch leaves previous and
        // next working from the old chapter.
        chapterIndex = index;
        // Points BookManager at this chapter's text; the page reads below depend on it.
        bookManager.openAt(collBook.getId(), chapter.getName(), position);
        titleText.setText(chapter.getName());
        chapterAdapter.setSelectedIndex(index);
        // With fromEnd, the page shown is the one that ends at the chapter's end, as when paging
        // back from the start of the next chapter.
        showPage(fromEnd ? readPageBefore(bookManager.getTextLength()) : readPageFrom(position));
    }

    private void nextPage() {
        if (page == null) {
            return;
        }
        // An end below the text length means text remains in this chapter.
        if (page.end < bookManager.getTextLength()) {
            showPage(readPageFrom(page.end));
        } else if (chapterIndex + 1 < chapters.size()) {
            openChapter(chapterIndex + 1, 0, false);
        } else {
            ToastUtil.show("已经是最后一页了");
        }
    }

    private void previousPage() {
        if (page == null) {
            return;
        }
        // A start above 0 means text remains before this page.
        if (page.start > 0) {
            showPage(readPageBefore(page.start));
        } else if (chapterIndex > 0) {
            // The previous chapter opens at its last page, so paging back reads on without a jump.
            openChapter(chapterIndex - 1, 0, true);
        } else {
            ToastUtil.show("已经是第一页了");
        }
    }

    /**
     * Fills a page forward from start, one line at a time, until the next line would overflow
     * tv_content.
     */
    private PageData readPageFrom(long start) {
        PageData data = new PageData();
        data.start = start;
        data.end = start;
        bookManager.setPosition(start);
        String line;
        while ((line = bookManager.readNextLine()) != null) {
            data.lines.add(line);
            // The first line is always kept even if it alone overflows, so every page moves
            // forward; a line that overflows is dropped and begins the next page.
            if (data.lines.size() > 1 && !fits(data.lines)) {
                data.lines.remove(data.lines.size() - 1);
                break;
            }
            // end becomes BookManager's position after the last line kept, so the next page starts
            // right after it.
            data.end = bookManager.getPosition();
        }
        return data;
    }

    /**
     * The page that ends where the text at end begins.
     */
    private PageData readPageBefore(long end) {
        PageData data = new PageData();
        data.end = end;
        data.start = end;
        // Reading starts one before end and walks backward; start is set one past BookManager's
        // position after each line kept.
        bookManager.setPosition(end - 1);
        String line;
        while ((line = bookManager.readPreviousLine()) != null) {
            data.lines.add(0, line);
            // As in readPageFrom, one line always stays, and a line that overflows is dropped from
            // the top.
            if (data.lines.size() > 1 && !fits(data.lines)) {
                data.lines.remove(0);
                break;
            }
            data.start = bookManager.getPosition() + 1;
        }
        return data;
    }

    /**
     * Whether the lines fit inside tv_content's padding, measured by showing them there.
     */
    private boolean fits(List<String> lines) {
        // Measuring overwrites tv_content's text; showPage sets the final text afterwards.
        contentText.setText(join(lines));
        // getLayout is null until the view has been laid out, which is why the first load is
        // posted.
        return contentText.getLayout().getHeight()
                <= contentText.getHeight() - contentText.getPaddingTop() - contentText.getPaddingBottom();
    }

    private static String join(List<String> lines) {
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            // Lines are joined as they come, with nothing added between them.
            text.append(line);
        }
        return text.toString();
    }

    /**
     * Shows the page and keeps it as the book's reading record.
     */
    private void showPage(PageData data) {
        page = data;
        contentText.setText(join(data.lines));
        // Every page shown overwrites the record with the chapter index and the page's start
        // offset, which readPageFrom reopens from.
        BookRepository.getInstance().saveBookRecord(new BookRecordBean(collBook.getId(), chapterIndex, data.start));
    }

    /**
     * A book not on the shelf is offered to it before the reader closes.
     */
    @Override
    public void onBackPressed() {
        if (isCollected) {
            finishWithResult();
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage("是否将本书加入书架？")
                .setPositiveButton("加入书架", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Setting the chapters makes saveCollBook store them along with the book.
                        collBook.setChapters(chapters);
                        BookRepository.getInstance().saveCollBook(collBook);
                        isCollected = true;
                        finishWithResult();
                    }
                })
                .setNegativeButton("不了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithResult();
                    }
                })
                .show();
    }

    private void finishWithResult() {
        Intent data = new Intent();
        // Tells the screen that opened the reader whether the book is now on the shelf.
        data.putExtra("isCollected", isCollected);
        setResult(RESULT_OK, data);
        finish();
    }
}
