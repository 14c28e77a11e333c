package com.dortara.momo.model.bean;

/**
 * Where a book was left: the chapter index and the position in that chapter's text.
 */
public class BookRecordBean {

    private String bookId;
    private int chapter;
    private long pagePos;

    public BookRecordBean(String bookId, int chapter, long pagePos) {
        this.bookId = bookId;
        this.chapter = chapter;
        this.pagePos = pagePos;
    }

    public String getBookId() {
        return bookId;
    }

    public int getChapter() {
        return chapter;
    }

    public long getPagePos() {
        return pagePos;
    }
}
