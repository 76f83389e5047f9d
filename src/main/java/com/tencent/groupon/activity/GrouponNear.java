/*
 * Drives the nearby tab by locating the device, saving the result in the static longitude and
 * latitude fields and in local storage, and then loading the tab's URL in the current web view.
 * onCreate registers four receivers and posts LOCATE_POSITION_MSG. The handler zeroes the
 * coordinates and starts CityLocateUtils. On success its listener loads the page and shows the
 * address. On failure it offers a retry dialog or falls back to a recently saved position. The
 * other receivers reset the frame, relocate on request, toggle images through page script, and set
 * a flag that makes onResume show an install toast.
 */
package com.tencent.groupon.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.tencent.groupon.R;
import com.tencent.groupon.component.ModelWebActivity;
import com.tencent.groupon.utils.CityLocateUtils;
import com.tencent.groupon.utils.Config;
import com.tencent.groupon.utils.JsUtils;
import com.tencent.groupon.utils.L;
import com.tencent.groupon.utils.LocalDataUtils;
import com.tencent.groupon.utils.TabUtils;
import com.tencent.lbsapi.model.QLBSGPSInfo;
import com.tencent.lbsapi.model.QLBSPosition;

public class GrouponNear extends ModelWebActivity {
	private static final int LOCATE_POSITION_MSG = 0;
	/**
	 * These are public static so other code can read the last fix; 0.0 for both means no position,
	 * and every locate attempt resets them to that first.
	 */
	public static double longitude = 0.0;
	public static double latitude = 0.0;
	/**
	 * mApkInstallReceiver sets this and onResume clears it after one toast, so the tip appears
	 * when the user returns to this activity.
	 */
	boolean bShowtenpayInstallTips = false;
	Context mContext;

	TabUtils.TabInfo mTabInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receivers are registered before the tab-info check, which is why onDestroy
		// unregisters all four with no guard even when onCreate finishes early.
		registerReceivers();
		setCurTabIndex(TabUtils.TAB_LBS);
		mContext = this;
		// mCityLocation is created ahead of the first locate message and before any relocate
		// broadcast can arrive.
		mCityLocation = new CityLocateUtils(mContext, mLocationListener);
		mTabInfo = TabUtils.getTabInfo(TabUtils.TAB_LBS);
		if (mTabInfo == null) {
			L.E("get TabInfo TAB_LBS is null");
			finish();
			return;
		}

		ViewHolder holder = getCurViewHolder();

		holder.lbsTip.setVisibility(View.VISIBLE);
		// set the title
		setTopTitle(Config.TAB_NEARBY_GROUPON, holder);
		// Posting with zero delay lets onCreate return before locating starts, and the retry
		// button uses the same entry point.
		mHandler.sendEmptyMessageDelayed(LOCATE_POSITION_MSG, 0);

	}
	private void registerReceivers() {

		IntentFilter toFirstPageFilter = new IntentFilter(
				TabUtils.TAB_TO_FIRSTPAGE_ACTION);
		registerReceiver(mToFirstPageReceiver, toFirstPageFilter);

		IntentFilter packageFilter = new IntentFilter(
				Intent.ACTION_PACKAGE_ADDED);
		// ACTION_PACKAGE_ADDED broadcasts carry a package: URI, so without this data scheme the
		// filter would match none of them.
		packageFilter.addDataScheme("package");
		registerReceiver(mApkInstallReceiver, packageFilter);

		IntentFilter imgTextFilter = new IntentFilter(
				Config.IMG_TEXT_ACTION);
		registerReceiver(mImgTextSwitchReceiver, imgTextFilter);

		IntentFilter reLocatePosFilter = new IntentFilter(
				Config.RELOCATE_POS_ACTION);
		registerReceiver(mReLocatePosReceiver, reLocatePosFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mToFirstPageReceiver);
		unregisterReceiver(mApkInstallReceiver);
		unregisterReceiver(mImgTextSwitchReceiver);
		unregisterReceiver(mReLocatePosReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (bShowtenpayInstallTips) {
			Toast.makeText(mContext, R.string.tenpay_install_success_tip,
					Toast.LENGTH_LONG).show();
			bShowtenpayInstallTips = false;
		}
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOCATE_POSITION_MSG:
				// Zeroing first means a failed attempt cannot leave an older fix in the static
				// fields.
				longitude = 0.0;
				latitude = 0.0;
				mCityLocation.locateCurCity();
				break;
			}
		}
	};

	CityLocateUtils.CityLocationListener mLocationListener = new CityLocateUtils.CityLocationListener() {

		@Override
		public void onGetCitySussess(QLBSPosition addr) {
			String currPosition = addr.getCity() + addr.getDistrict()
					+ addr.getRoad();

			QLBSGPSInfo lbsGps = addr.getGps();
			// Without GPS data the fields keep the 0.0 set before locating, and those zeros are
			// what gets saved below.
			if (null != lbsGps) {
				longitude = lbsGps.getLon();
				latitude = lbsGps.getLat();
			}

			L.E("onGetCitySussess:longitude=" + longitude + ",latitude=" + latitude);

			// save the position
			long curTime = System.currentTimeMillis();
			// The fix and its millisecond timestamp are stored as strings; onGetCityFailed parses
			// them back to decide whether the old fix is still recent enough to use.
			CityLocateUtils.saveLocatePosition(mContext,
					"" + GrouponNear.longitude, "" + GrouponNear.latitude, ""
							+ curTime);

			String title = mTabInfo.getTitle();
			String targetUrl = JsUtils.bulidURL(mTabInfo.getUrl());

			TabUtils.switchToTab(TabUtils.TAB_LBS);
			ViewHolder holder = getCurViewHolder();
			// set the title
			setTopTitle(title, holder);
			showLoadingDialog(holder.webView);
			holder.webView.loadUrl(targetUrl);

			holder.lbsTip.setText(currPosition);

		}

		@Override
		public void onGetCityFailed(String errorInfo) {
			String messageInfo = Config.LOCATE_POS_ERR_INFO;
			String currPosition = Config.LBS_ERR_TIP;
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.title_locate_err);
			builder.setMessage(messageInfo);
			builder.setPositiveButton(R.string.retry_locate,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							mHandler.sendEmptyMessageDelayed(
									LOCATE_POSITION_MSG, 0);
						}
					});

			String strSaveTime = LocalDataUtils.getLocalData(mContext,
					Config.SAVE_TIME);
			// A missing save time stays 0, which the check below treats as no saved fix.
			long saveTime = 0;
			if (!TextUtils.isEmpty(strSaveTime)) {
				saveTime = Long.parseLong(strSaveTime);
			}
			long curTime = System.currentTimeMillis();
			// For example, a fix saved at time t and a failure at t + 30000 ms reuse the saved
			// coordinates if 30000 is below Config.LBS_CONTINUE_TIME; otherwise only the retry
			// dialog is shown.
			if (saveTime != 0 && (((curTime - saveTime) < Config.LBS_CONTINUE_TIME))) { // 120s
				String strLon = LocalDataUtils.getLocalData(mContext,
						Config.LOCAL_LON_KEY);
				String strLat = LocalDataUtils.getLocalData(mContext,
						Config.LOCAL_LAT_KEY);
				if (!TextUtils.isEmpty(strLon) && !TextUtils.isEmpty(strLat)) {
					// A saved pair of zeros, written as either "0" or "0.0", is a fix taken
					// without GPS data, so it counts as no fix and the retry dialog is shown.
					if ((strLon.equals("0") && strLat.equals("0"))
							|| (strLon.equals("0.0") && strLat.equals("0.0"))) {
						builder.create().show();
						L.E(errorInfo);
						return;
					} else {
						// The saved coordinates go back into the static fields before the page
						// loads, just as they would after a successful fix.
						longitude = Double.parseDouble(strLon);
						latitude = Double.parseDouble(strLat);
						L.E(errorInfo + ",Now use old data!");
						showLoadingDialog(getCurWebView());
						loadUrl(JsUtils.bulidURL(mTabInfo.getUrl()), getCurViewHolder());
					}
				} else {
					builder.create().show();
					L.E(errorInfo);
					return;
				}
			} else {
				builder.create().show();
				L.E(errorInfo);
			}

			// This is reached after reusing a recent saved fix and after the dialog for a missing
			// or expired save time; in both cases the tip shows Config.LBS_ERR_TIP.
			ViewHolder holder = getCurViewHolder();

			holder.lbsTip.setText(currPosition);
		}
	};

	BroadcastReceiver mToFirstPageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (TabUtils.TAB_TO_FIRSTPAGE_ACTION.equals(action)) {
					int tabIdx = intent.getIntExtra(
							TabUtils.TAB_IDX_FLAG, 0);
					if (tabIdx == TabUtils.TAB_LBS) {
						flipperToFirstFrame();
					}
				}
			}
		}
	};

	BroadcastReceiver mApkInstallReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				String pkgName = intent.getDataString();

				L.E("action:" + action + " pkg:" + pkgName);
				// The comparison is against the whole data string, which for ACTION_PACKAGE_ADDED
				// is a package: URI rather than a bare package name.
				if (!TextUtils.isEmpty(action) && !TextUtils.isEmpty(pkgName)) {
					if (Intent.ACTION_PACKAGE_ADDED.equals(action)
							&& Config.TENPAY_SERVICE_PACKAGE_NAME
									.equals(pkgName)) {
						bShowtenpayInstallTips = true;
						L.E("show tenpay install success tip");
					}
				}
			}
		}
	};

	BroadcastReceiver mImgTextSwitchReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				String viewMode = intent.getStringExtra("viewmode");
				if (!TextUtils.isEmpty(action) && !TextUtils.isEmpty(viewMode)) {
					if (Config.IMG_TEXT_ACTION.equals(action)) {
						// The script calls always go to the first view holder, whatever frame is
						// showing.
						ViewHolder holder = getFirstViewHolder();
						// Config.NO_PIC_MODE calls showImg and any other non-empty mode calls
						// hideImg; a missing or empty viewmode extra makes the broadcast do
						// nothing.
						if (viewMode.equals(Config.NO_PIC_MODE)) {
							loadUrl("javascript:JF.mtuannearby.showImg()",
									holder);
						} else {
							loadUrl("javascript:JF.mtuannearby.hideImg()",
									holder);
						}
					}
				}

			}
		}
	};

	BroadcastReceiver mReLocatePosReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (Config.RELOCATE_POS_ACTION.equals(action)) {
					String currPosition = Config.LBS_RE_LOCATE_INFO;
					ViewHolder holder = getCurViewHolder();
					holder.lbsTip.setText(currPosition);

					// This is the same reset the handler does, but locating starts directly
					// instead of going through mHandler.
					longitude = 0.0;
					latitude = 0.0;
					mCityLocation.locateCurCity();
				}
			}
		}
	};
}
