/*
 * Reads and writes the url_info table for bookmarks (isbookmark 1) and history (isbookmark 0).
 * Each method asks the helper for a readable or writable database on every call, and the helper
 * keeps reusing one open connection until close() runs. Cursors from the query methods stay open,
 * and the caller must close them; the count and check methods close their own.
 */
package com.elvator.browser;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class BookmarkManager {
    private Context context;
    private BookmarkDbHelper dbHelper;

    public BookmarkManager(Context context) {
        this.context = context;
        dbHelper = new BookmarkDbHelper(this.context);
    }

    /**
     * Counts by loading every matching row and reading the cursor size, so the cost grows with the
     * number of bookmarks.
     */
    public int countBookmarks() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = "select * from url_info where isbookmark = 1 ";
        Cursor cursor = db.rawQuery(sql, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * The filter has no isbookmark term, so a history row with the same URL also gets the new
     * title and time. When no row matches, nothing changes.
     */
    public void updateBookmark(String url, String title) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("url_date", System.currentTimeMillis());
        cv.put("url_title", title);
        db.update("url_info", cv, "url_urlStr = ?", new String[]{url});
    }

    /**
     * Newest first, by the url_date set at insert or update.
     */
    public Cursor queryHistory() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = "select * from url_info where isbookmark = 0 order by url_date desc";
        return db.rawQuery(sql, null);
    }

    public int countHistory() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = "select * from url_info where isbookmark = 0 ";
        Cursor cursor = db.rawQuery(sql, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public Cursor queryBookmarkByUrl(String url) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = "select * from url_info where url_urlStr = ? and isbookmark = 1";
        return db.rawQuery(sql, new String[]{url});
    }

    /**
     * True when at least one bookmark row matches; duplicate rows give the same answer.
     */
    public boolean isBookmarked(String url) {
        boolean isBookmarked = false;
        Cursor c = queryBookmarkByUrl(url);
        while (c.moveToNext()) {
            isBookmarked = true;
        }
        c.close();
        return isBookmarked;
    }

    /**
     * Adds a new row on every call, even for a URL already in history. Returns the new row id, or
     * -1 when the insert fails.
     */
    public long insertHistory(String url, String title) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("url_urlStr", url);
        cv.put("url_title", title);
        cv.put("url_date", System.currentTimeMillis());
        cv.put("isbookmark", 0);
        return db.insert("url_info", null, cv);
    }


    /**
     * Removes all history rows and returns how many were deleted; bookmarks are kept.
     */
    public int deleteHistory() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String filter = "isbookmark = 0";
        return db.delete("url_info", filter, null);
    }
    public int deleteBookmark(String url) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String filter = "url_urlStr = ? and isbookmark = 1";
        return db.delete("url_info", filter, new String[]{url});
    }

    public long insertBookmark(String url, String title) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("url_urlStr", url);
        cv.put("url_title", title);
        cv.put("url_date", System.currentTimeMillis());
        cv.put("isbookmark", 1);
        return db.insert("url_info", null, cv);
    }

    public int deleteHistoryItem(String url) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String filter = "url_urlStr = ? and isbookmark = 0";
        return db.delete("url_info", filter, new String[]{url});
    }

    public Cursor queryBookmarks() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = "select * from url_info where isbookmark = 1 order by url_date desc";
        return db.rawQuery(sql, null);
    }

    /**
     * Inserts when no bookmark row has this URL; otherwise it refreshes title and time through the
     * same URL-only filter as updateBookmark.
     */
    public void saveBookmark(String url, String title) {
        if (!isBookmarked(url)) {
            insertBookmark(url, title);
            return;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("url_date", System.currentTimeMillis());
        cv.put("url_title", title);
        db.update("url_info", cv, "url_urlStr = ?", new String[] { url });
    }

    /**
     * After this, a later call reopens the database through the helper.
     */
    public void close() {
        dbHelper.close();
    }
}
