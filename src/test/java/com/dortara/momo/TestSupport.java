package com.dortara.momo;

import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import stub.BookServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stub book server at the port the app's setting names, and waiting for work the app does off
 * the main thread.
 */
public class TestSupport {

    private static BookServer server;

    public static void startServer() throws Exception {
        server = BookServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.base_url)).getPort());
    }

    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Runs the main looper, its clock going along, until the condition holds, for at most ten
     * seconds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.nanoTime() / 1000000 + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.nanoTime() / 1000000 < deadline);
            Thread.sleep(20);
        }
    }

    /**
     * Waits until the loading dialog has closed with the toast of a failed request.
     */
    public static void waitFailureShown() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing()
                        && "网络请求失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
