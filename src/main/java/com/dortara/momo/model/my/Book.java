/*
 * Holds the server's record of a book, which CollBookBean mirrors field for field. Identity rests
 * on id alone, so hash-based collections treat two copies with the same id as one book whatever
 * their other fields hold.
 */
package com.dortara.momo.model.my;

import java.io.Serializable;

/**
 * A book as the server sends it; Gson fills the fields by name. Two books are equal when their
 * ids are.
 */
public class Book implements Serializable {

    private String id;
    private String book;
    private String author;
    private String intro;
    private String source;
    private String image;
    private String status;
    private String category;
    private String update;
    private int last_chapter_id;
    private String last_chapter_name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBook() {
        return book;
    }

    public String getAuthor() {
        return author;
    }

    public String getIntro() {
        return intro;
    }

    public String getSource() {
        return source;
    }

    public String getImage() {
        return image;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getUpdate() {
        return update;
    }

    public int getLast_chapter_id() {
        return last_chapter_id;
    }

    public String getLast_chapter_name() {
        return last_chapter_name;
    }

    /**
     * A book with a null id equals nothing, not even itself, because the id check fails before any
     * comparison is made.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Book && id != null && id.equals(((Book) o).id);
    }

    /**
     * Equal books share an id and therefore a hash; a null id gives 0.
     */
    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
