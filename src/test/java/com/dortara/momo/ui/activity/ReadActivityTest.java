/*
 * Robolectric tests of ReadActivity with native graphics, so that pages are cut by real text
 * measurement. The main test opens a book not on the shelf, checks that a fetched chapter is split
 * into pages that fit and join back into the saved file, moves between chapters and through the
 * catalog, adds the book to the shelf on leaving, and reopens it at the same page. The other test
 * expects a toast and no saved file when a chapter fails to load. Chapter loads run in the
 * background, so every move waits on the chapter title through waitTitle.
 */
package com.dortara.momo.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dortara.momo.R;
import com.dortara.momo.TestSupport;
import com.dortara.momo.model.bean.Chapter;
import com.dortara.momo.model.bean.CollBookBean;
import com.dortara.momo.repository.BookRepository;
import com.dortara.momo.utils.BookManager;
import com.dortara.momo.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// Text is measured for real, so that pages are cut to the screen.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadActivityTest {

    private static final String FIRST = "第一章 山门";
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
        // A saved third chapter that fits one page.
        repository.saveChapterInfo("10001", THIRD, "1\n2\n3");
        // Details pass a book not on the shelf without chapters.
        CollBookBean book = new CollBookBean();
        book.setId("10001");
        book.setBook("青灯照骨录");
        // Position 1 opens the second chapter, which has no saved file and is fetched from the
        // server.
        Activity reader = start(intent(book, false).putExtra("position", 1));
        waitTitle(reader, SECOND);
        // The fetched chapter is saved to its file before the title shows.
        String second = FileUtils.readFile(BookManager.getChapterFile("10001", SECOND));
        assertTrue(second, second.startsWith("夜里破庙漏风") && second.endsWith("灯芯却安静地亮着。"));

        // The fetched chapter is longer than a screen: each page fits tv_content, and the next
        // one goes on where it ended, up to the next chapter.
        TextView content = reader.findViewById(R.id.tv_content);
        List<String> pages = new ArrayList<>();
        // The cap of 20 pages ends the loop if the title never changes.
        while (title(reader).equals(SECOND) && pages.size() < 20) {
            // The text's layout height must fit within the view minus its top and bottom padding,
            // so no line is cut off.
            assertTrue(content.getLayout().getHeight()
                    <= content.getHeight() - content.getPaddingTop() - content.getPaddingBottom());
            pages.add(content(reader));
            reader.findViewById(R.id.tv_next).performClick();
        }
        assertTrue(pages.size() > 1);
        // Joined, the pages give back the whole file, so nothing is dropped or repeated where a
        // page is cut.
        assertEquals(second, TextUtils.join("", pages));
        // Next from the second chapter's last page opens the third, whose saved text fits on one
        // page.
        assertEquals("1\n2\n3", content(reader));
        // Read to its end, the chapter reads back from its last line.
        BookManager lines = BookManager.getInstance();
        // Opened at offset 0 and read forward to the end, the chapter then reads lines backwards:
        // the last line has no newline, and the one before it keeps its own.
        lines.openAt("10001", THIRD, 0);
        while (lines.readNextLine() != null) {
        }
        assertEquals("3", lines.readPreviousLine());
        assertEquals("2\n", lines.readPreviousLine());
        // Back from the third chapter's first page lands on the second chapter's last page.
        tap(reader, R.id.tv_prev, SECOND);
        assertTrue(second.endsWith(content(reader)));

        reader.findViewById(R.id.tv_catalog).performClick();
        ListView chapters = reader.findViewById(R.id.lv_chapters);
        assertEquals(View.VISIBLE, chapters.getVisibility());
        // Item 0 of the catalog is the first chapter.
        chapters.performItemClick(null, 0, 0);
        waitTitle(reader, FIRST);
        tap(reader, R.id.tv_next, SECOND);
        // Going forward from the first chapter gives the same page cuts as the first pass.
        assertEquals(pages.get(0), content(reader));
        tap(reader, R.id.tv_next, SECOND);
        assertEquals(pages.get(1), content(reader));

        // Leaving a book that is not on the shelf asks whether to add it; the positive button adds
        // it, and the looper is idled so that the click's work runs.
        reader.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        assertTrue(shadowOf(reader).getResultIntent().getBooleanExtra("isCollected", false));
        assertEquals("青灯照骨录", repository.getCollBook("10001").getBook());
        // The book is saved with all three chapters, not just the ones read.
        assertEquals(3, repository.getChapters("10001").size());

        // Reopened from the shelf as a collected book, the reader opens on the second page of the
        // second chapter, the last page shown before leaving.
        Activity again = start(intent(repository.getCollBooks().get(0), true));
        waitTitle(again, SECOND);
        assertEquals(pages.get(1), content(again));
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
        // The book is passed as collected, with a single chapter that the reader tries to fetch.
        start(intent(book, true));
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "章节加载失败".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // No chapter file is written when the load fails.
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

    /**
     * Polls until the title shows, since the reader loads chapters off the main thread.
     */
    private static void waitTitle(final Activity reader, final String title) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return title(reader).equals(title);
            }
        });
    }

    private static String title(Activity reader) {
        return ((TextView) reader.findViewById(R.id.tv_chapter_title)).getText().toString();
    }

    private static String content(Activity reader) {
        return ((TextView) reader.findViewById(R.id.tv_content)).getText().toString();
    }
}
