/*
 * Extends BaseItem with the category table's url, banner, description and itinerary. Reading fills
 * the base columns and then these from the same cursor row, so the query must supply both tables'
 * columns. insert writes the lookup row first and then a category row under the same key.
 */
package com.fenlara.lib.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A category of the guide: the base row plus its row in the category table.
 */
public class Category extends BaseItem {
    private static final long serialVersionUID = 1L;

    public String url;
    public String banner;
    public String description;
    public String itinerary;

    public Category() {
        super();
    }

    public Category(Cursor cursor) {
        super(cursor);
    }

    @Override
    protected void fillFromCursor(Cursor cursor) {
        // Called from BaseItem's constructor through this override. These fields have no
        // initializers, so the values set here are not reset when construction continues.
        super.fillFromCursor(cursor);
        url = cursor.getString(cursor.getColumnIndex("url"));
        banner = cursor.getString(cursor.getColumnIndex("banner"));
        description = cursor.getString(cursor.getColumnIndex("description"));
        itinerary = cursor.getString(cursor.getColumnIndex("itinerary"));
    }

    @Override
    public void insert(SQLiteDatabase db) {
        super.insert(db);
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("url", url);
        values.put("banner", banner);
        values.put("description", description);
        values.put("itinerary", itinerary);
        db.insert(DbAdapter.TABLE_CATEGORY, null, values);
    }
}
