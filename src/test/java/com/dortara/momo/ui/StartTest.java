/*
 * Robolectric tests of the start flow and of the FileProvider. One walks from ChooseSexActivity to
 * ChooseCategoryActivity to MainActivity, checking the extra passed on, that a tap toggles a
 * category's colour, and that each screen finishes as it starts the next. The other checks that a
 * file under the book storage path gets a content URI that can be opened.
 */
package com.dortara.momo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.GridView;
import android.widget.TextView;

import com.dortara.momo.R;
import com.dortara.momo.ui.activity.ChooseCategoryActivity;
import com.dortara.momo.ui.activity.ChooseSexActivity;
import com.dortara.momo.ui.activity.MainActivity;
import com.dortara.momo.utils.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void chooseSexThenCategoriesOpensMain() {
        Activity sex = Robolectric.buildActivity(ChooseSexActivity.class).setup().get();
        sex.findViewById(R.id.layout_tab_nv).performClick();
        // Choosing the tab and confirming passes the chosen sex on as the "sex" extra.
        sex.findViewById(R.id.tv_confirm).performClick();
        Intent intent = next(sex, ChooseCategoryActivity.class);
        assertEquals("女", intent.getStringExtra("sex"));

        Activity category = Robolectric.buildActivity(ChooseCategoryActivity.class, intent).setup().get();
        GridView grid = category.findViewById(R.id.gridView);
        // The category screen built from that intent shows nine categories.
        assertEquals(9, grid.getCount());
        assertEquals(Color.parseColor("#6978E6"), nameColor(grid, 0));
        // A null view is passed, so the grid's item listener acts on the position alone; each tap
        // on item 0 toggles its text colour between white and the unselected colour.
        grid.performItemClick(null, 0, 0);
        assertEquals(Color.WHITE, nameColor(grid, 0));
        grid.performItemClick(null, 0, 0);
        assertEquals(Color.parseColor("#6978E6"), nameColor(grid, 0));

        category.findViewById(R.id.tv_confirm).performClick();
        next(category, MainActivity.class);
    }

    @Test
    public void fileProviderServesBookFiles() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File file = new File(StoragePaths.BOOK_PATH + "10001/1.txt");
        file.getParentFile().mkdirs();
        // The file is empty, so the first read through the resolver returns -1.
        new FileOutputStream(file).close();
        Uri uri = FileProvider.getUriForFile(app, "com.dortara.momo.fileProvider", file);
        // The "books" path segment is the provider's name for the book storage folder, followed by
        // the file's path inside it.
        assertEquals("content://com.dortara.momo.fileProvider/books/10001/1.txt", uri.toString());
        InputStream in = app.getContentResolver().openInputStream(uri);
        assertEquals(-1, in.read());
        in.close();
    }

    /**
     * Also checks that the activity finished itself on starting the next one.
     */
    private static Intent next(Activity activity, Class<?> target) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(target.getName(), intent.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        return intent;
    }

    private static int nameColor(GridView grid, int position) {
        // Running pending main-looper work lets the grid lay out its children after a change,
        // since getChildAt only sees rows that are laid out.
        shadowOf(Looper.getMainLooper()).idle();
        TextView name = (TextView) grid.getChildAt(position).findViewById(R.id.tv_name);
        // Checking the name each time makes sure the colour is read from the same first category.
        assertEquals("古代言情", name.getText().toString());
        return name.getCurrentTextColor();
    }
}
