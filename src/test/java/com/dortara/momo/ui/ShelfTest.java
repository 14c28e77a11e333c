/*
 * Robolectric tests of the main shelf grid: a first run, with the "isRecommend" flag unset, loads
 * recommended books from the server and saves them; a later run shows the books saved in
 * BookRepository and marks those whose last chapter changed; taps open details or the reader; a
 * long press starts an edit mode that deletes books. setUp starts the shared test server, and
 * serve swaps it for a local HttpServer bound to the same port. tearDown stops both. The
 * repository and SharedPreUtils hold the shelf state between a test's steps.
 */
package com.dortara.momo.ui;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.dortara.momo.R;
import com.dortara.momo.TestSupport;
import com.dortara.momo.model.bean.BookRecordBean;
import com.dortara.momo.model.bean.Chapter;
import com.dortara.momo.model.bean.CollBookBean;
import com.dortara.momo.model.my.Book;
import com.dortara.momo.repository.BookRepository;
import com.dortara.momo.ui.activity.BookDetailActivity;
import com.dortara.momo.ui.activity.MainActivity;
import com.dortara.momo.ui.activity.ReadActivity;
import com.dortara.momo.utils.SharedPreUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShelfTest {

    /**
     * Ids that shelf gives its books in order, so shelf takes at most three chapter names; a
     * fourth would index past this array.
     */
    private static final String[] IDS = {"10001", "10003", "10005"};

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
        // front is set only by tests that called serve; stop(0) shuts it down without waiting for
        // open exchanges.
        if (front != null) {
            front.stop(0);
        }
    }

    /**
     * An answer with an error field of 1, sent where a request should fail.
     */
    private static final String FAILED = "{\"error\":1,\"msg\":\"失败\"}";
    /**
     * The replacement server, kept so that a later serve call and tearDown can stop it.
     */
    private HttpServer front;

    // In place of the book server, one that gives a request the answer after the first text that
    // its path and body hold, and 404 with no body when none does.
    private void serve(final String... answers) throws Exception {
        // Both servers are stopped first so that the port is free to bind, which also lets a test
        // call serve more than once.
        TestSupport.stopServer();
        if (front != null) {
            front.stop(0);
        }
        // The port comes from base_url, so the app's requests reach this server unchanged.
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.base_url)).getPort();
        front = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        front.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The delimiter \A matches only at the start of input, so next returns the whole
                // body as one token; an empty body, as with a GET, gives no token and the empty
                // string is used.
                Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
                // Path and body are joined so that a key can match either: "/book/recommend"
                // matches a path, and a key such as "\"row\":\"22\"" matches a JSON body.
                String request = exchange.getRequestURI().getPath() + (body.hasNext() ? body.next() : "");
                byte[] answer = new byte[0];
                // answers holds key and answer pairs, so the loop steps by 2 and stops at the
                // first key found, because answer is then non-empty; keys earlier in the list win
                // over later ones.
                for (int i = 0; i < answers.length && answer.length == 0; i += 2) {
                    if (request.contains(answers[i])) {
                        answer = answers[i + 1].getBytes("UTF-8");
                    }
                }
                // A length of -1 tells HttpExchange that no body follows, so a request that
                // matches nothing gets a bare 404.
                exchange.sendResponseHeaders(answer.length > 0 ? 200 : 404, answer.length > 0 ? answer.length : -1);
                exchange.getResponseBody().write(answer);
                exchange.close();
            }
        });
        front.start();
    }

    /**
     * setup runs create, start and resume; the started activities are cleared so that later reads
     * of the next started intent see only those started by the tests' taps.
     */
    private static GridView launch() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(a).clearNextStartedActivities();
        return a.findViewById(R.id.gridView);
    }

    /**
     * getView is called with no view to reuse, so the row is built fresh from the adapter's
     * current data.
     */
    private static View item(GridView grid, int position, int id) {
        return grid.getAdapter().getView(position, null, grid).findViewById(id);
    }

    // A later run: the flag set and books on the shelf with these last chapter names; waits for the
    // refresh, which marks the last book.
    private static GridView shelf(String... lastNames) throws Exception {
        // With the flag set, MainActivity shows the saved shelf instead of loading recommended
        // books; the first-run tests expect the flag to be set only after a load succeeds.
        SharedPreUtils.getInstance().putBoolean("isRecommend", true);
        for (int i = 0; i < lastNames.length; i++) {
            CollBookBean book = new CollBookBean();
            book.setId(IDS[i]);
            book.setLast_chapter_name(lastNames[i]);
            // One blank chapter per book is saved with it; editModeMarksAndDeletesBooks counts it
            // after deleting the other books.
            book.setChapters(Arrays.asList(new Chapter()));
            BookRepository.getInstance().saveCollBook(book);
        }
        final GridView grid = launch();
        // Only the last row is polled, so every caller must put last a book that the refresh marks
        // as updated.
        final int last = lastNames.length - 1;
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return item(grid, last, R.id.iv_update).getVisibility() == View.VISIBLE;
            }
        });
        return grid;
    }

    private static void waitCount(final GridView grid, final int count) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter().getCount() == count;
            }
        });
    }

    /**
     * The listener is called directly with a freshly built row view and an id of 0.
     */
    private static void longPress(GridView grid, int position) {
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(position, null, grid), position, 0);
    }

    /**
     * performItemClick goes through the grid's OnItemClickListener, as a touch would.
     */
    private static void tap(GridView grid, int position) {
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
    }

    @Test
    public void firstRunSavesRecommendedBooks() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so that it can be restored after going offline.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network reads as offline, so the no-network image shows instead of a load.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        GridView grid = controller.get().findViewById(R.id.gridView);
        // The no-network image is a sibling of the grid, so it is looked up in the grid's parent.
        View noNet = ((View) grid.getParent()).findViewById(R.id.iv_no_net);
        assertEquals(View.VISIBLE, noNet.getVisibility());
        // Back online, the next resume loads the recommended books in place of the image.
        shadowOf(cm).setActiveNetworkInfo(network);
        controller.pause().resume();
        waitCount(grid, 3);
        assertEquals(View.GONE, noNet.getVisibility());
        assertEquals("小巷咖啡馆的账本", ((TextView) item(grid, 1, R.id.tv_book)).getText().toString());
        List<CollBookBean> saved = BookRepository.getInstance().getCollBooks();
        // The saved books follow the order of the server's answer; the third is expected to have
        // id 10015.
        assertEquals("10015", saved.get(2).getId());
        // Chapters of the recommended books are saved along with the books.
        assertEquals("第三章 问心", BookRepository.getInstance().getChapters("10002").get(2).getName());
        assertTrue(SharedPreUtils.getInstance().getBoolean("isRecommend", false));
    }

    /**
     * Three keywords come back; the search for the first one fails, and the detail request for the
     * second book fails. The test expects the two found books to be kept, each with what its own
     * answer gave.
     */
    @Test
    public void firstRunKeepsEachBookWithItsOwnAnswer() throws Exception {
        serve("/book/recommend", "{\"error\":0,\"data\":{\"tuijian_v3\":\"[\\\"甲\\\",\\\"乙\\\",\\\"丙\\\"]\"}}",
                "\"keyword\":\"甲\"", FAILED,
                "\"keyword\":\"乙\"", "{\"error\":0,\"data\":[{\"id\":\"21\",\"book\":\"乙书\",\"last_chapter_name\":\"第一章\"}]}",
                "\"keyword\":\"丙\"", "{\"error\":0,\"data\":[{\"id\":\"22\",\"book\":\"丙书\",\"last_chapter_name\":\"第一章\"}]}",
                "\"row\":\"21\"", FAILED,
                "\"row\":\"22\"", "{\"error\":0,\"data\":{\"m:image\":\"\",\"m:book\":\"丙书\",\"m:author\":\"某\","
                        + "\"m:intro\":\"\",\"m:status\":\"0\",\"m:source\":\"\",\"m:update\":\"\",\"m:last_chapter_id\":2,"
                        + "\"m:last_chapter_name\":\"第二章\",\"m:c1n\":\"第一章\",\"m:c1c\":\"1\",\"m:c2n\":\"第二章\",\"m:c2c\":\"2\"}}");
        // The refresh after the first load marks the book whose last chapter changed.
        final GridView grid = launch();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The book at position 1 is marked because its detail answer names a second
                // chapter as the last, while its search answer named the first.
                return grid.getAdapter().getCount() == 2
                        && item(grid, 1, R.id.iv_update).getVisibility() == View.VISIBLE;
            }
        });
        // The book found for the second keyword comes first, since no book was found for the first
        // keyword.
        assertEquals("乙书", ((TextView) item(grid, 0, R.id.tv_book)).getText().toString());
        assertTrue(SharedPreUtils.getInstance().getBoolean("isRecommend", false));
        // A failed detail request leaves its book on the shelf with no saved chapters.
        assertTrue(BookRepository.getInstance().getChapters("21").isEmpty());
        assertEquals("第二章", BookRepository.getInstance().getChapters("22").get(1).getName());
        // The loading dialog is closed once all answers, failed ones included, are in.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void firstRunWhoseRequestsFailClosesTheDialog() throws Exception {
        // With no pairs, every request gets a 404.
        serve();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitFailureShown();
        // The searches get no answer.
        serve("/book/recommend", "{\"error\":0,\"data\":{\"tuijian_v3\":\"[\\\"甲\\\"]\"}}");
        // Clears the toast from the first failure, so that the wait that follows is judged on the
        // second attempt alone.
        ShadowToast.reset();
        controller.pause().resume();
        TestSupport.waitFailureShown();
        // After failed loads the flag stays unset.
        assertFalse(SharedPreUtils.getInstance().getBoolean("isRecommend", false));
    }

    @Test
    public void laterRunShowsSavedShelfAndMarksUpdatedBook() throws Exception {
        // The first book's saved last chapter name is expected to match what the refresh brings
        // and the second one's not, so only the second is marked.
        GridView grid = shelf("第三章 骨纹", "旧章");
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(View.GONE, item(grid, 0, R.id.iv_update).getVisibility());
        // shelf sets no book names, so this title at position 1 can only have come from the
        // refresh.
        assertEquals("碎星炉", ((TextView) item(grid, 1, R.id.tv_book)).getText().toString());
        // The update mark is stored on the saved book as well as shown.
        assertTrue(BookRepository.getInstance().getCollBook("10003").isUpdate());
    }

    @Test
    public void tapOpensDetailsOrReaderOnceRead() throws Exception {
        // A reading record for the second book only; a tap on a book with a record opens the
        // reader, and a tap on one without opens details.
        BookRepository.getInstance().saveBookRecord(new BookRecordBean("10003", 1, 0));
        GridView grid = shelf("旧章", "旧章");
        tap(grid, 0);
        Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("10001", ((Book) details.getSerializableExtra("book")).getId());
        tap(grid, 1);
        Intent read = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
        // The reader is told that the book is on the shelf and is passed the saved CollBookBean.
        assertTrue(read.getBooleanExtra("extra_is_collected", false));
        assertEquals("10003", ((CollBookBean) read.getParcelableExtra("extra_coll_book")).getId());
    }

    @Test
    public void editModeMarksAndDeletesBooks() throws Exception {
        GridView grid = shelf("旧章", "旧章", "旧章");
        View root = grid.getRootView();
        View cancel = root.findViewById(R.id.tv_cancle);
        // The long press shows the cancel button in place of search and also marks the pressed
        // book.
        longPress(grid, 0);
        assertTrue(cancel.isShown());
        assertFalse(root.findViewById(R.id.iv_search).isShown());
        // In edit mode a tap toggles the mark, so this unmarks book 0, and delete finds nothing
        // marked.
        tap(grid, 0);
        root.findViewById(R.id.iv_delete).performClick();
        assertEquals("请选择删除的书籍", ShadowToast.getTextOfLatestToast());
        cancel.performClick();
        assertFalse(cancel.isShown());
        // The cancel click above left edit mode; this long press marks book 1, and the tap marks
        // book 2.
        longPress(grid, 1);
        tap(grid, 2);
        root.findViewById(R.id.iv_delete).performClick();
        // Deleting asks for confirmation in a dialog; confirming removes both marked books and
        // leaves edit mode.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        waitCount(grid, 1);
        assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
        assertFalse(cancel.isShown());
        List<CollBookBean> left = BookRepository.getInstance().getCollBooks();
        assertEquals(1, left.size());
        assertEquals("10001", left.get(0).getId());
        // A deleted book's chapters are removed with it, while the kept book keeps its one
        // chapter.
        assertTrue(BookRepository.getInstance().getChapters("10003").isEmpty());
        assertEquals(1, BookRepository.getInstance().getChapters("10001").size());
    }
}
