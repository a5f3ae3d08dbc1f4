/*
 * Maps an itinerary row onto a BaseItem subclass that carries three line attributes: color, alpha
 * and thickness. It reads them from a Cursor on top of the base columns, and inserts them into the
 * "itinerary" table under the same key the base insert uses.
 */
package com.fenlara.lib.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.maps.GeoPoint;

import java.util.List;

public class Itinerary extends BaseItem {
  private static final long serialVersionUID = 3476938761519875610L;

  public int color = 0;
  public int alpha = 0;
  public int thickness = 0;
	List<GeoPoint> pointList = null;

  public static final String COL_COLOR = "color";
  public static final String COL_ALPHA = "alpha";
  public static final String COL_THICKNESS = "thickness";

  public Itinerary() {
    super();
  }

  public Itinerary(Cursor cursor) {
    super(cursor);
    fillFromCursor(cursor);
  }
  protected void fillFromCursor(Cursor cursor) {
    super.fillFromCursor(cursor);
    // The cursor must include the color, alpha and thickness columns; getColumnIndex returns -1
    // for an absent column, and getInt cannot read index -1.
    color = cursor.getInt(cursor.getColumnIndex(COL_COLOR));
    alpha = cursor.getInt(cursor.getColumnIndex(COL_ALPHA));
    thickness = cursor.getInt(cursor.getColumnIndex(COL_THICKNESS));
  }

  /**
   * Returns 0 for every argument, so all itineraries rank equal to any BaseItem and a stable sort
   * keeps their input order.
   */
  public int compareTo(BaseItem that) {
  	return 0;
  }

  /**
   * Runs the base insert first, then adds the itinerary row with the line attributes.
   */
  public void insert(SQLiteDatabase db) {
		super.insert(db);
		ContentValues values = new ContentValues();
		// The base insert runs first, and this row reuses this.key so the itinerary row and the
		// base row share the same key.
		values.put("key", this.key);
		values.put(COL_COLOR, this.color);
		values.put(COL_ALPHA, this.alpha);
		values.put(COL_THICKNESS, this.thickness);

		db.insert("itinerary", null, values);
  	
  }
  
  
	public String toString() {
		String NL = System.getProperty("line.separator");
		String s = this.getClass().getName() + " {" + NL;
		// Only color is added to the base text; alpha and thickness are left out.
		String category = " Color: " + this.color + NL;
		return super.toString() + NL + s + category + "}";
	}

  	
}
