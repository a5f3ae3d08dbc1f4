/*
 * Holds one row of the lookup table (the fields that categories and objects share) and moves it
 * between a Cursor and the database. fillFromCursor reads the query's columns and insert writes
 * them back, with coordinates scaled to integer microdegrees and dates kept as text. Category and
 * Item extend both steps with a row in their own table. Sorting uses position while equals and
 * hashCode use key, so lists can be ordered and deduplicated independently.
 */
package com.fenlara.lib.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A row of the lookuptable: what every category and object shares. Ordered by position, equal by
 * key.
 */
public class BaseItem implements Serializable, Comparable<BaseItem> {
    private static final long serialVersionUID = 1L;
    /**
     * Format used for writing; parseDate also accepts a value without the time.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";

    public String key;
    public String parent;
    public int depth;
    public String title;
    public int type;
    public String summary;
    public int position;
    public String iconSquare;
    public String iconMap;
    public String iconFull;
    public float latitude;
    public float longitude;
    public int nimages;
    public int naudios;
    public int nvideos;
    public Date startDate;
    public Date endDate;
    public int rating;
    public int isfave;

    public BaseItem() {
    }

    public BaseItem(Cursor cursor) {
        fillFromCursor(cursor);
    }

    /**
     * Reads the columns of DbAdapter.QUERY_LOOKUPTABLE; coordinates are stored as degrees x 1E6.
     */
    protected void fillFromCursor(Cursor cursor) {
        key = cursor.getString(cursor.getColumnIndex("key"));
        title = cursor.getString(cursor.getColumnIndex("title"));
        type = cursor.getInt(cursor.getColumnIndex("type"));
        summary = cursor.getString(cursor.getColumnIndex("summary"));
        iconSquare = cursor.getString(cursor.getColumnIndex("iconSquare"));
        iconMap = cursor.getString(cursor.getColumnIndex("iconMap"));
        iconFull = cursor.getString(cursor.getColumnIndex("iconFull"));
        // Stored ints are divided by 1E6f, so 45464200 becomes about 45.4642. A null column reads
        // as 0, which isPoi treats as having no place.
        latitude = cursor.getInt(cursor.getColumnIndex("latitude")) / 1E6f;
        longitude = cursor.getInt(cursor.getColumnIndex("longitude")) / 1E6f;
        rating = cursor.getInt(cursor.getColumnIndex("rating"));
        nimages = cursor.getInt(cursor.getColumnIndex("nimages"));
        naudios = cursor.getInt(cursor.getColumnIndex("naudios"));
        nvideos = cursor.getInt(cursor.getColumnIndex("nvideos"));
        // Null or unreadable dates become null through parseDate.
        startDate = parseDate(cursor.getString(cursor.getColumnIndex("startdate")));
        endDate = parseDate(cursor.getString(cursor.getColumnIndex("enddate")));
        position = cursor.getInt(cursor.getColumnIndex("position"));
        isfave = cursor.getInt(cursor.getColumnIndex("isfave"));
    }

    public void insert(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("parentkey", parent);
        values.put("depth", depth);
        values.put("title", title);
        values.put("type", type);
        values.put("summary", summary);
        values.put("position", position);
        values.put("iconSquare", iconSquare);
        values.put("iconMap", iconMap);
        values.put("iconFull", iconFull);
        // Scaled back to microdegrees and rounded, the inverse of fillFromCursor. A float keeps
        // about seven digits, so a round trip can shift the last digit.
        values.put("latitude", Math.round(latitude * 1E6));
        values.put("longitude", Math.round(longitude * 1E6));
        values.put("nimages", nimages);
        values.put("naudios", naudios);
        values.put("nvideos", nvideos);
        values.put("startdate", formatDate(startDate));
        values.put("enddate", formatDate(endDate));
        values.put("rating", rating);
        values.put("isfave", isfave);
        // The lookup row is written first; subclasses add their own table row after calling this.
        db.insert(DbAdapter.TABLE_LOOKUP, null, values);
    }

    public boolean isPoi() {
        // Both coordinates 0 means no place, so such an item is not placed on the map as a point.
        return latitude != 0 || longitude != 0;
    }

    /**
     * Reads "yyyy-MM-dd HH:mm" or a plain "yyyy-MM-dd"; anything else gives null.
     */
    public static Date parseDate(String date) {
        if (date != null) {
            // The full format is tried first. A value with only the day fails it and is read by
            // the second format as midnight.
            for (String format : new String[] { DATE_FORMAT, "yyyy-MM-dd" }) {
                try {
                    // A new SimpleDateFormat on each call, since instances are not thread-safe,
                    // and Locale.US keeps parsing independent of the device locale. parse reads a
                    // leading match and ignores any trailing text.
                    return new SimpleDateFormat(format, Locale.US).parse(date.trim());
                } catch (ParseException e) {
                }
            }
        }
        return null;
    }

    private static String formatDate(Date date) {
        return date == null ? null : new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    public int compareTo(BaseItem that) {
        // A lower position sorts first, and Collections.sort keeps equal positions in their
        // earlier order.
        return position - that.position;
    }

    @Override
    public boolean equals(Object o) {
        // String.valueOf turns a null key into "null", so comparing works without a null check and
        // two keyless items are equal.
        return o instanceof BaseItem && String.valueOf(key).equals(String.valueOf(((BaseItem) o).key));
    }

    @Override
    public int hashCode() {
        return String.valueOf(key).hashCode();
    }
}
