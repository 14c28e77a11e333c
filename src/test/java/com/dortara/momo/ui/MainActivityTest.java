/*
 * Each test builds MainActivity against the stub server. setUp pops the permission request the
 * activity starts, so next() then sees only the activities a test triggers. Tabs are switched by
 * clicking a tab view and idling the looper so fragment transactions run, and fragment() finds an
 * added fragment by type. Web tabs are checked through the shadow WebView's last loaded URL, and
 * through calls made directly to their WebViewClient.
 */
package com.dortara.momo.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.ImageView;

import com.dortara.momo.R;
import com.dortara.momo.TestSupport;
import com.dortara.momo.model.my.Book;
import com.dortara.momo.ui.activity.BookDetailActivity;
import com.dortara.momo.ui.activity.BookListActivity;
import com.dortara.momo.ui.activity.MainActivity;
import com.dortara.momo.ui.activity.SearchActivity;
import com.dortara.momo.ui.fragment.BookSelfFragment;
import com.dortara.momo.ui.fragment.CategoryFragment;
import com.dortara.momo.ui.fragment.LiuPaiFragment;
import com.dortara.momo.ui.fragment.ShuChengFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Consumes the start-up permission request so it does not surface in a later next() call.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, next().getAction());
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void tabsSwapFragmentsAndIcons() {
        BookSelfFragment shelf = fragment(BookSelfFragment.class);
        tap(main.storeTab);
        ShuChengFragment store = fragment(ShuChengFragment.class);
        // Switching tabs hides the previous fragment instead of removing it, so the same instance
        // is reused when the tab is shown again.
        assertTrue(shelf.isHidden());
        // The fragment's view is placed inside the shared container.
        assertEquals(R.id.fl_container, ((View) store.getView().getParent()).getId());
        assertIcon(main.storeTab, R.drawable.tabbar_shucheng_checked);
        assertIcon(main.shelfTab, R.drawable.tabbar_shujia_default);
        tap(main.categoryTab);
        assertTrue(store.isHidden());
        assertIcon(main.storeTab, R.drawable.tabbar_shucheng_default);
        tap(main.listTab);
        assertTrue(fragment(CategoryFragment.class).isHidden());
        assertIcon(main.listTab, R.drawable.tabbar_shudan_checked);
        tap(main.shelfTab);
        assertFalse(shelf.isHidden());
        assertTrue(fragment(LiuPaiFragment.class).isHidden());
        assertIcon(main.shelfTab, R.drawable.tabbar_shujia_checked);
        assertIcon(main.listTab, R.drawable.tabbar_shudan_default);
    }

    // MainActivity reads the looper's clock, which starts near 0
    @Test
    @Config(instrumentedPackages = "com.dortara.momo.ui.activity")
    public void backLeavesEditModeThenExitsOnSecondPressWithinThreeSeconds() throws Exception {
        final BookSelfFragment shelf = fragment(BookSelfFragment.class);
        final GridView grid = (GridView) shelf.getView().findViewById(R.id.gridView);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getCount() > 0;
            }
        });
        // The long click goes straight to the grid's listener with a freshly built row view to
        // enter edit mode.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(0, null, grid), 0, 0);
        assertTrue(shelf.isEditMode());
        // The first back press only leaves edit mode, without a toast.
        back();
        assertFalse(shelf.isEditMode());
        assertNull(ShadowToast.getLatestToast());
        // Moves the clock past 3 s, so the first exit press does not fall within three seconds of
        // time zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        back();
        assertEquals("再按下返回键退出程序", ShadowToast.getTextOfLatestToast());
        // 3100 ms exceeds the three-second window, so the press only toasts again, making two
        // toasts in total.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        back();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        // 2900 ms falls inside the window, so this press finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        back();
        assertTrue(main.isFinishing());
    }

    @Test
    public void deniedPermissionToasts() {
        // Asked for on API level 23 too, the first with runtime permissions.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        // Rebuilt after the SDK level is changed, so the activity sees level 23.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so the first result grants
        // everything.
        int[] results = new int[request.requestedPermissions.length];
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertNull(ShadowToast.getLatestToast());
        results[0] = PackageManager.PERMISSION_DENIED;
        // One denied entry is enough to raise the toast.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertEquals("请开启手机相关权限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storeAndListTabsLoadPagesAndOpenBooks() {
        tap(main.storeTab);
        View store = fragment(ShuChengFragment.class).getView();
        WebView web = store.findViewById(R.id.webView);
        // The store tab loads its first page as soon as it is shown.
        assertEquals("http://h5.bookstore.example/xiaoshuo3/Selected.html", shadowOf(web).getLastLoadedUrl());
        store.findViewById(R.id.layout_tab4).performClick();
        assertEquals("http://h5.bookstore.example/xiaoshuo3/finish.html", shadowOf(web).getLastLoadedUrl());
        openBook(web, "http://s1.bookstore.example/console/bookchapter?id=12&status=1&category=%E7%8E%84%E5%B9%BB");
        store.findViewById(R.id.layout_search).performClick();
        assertEquals(SearchActivity.class.getName(), next().getComponent().getClassName());

        tap(main.listTab);
        View list = fragment(LiuPaiFragment.class).getView();
        web = list.findViewById(R.id.webView);
        assertEquals("http://h5.novelsite.example/e/action/ListInfo/?classid=162", shadowOf(web).getLastLoadedUrl());
        list.findViewById(R.id.layout_tab_nv).performClick();
        assertEquals("http://h5.novelsite.example/e/action/ListInfo/?classid=164", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Calling the WebViewClient directly: a list page on the same site returns false and loads
        // in place, while another host returns true and is blocked.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://h5.novelsite.example/e/action/ListInfo/?classid=162&page=2"));
        assertTrue(client.shouldOverrideUrlLoading(web, "http://ads.example/x"));
        // The blocked link starts no activity.
        assertNull(next());
        openBook(web, "http://s1.novelsite.example/console/bookchapter?id=12&status=1&category=%E7%8E%84%E5%B9%BB");
        list.findViewById(R.id.iv_search).performClick();
        assertEquals(SearchActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void webTabsWithoutNetworkShowNoNetAndRefreshLoads() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The network is turned off before the tabs are first shown, so neither one loads a page.
        shadowOf(cm).setActiveNetworkInfo(null);
        tap(main.storeTab);
        tap(main.listTab);
        View[] tabs = {fragment(ShuChengFragment.class).getView(), fragment(LiuPaiFragment.class).getView()};
        String[] pages = {"http://h5.bookstore.example/xiaoshuo3/Selected.html",
                "http://h5.novelsite.example/e/action/ListInfo/?classid=162"};
        for (int i = 0; i < 2; i++) {
            // Set offline again each pass, because the previous pass restored the network.
            shadowOf(cm).setActiveNetworkInfo(null);
            View noNet = tabs[i].findViewById(R.id.layout_no_net);
            WebView web = (WebView) tabs[i].findViewById(R.id.webView);
            assertEquals(View.VISIBLE, noNet.getVisibility());
            assertNull(shadowOf(web).getLastLoadedUrl());
            tabs[i].findViewById(R.id.tv_refresh).performClick();
            // Refreshing while offline leaves the no-net overlay up.
            assertEquals(View.VISIBLE, noNet.getVisibility());
            shadowOf(cm).setActiveNetworkInfo(network);
            tabs[i].findViewById(R.id.tv_refresh).performClick();
            assertEquals(View.GONE, noNet.getVisibility());
            // The page loads only at this point, since no URL was loaded before.
            assertEquals(pages[i], shadowOf(web).getLastLoadedUrl());
        }
        // A store tab tapped offline, then online, loads its page with nothing over it.
        View noNet = tabs[0].findViewById(R.id.layout_no_net);
        shadowOf(cm).setActiveNetworkInfo(null);
        tabs[0].findViewById(R.id.layout_tab2).performClick();
        assertEquals(View.VISIBLE, noNet.getVisibility());
        shadowOf(cm).setActiveNetworkInfo(network);
        tabs[0].findViewById(R.id.layout_tab2).performClick();
        assertEquals(View.GONE, noNet.getVisibility());
        assertEquals("http://h5.bookstore.example/xiaoshuo3/boy.html",
                shadowOf((WebView) tabs[0].findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void categoryGridsOpenBookLists() {
        tap(main.categoryTab);
        View view = fragment(CategoryFragment.class).getView();
        GridView grid = view.findViewById(R.id.gridView);
        // There are 12 categories, and index 11 is the last one.
        assertEquals(12, grid.getCount());
        grid.performItemClick(null, 11, 0);
        assertEquals("现实", next().getStringExtra("title"));
        view.findViewById(R.id.layout_tab_nv).performClick();
        // The other tab swaps the same grid to a set of 9 categories.
        assertEquals(9, grid.getCount());
        grid.performItemClick(null, 0, 0);
        Intent intent = next();
        assertEquals(BookListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("古代言情", intent.getStringExtra("title"));
    }

    private void tap(View tab) {
        tab.performClick();
        // Idling lets the fragment transaction started by the click run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        // The error names the missing fragment type.
        throw new AssertionError(type.getName());
    }

    private void back() {
        // Also asserts that onKeyDown reports the back key as consumed.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    private Intent next() {
        // Pops one started intent per call, and returns null when none is left.
        return shadowOf(main).getNextStartedActivity();
    }

    private void openBook(WebView web, String link) {
        // A book link returns true, meaning it is handled by starting the details screen.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        Intent intent = next();
        assertEquals(BookDetailActivity.class.getName(), intent.getComponent().getClassName());
        Book book = (Book) intent.getSerializableExtra("book");
        assertEquals("12", book.getId());
        assertEquals("1", book.getStatus());
        // The category reaches the Book decoded from the link's percent-encoded query.
        assertEquals("玄幻", book.getCategory());
    }

    private static void assertIcon(ImageView icon, int id) {
        // Compares the resource id the drawable was created from, not the pixels.
        assertEquals(id, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
