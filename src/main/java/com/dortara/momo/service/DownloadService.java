/*
 * Runs offline downloads of book chapters, one task at a time, inside an Android service. Tasks
 * come in as events on DownloadManager's stream, and unfinished ones come from the list
 * BookRepository returns in onCreate. Both go through enqueue, which adds them to pendingTasks and
 * starts the head task on a single-thread executor when no run is active. Each chapter is fetched
 * with a JSON request and saved through BookRepository. At the end of a run the task's status is
 * saved and the task is posted back on the stream, followed by an empty task that makes enqueue
 * start the next pending entry. A bound client gets status changes through DownloadBinder's
 * callback on the main thread.
 */
package com.dortara.momo.service;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dortara.momo.repository.BookRepository;
import com.dortara.momo.model.bean.Chapter;
import com.dortara.momo.model.bean.DownloadTask;
import com.dortara.momo.net.RetrofitHelper;
import com.dortara.momo.utils.BookManager;
import com.dortara.momo.utils.DownloadManager;
import com.dortara.momo.utils.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadService extends BaseService {

    private static final String TAG = "DownloadService";
    /**
     * Outcome codes for downloadChapter and the run loop: LOAD_NORMAL lets the loop continue,
     * RESULT_ERROR ends the run with task status 4, and RESULT_PAUSED ends it with status 3.
     */
    private static final int LOAD_NORMAL = 0;
    private static final int RESULT_ERROR = -1;
    private static final int RESULT_PAUSED = 1;
    private static final int RESULT_WAITING = 2;

    /**
     * Bound to the main looper; notifyState uses it so callback calls leave the executor thread.
     */
    private Handler mHandler;
    /**
     * Tasks waiting or running, in arrival order, where the head entry is the one being
     * downloaded. The list is synchronized because the executor thread removes entries while the
     * main thread adds them.
     */
    private final List<DownloadTask> pendingTasks =
            Collections.synchronizedList(new ArrayList<DownloadTask>());
    /**
     * Set by enqueue before a run starts and cleared by the executor thread when the run ends, so
     * enqueue does not start a second run while one is active.
     */
    private volatile boolean isDownloading = false;
    private DownloadCallback callback;
    private boolean started = false;
    /**
     * A single worker thread, so runs happen one after another; onDestroy stops it with
     * shutdownNow.
     */
    private final ExecutorService executor =
            Executors.newSingleThreadExecutor();

    /**
     * Every task this service knows about: loaded from BookRepository in onCreate and extended by
     * enqueue. hasSameBook checks new tasks against it, and DownloadBinder exposes it read-only.
     */
    private List<DownloadTask> cacheList;

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler(getMainLooper());
        // Loaded here so it is ready before onStartCommand resumes tasks or checks new tasks
        // against it.
        cacheList = BookRepository.getInstance().getAllDownloadTask();
    }

    /**
     * 恢复未完成的离线缓存
     */
    private void resumeUnfinished() {
        // Requeues each stored task that has a book id and a status other than 5, resetting its
        // status to 2 first. Each one is already in cacheList, so enqueue only adds it to
        // pendingTasks.
        for (DownloadTask task : cacheList) {
            if (!TextUtils.isEmpty(task.getBookId()) && task.getStatus() != 5) {
                task.setStatus(2);
                enqueue(task);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the first start command subscribes, registered for disposal in onDestroy, and
        // resumes the unfinished tasks; a later one would queue them again.
        if (started) {
            return super.onStartCommand(intent, flags, startId);
        }
        started = true;
        DownloadManager.getInstance().toObservable(DownloadTask.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DownloadTask>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(DownloadTask task) {
                        // A task with no book id only nudges the queue (see enqueue). A real task
                        // is queued unless hasSameBook finds that book already cached, and
                        // hasSameBook may trim its chapter list first.
                        if (TextUtils.isEmpty(task.getBookId()) || !hasSameBook(task)) {
                            enqueue(task);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
        resumeUnfinished();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 是否已存在相同的下载任务
     */
    private boolean hasSameBook(DownloadTask task) {
        // True when a cached task for the same book is not finished (a failed one does not count),
        // or is finished with the same last chapter. For a finished task with a different last
        // chapter, the new task's chapter list may be cut down, and the result stays false.
        boolean hasSame = false;
        for (DownloadTask cacheTask : cacheList) {
            if (cacheTask.getBookId().equals(task.getBookId()) && cacheTask.getStatus() != 4) {
                if (cacheTask.getStatus() != 5) {
                    hasSame = true;
                } else {
                    if (cacheTask.getLastChapter() == task.getLastChapter()) {
                        hasSame = true;
                    } else if (cacheTask.getLastChapter() > task.getLastChapter() - task.getChapters().size()) {
                        // 去除已经下了的: the list holds the chapters that end at lastChapter, so
                        // those after the cached task's last chapter start at its number - first
                        int first = task.getLastChapter() - task.getChapters().size();
                        int size = task.getChapters().size();
                        // Example: the new task has lastChapter 20 and 10 chapters, so first is
                        // 10. If the cached lastChapter is 15, subList(5, 10) keeps only the last
                        // five chapters. If it is 25, min(15, 10) gives 10 and the list becomes
                        // empty.
                        task.setChapters(task.getChapters().subList(Math.min(cacheTask.getLastChapter() - first, size), size));
                    }
                }
            }
        }
        return hasSame;
    }

    /**
     * Only tasks with a book id are stored and queued. An empty task skips that step and just
     * starts the head of pendingTasks when no run is active.
     */
    private void enqueue(DownloadTask task) {
        if (!TextUtils.isEmpty(task.getBookId())) {
            if (!cacheList.contains(task)) {
                cacheList.add(task);
            }
            pendingTasks.add(task);
        }
        if (pendingTasks.size() > 0 && !isDownloading) {
            isDownloading = true;
            // The head task stays in pendingTasks during its run; the executor removes it when the
            // run finishes.
            startDownload(pendingTasks.get(0));
        }
    }

    private void startDownload(final DownloadTask task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Status 1 marks the task as running while this loop works.
                task.setStatus(1);
                List<Chapter> chapters = task.getChapters();
                // currentChapter holds the index of the last chapter handled, so a resumed run
                // starts at that chapter again. Example: with currentChapter 3 the loop starts at
                // i = 3, and chapterExists then skips chapter 3 if its file is already on disk.
                int loaded = task.getCurrentChapter();
                int downloadResult = LOAD_NORMAL;
                // 开始下载
                for (int i = loaded; i < chapters.size(); i++) {
                    // 章节是否已存在
                    Chapter chapter = chapters.get(i);
                    // Chapters already on disk are not fetched again, but they still advance
                    // currentChapter.
                    if (BookManager.chapterExists(task.getBookId(), chapter.getName())) {
                        task.setCurrentChapter(i);
                        continue;
                    }
                    // 检查网络状态
                    if (!NetworkUtils.isAvailable()) {
                        // When no network is available, the run ends as an error before the next
                        // request is sent.
                        downloadResult = RESULT_ERROR;
                        break;
                    }
                    // 下载并保存章节内容
                    try {
                        downloadResult = downloadChapter(task.getBookId(), chapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (downloadResult != LOAD_NORMAL) {
                        break;
                    }
                    task.setCurrentChapter(i);
                }

                // After a full pass, currentChapter is set to the list size, one past the last
                // index, and the book's size on disk is recorded with the task.
                if (downloadResult == LOAD_NORMAL) {
                    task.setStatus(5);
                    task.setCurrentChapter(task.getChapters().size());
                    task.setSize(BookManager.getBookSize(task.getBookId()));
                    notifyState(task, 5, "下载完成");
                } else if (downloadResult == RESULT_ERROR) {
                    task.setStatus(4);
                    notifyState(task, 4, "资源或网络错误");
                } else if (downloadResult == RESULT_PAUSED) {
                    // A RESULT_PAUSED outcome sets status 3 without notifying the callback.
                    task.setStatus(3);
                }

                // 保存缓存状态
                BookRepository.getInstance().saveDownloadTask(task);
                // 从下载中移除
                pendingTasks.remove(task);
                // Cleared only after the task has left pendingTasks, so the empty task posted next
                // starts the following entry rather than this one again.
                isDownloading = false;
                // 通知下载状态
                DownloadManager.getInstance().post(task);
                // A task without a book id starts the next one queued.
                DownloadManager.getInstance().post(new DownloadTask());
            }
        });
    }

    /**
     * 下载并保存章节内容
     */
    private int downloadChapter(final String bookId,
                                final Chapter chapter) throws JSONException {
        // A one-element array lets the anonymous observer record the outcome; the method returns
        // whatever it holds once subscribe returns.
        final int[] result = {LOAD_NORMAL};
        // The body carries book, author, source and chapter fields, sent as UTF-8 JSON.
        JSONObject strJson = new JSONObject();
        strJson.put("book", chapter.getBook());
        strJson.put("author", chapter.getAuthor());
        strJson.put("source", chapter.getSource());
        // The chapter field is the chapter id after its book id prefix, e.g. id "b12c3" with book
        // id "b12" sends "c3", and id "1212" with book id "12" sends "12".
        strJson.put("chapter", chapter.getId().substring(chapter.getBookId().length()));

        RequestBody body = RequestBody.create(MediaType.parse
                ("application/json; charset=utf-8"), strJson.toString());
        RetrofitHelper.getInstance().getService().loadChapter(body)
                .subscribe(new Observer<ResponseBody>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        try {
                            String json = responseBody.string();
                            JSONObject jsonObject = new JSONObject(json);
                            int errCode = jsonObject.getInt("error");
                            // The response holds an "error" code and, when that code is 0, the
                            // chapter text in "data". Each "<br>" becomes a newline before the
                            // text is saved under the book id and chapter name.
                            if (errCode == 0) {
                                String pureText = jsonObject.getString("data");
                                BookRepository.getInstance().saveChapterInfo
                                        (bookId, chapter.getName(),
                                                pureText.replace("<br>", "\n"));
                            } else {
                                // A nonzero error code, an unreadable body, malformed JSON or a
                                // failed request each make the result RESULT_ERROR.
                                result[0] = RESULT_ERROR;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            result[0] = RESULT_ERROR;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            result[0] = RESULT_ERROR;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        result[0] = RESULT_ERROR;
                    }

                    @Override
                    public void onComplete() {

                    }
                });

        return result[0];
    }

    private void notifyState(final DownloadTask task, final int state,
                             final String msg) {
        // Posts to the main thread only if a client has set a callback by the time of the post.
        if (callback != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The client may have unbound since this was posted.
                    if (callback != null) {
                        callback.onStatusChanged(task, state, msg);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts the worker thread and drops any runs still waiting in the
        // executor.
        executor.shutdownNow();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new DownloadBinder, and every binder reads and sets this same service's
        // fields.
        return new DownloadBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Clears the callback so the client gets no more status changes after it unbinds.
        callback = null;
        return super.onUnbind(intent);
    }

    public class DownloadBinder extends Binder {

        public List<DownloadTask> getBookList() {
            // A read-only view over the live cacheList, so the client sees tasks added later but
            // cannot change the list.
            return Collections.unmodifiableList(cacheList);
        }

        public void setCallback(DownloadCallback callback) {
            DownloadService.this.callback = callback;
        }
    }

    public interface DownloadCallback {
        /**
         * Called on the main thread with the task, the status notifyState passes (5 when all
         * chapters are done, 4 on an error) and a message.
         */
        void onStatusChanged(DownloadTask task, int status, String msg);
    }
}
