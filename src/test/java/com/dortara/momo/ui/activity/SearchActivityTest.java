/*
 * Robolectric tests of SearchActivity. The first walks through it: the hot list loads at start, an
 * empty search toasts, typing fetches suggestions, picking one runs a search, opening the result
 * starts details, and a search with no results shows the empty image. The second makes the server
 * hold every request without answering, so that a suggestion request dropped by the next keystroke
 * can be checked to report no error to RxJavaPlugins. tearDown resets RxJavaPlugins so that the
 * handlers set in the second test do not reach later tests.
 */
package com.dortara.momo.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dortara.momo.R;
import com.dortara.momo.TestSupport;
import com.dortara.momo.model.my.Book;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
        RxJavaPlugins.reset();
    }

    @Test
    public void searchesAndOpensDetails() throws Exception {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        final ListView hot = activity.findViewById(R.id.lv_hot);
        final ListView suggest = activity.findViewById(R.id.lv_suggest);
        final ListView result = activity.findViewById(R.id.lv_result);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return hot.getAdapter().getCount() == 3;
            }
        });
        assertEquals("云岫问剑", name(hot, 0));

        // A search with an empty box shows a toast instead of sending a request.
        activity.findViewById(R.id.tv_search).performClick();
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.et_search)).setText("咖啡");
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return suggest.isShown();
            }
        });
        assertEquals("小巷咖啡馆的账本", name(suggest, 0));
        // The empty keyword sent nothing: no results came before the suggestion.
        assertEquals(0, result.getAdapter().getCount());

        // Picking the suggestion searches for it, which gives one result.
        suggest.performItemClick(null, 0, 0);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result.isShown();
            }
        });
        assertEquals(1, result.getAdapter().getCount());
        result.performItemClick(null, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), next.getComponent().getClassName());
        // The result is passed to details as a serialized Book.
        assertEquals("10013", ((Book) next.getSerializableExtra("book")).getId());

        ((EditText) activity.findViewById(R.id.et_search)).setText("无此书");
        activity.findViewById(R.id.tv_search).performClick();
        final View noData = activity.findViewById(R.id.iv_no_data);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // With no results the empty image shows, and both the result and suggestion lists
                // are hidden.
                return noData.isShown() && !result.isShown() && !suggest.isShown();
            }
        });
    }

    @Test
    public void droppedSuggestionRequestEndsQuietly() throws Exception {
        // In place of the book server, one that takes requests and answers none.
        TestSupport.stopServer();
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.base_url)).getPort();
        // Bound to the base_url port on the loopback address with a backlog of 50; it accepts each
        // connection and keeps it open without replying, so every request stays pending.
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        // Synchronized, because the accept thread adds sockets while the test thread reads the
        // size.
        final List<Socket> requests = Collections.synchronizedList(new ArrayList<Socket>());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // The loop ends when server.close makes accept throw.
                        requests.add(server.accept());
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        }).start();
        final List<Throwable> undelivered = Collections.synchronizedList(new ArrayList<Throwable>());
        // Collects errors that RxJava cannot deliver to a subscriber, such as a failure after
        // disposal, instead of passing them to the thread's uncaught exception handler.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) {
                undelivered.add(e);
            }
        });
        // Requests run on threads of the test's own, so that it can wait for them to end.
        final ExecutorService io = Executors.newCachedThreadPool();
        // Set before the activity is built, so that its requests run on this executor.
        RxJavaPlugins.setIoSchedulerHandler(new Function<Scheduler, Scheduler>() {
            @Override
            public Scheduler apply(Scheduler scheduler) {
                return Schedulers.from(io);
            }
        });
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // The first request is the hot list at start, the second the suggestion for "青", and the
        // third the one for "青灯".
        waitSize(requests, 1);
        EditText edit = activity.findViewById(R.id.et_search);
        edit.setText("青");
        waitSize(requests, 2);
        // The next keystroke drops the first suggestion request before it is answered.
        edit.setText("青灯");
        waitSize(requests, 3);
        // Closing the server and every held socket makes the pending requests fail; the dropped
        // request's failure must not reach the error handler.
        server.close();
        for (Socket request : requests) {
            request.close();
        }
        io.shutdown();
        // Waits up to 10 seconds for the request threads to end, so that a late error is recorded
        // before the check.
        assertTrue(io.awaitTermination(10, TimeUnit.SECONDS));
        // The list of errors is the failure message, so any undelivered error shows in the report.
        assertTrue(undelivered.toString(), undelivered.isEmpty());
    }

    private static void waitSize(final List<?> list, final int size) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.size() == size;
            }
        });
    }

    private static String name(ListView list, int position) {
        // The row is built fresh from the adapter, so it reflects the list's current data.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.tv_name)).getText().toString();
    }
}
