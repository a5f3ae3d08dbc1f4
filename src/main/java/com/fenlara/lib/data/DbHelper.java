/*
 * Opens the app's SQLite database and keeps a small prefs table of name/value pairs. setup
 * compares the stored build timestamp and language with the app's resources and the device locale.
 * When they differ, it drops and recreates the content tables and fills them through DbGenerator,
 * then records the new timestamp and language. getPref, setPref and select are the query helpers
 * built on the same helper's connections.
 */
package com.fenlara.lib.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.map2app.NubesITA.R;
import com.fenlara.lib.util.Log;

import java.io.IOException;
import java.util.Locale;

class DbHelper extends SQLiteOpenHelper {
    private static final String MASTER_DATABASE_NAME = "fenlara.db";
    private static final int MASTER_DATABASE_VERSION = 1;
    private static final String TABLE_PREFS = "prefs";
    private static final String PREF_CLANG = "currentlang";
    private static final String PREF_TSTAMP = "buildtstamp";
    /**
     * Kept for resource lookups and for DbGenerator, which needs it to open assets and the cache.
     */
    private Context context;
    private final static String TAG = "DbHelper";

    DbHelper(Context context) throws IOException {
        super(context, MASTER_DATABASE_NAME, null, MASTER_DATABASE_VERSION);
        this.context = context;
    }


    /**
     * Only prefs is created here; the content tables are built by dropAndCreate during setup.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //Create table Prefs
        db.execSQL("CREATE TABLE IF NOT EXISTS prefs(name TEXT PRIMARY KEY, txtValue TEXT)");
    }

    /**
     * Meant to run before content is read, since a rebuild leaves the content tables empty until
     * generation finishes.
     */
    @SuppressWarnings("deprecation")
	public void setup() {
    	Log.d(TAG, "DB setup started...");
        SQLiteDatabase db = getWritableDatabase();

        int tstampConfig = context.getResources().getInteger(R.integer.tsamp_build);
        // A fresh database has no timestamp row, so the "0" default makes any positive build
        // timestamp force a rebuild.
        int tstampPrefs = Integer.parseInt(getPref(PREF_TSTAMP, "0"));
        // The default locale's language code; for example, Italian gives "it".
        String rLang = Locale.getDefault().getLanguage();
        String cLang = getPref(PREF_CLANG, "");
        String dLang = context.getResources().getString(R.string.default_lang);
        // supported_langs is a comma-separated list, matched case-insensitively by strInArray.
        String [] sLangs = context.getResources().getString(R.string.supported_langs).split(",");
        Log.d(TAG, "cLang: " + cLang + ", rLang: " + rLang + ", dLang: " + dLang + ", tstampConfig: " + tstampConfig + ", tstampPrefs: " + tstampPrefs);
        // Rebuilds when the build is newer, or when the device language differs from the stored
        // one and is either supported or the stored one is not the default. With supported "en,it"
        // and default "en": stored "en" on a "fr" device keeps the data, but stored "it" on a "fr"
        // device rebuilds, in "en".
        if ((tstampPrefs < tstampConfig) || (!rLang.equalsIgnoreCase(cLang) && (strInArray(sLangs, rLang) > -1 || !cLang.equals(dLang)))) {
        	String lang = rLang;
        	// An unsupported device language falls back to the default language.
        	if(strInArray(sLangs, rLang) < 0){
        		lang = dLang;
        	}
            Log.w(TAG, "Full DB update required: " + tstampPrefs + "/" + cLang + " to " + tstampConfig + "/" + lang);
            try {
                dropAndCreate(db);
                DbGenerator.generate(context, lang, getWritableDatabase());
            } catch (DbGenerator.UnsupportedLanguageException e) {
                e.printStackTrace();
            } finally {
                // Written even after UnsupportedLanguageException, so the same timestamp and
                // language do not trigger another rebuild on the next start.
                setPref(PREF_CLANG, lang);
                setPref(PREF_TSTAMP, "" + tstampConfig);
                SQLiteDatabase.releaseMemory();
            }
        }
        Log.d(TAG, "DB setup complete");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "On upgrade");
    }

    /**
     * Returns the stored text, or defaultValue when the name has no row or the query failed and
     * select returned null.
     */
    protected String getPref(String prefName, String defaultValue) {
        String result, query = "SELECT txtValue FROM prefs WHERE name=?";
        Cursor c = select(query, new String[] { prefName });
        if (c != null) {
            if (c.getCount() == 0) {
                c.close();
            } else {
                c.moveToFirst();
                result = c.getString(c.getColumnIndex("txtValue"));
                c.close();
                defaultValue = result;
            }
        }
        return defaultValue;
    }

    /**
     * INSERT OR REPLACE on the primary key name overwrites any earlier value for that name.
     */
    protected void setPref(String prefName, String value) {
        String sql = "INSERT OR REPLACE INTO " + TABLE_PREFS + " (name, txtValue) VALUES (?, ?)";
        getWritableDatabase().execSQL(sql, new Object[] { prefName, value });
    }

    protected Cursor select(String sql) {
        return select(sql, null);
    }

    /**
     * The returned cursor is already on its first row and must be closed by the caller; a
     * SQLiteException is printed and gives null.
     */
    protected Cursor select(String sql, String[] selectionArgs) {
        Log.d(TAG, "Q: " + sql);
        Cursor cursor;
        try {
            if ((cursor = getReadableDatabase().rawQuery(sql, selectionArgs)) != null) {
                cursor.moveToFirst();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
            cursor = null;
        }
        return cursor;
    }

    /**
     * Every content table is dropped before being created, so each rebuild starts empty.
     */
    private void dropAndCreate(SQLiteDatabase db) {
        Log.d(TAG, "Drop and create");
        db.execSQL("DROP TABLE if EXISTS lookuptable");
        // An FTS3 virtual table allows full-text search over these columns; SQLite ignores the
        // column types and constraints declared inside it.
        db.execSQL(
                "CREATE VIRTUAL TABLE lookuptable USING fts3(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "key TEXT, " +
                "parentkey TEXT, " +
                "depth INTEGER, " +
                "title TEXT, " +
                "type INTEGER, " +
                "summary TEXT, " +
                "position INTEGER, " +
                "iconSquare TEXT, " +
                "iconMap TEXT, " +
                "iconFull TEXT, " +
                "latitude INTEGER, " +
                "longitude INTEGER, " +
                "nimages INTEGER, " +
                "naudios INTEGER, " +
                "nvideos INTEGER, " +
                "startdate TEXT, " +
                "enddate TEXT, " +
                "rating INTEGER, " +
                "isfave INTEGER" +
                "); ");
        db.execSQL("DROP TABLE if EXISTS item");
        db.execSQL("CREATE TABLE item(" +
                "key TEXT PRIMARY KEY, " +
                "description TEXT, " +
                "banner TEXT, " +
                "email TEXT, " +
                "telephone TEXT, " +
                "price TEXT, " +
                "hours TEXT, " +
                "url TEXT, " +
                "street TEXT, " +
                "city TEXT, " +
                "country TEXT, " +
                "zipcode TEXT, " +
                "more TEXT" +
                "); ");
        db.execSQL("DROP TABLE if EXISTS category");
        db.execSQL(
                "CREATE TABLE category(" +
                	"key TEXT PRIMARY KEY, " +
                	"url TEXT, " +
                	"banner TEXT, " +
                	"description TEXT, " +
                	"itinerary TEXT" +
                	");");
        db.execSQL("DROP TABLE if EXISTS itinerary");
        db.execSQL("CREATE TABLE itinerary(" +
        		"key TEXT PRIMARY KEY, " +
        		"color INTEGER, " +
        		"alpha INTEGER," +
        		"thickness INTEGER" +
        		");");
        db.execSQL("DROP TABLE if EXISTS itinerary_points");
        // No primary key, so one key may have many point rows.
        db.execSQL("CREATE TABLE itinerary_points(" +
        		"key TEXT, " +
        		"latitude INTEGER, " +
        		"longitude INTEGER" +
        		");");
        db.execSQL("DROP TABLE if EXISTS media");
        // No primary key, so one record key may have many media rows.
        db.execSQL("CREATE TABLE media(" +
                "key TEXT, " +
                "caption TEXT, " +
                "shortname TEXT, " +
                "extension TEXT, " +
                "type TEXT, " +
                "contentType TEXT, " +
                "source TEXT, " +
                "thumb TEXT, " +
                "duration INTEGER, " +
                "url TEXT" +
                ");");
    }
    
    /**
     * Returns the first case-insensitive match's index, or -1, which setup uses as "not
     * supported".
     */
    private static int strInArray(String[] array, String pattern){
    	for(int i = 0; i < array.length; i++){
    		if(array[i].equalsIgnoreCase(pattern)){
    			return i;
    		}
    	}
    	return -1;
    }
}
