/*
 * Read-only content provider that answers item lookups by key and search-suggestion queries
 * through the DataAdapter singleton. onCreate reads the authority from a string resource and only
 * then builds the URI matcher, because every pattern is registered under that authority. query and
 * getType share the matcher codes to decide what to return. All write operations throw
 * UnsupportedOperationException.
 */
package com.fenlara.lib.data;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.map2app.NubesITA.R;

public class MainProvider extends ContentProvider {

  public static final int URI_FETCH_KEY = 1;
  public static final int URI_FETCH_ONLINE_KEY = 4;
  public static final int URI_SEARCH_SUGGEST = 2;
  public static final int URI_SEARCH_SHORTCUT = 3;
  /**
   * Set in onCreate from R.string.provider_name; it and CONTENT_URI stay null until then.
   */
  public String AUTHORITY;
  public static final String LIST_MIME_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.fenlara.list";
  public static final String ITEM_MIME_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.fenlara.item";
  public Uri CONTENT_URI;

  String TAG = "MainProvider";
  private UriMatcher sURIMatcher;

  private UriMatcher buildUriMatcher() {
    UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    matcher.addURI(AUTHORITY, "item/*", URI_FETCH_KEY);
    matcher.addURI(AUTHORITY, "onlinekey/*", URI_FETCH_ONLINE_KEY);
    matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, URI_SEARCH_SUGGEST);
    matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", URI_SEARCH_SUGGEST);
    matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, URI_SEARCH_SHORTCUT);
    matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", URI_SEARCH_SHORTCUT);
    return matcher;
  }

  @Override
  public boolean onCreate() {
    // The matcher is built after AUTHORITY is set; built earlier, every pattern would carry a null
    // authority.
    AUTHORITY = getAuthority(getContext());
    CONTENT_URI = getContentUri(getContext());
    sURIMatcher = buildUriMatcher();
    return true;
  }

  private static String getAuthority(Context context) {
    return context.getResources().getString(R.string.provider_name);
  }

  public static Uri getContentUri(Context context) {
    return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + getAuthority(context) + "/");
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    Cursor ret = null;
    DataAdapter dataAdapter = DataAdapter.getInstance(getContext());
    switch (sURIMatcher.match(uri)) {
      case URI_FETCH_KEY:
        // For a URI ending in item/abc, the key passed to getBaseItem is "abc".
        String key = uri.getLastPathSegment();
        ret = dataAdapter.getBaseItem(key);
        break;
      case URI_SEARCH_SUGGEST:
        // The suggestion text is taken from selectionArgs[0]; null args are rejected here, and an
        // empty array would fail on the index below.
        if (selectionArgs == null) {
          throw new IllegalArgumentException("selectionArgs must be provided for the Uri: " + uri);
        }
        ret = getSuggestions(selectionArgs[0]);
        break;
      default:
        throw new IllegalArgumentException("Unknown Uri: " + uri);
    }
    return ret;
  }

  private Cursor getSuggestions(String query) {
    // Lowercased before matching. The columns are the search-suggestion columns the adapter's
    // cursor is expected to fill: id, two text lines, intent data and intent data id.
    query = query.toLowerCase();
    String[] columns = new String[] {
        BaseColumns._ID,
        SearchManager.SUGGEST_COLUMN_TEXT_1,
        SearchManager.SUGGEST_COLUMN_TEXT_2,
        SearchManager.SUGGEST_COLUMN_INTENT_DATA,
        SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID };

    DataAdapter dataAdapter = DataAdapter.getInstance(getContext());
    return dataAdapter.getItemMatches(query, columns);
  }

  @Override
  public String getType(Uri uri) {
    switch (sURIMatcher.match(uri)) {
      // Item URIs report the directory type LIST_MIME_TYPE, not ITEM_MIME_TYPE.
      case URI_FETCH_KEY:
        return LIST_MIME_TYPE;
      case URI_SEARCH_SUGGEST:
        return SearchManager.SUGGEST_MIME_TYPE;
      // Shortcut URIs have a MIME type here, but query throws for them.
      case URI_SEARCH_SHORTCUT:
        return SearchManager.SHORTCUT_MIME_TYPE;
      default:
        throw new IllegalArgumentException("Unknown URL " + uri);
    }
  }
  

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // The provider is read-only, so insert, delete and update all throw.
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
