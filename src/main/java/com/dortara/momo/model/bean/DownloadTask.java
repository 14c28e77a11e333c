/*
 * Holds the state of caching one book. BookRepository saves it as a single download_task row keyed
 * by bookId, so saving it again replaces the earlier row whole.
 */
package com.dortara.momo.model.bean;

import java.util.List;

/**
 * Caching a whole book. Status: 1 loading, 2 waiting, 3 paused, 4 error, 5 finished.
 */
public class DownloadTask {

    private String bookId;
    private int status;
    private int currentChapter;
    /**
     * The number of chapters the task was created with.
     */
    private int lastChapter;
    private long size;
    /**
     * Saved as Gson JSON text; a null list is stored as JSON null and reads back as null.
     */
    private List<Chapter> chapters;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getCurrentChapter() {
        return currentChapter;
    }

    public void setCurrentChapter(int currentChapter) {
        this.currentChapter = currentChapter;
    }

    public int getLastChapter() {
        return lastChapter;
    }

    public void setLastChapter(int lastChapter) {
        this.lastChapter = lastChapter;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public List<Chapter> getChapters() {
        return chapters;
    }

    public void setChapters(List<Chapter> chapters) {
        this.chapters = chapters;
    }
}
