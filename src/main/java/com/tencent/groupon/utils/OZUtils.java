/*
 * Sends device and usage reports to the address returned by Config.getOZCgi. Each public
 * post*Report wrapper passes a fixed mix of counters and a delay to postReport. postReport starts
 * a background thread that may sleep first, builds the report text with buildOZReport, wraps it in
 * one form field and posts it through postRequest. The device identifiers are looked up once and
 * kept in static fields shared by every report. The wrappers return true as soon as the thread is
 * started, so their result says nothing about whether the post succeeded.
 */
package com.tencent.groupon.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class OZUtils {
	/**
	 * Device identifiers kept by buildOZReport; a null lookup is stored as "", which still counts
	 * as empty, so the lookup is tried again on the next report.
	 */
	private static String IMEI = null;
	private static String MAC = null;
	private static String ANDROID_ID = null;

	/**
	 * Returns at once; each call runs on its own new Thread, so several reports can be in flight
	 * together. delay is in milliseconds, and 0 or less skips the sleep. The counts are strings
	 * copied into the report as they are.
	 */
	public static void postReport(final Context context, final String city,
			final boolean isFistStart, final String qq,
			final String useAppCount, final String nearbyCount,
			final String locateCount, final String locateFailCount, final long delay) {
		new Thread() {
			public void run() {
				String OZReport = "";
				try {
					if (delay > 0) {
						Thread.sleep(delay);
					}
					// If the sleep or the build throws, nothing is posted.
					OZReport = buildOZReport(context, city, isFistStart, qq,
							useAppCount, nearbyCount, locateCount,
							locateFailCount);
				} catch (Exception e) {
					L.E("postReport:" + e.toString());
					return;
				}
				L.E("postReport:" + OZReport);
				// The whole report goes as the single form parameter QQGrouponReport, which
				// postRequest URL-encodes; the returned response body is ignored.
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("QQGrouponReport", OZReport);
				String reqUrl = Config.getOZCgi();

				postRequest(paramsMap, reqUrl);
			}

		}.start();
		
	}

	/**
	 * 上报安装标记到OZ
	 */
	public static boolean postInstallReport(Context context) {
		// isFistStart=true adds "installFlag":1, and "0" counts are non-empty, so count,
		// nearbyCount, locateCount and locateFailCount are all sent as "0".
		postReport(context, "", true, "", "0", "0", "0", "0",0);
		return true;
	}

	/**
	 * 上报城市到OZ
	 */
	public static boolean postCityReport(Context context, String cityName) {
		postReport(context, cityName, false, "", "0", "0", "0", "0",0);
		return true;
	}

	/**
	 * 启动客户端时上报OZ（延迟4秒）
	 */
	public static boolean postStartUpReport(Context context) {
		// useAppCount "1" yields "count":"1" in the report.
		postReport(context, "", false, "", "1", "0", "0", "0",4000);
		return true;
	}

	/**
	 * 登录之后上报QQ号到OZ（延迟3秒）
	 */
	public static boolean postLoginReport(Context context, String qq) {
		postReport(context, "", false, qq, "0", "0", "0", "0",3000);
		return true;
	}

	/**
	 * 上报附近团购及定位次数到OZ
	 */
	public static boolean postNearbyAndLocateCountReport(Context context,
			String nearbyCount, String locateCount, String locateFailCount) {
		// An empty count string leaves that field out of the report.
		postReport(context, "", false, "", "0", nearbyCount, locateCount,
				locateFailCount,0);
		return true;
	}

	/**
	 * Builds JSON text by string concatenation. appVersion, systemVersion, deviceType, model and
	 * udid are always written, and each later field only when non-empty. Example,
	 * postInstallReport:
	 * {"appVersion":"…","systemVersion":"…","deviceType":"Android","model":"<maker>
	 * <model>","udid":"…","count":"0","installFlag":1,"nearbyCount":"0","locateCount":"0","locateFailCount":"0"},
	 * plus MAC and android_id when known.
	 */
	private static String buildOZReport(Context context, String city,
			boolean isFistStart, String qq, String useAppCount,
			String nearbyCount, String locateCount, String locateFailCount) {
		StringBuffer sb = new StringBuffer();

		String appVersion = LoginManager.getVersionName(context);
		if (TextUtils.isEmpty(IMEI)) {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId throws SecurityException without the phone-state permission; postReport
			// catches it, and nothing is sent.
			IMEI = tm.getDeviceId();
			if (IMEI == null) {
				IMEI = "";
			}
		}
		if (TextUtils.isEmpty(MAC)) {
			MAC = getLocalMacAddress(context);
			if (MAC == null) {
				MAC = "";
			}
		}
		if (TextUtils.isEmpty(ANDROID_ID)) {
			ANDROID_ID = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			if (ANDROID_ID == null) {
				ANDROID_ID = "";
			}
		}

		sb.append("{");

		sb.append("\"appVersion\":");
		sb.append("\"" + appVersion + "\"");
		sb.append(",");

		sb.append("\"systemVersion\":");
		sb.append("\"" + Build.VERSION.RELEASE + "\"");
		sb.append(",");

		sb.append("\"deviceType\":");
		sb.append("\"" + "Android" + "\"");
		sb.append(",");

		sb.append("\"model\":");
		sb.append("\"" + Build.MANUFACTURER + " " + Build.MODEL + "\"");
		sb.append(",");

		sb.append("\"udid\":");
		sb.append("\"" + IMEI + "\"");
		sb.append(",");

		// count relies on the comma already written after udid, so it has no leading comma; every
		// later optional field writes its own.
		if (!TextUtils.isEmpty(useAppCount)) {
			sb.append("\"count\":");
			sb.append("\"" + useAppCount + "\"");
		}

		if (!TextUtils.isEmpty(city)) {
			sb.append(",");
			sb.append("\"city\":");
			sb.append("\"" + city + "\"");
		}

		if (isFistStart) {
			sb.append(",");
			// installFlag is written as a bare number, not a quoted string.
			sb.append("\"installFlag\":1");
		}

		if (!TextUtils.isEmpty(qq)) {
			sb.append(",");
			sb.append("\"qq\":");
			sb.append("\"" + qq + "\"");
		}

		if (!TextUtils.isEmpty(nearbyCount)) {
			sb.append(",");
			sb.append("\"nearbyCount\":");
			sb.append("\"" + nearbyCount + "\"");
		}
		if (!TextUtils.isEmpty(locateCount)) {
			sb.append(",");
			sb.append("\"locateCount\":");
			sb.append("\"" + locateCount + "\"");
		}
		if (!TextUtils.isEmpty(locateFailCount)) {
			sb.append(",");
			sb.append("\"locateFailCount\":");
			sb.append("\"" + locateFailCount + "\"");
		}

		if (!TextUtils.isEmpty(MAC)) {
			sb.append(",");
			sb.append("\"MAC\":");
			sb.append("\"" + MAC + "\"");
		}

		if (!TextUtils.isEmpty(ANDROID_ID)) {
			sb.append(",");
			sb.append("\"android_id\":");
			sb.append("\"" + ANDROID_ID + "\"");
		}

		sb.append("}");

		return sb.toString();
	}

	/**
	 * Reads the address from the current Wi-Fi connection info; the result may be null, which
	 * buildOZReport stores as "".
	 */
	public static String getLocalMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}

	/**
	 * Returns the response body when the status is 200 and "" otherwise. Any exception is logged
	 * and also gives "", and the connection is disconnected in finally in every case.
	 */
	private static String postRequest(Map<String, String> params,
			String reqUrl) {
		HttpURLConnection conn = null;
		DataOutputStream dos = null;
		L.E("postRequest:" + reqUrl);
		try {
			conn = getHttpURLConnection(reqUrl);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			StringBuilder builder = new StringBuilder();
			// 发送文本格式数据
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Only values are URL-encoded as UTF-8; keys are appended unchanged.
				builder.append(entry.getKey()).append("=")
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				builder.append("&");

			}
			// Removes the trailing '&', e.g. "QQGrouponReport=%7B...%7D&" becomes
			// "QQGrouponReport=%7B...%7D". An empty map throws here and the method returns "".
			builder.deleteCharAt(builder.length() - 1);

			dos = new DataOutputStream(conn.getOutputStream());
			// After URL encoding the body is ASCII, so the default charset in getBytes gives the
			// same bytes.
			dos.write(builder.toString().getBytes());
			dos.flush();
			L.E(builder.toString());

			// Blocks until the status line arrives or the read timeout expires.
			int retCode = conn.getResponseCode();
			L.E("retCode:" + retCode);
			String response = "";
			if (retCode == 200) {
				response = InputStream2String(conn.getInputStream());
				L.E("response:" + response.toString());
				return response;
			}
			return "";
		} catch (Exception e) {
			L.E("postRequest:" + e.toString());
			e.printStackTrace();
		} finally {
			try {
				if (conn != null) {
					conn.disconnect();
					conn = null;
				}
				if (dos != null) {
					dos.close();
					dos = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return "";
	}


	/**
	 * Sets up a POST with output enabled, no caches, the read timeout from Config and a 20000 ms
	 * connect timeout. A bad URL or an open failure returns null; postRequest's next call on it
	 * then throws, and its catch returns "".
	 */
	private static HttpURLConnection getHttpURLConnection(String baseURL) {
		URL url = null;
		HttpURLConnection connection = null;
		try {
			url = new URL(baseURL);

			connection = (HttpURLConnection) url.openConnection();

			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Charset", "UTF-8");
			connection.setReadTimeout(Config.READ_TIME_OUT);
			connection.setConnectTimeout(20000);

		} catch (Exception e) {
			e.printStackTrace();
			L.E("getHttpURLConnection:" + e.toString());
			connection = null;
		}

		return connection;
	}

	/**
	 * Joins lines without separators, so "a\nb" becomes "ab", using the default charset. On
	 * IOException it returns whatever was read before the failure.
	 */
	public static String InputStream2String(InputStream is) {
		BufferedReader in = new BufferedReader(new InputStreamReader(is));

		StringBuilder buffer = new StringBuilder();
		String line = "";
		try {
			while ((line = in.readLine()) != null) {
				buffer.append(line);
			}
			in.close();
		} catch (IOException e) {
			L.E("InputStream2String:" + e.toString());
		}
		return buffer.toString();
	}

}
