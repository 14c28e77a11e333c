/*
 * A single shared instance opens a chapter file by book id and chapter name and keeps its text in
 * a map of weakly held char arrays, each stored with its length. Readers then walk the text one
 * line at a time, forward or backward, from a shared position that each read moves. openAt must
 * succeed before the read methods are used, because it sets the book, chapter and length they
 * depend on. getCharBuffer rereads the file when the garbage collector has cleared a chapter's
 * array.
 */
package com.dortara.momo.utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class BookManager {

    private static final String TAG = "BookManager";

    /**
     * volatile lets the double-checked test in getInstance see a fully built instance without
     * taking the lock on every call.
     */
    private static volatile BookManager instance;
    private String bookId;
    private String chapterName;
    /**
     * Index of the next character to read; readPreviousLine sets it to -1 once it reaches the
     * start of the text.
     */
    private long position;
    private long textLength;
    /**
     * Keyed by chapter name only. Each entry keeps its text length even after the text itself has
     * been collected.
     */
    private Map<String, CacheEntry> entries = new HashMap<>();

    // 单例模式
    public static BookManager getInstance() {
        if (instance == null) {
            synchronized (BookManager.class) {
                if (instance == null) {
                    instance = new BookManager();
                }
            }
        }
        return instance;
    }

    public boolean open(String bookId, String chapterName) {
        return openAt(bookId, chapterName, 0);
    }

    public boolean openAt(String bookId, String chapterName, long position) {
        // When the file is missing nothing changes, so the previously opened chapter and position
        // remain in effect.
        File chapterFile = new File(StoragePaths.BOOK_PATH + bookId + File.separator + chapterName + ".nb");
        if (!chapterFile.exists()) {
            return false;
        } else {
            this.bookId = bookId;
            this.chapterName = chapterName;
            this.position = position;
            loadText();
            return true;
        }
    }

    private void loadText() {
        // A chapter already cached reuses its stored size and is not reread here; only
        // getCharBuffer reloads its text when needed.
        if (!entries.containsKey(chapterName)) {
            CacheEntry entry = new CacheEntry();
            char[] text = FileUtils.readFile(getChapterFile(bookId,chapterName)).toCharArray();
            entry.setTextRef(new WeakReference<char[]>(text));
            entry.setSize(text.length);
            entries.put(chapterName, entry);
            textLength = entry.getSize();
        } else {
            textLength = entries.get(chapterName).getSize();
        }
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public long getPosition() {
        return position;
    }

    public String readPreviousLine() {
        if (position >= 0) {
            // From the end of the text, as readNextLine leaves it, the last line is read.
            int end = (int)Math.min(position, textLength - 1);
            char[] charBuffer = getCharBuffer();
            int begin = end;
            while (begin >= 0) {
                // Walks back to the newline before the current line, skipping one at end itself.
                // For ab\ncd at position 5: end 4, stops at index 2, position 2, returns cd. The
                // next call, from 2, runs past 0 and returns ab\n.
                if ((charBuffer[begin] + "").equals("\n") && begin != end) {
                    position = begin;
                    begin += 1;
                    break;
                }
                begin -= 1;
            }
            // Reaching the start returns the first line and sets position to -1, so the next call
            // returns null.
            if (begin < 0) {
                begin = 0;
                position = -1;
            }
            end += 1;
            return new String(charBuffer, begin, end - begin);
        }else {
            return null;
        }
    }

    public String readNextLine() {
        if (position < textLength) {
            int begin = (int)position;
            char[] charBuffer = getCharBuffer();
            int end = begin;
            while (end < textLength) {
                // A newline at begin does not end the line. For ab\ncd from 0: it stops at index 2
                // and returns ab\n with position 3; the next call returns cd with position 5; the
                // call after that returns null.
                if ((charBuffer[end] + "").equals("\n") && begin != end) {
                    end = end + 1;
                    position = end;
                    break;
                }
                end += 1;
            }
            // A last line without a newline ends the text too.
            position = end;
            return new String(charBuffer, begin, end - begin);
        }else {
            return null;
        }
    }

    // 文本被回收后重新从文件读取
    public char[] getCharBuffer() {
        char[] text;
        // After clear the map is empty, and a one-character array is returned instead of reading a
        // file.
        if (entries.size() == 0) {
            text = new char[1];
        } else {
            // The WeakReference may have been cleared by the collector; the file is then reread,
            // and the same entry is given a fresh reference.
            text = entries.get(chapterName).getTextRef().get();
            if (text == null) {
                text = FileUtils.readFile(getChapterFile(bookId,chapterName)).toCharArray();
                entries.get(chapterName).setTextRef(new WeakReference<char[]>(text));
            }
        }
        return text;
    }

    public long getTextLength() {
        return textLength;
    }

    /**
     * Keeps bookId and chapterName. Because textLength drops to 0, readNextLine returns null until
     * a chapter is opened again.
     */
    public void clear() {
        entries.clear();
        position = 0;
        textLength = 0;
    }

    public static File getChapterFile(String bookId, String chapterName) {
        return FileUtils.getFileByPath(StoragePaths.BOOK_PATH + bookId + File.separator + chapterName + ".nb");
    }

    public static long getBookSize(String bookId) {
        // Size of the whole book folder, covering every chapter file stored under it.
        return FileUtils.getFolderSize(FileUtils.getFolderByPath(StoragePaths.BOOK_PATH + bookId));
    }

    public static boolean chapterExists(String bookId, String chapterName) {
        return (new File(StoragePaths.BOOK_PATH + bookId + File.separator + chapterName + ".nb").exists());
    }

    /**
     * Non-static inner class, so each instance keeps a reference to the BookManager that created
     * it.
     */
    public class CacheEntry {
        private WeakReference<char[]> textRef;
        private long size;

        public WeakReference<char[]> getTextRef() {
            return textRef;
        }

        public void setTextRef(WeakReference<char[]> textRef) {
            this.textRef = textRef;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }
    }
}
