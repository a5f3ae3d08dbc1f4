/*
 * Turns the rows of a lookup cursor into a list of BaseItems, optionally dropping keys already
 * read.
 */
package com.fenlara.lib.data;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * The rows of a lookuptable cursor as BaseItems, in cursor order.
 */
public class BaseItemList extends ArrayList<BaseItem> {
    private static final long serialVersionUID = 1L;

    public BaseItemList() {
        super();
    }

    public BaseItemList(Cursor cursor) {
        this(cursor, false);
    }

    /**
     * With unique set, a key met again is skipped: an object under two categories has two rows.
     */
    public BaseItemList(Cursor cursor, boolean unique) {
        super();
        // Reads from the cursor's current position to its end, so the caller must first move it to
        // the first row. The cursor is left after the last row and is not closed here.
        while (!cursor.isAfterLast()) {
            BaseItem item = new BaseItem(cursor);
            // contains compares by key with a linear scan, so the first row read for a key wins.
            if (!unique || !contains(item)) {
                add(item);
            }
            cursor.moveToNext();
        }
    }
}
