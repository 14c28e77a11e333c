/*
 * Drives the two book details screens, the chapter catalogue and the download service against the
 * stub server. launch (re)starts the service before it builds a screen with a Book extra, and open
 * then waits for the book to load. The waiting helpers poll through TestSupport.waitFor, which
 * advances the main looper, while chapters and saveTask seed repository state before the service
 * starts. tearDown destroys the service before it stops the server.
 */
package com.dortara.momo.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dortara.momo.R;
import com.dortara.momo.TestSupport;
import com.dortara.momo.model.bean.Chapter;
import com.dortara.momo.model.bean.CollBookBean;
import com.dortara.momo.model.bean.DownloadTask;
import com.dortara.momo.model.my.Book;
import com.dortara.momo.repository.BookRepository;
import com.dortara.momo.service.DownloadService;
import com.dortara.momo.ui.activity.BookDetailActivity;
import com.dortara.momo.ui.activity.BookDetailActivity2;
import com.dortara.momo.ui.activity.ChapterActivity;
import com.dortara.momo.ui.activity.ReadActivity;
import com.dortara.momo.utils.BookManager;
import com.dortara.momo.utils.DownloadManager;
import com.dortara.momo.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookDetailTest {

    /**
     * The tests expect these as book 10001's chapters in server order, so index 2 is the last
     * chapter.
     */
    private static final String[] NAMES = {"第一章 山门", "第二章 灯影", "第三章 骨纹"};
    /**
     * Set by startService and destroyed on the next start or in tearDown, so at most one
     * controller is alive at a time.
     */
    private ServiceController<DownloadService> service;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        TestSupport.stopServer();
    }

    // (Re)starts the service the Application started, its binder registered for bindService.
    private void startService() {
        if (service != null) {
            service.destroy();
        }
        Application app = RuntimeEnvironment.getApplication();
        // Pops the oldest start intent that the shadow application recorded, and the service is
        // built with that same intent.
        Intent intent = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) passes flags 0 and start id 1, as a real startService delivery would.
        service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        // Registers the binder for bindService, so a screen that binds gets this service instance
        // instead of a separate one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                service.get().onBind(intent));
    }

    private BookDetailActivity launch(String id) {
        return launch(BookDetailActivity.class, id);
    }

    /**
     * The Book extra holds only id, status and category. The tests check title, author and intro,
     * which therefore come from the stub server.
     */
    private <T extends Activity> T launch(Class<T> screen, String id) {
        startService();
        Book book = new Book();
        book.setId(id);
        book.setStatus("1");
        book.setCategory("玄幻,仙侠");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        return Robolectric.buildActivity(screen, intent.putExtra("book", book)).setup().get();
    }

    // Launches the details screen and waits until the book is loaded.
    private BookDetailActivity open(String id) throws Exception {
        return open(BookDetailActivity.class, id);
    }

    /**
     * A non-empty author label is treated as the sign that the book has loaded.
     */
    private <T extends Activity> T open(Class<T> screen, String id) throws Exception {
        final T a = launch(screen, id);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(a, R.id.tv_author).length() > 0;
            }
        });
        return a;
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if the id
     * is missing from the layout.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Needs an exact match, and fails through TestSupport.waitFor's ten-second deadline.
     */
    private static void waitText(final Activity a, final int id, final String text) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(text(a, id));
            }
        });
    }

    // Runs the main looper's tasks one at a time, so that a passing label is seen.
    private static void stepTo(Activity a, int id, String text) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // idleFor could run several tasks in one call and skip past a label that is only briefly
        // set. Up to 2000 rounds are allowed, and idle rounds sleep 5 ms so background threads can
        // post, which gives about 10 s of idle waiting.
        for (int i = 0; i < 2000 && !text.equals(text(a, id)); i++) {
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
        // If the label never appeared, the assertion fails showing the last text seen.
        assertEquals(text, text(a, id));
    }

    private static void waitShown(final View view) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // isShown is true only when the view and all of its ancestors are visible and
                // attached.
                return view.isShown();
            }
        });
    }

    private static void waitStatus(final String id, final int status) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                DownloadTask task = BookRepository.getInstance().getDownloadTask(id);
                // A task that is not saved yet counts as not ready, so waiting can begin before
                // the service stores it.
                return task != null && task.getStatus() == status;
            }
        });
    }

    // A book's chapters as the details screen builds them.
    private static List<Chapter> chapters(String id, String book, String author, String... names) {
        List<Chapter> list = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            Chapter c = new Chapter();
            // Ids are the book id followed by a 1-based index, so three names for "10001" give
            // 100011, 100012 and 100013.
            c.setId(id + (i + 1));
            c.setBookId(id);
            c.setBook(book);
            c.setAuthor(author);
            c.setName(names[i]);
            list.add(c);
        }
        return list;
    }

    private static void saveTask(String id, List<Chapter> chapters) {
        DownloadTask task = new DownloadTask();
        task.setBookId(id);
        // Seeded with status 3 and lastChapter equal to the chapter count, for example 3 for
        // NAMES. The resume test expects the service to pick up tasks saved this way.
        task.setStatus(3);
        task.setChapters(chapters);
        task.setLastChapter(chapters.size());
        BookRepository.getInstance().saveDownloadTask(task);
    }

    @Test
    public void detailsShowBookAndOtherBooksByAuthor() throws Exception {
        BookDetailActivity a = open("10002");
        assertEquals("云岫问剑", text(a, R.id.tv_book));
        assertEquals("作者:砚北", text(a, R.id.tv_author));
        assertEquals("完结", text(a, R.id.tv_status));
        assertEquals("玄幻", text(a, R.id.tv_category));
        assertEquals("采药女误入剑冢，被一柄断剑认作主人。", text(a, R.id.tv_intro));
        assertEquals("第三章 问心", text(a, R.id.tv_last_chapter_name));
        // The grid loads after the book does, so the test waits separately for exactly one other
        // book.
        final AdapterView<?> grid = a.findViewById(R.id.gv_other);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getCount() == 1;
            }
        });
        // The view argument is null; only position 0 and id 0 reach the listener.
        grid.performItemClick(null, 0, 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        // Another book opens the second details class, not the same one.
        assertEquals(BookDetailActivity2.class.getName(), next.getComponent().getClassName());
        assertEquals("10007", ((Book) next.getSerializableExtra("book")).getId());
    }

    @Test
    public void failedLoadShowsErrorViewWhoseTapReloads() throws Exception {
        // The server is stopped before launch, so the first load fails and the error overlay
        // appears.
        TestSupport.stopServer();
        BookDetailActivity a = launch("10002");
        View error = errorView(a);
        waitShown(error);
        // The server is restarted before the tap, so the reload it starts succeeds, the title
        // fills in and the overlay hides.
        TestSupport.startServer();
        error.performClick();
        waitText(a, R.id.tv_book, "云岫问剑");
        assertFalse(error.isShown());
        // A book the server does not know: its answer has no data.
        waitShown(errorView(launch(BookDetailActivity2.class, "99999")));
    }

    /**
     * Relies on child order. If a child were added after inflation, the last child would no longer
     * be the error overlay.
     */
    private static View errorView(Activity a) {
        ViewGroup refresh = a.findViewById(R.id.refreshLayout);
        return refresh.getChildAt(refresh.getChildCount() - 1);
    }

    @Test
    public void failedRequestsCloseTheLoadingDialog() throws Exception {
        BookDetailActivity a = open("10001");
        // Both screens load before the server stops, so only the requests that follow fail.
        BookDetailActivity2 other = open(BookDetailActivity2.class, "10002");
        TestSupport.stopServer();
        a.findViewById(R.id.tv_add_bookshelf).performClick();
        TestSupport.waitFailureShown();
        // Clearing toasts between steps makes each waitFailureShown see only the toast raised by
        // its own click.
        ShadowToast.reset();
        other.findViewById(R.id.tv_add_bookshelf).performClick();
        TestSupport.waitFailureShown();
        ShadowToast.reset();
        // The catalogue of a book with no chapters stored.
        a.findViewById(R.id.layout_catalog).performClick();
        // The intent comes from the details screen's startActivityForResult, so the catalogue
        // receives the same extras.
        Robolectric.buildActivity(ChapterActivity.class, shadowOf(a).getNextStartedActivityForResult().intent).setup();
        TestSupport.waitFailureShown();
    }

    @Test
    public void addToShelfSavesChaptersOnce() throws Exception {
        BookDetailActivity a = open("10001");
        a.findViewById(R.id.tv_add_bookshelf).performClick();
        // The shelf label changing marks the save as complete.
        waitText(a, R.id.tv_add_bookshelf, "已在书架");
        assertEquals("加入书架成功", ShadowToast.getTextOfLatestToast());
        assertEquals("青灯照骨录", BookRepository.getInstance().getCollBook("10001").getBook());
        assertEquals(NAMES[2], BookRepository.getInstance().getChapters("10001").get(2).getName());
        // A second click must not save again; it only raises a different toast.
        a.findViewById(R.id.tv_add_bookshelf).performClick();
        assertEquals("该书籍已加入书架", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void catalogueReversedOpensReaderAtChapter() throws Exception {
        BookDetailActivity a = open("10001");
        a.findViewById(R.id.layout_catalog).performClick();
        // Kept so the result can be paired with this request later.
        Intent toCatalogue = shadowOf(a).getNextStartedActivityForResult().intent;
        ChapterActivity c = Robolectric.buildActivity(ChapterActivity.class, toCatalogue).setup().get();
        final AdapterView<?> list = c.findViewById(R.id.listView);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getCount() == 3;
            }
        });
        c.findViewById(R.id.iv_sort).performClick();
        // With three chapters, reversing puts the third name at position 0.
        assertEquals(NAMES[2], ((Chapter) list.getItemAtPosition(0)).getName());
        // Position 0 after reversal is the third chapter. The reader later receives position 2,
        // its index in the original order rather than the displayed one.
        list.performItemClick(null, 0, 0);
        Intent result = shadowOf(c).getResultIntent();
        // Delivers the catalogue's result to the details screen as onActivityResult would, matched
        // by the original request intent.
        shadowOf(a).receiveResult(toCatalogue, Activity.RESULT_OK, result);
        Intent read = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(2, read.getIntExtra("position", -1));
        assertEquals("10001", ((CollBookBean) read.getParcelableExtra("extra_coll_book")).getId());
    }

    @Test
    public void cacheWholeBookThroughService() throws Exception {
        BookDetailActivity a = open("10001");
        assertEquals("全本缓存", text(a, R.id.tv_cache_all));
        a.findViewById(R.id.tv_cache_all).performClick();
        // stepTo is needed because the in-progress label can be replaced before a full idle
        // returns.
        stepTo(a, R.id.tv_cache_all, "缓存中...");
        waitText(a, R.id.tv_cache_all, "缓存完成");
        // The label alone is not enough: the repository task must also reach status 5, and every
        // chapter file must exist.
        waitStatus("10001", 5);
        for (String name : NAMES) {
            assertTrue(BookManager.chapterExists("10001", name));
        }
    }

    @Test
    public void unfinishedTasksResumeSkippingSavedChapter() throws Exception {
        // Three tasks are seeded: 10001 with three chapters, 10003 with one chapter and 10002 with
        // four.
        saveTask("10001", chapters("10001", "青灯照骨录", "松下听潮", NAMES));
        saveTask("10003", chapters("10003", "碎星炉", "白鹭未眠", "第一章 坠星"));
        // The server has three chapters of this book, and refuses the fourth.
        saveTask("10002", chapters("10002", "云岫问剑", "砚北", "一", "二", "三", "四"));
        // A chapter already stored with the content "mine" must survive; the file read later
        // checks that the download skipped it.
        BookRepository.getInstance().saveChapterInfo("10001", NAMES[0], "mine");
        startService();
        waitStatus("10001", 5);
        waitStatus("10003", 5);
        // 10002 stops at status 4, the same status the no-network test ends with, yet its third
        // chapter is still saved.
        waitStatus("10002", 4);
        assertEquals("mine", FileUtils.readFile(BookManager.getChapterFile("10001", NAMES[0])));
        assertTrue(BookManager.chapterExists("10001", NAMES[2]));
        assertTrue(BookManager.chapterExists("10002", "三"));

        // A new task for the finished book, with fewer chapters than were cached.
        DownloadTask fewer = new DownloadTask();
        fewer.setBookId("10001");
        fewer.setChapters(chapters("10001", "青灯照骨录", "松下听潮", NAMES[0], NAMES[1]));
        fewer.setLastChapter(2);
        // addTask on the manager reaches the service that is already running.
        DownloadManager.getInstance().addTask(fewer);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waiting for lastChapter to drop from 3 to 2 shows the new task replaced the
                // stored one.
                return BookRepository.getInstance().getDownloadTask("10001").getLastChapter() == 2;
            }
        });
        // After the shrink the status is still expected to be 5.
        assertEquals(5, BookRepository.getInstance().getDownloadTask("10001").getStatus());
    }

    @Test
    public void stateAfterTheClientLeftReachesNobody() throws Exception {
        BookDetailActivity a = open("10001");
        a.findViewById(R.id.tv_add_bookshelf).performClick();
        waitText(a, R.id.tv_add_bookshelf, "已在书架");
        a.findViewById(R.id.tv_cache_all).performClick();
        // The looper runs until the service has taken the task, then stands still while the worker
        // posts the state and saves the task.
        DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) service.get().onBind(null);
        // onBind(null) returns the service's binder. At most 100 main-looper tasks are run until
        // the binder lists a book, meaning the click's request has reached the service.
        for (int i = 0; i < 100 && binder.getBookList().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Sleeps up to 1000 × 10 ms = 10 s for the worker to save status 5, without running the
        // looper, so the updates the worker posts stay queued.
        for (int i = 0; i < 1000 && BookRepository.getInstance().getDownloadTask("10001").getStatus() != 5; i++) {
            Thread.sleep(10);
        }
        // Unbinding comes before idling, so the queued updates run after the client has left; the
        // label must keep its in-progress text.
        service.get().onUnbind(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("缓存中...", text(a, R.id.tv_cache_all));
    }

    @Test
    public void cacheWithoutNetworkEndsAsErrorAndRetries() throws Exception {
        BookDetailActivity a = open("10001");
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so it can be restored later; a null active network makes
        // the device look offline.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        a.findViewById(R.id.tv_cache_all).performClick();
        waitStatus("10001", 4);
        waitText(a, R.id.tv_cache_all, "重新缓存");
        // A failed run must not leave any chapter file behind.
        assertFalse(BookManager.chapterExists("10001", NAMES[0]));
        shadowOf(cm).setActiveNetworkInfo(network);
        // Tapping again with the network back, the label and status both finish.
        a.findViewById(R.id.tv_cache_all).performClick();
        waitText(a, R.id.tv_cache_all, "缓存完成");
        waitStatus("10001", 5);
    }

    @Test
    public void shareAsksPermissionThenOpensChooser() throws Exception {
        BookDetailActivity a = open("10001");
        a.findViewById(R.id.iv_share).performClick();
        // Without the permission, the first click only starts the permission request.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(a).getNextStartedActivity().getAction());
        // No chooser follows the request until the permission is granted.
        assertNull(shadowOf(a).getNextStartedActivity());
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.findViewById(R.id.iv_share).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // Passing the text as the message shows the full share text if the check fails. It must
        // contain the title, the intro and the download link.
        assertTrue(text, text.contains("青灯照骨录") && text.contains("山村少年拾得一盏青灯")
                && text.contains("http://download.example/app"));
    }
}
