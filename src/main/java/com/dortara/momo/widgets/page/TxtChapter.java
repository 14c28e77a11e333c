package com.dortara.momo.widgets.page;

/**
 * A chapter as the reader's chapter list shows it.
 */
public class TxtChapter {

    private String title;

    public TxtChapter(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
