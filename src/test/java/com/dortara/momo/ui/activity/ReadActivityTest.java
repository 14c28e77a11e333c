package com.dortara.momo.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dortara.momo.R;
import com.dortara.momo.TestSupport;
import com.dortara.momo.model.bean.Chapter;
import com.dortara.momo.model.bean.CollBookBean;
import com.dortara.momo.repository.BookRepository;
import com.dortara.momo.utils.BookManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReadActivityTest {

    private static final String SECOND = "第二章 灯影";
    private static final String THIRD = "第三章 骨纹";

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void readsLeavesAndResumes() throws Exception {
        BookRepository repository = BookRepository.getInstance();
        // A saved third chapter long enough for two pages.
        repository.saveChapterInfo("10001", THIRD, "1\n2\n3\n4\n5\n6\n7\n8");
        // Details pass a book not on the shelf without chapters.
        CollBookBean book = new CollBookBean();
        book.setId("10001");
        book.setBook("青灯照骨录");
        Activity reader = start(intent(book, false).putExtra("position", 1));
        waitTitle(reader, SECOND);
        String second = content(reader);
        assertTrue(second, second.startsWith("夜里破庙漏风") && second.endsWith("灯芯却安静地亮着。"));
        assertTrue(BookManager.chapterExists("10001", SECOND));

        tap(reader, R.id.tv_next, THIRD);
        assertEquals("1\n2\n3\n4\n5\n6\n", content(reader));
        tap(reader, R.id.tv_next, THIRD);
        assertEquals("7\n8", content(reader));
        tap(reader, R.id.tv_prev, THIRD);
        assertEquals("1\n2\n3\n4\n5\n6\n", content(reader));
        tap(reader, R.id.tv_prev, SECOND);
        assertEquals(second, content(reader));

        reader.findViewById(R.id.tv_catalog).performClick();
        ListView chapters = (ListView) reader.findViewById(R.id.lv_chapters);
        assertEquals(View.VISIBLE, chapters.getVisibility());
        chapters.performItemClick(null, 2, 2);
        waitTitle(reader, THIRD);
        tap(reader, R.id.tv_next, THIRD);

        reader.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        assertTrue(shadowOf(reader).getResultIntent().getBooleanExtra("isCollected", false));
        assertEquals("青灯照骨录", repository.getCollBook("10001").getBook());
        assertEquals(3, repository.getChapters("10001").size());

        Activity again = start(intent(repository.getCollBooks().get(0), true));
        waitTitle(again, THIRD);
        assertEquals("7\n8", content(again));
        again.findViewById(R.id.iv_back).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void ownChapterThatFailsToLoadToasts() throws Exception {
        Chapter chapter = new Chapter();
        chapter.setId("100019");
        chapter.setBookId("10001");
        chapter.setBook("青灯照骨录");
        chapter.setAuthor("松下听潮");
        chapter.setName("第九章");
        CollBookBean book = new CollBookBean();
        book.setId("10001");
        book.setChapters(Arrays.asList(chapter));
        start(intent(book, true));
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "章节加载失败".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(BookManager.chapterExists("10001", "第九章"));
    }

    private static Intent intent(CollBookBean book, boolean collected) {
        return new Intent(RuntimeEnvironment.getApplication(), ReadActivity.class)
                .putExtra("extra_coll_book", book).putExtra("extra_is_collected", collected);
    }

    private static Activity start(Intent intent) {
        return Robolectric.buildActivity(ReadActivity.class, intent).setup().get();
    }

    private static void tap(Activity reader, int id, String title) throws Exception {
        reader.findViewById(id).performClick();
        waitTitle(reader, title);
    }

    private static void waitTitle(final Activity reader, final String title) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) reader.findViewById(R.id.tv_chapter_title)).getText().toString().equals(title);
            }
        });
    }

    private static String content(Activity reader) {
        return ((TextView) reader.findViewById(R.id.tv_content)).getText().toString();
    }
}
