// Stand-in for the location SDK (com.tencent.lbsapi): the device's position comes from Android's
// LocationManager and its address from Android's Geocoder.
package com.tencent.lbsapi;

import android.content.Context;

import com.tencent.lbsapi.core.CoreHandler;
import com.tencent.lbsapi.core.LocationSource;

public class QLBSService {
  private final LocationSource source;

  public QLBSService(Context context, QLBSNotification notification, String appId, String appKey,
      String appName) {
    source = new LocationSource(context, new CoreHandler(notification).getCallback());
  }

  public void setGpsEnabled(boolean enabled) {
    source.setGpsEnabled(enabled);
  }

  public void startLocation(int seconds) {
    source.start();
  }

  public boolean requestGetCurrentPosition(int requestId, String uin, int flag) {
    return source.requestPosition(requestId);
  }
}
