// Stand-in for the location SDK (com.tencent.lbsapi): reads the device's last known position from
// Android's LocationManager and its address from Android's Geocoder.
package com.tencent.lbsapi.core;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.tencent.lbsapi.callback.Callback;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;

public class LocationSource {
  public static final int STARTED = 1;
  public static final int ERR_NO_SERVICE = 2;
  public static final int ERR_NO_POSITION = 3;
  public static final int ERR_NO_ADDRESS = 4;

  private final Context context;
  private final Callback callback;
  private boolean gpsEnabled;

  public LocationSource(Context context, Callback callback) {
    this.context = context.getApplicationContext();
    this.callback = callback;
  }

  public void setGpsEnabled(boolean enabled) {
    gpsEnabled = enabled;
  }

  public void start() {
    boolean ok = context.getSystemService(Context.LOCATION_SERVICE) != null;
    callback.onResult(CoreHandler.WHAT_SERVICE, ok ? STARTED : ERR_NO_SERVICE,
        ok ? "started" : "no location service");
  }

  public boolean requestPosition(int requestId) {
    LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    String provider = gpsEnabled ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    Location location = manager.getLastKnownLocation(provider);
    if (location == null) {
      callback.onResult(requestId, ERR_NO_POSITION, "no position from " + provider);
      return false;
    }
    try {
      List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(),
          location.getLongitude(), 1);
      if (addresses == null || addresses.isEmpty()) {
        callback.onResult(requestId, ERR_NO_ADDRESS, "no address for the position");
        return false;
      }
      Address address = addresses.get(0);
      JSONObject json = new JSONObject();
      json.put("lon", location.getLongitude());
      json.put("lat", location.getLatitude());
      json.put("city", address.getLocality());
      json.put("district", address.getSubLocality());
      json.put("road", address.getThoroughfare());
      byte[] data = json.toString().getBytes(StandardCharsets.UTF_8);
      callback.onData(requestId, data, data.length);
      return true;
    } catch (Exception e) {
      callback.onResult(requestId, ERR_NO_ADDRESS, e.toString());
      return false;
    }
  }
}
