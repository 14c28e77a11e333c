/*
 * Carries one shelf book between the database and the screens. BookRepository fills it from a
 * coll_book row, it travels to ReadActivity as a Parcelable extra, and the reader saves it back
 * with its chapter list when the book is added to the shelf. The Parcel constructor and
 * writeToParcel must read and write the same fields in the same order, because a Parcel holds
 * values by position, not by name.
 */
package com.dortara.momo.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A book on the shelf: the server's book fields plus the shelf's own state and its chapters.
 */
public class CollBookBean implements Parcelable {

    private String id;
    private String book;
    private String author;
    private String intro;
    private String source;
    private String image;
    private String status;
    private String category;
    private String update;
    /**
     * The snake-case names match the fields of the server's Book, which this bean mirrors.
     */
    private int last_chapter_id;
    private String last_chapter_name;
    private String lastRead;
    /**
     * Stored as 1 or 0 in is_update and read back as true only for 1.
     */
    private boolean isUpdate;
    /**
     * It has no setter and no coll_book column, so only a parcel carries it from one copy to the
     * next.
     */
    private boolean isLocal;
    /**
     * Null when the book comes from BookRepository's queries; when it is non-null at save time, it
     * replaces the book's stored chapters.
     */
    private List<Chapter> chapters;

    public CollBookBean() {
    }

    /**
     * Reads the fields in exactly writeToParcel's order; a boolean comes back from a byte, and any
     * nonzero byte is true.
     */
    protected CollBookBean(Parcel in) {
        id = in.readString();
        book = in.readString();
        author = in.readString();
        intro = in.readString();
        source = in.readString();
        image = in.readString();
        status = in.readString();
        category = in.readString();
        update = in.readString();
        last_chapter_id = in.readInt();
        last_chapter_name = in.readString();
        lastRead = in.readString();
        isUpdate = in.readByte() != 0;
        isLocal = in.readByte() != 0;
        // Each Chapter went in through writeList as a Serializable, and the class loader lets it
        // be rebuilt; a null list written by writeList reads back as null.
        chapters = in.readArrayList(Chapter.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(book);
        dest.writeString(author);
        dest.writeString(intro);
        dest.writeString(source);
        dest.writeString(image);
        dest.writeString(status);
        dest.writeString(category);
        dest.writeString(update);
        dest.writeInt(last_chapter_id);
        dest.writeString(last_chapter_name);
        dest.writeString(lastRead);
        // Parcel has no boolean here, so each flag is one byte, 1 or 0, which the constructor
        // reads back with readByte.
        dest.writeByte((byte) (isUpdate ? 1 : 0));
        dest.writeByte((byte) (isLocal ? 1 : 0));
        dest.writeList(chapters);
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are set.
        return 0;
    }

    /**
     * Android rebuilds the bean through this creator when the extra is read, as getParcelableExtra
     * does in ReadActivity.
     */
    public static final Creator<CollBookBean> CREATOR = new Creator<CollBookBean>() {
        @Override
        public CollBookBean createFromParcel(Parcel in) {
            return new CollBookBean(in);
        }

        @Override
        public CollBookBean[] newArray(int size) {
            return new CollBookBean[size];
        }
    };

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

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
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

    public void setUpdate(String update) {
        this.update = update;
    }

    public int getLast_chapter_id() {
        return last_chapter_id;
    }

    public void setLast_chapter_id(int last_chapter_id) {
        this.last_chapter_id = last_chapter_id;
    }

    public String getLast_chapter_name() {
        return last_chapter_name;
    }

    public void setLast_chapter_name(String last_chapter_name) {
        this.last_chapter_name = last_chapter_name;
    }

    public String getLastRead() {
        return lastRead;
    }

    public void setLastRead(String lastRead) {
        this.lastRead = lastRead;
    }

    public boolean isUpdate() {
        return isUpdate;
    }

    public void setIsUpdate(boolean isUpdate) {
        this.isUpdate = isUpdate;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public List<Chapter> getChapters() {
        return chapters;
    }

    public void setChapters(List<Chapter> chapters) {
        this.chapters = chapters;
    }
}
