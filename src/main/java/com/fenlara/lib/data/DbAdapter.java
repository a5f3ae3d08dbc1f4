/*
 * Wraps the app's SQLite database, turning lookups by key, parent key, favourite flag or title
 * search into cursors, typed objects (Item, Category, Itinerary, Media, GeoPoint) or BaseItemList
 * results. Most reads build raw SQL around the shared QUERY_LOOKUPTABLE column list and hand it to
 * DbHelper.select, then close the cursor once its rows are copied out. Key values go through
 * escape before they are concatenated, while getCatPickerList and getListByQuery insert their
 * argument as raw SQL. Search suggestions take a separate path through query, which rewrites
 * requested column names via the projection map built once in the constructor.
 */
package com.fenlara.lib.data;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;

import com.google.android.maps.GeoPoint;
import com.fenlara.lib.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class DbAdapter {

	private static final String TAG = "DbAdapter";
	public static final String TABLE_LOOKUP = "lookuptable";
	public static final String TABLE_ITEM = "item";
	public static final String TABLE_CATEGORY = "category";
	public static final String TABLE_ITINERARY = "itinerary";
	public static final String TABLE_ITINERARY_POINTS = "itinerary_points";
	public static final String TABLE_MEDIA = "media";
	/**
	 * Table-qualified so the projection map can alias them without ambiguity when
	 * SQLiteQueryBuilder builds the select.
	 */
	private static final String COL_KEY = "lookuptable.key";
	private static final String COL_TITLE = "lookuptable.title";
	private static final String COL_TYPE = "lookuptable.type";
	private static final String COL_SUMMARY = "lookuptable.summary";
	/**
	 * Every query that uses this list must alias lookuptable as l, and each column is renamed so
	 * the object constructors can find it by its plain name.
	 */
	private static final String QUERY_LOOKUPTABLE = "l.key AS key, l.title AS title, l.type AS type, l.summary AS summary, l.iconSquare AS iconSquare, l.iconMap AS iconMap, l.iconFull AS iconFull, l.latitude AS latitude, l.longitude AS longitude, l.rating AS rating, l.nimages as nimages, l.naudios as naudios, l.nvideos AS nvideos, l.startdate as startdate, l.enddate as enddate, l.position as position, l.isfave as isfave ";
	
	private DbHelper mOpenHelper;
	private HashMap<String, String> mColumnMap;
		
	/**
	 * Exceptions from building the map or from setup are printed and swallowed, so the adapter is
	 * still constructed even when the database could not be prepared.
	 */
	protected DbAdapter(Context context) {
		try
		{
			mColumnMap = buildColumnMap(context);
			mOpenHelper = new DbHelper(context);
			mOpenHelper.setup();	
		}catch (SQLiteException e)
		{
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// Quotes a value as an SQL string literal; null becomes 'null'
	private static String escape(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	public Cursor getBaseItem(String baseKey) {
		String query = "" 
				+"SELECT "
				+ QUERY_LOOKUPTABLE
				+" FROM lookuptable AS l "
				+" WHERE key="+escape(baseKey);
		return mOpenHelper.select(query); 
	}

	/**
	 * The inner join means a key present only in lookuptable yields null rather than a partial
	 * Item; an Item is built only from the first row.
	 */
	public Item getItem(String baseKey) {
	
		String sql = ""
			+"SELECT "
				+QUERY_LOOKUPTABLE
				+", i.description AS description, i.banner AS banner, i.email AS email, i.telephone AS telephone, i.price AS price, i.hours AS hours, i.url AS url, i.street AS street, i.city AS city, i.country AS country, i.zipcode AS zipcode, i.more AS more "
			+" FROM lookuptable AS l, item AS i "
			+" WHERE l.key = i.key "
			+" AND l.key="+escape(baseKey)+" "
			+" LIMIT 1";
		Cursor c = mOpenHelper.select(sql);
		Item result = null;
		if (c.getCount() > 0){
			c.moveToFirst();
			result = new Item(c);
		}
		c.close();
		return result; 
	}
	
	public Category getCategory(String baseKey) {
		String sql = ""
			+"SELECT "
				+QUERY_LOOKUPTABLE
				+", c.description AS description, c.url AS url, c.banner AS banner, c.itinerary AS itinerary "
			+" FROM lookuptable AS l, category AS c "
			+" WHERE l.key = c.key "
			+" AND l.key="+escape(baseKey)+" "
			+" LIMIT 1";
		Cursor c = mOpenHelper.select(sql);
		Category result = null;
		if (c.getCount() > 0){
			c.moveToFirst();
			result = new Category(c);
		}
		c.close();
		return result; 
	}
	
	/**
	 * The filter is placed verbatim inside parentheses after the join condition, and the result is
	 * null when there are no rows, otherwise a cursor on its first row that the caller must close.
	 */
	public Cursor getCatPickerList(String filter){
		String sql = ""
			+"SELECT "
			+"c.description AS description "
			+" FROM lookuptable AS l, category AS c "
			+" WHERE l.key = c.key "
			+ "AND ("+filter + ")";
		Cursor c = mOpenHelper.select(sql);
		if(c==null){
			return null;
		} else {
			if(!c.moveToFirst()){
				c.close();
				return null;
			}
		}
		return c;
	}
	
	public List<Itinerary> getItinerariesOfCategory(String catKey){
		String sql = ""
			+"SELECT "
				+QUERY_LOOKUPTABLE
				+", i.color AS color, i.alpha AS alpha, i.thickness AS thickness "
			+" FROM lookuptable AS l, itinerary AS i "
			+" WHERE l.key = i.key "
			+" AND l.parentkey="+escape(catKey)+" ";
		
		Cursor c = mOpenHelper.select(sql);
		
		List<Itinerary> list = new LinkedList<Itinerary>();	
		// Reads from wherever select leaves the cursor until it passes the last row, skipping any
		// Itinerary already equal to one collected, which makes the loop quadratic in row count.
		while (!c.isAfterLast()){
			Itinerary itinerary = new Itinerary(c);
			if (!list.contains(itinerary)){
				list.add(itinerary);
			}	
			c.moveToNext();		
		}
		c.close();
		return list;
	}
	
	public List<GeoPoint> getItineraryPoints(String baseKey) {
		String query = "" 
				+"SELECT "
				+"p.latitude AS latitude, "
				+"p.longitude AS longitude "
			+" FROM itinerary_points AS p "
			+" WHERE key="+escape(baseKey);
		Cursor c = mOpenHelper.select(query); 
	
		List<GeoPoint> list = new LinkedList<GeoPoint>();		
		while (!c.isAfterLast()){
			// Coordinates are kept as the same integers GeoPoint takes, microdegrees, so no
			// scaling is done here.
			int lat = c.getInt(c.getColumnIndex("latitude"));
			int lon = c.getInt(c.getColumnIndex("longitude"));
			GeoPoint point = new GeoPoint(lat,lon);
			// Repeated coordinates are dropped, so a path that revisits an identical point keeps
			// only its first occurrence.
			if (!list.contains(point)){
				list.add(point);
			}	
			c.moveToNext();
		}			
		c.close();
		return list;
	}
	
	public void insertPoint(String key, int lat, int lon) {
		ContentValues values = new ContentValues();
		// Values are written unescaped through ContentValues, which binds them as parameters.
		values.put("key", key);
		values.put("latitude", lat);
		values.put("longitude", lon);
		mOpenHelper.getWritableDatabase().insert("itinerary_points", null, values);
	}
	public List<Media> getMedia(String key, String type){
		String sql = ""
			+"SELECT "
				+" key, caption, type, contentType, extension, url, thumb, source, duration "
			+" FROM "+TABLE_MEDIA
			+" WHERE key = "+escape(key)
			+" AND type = "+escape(type);
	
		Log.d(TAG,"sql");
		Cursor c = mOpenHelper.select(sql);
		
		List<Media> list = new ArrayList<Media>();	
		while (!c.isAfterLast()){
			Media media = new Media(c);
			// Duplicates are judged by Media.equals, so rows it considers equal collapse into one
			// entry.
			if (!list.contains(media)){
				list.add(media);
			}	
			c.moveToNext();		
		}
		c.close();
		return list;
	}
	
	public Cursor getItemMatches(String query, String[] columns) {
		String selection = SearchManager.SUGGEST_COLUMN_TEXT_1 +" MATCH ?";
		// The trailing star makes MATCH a prefix search, so "cat" matches titles with any word
		// beginning "cat".
		String[] selectionArgs = new String[] {query+"*"};
		
		return query(selection, selectionArgs, columns);
	}
	
	public void setFave(String key, boolean value) {
		// SQLite has no boolean type, so the flag is stored as 1 or 0, the same value getFaves
		// filters on.
		int selected = (value)? 1 : 0;
		String sql = "UPDATE lookuptable SET isfave="+selected+" WHERE key="+escape(key);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		Log.d(TAG,"Q: "+sql);
		db.execSQL(sql);
	}

	public BaseItemList getFaves() {
		String query = "" 
			+"SELECT "
			+ QUERY_LOOKUPTABLE
			+" FROM lookuptable AS l "
			+" WHERE isfave=1";
		Cursor c = mOpenHelper.select(query);
		BaseItemList list = new BaseItemList(c);
		c.close();
		return list;
	}
	
	/**
	 * The clause is appended as raw SQL and may reference any column of lookuptable through alias
	 * l.
	 */
	public BaseItemList getListByQuery(String whereClause) {
		String query = "" 
			+"SELECT "
			+ QUERY_LOOKUPTABLE
			+" FROM lookuptable AS l "
			+" WHERE "
			+ whereClause;
		Cursor c = mOpenHelper.select(query);
		BaseItemList list = new BaseItemList(c);
		c.close();
		return list;
	}
	
	public SQLiteDatabase getReadableDatabase() {
		return mOpenHelper.getReadableDatabase();
	}
	public SQLiteDatabase getWritableDatabase() {
		return mOpenHelper.getWritableDatabase();
	}

	protected BaseItemList getUnsortedList(String baseKey) {
		String query = "" 
			+"SELECT "
			+ QUERY_LOOKUPTABLE
			+" FROM lookuptable AS l "
			+" WHERE parentkey="+escape(baseKey);
		Cursor c = mOpenHelper.select(query);
		BaseItemList list = new BaseItemList(c);
		c.close();
		return list;
	}

	protected BaseItemList unsortedSearch(String query) {
		String sql = ""
			+"SELECT "
				+QUERY_LOOKUPTABLE
			+" FROM lookuptable AS l "
			+" WHERE title MATCH "+escape("*"+query+"*");
		Cursor c = mOpenHelper.select(sql);
		BaseItemList list = new BaseItemList(c,true);
		c.close();
		return list;
	
	}

	/**
	 * Requested columns are mapped through mColumnMap, for example "title" becomes
	 * "lookuptable.title AS title"; the SQL is built separately only for logging, and an empty
	 * result returns null instead of an empty cursor.
	 */
	private Cursor query(String selection, String[] selectionArgs, String[] columns) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(TABLE_LOOKUP);
		builder.setProjectionMap(mColumnMap);
		String sql = builder.buildQuery(columns, selection, selectionArgs, null, null, null, null);
		Log.d(TAG,"Q: "+sql);
		
		Cursor cursor = builder.query(mOpenHelper.getReadableDatabase(), columns, selection, selectionArgs, null, null, null);
		if (cursor == null) {
			return null;
		} else if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		return cursor;	
	}
	public Cursor getAllImages() {
		// Each branch renames its column to url, so the result is one column of distinct image
		// addresses from all three lookuptable icon columns plus media urls and thumbnails; UNION
		// already removes duplicates, and the outer DISTINCT repeats that.
		String sql = "SELECT DISTINCT * "
			+"FROM "
			+"(SELECT DISTINCT iconFull AS url "
			+" FROM lookuptable "
			+"UNION "
			+"SELECT DISTINCT iconMap AS url "
				+" FROM lookuptable "
			+"UNION "
			+"SELECT DISTINCT iconSquare AS url "
			+" FROM lookuptable "
			+"UNION "
			+"SELECT DISTINCT url AS url "
			+" FROM media "
			+"UNION "
			+"SELECT DISTINCT thumb AS url "
			+" FROM media"
			+")";
		return mOpenHelper.select(sql); 
	}
	private static HashMap<String,String> buildColumnMap(Context context) {
		HashMap<String,String> map = new HashMap<String,String>();
        String contenturi =  MainProvider.getContentUri(context).toString();
         
        //these are used by search suggestions to turn query data into Items
        addAlias(map, BaseColumns._ID, "rowid");
        addAlias(map, SearchManager.SUGGEST_COLUMN_TEXT_1, COL_TITLE);
        addAlias(map, SearchManager.SUGGEST_COLUMN_TEXT_2, COL_SUMMARY);
        addAlias(map, SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, COL_KEY);
        // This column is a constant quoted literal, the same for every row, so each suggestion
        // carries one shared data address while SUGGEST_COLUMN_INTENT_DATA_ID supplies the row's
        // key.
        addAlias(map, SearchManager.SUGGEST_COLUMN_INTENT_DATA, "'"+contenturi + TABLE_ITEM +"'");
        addAlias(map, "title",COL_TITLE);
        addAlias(map, "type",COL_TYPE);
       
        return map;
	}

	private static void addAlias(HashMap<String, String> map, String alias, String item) {
		// Each alias maps to an expression renamed back to that alias, which lets callers request
		// names that do not exist as real columns.
		map.put(alias, item + " AS " + alias);
	}
}
