/*
 * Downloads images over HTTP and caches them as files in the app's external cache directory, named
 * by an MD5 hex of the URL and grouped into subdirectories by the hash's first character.
 * cacheExists, cacheMedia and getCachedStream all rewrite the URL through getDensityAwareUrl
 * before hashing, so they agree on the same file. fetchBitmap tries the cached file, then a direct
 * HTTP fetch of the raw URL, then an empty_bg placeholder; fetchBitmapOnThread runs it off the
 * caller's thread and posts the drawable back. assetToString reads a bundled asset as UTF-8 text.
 */
package com.fenlara.lib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.map2app.NubesITA.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AssetHelper { 
  private static final String TAG = "Asset";

  /**
   * Returns false for a null or malformed URL, when there is no external cache directory, or when
   * the file is absent.
   */
  public static boolean cacheExists(Context context, String url) { 
    boolean ret = false; 
    if (url != null) {
      URL imgUrl = null; 
      try { 
        String fetchUrl = getDensityAwareUrl(context, url);
        imgUrl = new URL(fetchUrl);
      } catch (MalformedURLException e) { 
        Log.w(TAG, "Malformed URL: " + url); 
        return ret; 
      }
      File cacheFile = getCacheFileFromUrl(imgUrl.toString(), context);
      if (cacheFile != null && cacheFile.exists()) {
        ret = true;
      }
    }
    return ret;
  }
  
  public static void cacheMedia(Context context, String url) { 
    String fetchUrl = getDensityAwareUrl(context, url); 
    File cacheFile = getCacheFileFromUrl(fetchUrl, context);
    HttpURLConnection conn = null;

    if (cacheFile != null) { 
      try { 
        URL imgUrl = new URL(fetchUrl);
        conn = (HttpURLConnection) imgUrl.openConnection();
        // HTTP caching is turned off because the file written below serves as the cache.
        conn.setUseCaches(false);
        int responseCode = conn.getResponseCode();
        Log.d(TAG, "Got HTTP" + responseCode + " " + fetchUrl);
        if (responseCode == 200) {
         try (InputStream is = new DoneHandlerInputStream(conn.getInputStream());
              OutputStream os = new FileOutputStream(cacheFile)) {
           byte[] buf = new byte[4096];
           int read;
           // Copies in 4096-byte chunks until read returns 0 or -1.
           while ((read = is.read(buf)) > 0) {
             os.write(buf, 0, read);
           }
           os.flush();
         }
         // An empty download is deleted so that cacheExists and getCachedStream do not treat it as
         // a cached image.
         if (cacheFile.length() == 0) {
           Log.d(TAG, "Invalid cache, removing: " + cacheFile);
           if (cacheFile.exists()) {
             cacheFile.delete();
           }
         } else {
           Log.d(TAG, "Cached: " + cacheFile);
         }
        }
      } catch (Exception e) { 
        Log.w(TAG, "Error caching: " + cacheFile, e); 
        e.printStackTrace();
      } finally {
        if (conn != null) {
         conn.disconnect();
        }
      }
    }
  }
  
  /**
   * The file goes under <externalCache>/<first hash char>/<hash>; for example, a hash starting
   * with 'a' lands in subdirectory a. Returns null when external storage is unavailable or the
   * subdirectory cannot be created, and callers then skip the cache.
   */
  public static File getCacheFileFromUrl(String url, Context context) {
    File ret = null;
    if (context.getExternalCacheDir() != null) {
      String cacheFilename = md5(url);
      String cacheBase = context.getExternalCacheDir().getAbsolutePath();
      File cacheDir = new File(cacheBase + File.separatorChar + cacheFilename.charAt(0));
      if (cacheDir.exists() || cacheDir.mkdirs()) {
        ret = new File(cacheDir.getAbsolutePath() + File.separatorChar + cacheFilename);
      }
    }
    return ret;
  }

  public static Drawable fetchBitmap(Context context, String url) {
    Drawable fetchedBitmap = null;
    if (url != null) {
      InputStream is = getCachedStream(context, url);
      if (is != null) {
        // FlushedInputStream wraps the file stream so the decoder's skip calls advance fully.
        Bitmap bitmap = BitmapFactory.decodeStream(new FlushedInputStream(is));
        try {
          is.close();
        } catch (IOException e) {}
        // A cached file that fails to decode falls through to the placeholder; the network branch
        // is not tried because it sits in the else.
        if (bitmap != null) {
          fetchedBitmap = new BitmapDrawable(context.getResources(), bitmap);
          return fetchedBitmap;
        }
      } else {
        HttpURLConnection conn = null;
        try {
          // This path uses the raw URL rather than the density-aware one, and it does not write to
          // the file cache.
          URL imgUrl = new URL(url);
          conn = (HttpURLConnection) imgUrl.openConnection();
          conn.setUseCaches(true);
          int responseCode = conn.getResponseCode();
          Log.d(TAG, "HTTP" + responseCode + " " + url);
          if (responseCode == 200) {
            Bitmap bitmap = BitmapFactory.decodeStream(conn.getInputStream());
            fetchedBitmap = new BitmapDrawable(context.getResources(), bitmap);
            return fetchedBitmap;
          }
        } catch (Exception e) {
          Log.w(TAG, "Error fetching: " + url, e);
        } finally {
          if (conn != null) {
            conn.disconnect();
          }
        }
      }
    }
    Log.e(TAG, "Unable to download bitmap: " + url);
    fetchedBitmap = context.getResources().getDrawable(R.drawable.empty_bg);
    return fetchedBitmap;
  }

  /**
   * new Handler() binds to the calling thread's Looper, so this must be called from a thread that
   * has one, such as the main thread. The worker thread does the fetch, and the ImageView is only
   * touched in handleMessage on that calling thread.
   */
  public static void fetchBitmapOnThread(final Context context, final String url, final ImageView imageView) {
    final Handler handler = new Handler() {
      @Override
      public void handleMessage(Message message) {
        imageView.setImageDrawable((Drawable) message.obj);
      }
    };
    Thread thread = new Thread() {
      @Override
      public void run() {
        Drawable bitmap = AssetHelper.fetchBitmap(context, url);
        Message msg = handler.obtainMessage(1, bitmap);
        handler.sendMessage(msg);
      }
    };
    thread.start();
  }
  
  /**
   * Returns null if the asset cannot be opened or read; the text is decoded as UTF-8.
   */
  public static String assetToString(Context context, String filename) {
    String ret = null; 
    StringWriter writer = new StringWriter();

    try {
      InputStream is = context.getAssets().open(filename);
      char[] buffer = new char[1024];
      Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
      int n;
      while ((n = reader.read(buffer)) != -1) {
        writer.write(buffer, 0, n);
      }
      is.close();
      ret = writer.toString();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return ret;
  }
  
  /**
   * Only URLs containing the checked host are rewritten. Worked example at density 2.0: "…=s100"
   * becomes "…=s200", since 100*2.0 is cast back to int. With no "=s", "=s" + 640*density is
   * appended, so at density 1.5 that is "=s960". The text after "=s" must be all digits, or
   * parseInt throws.
   */
  private static String getDensityAwareUrl(Context context, String url) {
    // For google content, add a size param for large displays
    if (url.indexOf("ggpht.com") >= 0) {
      DisplayMetrics metrics = context.getResources().getDisplayMetrics();
      if (url.indexOf("=s") > 0) {
        int size = Integer.parseInt(url.substring(url.indexOf("=s") + 2));
        if (size > 0) {
          size *= metrics.density;
          url = url.substring(0, url.indexOf("=s")) + "=s" + size;
        }
      } else {
        int size = (int)(640 * metrics.density);
        url = url + "=s" + size;
      }
    }
    return url;
  }

  
  /**
   * Returns an open FileInputStream that the caller must close, or null when the URL is malformed
   * or no readable cache file exists.
   */
  private static InputStream getCachedStream(Context context, String url) {
    URL imgUrl = null; 
    String fetchUrl = null;
    try { 
      fetchUrl = getDensityAwareUrl(context, url);
      imgUrl = new URL(fetchUrl);
    } catch (MalformedURLException e) { 
      Log.e("Malformed URL: " + fetchUrl); 
      return null; 
    }

    File cacheFile = getCacheFileFromUrl(imgUrl.toString(), context);
    if (cacheFile != null && cacheFile.isFile() && cacheFile.canRead()) {
      try {
        InputStream is = new FileInputStream(cacheFile);
        Log.d(TAG, "Requested cache item: " + cacheFile);
        return is;
      } catch (IOException e) {}
    } 
    return null;
  }
  
  
  static class FlushedInputStream extends FilterInputStream {
    public FlushedInputStream(InputStream inputStream) {
      super(inputStream);
    }

    @Override
    public long skip(long n) throws IOException {
      long totalBytesSkipped = 0L;
      while (totalBytesSkipped < n) {
        long bytesSkipped = in.skip(n - totalBytesSkipped);
        if (bytesSkipped == 0L) {
          int b = read();
          if (b < 0) {
            break;
          } else {
            bytesSkipped = 1;
          }
        }
        totalBytesSkipped += bytesSkipped;
      }
      return totalBytesSkipped;
    }
  }

  private static String md5(final String s) {
    final String MD5 = "MD5";
    try {
      // Create MD5 Hash
      MessageDigest digest = MessageDigest.getInstance(MD5);
      digest.update(s.getBytes());
      byte messageDigest[] = digest.digest();

      // Create Hex String
      StringBuffer hexString = new StringBuffer();
      for (int i = 0; i < messageDigest.length; i++) {
        // Bytes below 0x10 are appended without a leading zero (0x0a gives "a"), so names can be
        // shorter than 32 characters. The result is still deterministic for a given URL.
        hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
      }
      return hexString.toString();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    // If MD5 is unavailable, the raw string itself is used as the file name.
    return s;
  }
}
