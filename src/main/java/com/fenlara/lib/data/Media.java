/*
 * Holds one media row of an item and moves it between a Cursor and the media table. key names the
 * item it belongs to, and type separates kinds, such as the "image" that ImageGrid asks for. thumb
 * is the path ImageGrid loads. Equality goes by url, so the same file listed twice counts once in
 * sets and contains checks.
 */
package com.fenlara.lib.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

/**
 * An image, audio or video file of an item; equal by url.
 */
public class Media implements Serializable {
    private static final long serialVersionUID = 1L;

    public String key;
    public String caption;
    public String type;
    public String contentType;
    public String extension;
    public String url;
    public String thumb;
    public String source;
    /**
     * Read with getInt, so a null column gives 0.
     */
    public int duration;

    public Media() {
    }

    public Media(Cursor cursor) {
        key = cursor.getString(cursor.getColumnIndex("key"));
        caption = cursor.getString(cursor.getColumnIndex("caption"));
        type = cursor.getString(cursor.getColumnIndex("type"));
        contentType = cursor.getString(cursor.getColumnIndex("contentType"));
        extension = cursor.getString(cursor.getColumnIndex("extension"));
        url = cursor.getString(cursor.getColumnIndex("url"));
        thumb = cursor.getString(cursor.getColumnIndex("thumb"));
        source = cursor.getString(cursor.getColumnIndex("source"));
        // Column names here must match those that insert writes.
        duration = cursor.getInt(cursor.getColumnIndex("duration"));
    }

    public void insert(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("caption", caption);
        values.put("type", type);
        values.put("contentType", contentType);
        values.put("extension", extension);
        values.put("url", url);
        values.put("thumb", thumb);
        values.put("source", source);
        values.put("duration", duration);
        db.insert(DbAdapter.TABLE_MEDIA, null, values);
    }

    @Override
    public boolean equals(Object o) {
        // String.valueOf maps a null url to "null", so two media without a url are equal.
        return o instanceof Media && String.valueOf(url).equals(String.valueOf(((Media) o).url));
    }

    @Override
    public int hashCode() {
        return String.valueOf(url).hashCode();
    }
}
