/*
 * Checks a server for a newer app version and, on the UI thread, offers to download and install
 * it. checkUpdate starts a worker thread that reads the installed version name, posts it to the
 * update URL, and parses the JSON reply into an AppVersion. update then posts a forced-upgrade or
 * new-version dialog through a main-looper Handler. Accepting that dialog starts UpdateTask, which
 * streams the APK to getApkPath, shows progress, and then either hands the file to the system
 * installer or shows the failure dialog. The last fetched server and local versions stay in static
 * fields, and getUpdateType reads them later.
 */
package com.tencent.groupon.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class AppUpdateUtils {
	/**
	 * Sent as the appType value by both request builders below.
	 */
	public static final int APP_TYPE = 11;
	/**
	 * File name under getFilesDir; the private-directory branch of UpdateTask writes this same
	 * name through openFileOutput, so getApkPath and that stream refer to one file.
	 */
	private static final String APK_NAME = "qqCoupon_download.apk";
	/**
	 * Selectors for showUpDateDialog; NEW_VER_DLG and FORCE_UP_DLG need an AppVersion as the first
	 * extra argument, while the other two take none.
	 */
	private static final int NEW_VER_DLG = 0;
	private static final int NO_UPDATE_DLG = 1;
	private static final int UPDATE_FAILED_DLG = 2;
	private static final int FORCE_UP_DLG = 3;
	/**
	 * Written by update on the worker thread and read by getUpdateType; stays null until a check
	 * has run.
	 */
	private static AppVersion mServVersion = null;
	private static AppVersion mLocalVersion = null;

	public static String getApkPath(final Context context) {
		// 安装包只存放在私有目录，其他应用无法在安装前替换它
		String internalFileDir = context.getFilesDir() + File.separator + APK_NAME;
		return internalFileDir;
	}

	/**
	 * Returns at once, because the network call and version parsing run on a new thread. Anything
	 * they throw is only logged, so a failed check shows the user nothing.
	 */
	public static void checkUpdate(final Context context) {
		new Thread() {
			public void run() {
				try {
					AppUpdateUtils.update(context);
				} catch (Exception e) {
					L.E("checkUpdate:" + e.toString());
				}
			}
		}.start();

	}

	/**
	 * Must run off the main thread because getServerAppVer blocks on the network. Dialogs are
	 * posted to the main looper because Android UI has to be built on that thread.
	 */
	private static void update(final Context context) {
		Handler uiHandler = new Handler(context.getMainLooper());
		mLocalVersion = AppUpdateUtils.getLocalAppVer(context);
		// On any network or parse failure this is an all-default AppVersion with an empty URL and
		// forceUpgrade false, so neither branch below fires.
		mServVersion = AppUpdateUtils.getServerAppVer(mLocalVersion, context);
		L.E(mLocalVersion.toString());
		L.E(mServVersion.toString());
		// A forced upgrade wins without any version comparison, and both dialogs need a non-empty
		// APK URL. If the server version is older or equal, nothing is shown.
		if (mServVersion.getForceUpgrade() && !TextUtils.isEmpty(mServVersion.getApkURL())) {
			uiHandler.post(new Runnable() {
				public void run() {
					AppUpdateUtils.showUpDateDialog(context, FORCE_UP_DLG, mServVersion);
				}
			});
			return;
		} else if (compareVerName(mServVersion.getVerName(), mLocalVersion.getVerName()) > 0
				&& !TextUtils.isEmpty(mServVersion.getApkURL())) {
			uiHandler.post(new Runnable() {
				public void run() {
					AppUpdateUtils.showUpDateDialog(context, NEW_VER_DLG, mServVersion);
				}
			});
			return;
		}

	}

	// 按数字逐段比较版本号，如 1.10.0 新于 1.9.0；非数字的段按文本比较
	private static int compareVerName(String verName1, String verName2) {
		// Example: "1.2" against "1.2.1" splits into 2 and 3 parts, and the shared segments tie.
		// The length difference 2-3 then gives -1, so the longer name counts as newer.
		String[] parts1 = verName1.split("\\.");
		String[] parts2 = verName2.split("\\.");
		for (int i = 0; i < parts1.length && i < parts2.length; i++) {
			// Numeric order is used only when both segments are all digits. Otherwise "0b" against
			// "0a" is compared as text, ignoring case, and returns a positive value.
			int ret = parts1[i].matches("\\d+") && parts2[i].matches("\\d+")
					? Long.valueOf(parts1[i]).compareTo(Long.valueOf(parts2[i]))
					: parts1[i].compareToIgnoreCase(parts2[i]);
			if (ret != 0) {
				return ret;
			}
		}
		return parts1.length - parts2.length;
	}

	/**
	 * Each case catches and logs its own exception, so a dialog that cannot be shown never reaches
	 * the caller; an unknown type does nothing.
	 */
	private static void showUpDateDialog(final Context context, int type, Object... obj) {
		switch (type) {
		case UPDATE_FAILED_DLG: {
			try {
				new AlertDialog.Builder(context).setTitle("升级提示").setMessage("下载安装文件异常，请稍后重试")
						.setPositiveButton("确定", null).create().show();
			} catch (Exception e) {
				e.printStackTrace();
				L.E("showUpDateDialog:" + e.toString());
			}
			break;
		}
		case NEW_VER_DLG: {
			try {
				// obj[0] is the server version passed in from update; its APK URL and the target
				// path are captured for the click handler.
				final AppVersion serVersion = (AppVersion) obj[0];
				final String apkPath = getApkPath(context);
				L.E("apkPath:" + apkPath);
				String msg = "发现新版本: v" + serVersion.getVerName() + "\n" + serVersion.getIntro() + "\n\n是否现在升级？";
				new AlertDialog.Builder(context).setTitle("升级提示").setMessage(msg)
						.setPositiveButton("是", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// AsyncTask.execute has to be called on the UI thread, and that
								// holds here because dialog clicks are delivered there.
								new UpdateTask(context).execute(serVersion.getApkURL(), apkPath);
							}
						}).setNegativeButton("否", null).create().show();
			} catch (Exception e) {
				e.printStackTrace();
				L.E("showUpDateDialog:" + e.toString());
			}
			break;
		}
		case NO_UPDATE_DLG: {
			try {
				new AlertDialog.Builder(context).setTitle("升级提示").setMessage("已经是最新版本,不需要升级")
						.setNegativeButton("确定", null).create().show();
			} catch (Exception e) {
				e.printStackTrace();
				L.E("showUpDateDialog:" + e.toString());
			}
			break;
		}
		case FORCE_UP_DLG: {
			try {
				final AppVersion serVersion = (AppVersion) obj[0];
				final String apkPath = getApkPath(context);
				L.E("apkPath:" + apkPath);
				String msg = "发现新版本，该版本解决了一些重大BUG，需要强制更新";
				// Offers only a confirm button, unlike the new-version dialog, which also has a
				// decline button.
				new AlertDialog.Builder(context).setTitle("升级提示").setMessage(msg)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								new UpdateTask(context).execute(serVersion.getApkURL(), apkPath);
							}
						}).create().show();
			} catch (Exception e) {
				e.printStackTrace();
				L.E("showUpDateDialog:" + e.toString());
			}
			break;
		}
		}
	}

	/**
	 * True only when the last fetched server reply asked for a forced upgrade and its version name
	 * differs from the installed one. Before any check, mServVersion is null and the result is
	 * false.
	 */
	public static boolean getUpdateType(Context context) {
		boolean ret = false;
		if (mServVersion != null && mServVersion.getForceUpgrade()) {
			AppVersion localVer = getLocalAppVer(context);
			if (!mServVersion.getVerName().equals(localVer.getVerName())) {
				ret = true;
			}
		}
		return ret;
	}

	static public void installApkFile(Context context, File apkFile) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// The installer reads the APK through this file URI, so the file must be readable by it;
		// UpdateTask opens private-directory files in world-readable mode for that reason.
		Uri uri = Uri.fromFile(apkFile);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * Posts the local version as a form body and builds an AppVersion from whatever JSON comes
	 * back. On any exception the body stays empty, and the AppVersion(String) constructor falls
	 * back to defaults.
	 */
	public static AppVersion getServerAppVer(AppVersion localVer, Context context) {
		// Example: installed name 2.1 gives the body appType=11&verName=2.1.
		String localVerStr = AppUpdateUtils.buildLocalVersionParamStr(localVer);
		String ServerVerJson = "";
		try {
			HttpURLConnection conn = NetUtils.getHttpConnection(Config.getAppUpdateUrl(context));
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.connect();
			DataOutputStream bufOutPut = new DataOutputStream(conn.getOutputStream());
			bufOutPut.write(localVerStr.getBytes());
			bufOutPut.flush();
			// The status is only logged. An error status makes getInputStream throw, and that
			// lands in the catch below.
			int retCode = conn.getResponseCode();
			L.E("retCode:" + retCode);
			ServerVerJson = NetUtils.writeInputStreamToString(conn.getInputStream());
			L.E("getServerAppVer, get:" + ServerVerJson);
			bufOutPut.close();
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
			L.E("getServerAppVer:" + e.toString());
		}
		return new AppVersion(ServerVerJson);
	}

	/**
	 * If the package lookup fails, the name stays empty, which compareVerName treats as older than
	 * any non-empty server version name.
	 */
	public static AppVersion getLocalAppVer(Context context) {
		AppVersion appVer = new AppVersion();

		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packInfo;
			packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			appVer.setVerName(packInfo.versionName);
		} catch (PackageManager.NameNotFoundException e1) {

		}
		return appVer;
	}

	/**
	 * Holds one version record: either the installed app's, where only verName is set, or a server
	 * reply.
	 */
	public static class AppVersion implements Serializable {

		private boolean forceUpgrade;
		private String verName;
		private String intro;
		private String apkURL;

		public AppVersion(String verName, String intro, boolean forceUpgrade, String apkURL) {
			super();
			this.forceUpgrade = forceUpgrade;
			this.verName = verName;
			this.intro = intro;
			this.apkURL = apkURL;
		}

		public AppVersion() {
			this.forceUpgrade = false;
			this.verName = "";
			this.intro = "";
			this.apkURL = "";
		}

		/**
		 * Reads four required keys. If the text is not JSON or any key is missing, every field is
		 * reset, so values parsed before the failure are dropped.
		 */
		public AppVersion(String verJsonStr) {
			JSONObject jObj;
			try {
				jObj = new JSONObject(verJsonStr);
				forceUpgrade = jObj.getBoolean("forceUpgrade");
				verName = jObj.getString("verName");
				intro = jObj.getString("intro");
				apkURL = jObj.getString("apkURL");
			} catch (Exception e) {
				this.forceUpgrade = false;
				this.verName = "";
				this.intro = "";
				this.apkURL = "";
			}

		}

		@Override
		public String toString() {
			// Used for logging the fetched and local versions in update.
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("{");
			sbuf.append("\"forceUpgrade\":");
			sbuf.append(forceUpgrade);
			sbuf.append(",");
			sbuf.append("\"verName\":");
			sbuf.append("\"" + verName + "\"");
			sbuf.append(",");
			sbuf.append("\"intro\":");
			sbuf.append("\"" + intro + "\"");
			sbuf.append(",");
			sbuf.append("\"apkURL\":");
			sbuf.append("\"" + apkURL + "\"");
			sbuf.append("}");

			return sbuf.toString();
		}

		public boolean getForceUpgrade() {
			return forceUpgrade;
		}

		public void setForceUpgrade(Boolean forceUpgrade) {
			this.forceUpgrade = forceUpgrade;
		}

		public String getVerName() {
			return verName;
		}

		public void setVerName(String verName) {
			this.verName = verName;
		}

		public String getIntro() {
			return intro;
		}

		public void setIntro(String intro) {
			this.intro = intro;
		}

		public String getApkURL() {
			return apkURL;
		}

		public void setApkURL(String apkURL) {
			this.apkURL = apkURL;
		}
	}

	public static String buildLocalVersionParamStr(AppVersion curVersion) {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("appType=");
		strBuf.append(APP_TYPE);
		strBuf.append("&");
		strBuf.append("verName=");
		strBuf.append(curVersion.getVerName());
		return strBuf.toString();
	}

	/**
	 * Carries the same two values as buildLocalVersionParamStr, but as a JSON object, e.g.
	 * {"appType":11,"verName":"2.1"}.
	 */
	public static String buildLocalVersionJson(AppVersion curVersion) {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("{");
		strBuf.append("\"appType\":");
		strBuf.append(APP_TYPE);
		strBuf.append(",");
		strBuf.append("\"verName\":");
		strBuf.append("\"" + curVersion.getVerName() + "\"");
		strBuf.append("}");
		return strBuf.toString();
	}

	public static boolean isSdcardWriteable() {
		// True only for MEDIA_MOUNTED; read-only or absent storage gives false.
		String sdStatus = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdStatus)) {
			return true;
		}
		return false;
	}

	/**
	 * Params are the APK URL, then the save path. The result is the saved path, or an empty string
	 * on failure, and onPostExecute turns that into either an install or the failure dialog.
	 */
	public static class UpdateTask extends AsyncTask<String, Integer, String> {
		private ProgressDialog mProgressDialog;
		private Context mContext;
		long t1, t2;
		/**
		 * Set on the UI thread when the progress dialog is cancelled and polled by the download
		 * loop on the worker thread, hence volatile.
		 */
		private volatile boolean mCancelFlag;

		public UpdateTask(Context context) {
			super();
			mContext = context;
			mCancelFlag = false;
		}

		/**
		 * A substring test against the absolute files directory, so any path inside getFilesDir
		 * counts; a null or empty path gives false.
		 */
		public boolean isPrivateDir(String apkSavePath) {
			boolean flag = false;
			if (!TextUtils.isEmpty(apkSavePath) && apkSavePath.contains(mContext.getFilesDir().getAbsolutePath())) {
				flag = true;
			}
			return flag;
		}

		@Override
		protected void onPreExecute() {
			L.E("onPreExecute");
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMax(100);
			final String downLoadTitle = "下载新版本";
			mProgressDialog.setTitle(downLoadTitle);
			// Cancelling the dialog calls onCancelled directly rather than cancel(). Only the flag
			// is set, so the task still finishes through onPostExecute.
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					onCancelled();
				}

			});
			mProgressDialog.show();
		}

		@Override
		protected String doInBackground(String... param) {
			String apkURL = param[0];
			String apkSavePath = param[1];
			try {
				File apkFile = new File(apkSavePath);
				// Removes an earlier download first, so the existence check in onPostExecute
				// reflects only this run.
				if (apkFile.exists()) {
					apkFile.delete();
					L.E("del:" + apkFile.getAbsolutePath());
				}
				t1 = System.currentTimeMillis();
				// 一开始设为0，1也方便显示启动进度条
				publishProgress(0, 1);
				HttpURLConnection conn = NetUtils.getHttpConnection(apkURL);
				conn.connect();
				BufferedInputStream bufInput = new BufferedInputStream(conn.getInputStream());
				BufferedOutputStream bufOut;
				if (isPrivateDir(apkSavePath)) {
					// 私有目录下的安装包需对安装程序可读
					bufOut = new BufferedOutputStream(mContext.openFileOutput(APK_NAME, Context.MODE_WORLD_READABLE));
				} else {
					bufOut = new BufferedOutputStream(new FileOutputStream(apkFile));
				}
				// This is -1 when the server sends no length, and onProgressUpdate then keeps the
				// bar at 0.
				int contenLength = conn.getContentLength();
				publishProgress(0, contenLength);
				byte[] buff = new byte[4086];
				int downLoadBytes = 0;
				int len = 0;
				// The flag is checked before each read, so a cancel stops the loop after at most
				// one more chunk.
				while (!mCancelFlag && (len = bufInput.read(buff)) != -1) {
					bufOut.write(buff, 0, len);
					downLoadBytes += len;
					publishProgress(downLoadBytes, contenLength);
				}
				bufOut.flush();
				bufOut.close();
				bufInput.close();
				conn.disconnect();
				// A cancelled download is deleted but its path is still returned, so onPostExecute
				// finds no file and shows the failure dialog.
				if (mCancelFlag && apkFile.exists()) {
					apkFile.delete();
				}
				return apkSavePath;
			} catch (Exception e) {
				e.printStackTrace();
				L.E("doInBackground:" + e.toString());
				return "";
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			int downLoadByes = values[0];
			int totalBytes = values[1];
			// Multiplying as a long avoids int overflow for files over about 21 MB. Example:
			// 512000 of 1024000 bytes gives 50.
			int pencent = totalBytes > 0 ? (int) (downLoadByes * 100L / totalBytes) : 0;
			mProgressDialog.setProgress(pencent);
			// 下载进度条更新完时，立刻提示大小，速度
			if (pencent >= 100) {
				t2 = System.currentTimeMillis();
				// Speed is bytes per millisecond, roughly KB per second: 2000000 bytes in 4000 ms
				// shows 500. Math.max(1, ...) avoids dividing by zero on very fast transfers.
				String info = ("size:" + totalBytes + "  time:" + (t2 - t1) + "  speed:" + (totalBytes / Math.max(1, t2 - t1)) + "K");
				Toast.makeText(mContext, info, Toast.LENGTH_LONG).show();
				L.E("UpdateTask:" + info);
			}
		}

		@Override
		protected void onPostExecute(String apkPath) {
			File apkFile = new File(apkPath);
			// An empty path means doInBackground threw; a missing file means the download was
			// cancelled.
			if (!TextUtils.isEmpty(apkPath) && apkFile.exists()) {
				AppUpdateUtils.installApkFile(mContext, apkFile);
			} else {
				AppUpdateUtils.showUpDateDialog(mContext, UPDATE_FAILED_DLG);
			}
			mProgressDialog.dismiss();
		}

		@Override
		protected void onCancelled() {
			mCancelFlag = true;
		}

	}
}
