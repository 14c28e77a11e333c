/*
 * Runs a single test under Robolectric's native graphics on a fixed 360x640dp xhdpi screen, so
 * drawing the decor view yields real pixels. The stub server is stopped in finally, so launching
 * or drawing can fail without leaving it running. printTexts walks the view tree depth first.
 */
package com.dortara.momo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortara.momo.ui.activity.ChooseSexActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a user would: the stub book server, then the launcher activity; prints the
 * texts the first screen shows and saves a PNG of it (target/first-screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        TestSupport.startServer();
        try {
            // setup() drives the activity through create, start and resume, so the decor view is
            // laid out and has a non-zero size.
            View root = Robolectric.buildActivity(ChooseSexActivity.class).setup().get()
                    .getWindow().getDecorView();
            printTexts(root);
            // At xhdpi the 360x640dp screen is 720x1280 pixels, which is the bitmap's size.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and the target directory must already
            // exist.
            FileOutputStream out = new FileOutputStream("target/first-screen.png");
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("saved target/first-screen.png");
        } finally {
            TestSupport.stopServer();
        }
    }

    /**
     * Only visible TextViews print, including subclasses such as Button. A hidden ViewGroup is
     * still walked, but its children are not shown, so none of them print.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
