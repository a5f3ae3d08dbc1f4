/*
 * Keeps one process-wide "last good" location in a static field that every method reads and
 * updates. It is filled either by a one-shot network-provider listener or by getLocation pulling
 * the provider's last known fix whenever that fix is newer. getDistance and getBearing refresh
 * through getLocation and then measure from the cached fix. distanceToString formats metres for
 * display.
 */
package com.fenlara.lib.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class LocationHelper {
  private static final String TAG = "Location"; 
  protected static Location lastGood = null;  

  /**
   * Registers with a minimum time and distance of 0; the listener unregisters itself on its first
   * fix, so only one update is stored. requestLocationUpdates without a Looper argument uses the
   * calling thread's Looper.
   */
  public static void requestLocationOnce(final Context context) {
    final LocationManager locationMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

    class MainLocationListener implements LocationListener {
      @Override
      public void onLocationChanged(Location loc) {
        Log.d(TAG, "Got location: " + loc.getLatitude() + "," + loc.getLongitude());
        locationMgr.removeUpdates(this);
        setLocation(loc);
      }

      @Override
      public void onProviderDisabled(String provider) {}

      @Override
      public void onProviderEnabled(String provider) {}

      @Override
      public void onStatusChanged(String provider, int status, Bundle extras) {}
    }

    LocationListener locationListener = new MainLocationListener();

    try {
      locationMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
    } catch (IllegalArgumentException e) {
      Log.e("Unable to query network location provider");
    }
  }
  
  /**
   * The fix's time is overwritten with now, so even an old fix counts as fresh. After that,
   * getLocation replaces it only with a last-known fix stamped later than this moment. loc must be
   * non-null.
   */
  public static void setLocation(Location loc) { 
    lastGood = loc; 
    lastGood.setTime(System.currentTimeMillis());
  }
  
  public static Location getLocation(Context context) { 
    Location current = null; 
    try { 
      current = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER); 
    } catch (IllegalArgumentException e) { 
      e.printStackTrace();
    }
    // if last known location is fresher than cached location, or none is cached, make it primary
    if (current != null && (lastGood == null || current.getTime() > lastGood.getTime())) {
    	setLocation(current);
    }
    // May return null when no fix has been cached and the provider has none.
    return lastGood; 
  }
  
  /**
   * Returns null when either location is missing; otherwise the distance in metres from the
   * refreshed cached fix.
   */
  public static Float getDistance(Context context, Location loc) {
    Float ret = null; 
    // always use the most recently cached value
    if (getLocation(context) != null && loc != null) 
      ret = lastGood.distanceTo(loc);
    return ret;
  }

  /**
   * Bearing in degrees, rounded; 0 is returned when either location is unknown, the same value as
   * due north.
   */
  public static int getBearing(Context context, Location loc) {
    int ret = 0; 
    if (getLocation(context) != null && loc != null) 
      ret = Math.round(lastGood.bearingTo(loc));

    return ret; 
  }
  
  /**
   * Example: 1500 gives Math.round(1.5f) = 2, so "2km"; exactly 1000 gives "1000m"; null or 0
   * gives an empty string.
   */
  public static String distanceToString(Float distance) {
    String ret = "";
    if (distance != null && distance != 0) {
      if (distance > 1000) { 
        // In kilometers 
        ret = Math.round(distance/1000) + "km";
      } else { 
        // In meters
        ret = Math.round(distance) + "m"; 
      }
    }
    return ret; 
  }
  
}
