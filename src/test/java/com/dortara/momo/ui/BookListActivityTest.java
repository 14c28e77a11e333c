/*
 * Opens the book list for a category title against the stub server, and drives
 * SmartRefreshLayout's load-more and refresh. waitForBooks is the synchronisation point for every
 * step: it waits for the expected count with no refresh running, then checks that no book id
 * repeats. Stopping the server between steps makes the next load fail, so the tests can check what
 * a failed load-more or refresh leaves behind.
 */
package com.dortara.momo.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dortara.momo.R;
import com.dortara.momo.TestSupport;
import com.dortara.momo.model.my.Book;
import com.dortara.momo.ui.activity.BookDetailActivity;
import com.dortara.momo.ui.activity.BookListActivity;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookListActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void pagesLoadMoreRefreshAndOpenBook() throws Exception {
        Activity activity = open("玄幻");
        ListView list = activity.findViewById(R.id.listView);
        SmartRefreshLayout refresh = activity.findViewById(R.id.refreshLayout);
        waitForBooks(list, refresh, 10);
        // A null convertView makes the adapter inflate a new row.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("青灯照骨录 连载 玄幻", rowText(row));
        // The first row is passed back as convertView, so a recycled row must rebind every field.
        assertEquals("云岫问剑 完结 玄幻", rowText(list.getAdapter().getView(1, row, list)));
        // The second page brings a book of the first again, as a server's paged list can.
        refresh.autoLoadMore();
        // After load-more there are 12 books rather than 20; waitForBooks's id check proves the
        // repeated book was dropped.
        waitForBooks(list, refresh, 12);
        refresh.autoRefresh();
        // Refresh replaces the list rather than appending to it, so the count returns to 10.
        waitForBooks(list, refresh, 10);
        assertEquals(View.GONE, activity.findViewById(R.id.iv_no_data).getVisibility());
        // Position 1 is the second row, 10002, the book asserted above.
        list.performItemClick(null, 1, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("10002", ((Book) intent.getSerializableExtra("book")).getId());
    }

    @Test
    public void failedLoadsFinishAndAskForTheSamePageAgain() throws Exception {
        Activity activity = open("玄幻");
        ListView list = activity.findViewById(R.id.listView);
        SmartRefreshLayout refresh = activity.findViewById(R.id.refreshLayout);
        waitForBooks(list, refresh, 10);
        TestSupport.stopServer();
        refresh.autoLoadMore();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "网络请求失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The failed load-more leaves all 10 books and returns the layout to its idle state.
        waitForBooks(list, refresh, 10);
        TestSupport.startServer();
        refresh.autoLoadMore();
        // The retry yields the same 12 books a successful first load-more would, so the failure
        // did not advance the page.
        waitForBooks(list, refresh, 12);
        TestSupport.stopServer();
        refresh.autoRefresh();
        // A failed refresh empties the list down to zero.
        waitForBooks(list, refresh, 0);
        // The list was told that its rows are gone, as it checks when it lays them out.
        assertEquals(0, list.getCount());
    }

    @Test
    public void emptyCategoryShowsNoData() throws Exception {
        final Activity activity = open("军事");
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.iv_no_data).getVisibility() == View.VISIBLE;
            }
        });
    }

    private static String rowText(View row) {
        // Joins title, status and category with single spaces, for example "青灯照骨录 连载 玄幻".
        return text(row, R.id.tv_book) + " " + text(row, R.id.tv_status) + " " + text(row, R.id.tv_category);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static Activity open(String title) {
        // The intent names no component; buildActivity fills it in from the class.
        Intent intent = new Intent().putExtra("title", title);
        Activity activity = Robolectric.buildActivity(BookListActivity.class, intent).setup().get();
        assertEquals(title, text(activity.getWindow().getDecorView(), R.id.tv_title));
        return activity;
    }

    // waits until the list holds count books and loading is over, then checks no book shows twice
    private static void waitForBooks(ListView list, final SmartRefreshLayout refresh, final int count) throws Exception {
        final ListAdapter adapter = list.getAdapter();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Count alone could match while a refresh is still running, so the refresh state
                // must also be None.
                return adapter.getCount() == count && refresh.getState() == RefreshState.None;
            }
        });
        Set<String> ids = new HashSet<>();
        // For example, 12 rows with one repeated id give 11 distinct ids, and the assertion fails.
        for (int i = 0; i < count; i++) {
            ids.add(((Book) adapter.getItem(i)).getId());
        }
        assertEquals(count, ids.size());
    }
}
