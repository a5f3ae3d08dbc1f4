/*
 * Extends BaseItem with the item table's text, contact and address fields. fillFromCursor reads
 * them after the base columns from one row carrying both tables' columns. insert writes the lookup
 * row through BaseItem and then an item row under the same key. ItemTabActivity builds its address
 * and contact lines from these fields.
 */
package com.fenlara.lib.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * An object of the guide: the base row plus its row in the item table.
 */
public class Item extends BaseItem {
    private static final long serialVersionUID = 1L;

    public String description;
    public String banner;
    public String email;
    public String telephone;
    public String price;
    public String hours;
    public String url;
    public String street;
    public String city;
    public String country;
    public String zip;
    public String more;

    public Item() {
        super();
    }

    public Item(Cursor cursor) {
        super(cursor);
    }

    @Override
    protected void fillFromCursor(Cursor cursor) {
        // Runs from BaseItem's constructor. These fields have no initializers, so the values set
        // here survive the rest of construction.
        super.fillFromCursor(cursor);
        description = cursor.getString(cursor.getColumnIndex("description"));
        banner = cursor.getString(cursor.getColumnIndex("banner"));
        email = cursor.getString(cursor.getColumnIndex("email"));
        telephone = cursor.getString(cursor.getColumnIndex("telephone"));
        price = cursor.getString(cursor.getColumnIndex("price"));
        hours = cursor.getString(cursor.getColumnIndex("hours"));
        url = cursor.getString(cursor.getColumnIndex("url"));
        street = cursor.getString(cursor.getColumnIndex("street"));
        city = cursor.getString(cursor.getColumnIndex("city"));
        country = cursor.getString(cursor.getColumnIndex("country"));
        // The column is zipcode while the field is zip; insert uses the same mapping.
        zip = cursor.getString(cursor.getColumnIndex("zipcode"));
        more = cursor.getString(cursor.getColumnIndex("more"));
    }

    @Override
    public void insert(SQLiteDatabase db) {
        super.insert(db);
        ContentValues values = new ContentValues();
        // The shared key links this row to its lookup row.
        values.put("key", key);
        values.put("description", description);
        values.put("banner", banner);
        values.put("email", email);
        values.put("telephone", telephone);
        values.put("price", price);
        values.put("hours", hours);
        values.put("url", url);
        values.put("street", street);
        values.put("city", city);
        values.put("country", country);
        values.put("zipcode", zip);
        values.put("more", more);
        db.insert(DbAdapter.TABLE_ITEM, null, values);
    }
}
