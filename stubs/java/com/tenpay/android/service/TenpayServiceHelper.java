// Stand-in for the Tenpay payment service (com.tenpay.android.service). A billing service is not
// rebuilt here: every payment answers unpaid, unless a test's own call to setAnswerPaid says
// otherwise.
package com.tenpay.android.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

public class TenpayServiceHelper {
  public static final String PACKAGE_NAME = "com.tenpay.android.service";
  private static boolean answerPaid = false;
  private static HashMap<String, String> lastPayInfo;

  private final Context context;

  public TenpayServiceHelper(Context context) {
    this.context = context;
  }

  /** For tests only: makes the following payments answer paid (true) or unpaid (false). */
  public static void setAnswerPaid(boolean paid) {
    answerPaid = paid;
  }

  /** The payment information of the last payment asked for. */
  public static HashMap<String, String> lastPayInfo() {
    return lastPayInfo;
  }

  public boolean isTenpayServiceInstalled() {
    try {
      context.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  public void installTenpayService() {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE_NAME));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  /** Sends handler the message what, its obj the result text: statusCode, info and result. */
  public void pay(HashMap<String, String> payInfo, Handler handler, int what) {
    lastPayInfo = payInfo;
    String result = "pay_result=" + (answerPaid ? "0" : "-1") + "&token_id=" + payInfo.get("token_id")
        + "&bargainor_id=" + payInfo.get("bargainor_id");
    String text;
    try {
      JSONObject json = new JSONObject();
      json.put("statusCode", "0");
      json.put("info", answerPaid ? "paid" : "unpaid");
      json.put("result", URLEncoder.encode(result, "UTF-8"));
      text = json.toString();
    } catch (Exception e) {
      text = "";
    }
    handler.obtainMessage(what, text).sendToTarget();
  }
}
