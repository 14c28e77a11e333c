/*
 * Keeps what the reader stores. Shelf books, their chapter lists, download tasks and reading
 * positions go to the SQLite tables BookDbHelper creates, and chapter texts go to files whose
 * paths come from BookManager. init makes one instance from the application, and getInstance
 * returns it. Writes to the shelf and to download tasks are synchronized on that instance; reads
 * open a cursor, map each row onto a bean and close the cursor in finally. Shelf queries keep
 * insertion order by sorting on rowid.
 */
package com.dortara.momo.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dortara.momo.model.bean.BookRecordBean;
import com.dortara.momo.model.bean.Chapter;
import com.dortara.momo.model.bean.CollBookBean;
import com.dortara.momo.model.bean.DownloadTask;
import com.dortara.momo.utils.BookManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores the shelf, chapters, download tasks and reading records in SQLite, and chapter texts in
 * files.
 */
public class BookRepository {

    /**
     * Null until init has run.
     */
    private static BookRepository instance;
    private BookDbHelper dbHelper;
    /**
     * Turns a task's chapter list to and from the JSON in download_task.chapters.
     */
    private Gson gson = new Gson();

    private BookRepository(Context context) {
        dbHelper = new BookDbHelper(context);
    }

    public static void init(Context context) {
        instance = new BookRepository(context);
    }

    public static BookRepository getInstance() {
        return instance;
    }

    /**
     * Each book is saved in its own transaction, so an exception part way through leaves the
     * earlier books saved.
     */
    public void saveCollBooks(List<CollBookBean> books) {
        for (CollBookBean book : books) {
            saveCollBook(book);
        }
    }

    /**
     * A book saved with null chapters keeps the chapters already stored.
     */
    public synchronized void saveCollBook(CollBookBean book) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", book.getId());
        values.put("book", book.getBook());
        values.put("author", book.getAuthor());
        values.put("intro", book.getIntro());
        values.put("source", book.getSource());
        values.put("image", book.getImage());
        values.put("status", book.getStatus());
        values.put("category", book.getCategory());
        values.put("update_time", book.getUpdate());
        values.put("last_chapter_id", book.getLast_chapter_id());
        values.put("last_chapter_name", book.getLast_chapter_name());
        values.put("last_read", book.getLastRead());
        // SQLite has no boolean column, so the flag is stored as 1 or 0.
        values.put("is_update", book.isUpdate() ? 1 : 0);
        // The book row and its chapter rows commit together or not at all.
        db.beginTransaction();
        try {
            // Updating in place keeps the book's place on the shelf.
            if (db.update("coll_book", values, "id = ?", new String[]{book.getId()}) == 0) {
                db.insert("coll_book", null, values);
            }
            // A null list keeps the stored chapters; an empty list deletes them all and inserts
            // none.
            if (book.getChapters() != null) {
                db.delete("chapter", "book_id = ?", new String[]{book.getId()});
                // sort counts from 0 in list order, so getChapters returns chapters in the order
                // they were saved; the third chapter saved, for example, gets sort 2.
                int sort = 0;
                for (Chapter chapter : book.getChapters()) {
                    ContentValues row = new ContentValues();
                    row.put("id", chapter.getId());
                    row.put("book_id", book.getId());
                    row.put("book", chapter.getBook());
                    row.put("author", chapter.getAuthor());
                    row.put("source", chapter.getSource());
                    row.put("name", chapter.getName());
                    row.put("sort", sort++);
                    db.insert("chapter", null, row);
                }
            }
            // Without this mark, endTransaction rolls back every change made above.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Null when the book is not on the shelf; the chapters are left null.
     */
    public CollBookBean getCollBook(String id) {
        // The id is the primary key, so at most one row matches.
        List<CollBookBean> books = queryCollBooks("id = ?", new String[]{id});
        return books.isEmpty() ? null : books.get(0);
    }

    public List<CollBookBean> getCollBooks() {
        return queryCollBooks(null, null);
    }

    private List<CollBookBean> queryCollBooks(String selection, String[] args) {
        List<CollBookBean> books = new ArrayList<>();
        // Ordering by rowid lists books in the order they were first inserted, because updates in
        // place keep a row's rowid.
        Cursor cursor = dbHelper.getReadableDatabase().query("coll_book", null, selection, args,
                null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                CollBookBean book = new CollBookBean();
                book.setId(cursor.getString(cursor.getColumnIndex("id")));
                book.setBook(cursor.getString(cursor.getColumnIndex("book")));
                book.setAuthor(cursor.getString(cursor.getColumnIndex("author")));
                book.setIntro(cursor.getString(cursor.getColumnIndex("intro")));
                book.setSource(cursor.getString(cursor.getColumnIndex("source")));
                book.setImage(cursor.getString(cursor.getColumnIndex("image")));
                book.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                book.setCategory(cursor.getString(cursor.getColumnIndex("category")));
                book.setUpdate(cursor.getString(cursor.getColumnIndex("update_time")));
                book.setLast_chapter_id(cursor.getInt(cursor.getColumnIndex("last_chapter_id")));
                book.setLast_chapter_name(cursor.getString(cursor.getColumnIndex("last_chapter_name")));
                book.setLastRead(cursor.getString(cursor.getColumnIndex("last_read")));
                // Any value other than 1 reads as false.
                book.setIsUpdate(cursor.getInt(cursor.getColumnIndex("is_update")) == 1);
                books.add(book);
            }
        } finally {
            cursor.close();
        }
        return books;
    }

    /**
     * The book's stored chapters in chapter order; empty when none.
     */
    public List<Chapter> getChapters(String bookId) {
        List<Chapter> chapters = new ArrayList<>();
        Cursor cursor = dbHelper.getReadableDatabase().query("chapter", null, "book_id = ?",
                new String[]{bookId}, null, null, "sort");
        try {
            while (cursor.moveToNext()) {
                Chapter chapter = new Chapter();
                chapter.setId(cursor.getString(cursor.getColumnIndex("id")));
                // The row's book_id equals the argument, so it is set from the argument.
                chapter.setBookId(bookId);
                chapter.setBook(cursor.getString(cursor.getColumnIndex("book")));
                chapter.setAuthor(cursor.getString(cursor.getColumnIndex("author")));
                chapter.setSource(cursor.getString(cursor.getColumnIndex("source")));
                chapter.setName(cursor.getString(cursor.getColumnIndex("name")));
                chapters.add(chapter);
            }
        } finally {
            cursor.close();
        }
        return chapters;
    }

    /**
     * Removes the book and its stored chapters from the shelf.
     */
    public synchronized void deleteCollBook(CollBookBean book) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Only the book row and its chapter rows go; the book's download task, reading record and
        // chapter files stay.
        db.delete("coll_book", "id = ?", new String[]{book.getId()});
        db.delete("chapter", "book_id = ?", new String[]{book.getId()});
    }

    public synchronized void saveDownloadTask(DownloadTask task) {
        ContentValues values = new ContentValues();
        values.put("book_id", task.getBookId());
        values.put("status", task.getStatus());
        values.put("current_chapter", task.getCurrentChapter());
        values.put("last_chapter", task.getLastChapter());
        values.put("size", task.getSize());
        values.put("chapters", gson.toJson(task.getChapters()));
        // replace deletes any row with the same book_id and inserts this one, so a task keeps a
        // single row and each save overwrites it whole.
        dbHelper.getWritableDatabase().replace("download_task", null, values);
    }

    public DownloadTask getDownloadTask(String bookId) {
        List<DownloadTask> tasks = queryDownloadTasks("book_id = ?", new String[]{bookId});
        return tasks.isEmpty() ? null : tasks.get(0);
    }

    public List<DownloadTask> getAllDownloadTask() {
        return queryDownloadTasks(null, null);
    }

    private List<DownloadTask> queryDownloadTasks(String selection, String[] args) {
        List<DownloadTask> tasks = new ArrayList<>();
        Cursor cursor = dbHelper.getReadableDatabase().query("download_task", null, selection, args,
                null, null, null);
        try {
            while (cursor.moveToNext()) {
                DownloadTask task = new DownloadTask();
                task.setBookId(cursor.getString(cursor.getColumnIndex("book_id")));
                task.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
                task.setCurrentChapter(cursor.getInt(cursor.getColumnIndex("current_chapter")));
                task.setLastChapter(cursor.getInt(cursor.getColumnIndex("last_chapter")));
                task.setSize(cursor.getLong(cursor.getColumnIndex("size")));
                // Gson rebuilds the list from the stored JSON, and the TypeToken keeps the element
                // type so that the items come back as Chapter objects.
                List<Chapter> chapters = gson.fromJson(cursor.getString(cursor.getColumnIndex("chapters")),
                        new TypeToken<List<Chapter>>() {
                        }.getType());
                task.setChapters(chapters);
                tasks.add(task);
            }
        } finally {
            cursor.close();
        }
        return tasks;
    }

    /**
     * Null when the book was never read.
     */
    public BookRecordBean getBookRecord(String bookId) {
        Cursor cursor = dbHelper.getReadableDatabase().query("book_record", null, "book_id = ?",
                new String[]{bookId}, null, null, null);
        try {
            // moveToFirst fails when no row matches, which is how a book that was never read gives
            // null.
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new BookRecordBean(bookId, cursor.getInt(cursor.getColumnIndex("chapter")),
                    cursor.getLong(cursor.getColumnIndex("page_pos")));
        } finally {
            cursor.close();
        }
    }

    /**
     * Not synchronized; replace keeps one row per book, and the last position saved wins.
     */
    public void saveBookRecord(BookRecordBean record) {
        ContentValues values = new ContentValues();
        values.put("book_id", record.getBookId());
        values.put("chapter", record.getChapter());
        values.put("page_pos", record.getPagePos());
        dbHelper.getWritableDatabase().replace("book_record", null, values);
    }

    /**
     * Writes a chapter's text to the file BookManager reads.
     */
    public void saveChapterInfo(String bookId, String chapterName, String content) {
        // BookManager maps the book id and chapter name to this file; ReadActivity later checks
        // for it with chapterExists on the same pair.
        File file = BookManager.getChapterFile(bookId, chapterName);
        // Creates any missing parent folders; if that fails, opening the stream throws and the
        // error is only printed.
        file.getParentFile().mkdirs();
        try {
            // The text is encoded as UTF-8 whatever the device's default charset is.
            Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try {
                writer.write(content);
            } finally {
                // Closing in finally releases the file even when write throws.
                writer.close();
            }
        } catch (IOException e) {
            // The failure is printed, not thrown, so the caller sees no error.
            e.printStackTrace();
        }
    }
}
