package com.dortara.momo.utils;

import com.dortara.momo.repository.BookRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BookManagerTest {

    @Test
    public void readsForwardToTheChapterEnd() {
        BookManager manager = open("plain", "ab\ncd");
        assertEquals("ab\n", manager.readNextLine());
        assertEquals("cd", manager.readNextLine());
        assertEquals(5, manager.getPosition());
        assertNull(manager.readNextLine());

        manager = open("newline", "ab\ncd\n");
        assertEquals("ab\n", manager.readNextLine());
        assertEquals("cd\n", manager.readNextLine());
        assertNull(manager.readNextLine());
    }

    @Test
    public void readsBackFromAPosition() {
        BookManager manager = open("back", "ab\ncd\nef");
        // The newline before a page that starts at "ef".
        manager.setPosition(5);
        assertEquals("cd\n", manager.readPreviousLine());
        assertEquals(2, manager.getPosition());
        assertEquals("ab\n", manager.readPreviousLine());
        assertEquals(-1, manager.getPosition());
        assertNull(manager.readPreviousLine());

        manager.setPosition(7);
        assertEquals("ef", manager.readPreviousLine());
        assertEquals(5, manager.getPosition());
    }

    private static BookManager open(String chapter, String text) {
        BookRepository.getInstance().saveChapterInfo("1", chapter, text);
        BookManager manager = new BookManager();
        assertTrue(manager.open("1", chapter));
        return manager;
    }
}
