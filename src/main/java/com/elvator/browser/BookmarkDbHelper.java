/*
 * Opens the db_url SQLite database and, when it is first created, builds the url_info table, where
 * bookmark and history rows share one schema and are told apart by isbookmark.
 */
package com.elvator.browser;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BookmarkDbHelper extends SQLiteOpenHelper {

    BookmarkDbHelper(Context context) {
        super(context, "db_url", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // url_date holds epoch milliseconds, as written by BookmarkManager.
        String table_sql = "create table if not exists url_info (url_id integer primary key autoincrement, isbookmark int, url_urlStr text not null, url_title text, url_date long);";
        db.execSQL(table_sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
