package com.dortara.momo.model.my;

/**
 * A book suggested while typing a search; Gson fills it from a search result.
 */
public class Suggest {

    private String book;

    public String getBook() {
        return book;
    }
}
