// Stand-in for the location SDK (com.tencent.lbsapi): turns the location source's callbacks into
// QLBSNotification calls on the main thread.
package com.tencent.lbsapi.core;

import android.os.Handler;
import android.os.Looper;

import com.tencent.lbsapi.QLBSNotification;
import com.tencent.lbsapi.model.QLBSGPSInfo;
import com.tencent.lbsapi.model.QLBSPosition;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class CoreHandler extends Handler {
  /** The "what" of the service's own start result; any other "what" is a request id. */
  static final int WHAT_SERVICE = 0;

  private final QLBSNotification notification;
  private final CoreCallbackAdapter callback = new CoreCallbackAdapter(this);

  public CoreHandler(QLBSNotification notification) {
    super(Looper.getMainLooper());
    this.notification = notification;
  }

  public com.tencent.lbsapi.callback.Callback getCallback() {
    return callback;
  }

  static void dispatchResult(final CoreHandler handler, final int what, final int code,
      final String message) {
    handler.post(new Runnable() {
      public void run() {
        if (what == WHAT_SERVICE) {
          handler.notification.onLocationNotification(code);
        } else {
          handler.notification.onResponseError(what, code, message);
        }
      }
    });
  }

  static void dispatchData(final CoreHandler handler, final int what, byte[] data, int length) {
    final String text = new String(data, 0, length, StandardCharsets.UTF_8);
    handler.post(new Runnable() {
      public void run() {
        QLBSPosition position = null;
        try {
          JSONObject json = new JSONObject(text);
          position = new QLBSPosition(json.optString("city"), json.optString("district"),
              json.optString("road"), new QLBSGPSInfo(json.getDouble("lon"), json.getDouble("lat")));
        } catch (Exception e) {
          handler.notification.onResponseError(what, LocationSource.ERR_NO_ADDRESS, e.toString());
          return;
        }
        handler.notification.onResponseGetCurPosition(what, position);
      }
    });
  }
}
