/*
 * Stores each message as one row of the messages table in messages.db through a single enum
 * instance. init must run before saveTrack, because the helper is only assigned in init.
 */
package com.lorvevik.chat.unseen.free.hidechat.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorvevik.chat.unseen.free.hidechat.Model;

/**
 * Keeps messages in the app's own SQLite database, one row per message.
 */
public enum Repository {
    INSTANCE;

    private SQLiteOpenHelper helper;

    public void init(Context context) {
        // The helper holds the application context rather than the caller's context. With version
        // 1, onCreate runs only when the database file does not exist yet.
        helper = new SQLiteOpenHelper(context.getApplicationContext(), "messages.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, text TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void saveTrack(Model model) {
        ContentValues values = new ContentValues();
        values.put("name", model.getName());
        values.put("text", model.getText());
        // The first write opens the database and creates the table. A null name or text is stored
        // as SQL NULL.
        helper.getWritableDatabase().insert("messages", null, values);
    }
}
