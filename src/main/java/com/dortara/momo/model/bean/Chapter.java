/*
 * Holds one chapter's name and owning book id, plus the book, author and source sent to the server
 * to fetch its text. It is Serializable so CollBookBean can parcel a list of them, and it is
 * stored as a chapter table row.
 */
package com.dortara.momo.model.bean;

import java.io.Serializable;

public class Chapter implements Serializable {

    /**
     * For chapters built from the server list, this is the book id followed by the chapter number,
     * e.g. book "b7" chapter 12 gives "b712"; the reader cuts the book id off to ask for the
     * chapter.
     */
    private String id;
    private String book;
    private String author;
    private String source;
    private String bookId;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBook() {
        return book;
    }

    public void setBook(String book) {
        this.book = book;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
