/*
 * Creates the app's SQLite schema at version 1. coll_book is keyed by book id; chapter rows belong
 * to a book through book_id and are ordered by sort; download_task is keyed by book id and keeps
 * its chapters as JSON text; book_record is keyed by book id. BookRepository does all reads and
 * writes.
 */
package com.dortara.momo.repository;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The shelf, its chapters, download tasks and reading records.
 */
public class BookDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "momo.db";
    private static final int DB_VERSION = 1;

    public BookDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE coll_book (id TEXT PRIMARY KEY, book TEXT, author TEXT, intro TEXT,"
                + " source TEXT, image TEXT, status TEXT, category TEXT, update_time TEXT,"
                + " last_chapter_id INTEGER, last_chapter_name TEXT, last_read TEXT, is_update INTEGER)");
        // This table has no key: a book's chapters are deleted and inserted again as a set
        // whenever they are saved.
        db.execSQL("CREATE TABLE chapter (id TEXT, book_id TEXT, book TEXT, author TEXT, source TEXT,"
                + " name TEXT, sort INTEGER)");
        db.execSQL("CREATE TABLE download_task (book_id TEXT PRIMARY KEY, status INTEGER,"
                + " current_chapter INTEGER, last_chapter INTEGER, size INTEGER, chapters TEXT)");
        db.execSQL("CREATE TABLE book_record (book_id TEXT PRIMARY KEY, chapter INTEGER, page_pos INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
