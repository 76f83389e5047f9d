/*
 * Hosts the default tab's web page and keeps it in step with the user's city. onCreate builds the
 * URL from TabUtils' default tab info, loads it, shows the saved city as the title (falling back
 * to Config.DEF_CITY), and five seconds later asks CityLocateUtils to locate the device. If the
 * located city differs from the saved one, a dialog offers to switch; on yes the city is saved,
 * notifyCityChanged is passed the tab title and URL, and the default tab is selected.
 * mCityChangedReceiver reloads the page on CITY_CHANGE_ACTION. The other receivers set a flag
 * shown as a toast in onResume and switch the list between picture and text mode.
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
import com.tencent.groupon.utils.OZUtils;
import com.tencent.groupon.utils.TabUtils;
import com.tencent.lbsapi.model.QLBSPosition;

public class GrouponToday extends ModelWebActivity {
	Context mContext;
	/**
	 * Read once in onCreate; a null value finishes the activity, so the listener's dialog can rely
	 * on it being set.
	 */
	TabUtils.TabInfo mTabInfo;	//用于切换城市重新加载url
	/**
	 * Set by mApkInstallReceiver and cleared in onResume after the toast, so the tip shows once
	 * per matching install.
	 */
	boolean bShowtenpayInstallTips = false;	//是否显示财富通安装成功提示

	private static final int LOCATE_CITY_MSG = 0;
	// 使用Handler延时调用定位城市接口
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The message is only queued at the end of onCreate, after mCityLocation has been
			// created, so it is non-null here.
			if (msg.what == LOCATE_CITY_MSG) {
				mCityLocation.locateCurCity();
			}
		}
	};




	CityLocateUtils.CityLocationListener mLocationListener = new CityLocateUtils.CityLocationListener() {
		// 定位成功
		@Override
		public void onGetCitySussess(QLBSPosition addr) {

			String locateCity = addr.getCity();	// locateCity maybe null
			L.E("onGetCitySussess:locateCity=" + locateCity);

			// An empty result means the raw name could not be mapped, and the flow stops before
			// any report or dialog.
			String cityName = CityLocateUtils.normalizeCityName(locateCity, mContext);
			L.E("normalizeCityName:" + cityName);

			if (TextUtils.isEmpty(cityName)) {
				L.E("located city is not in cityMap");
				return;
			}

			//  City report
			OZUtils.postCityReport(mContext, cityName);
			
			// Matching the saved city ends the flow silently, so the user is only prompted when
			// the city would actually change.
			String curCity = CityLocateUtils.getLocateCity(mContext);
			if (cityName.equals(curCity)) {
				L.E("located city is the same as the curcity:"
						+ cityName);
				return;
				
			}

			String msg = getString(R.string.change_city_tips) + cityName;
			AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

			alert.setTitle(R.string.dialog_title);

			alert.setMessage(msg);

			// Yes
			alert.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Saving before notifying matters: mCityChangedReceiver reads the
							// title from getLocateCity, so it must already hold the new city.
							CityLocateUtils.saveLocateCity(mContext, cityName);
							
							//更新当前切换的城市
							String title = mTabInfo.getTitle();
							String targetUrl = JsUtils.bulidURL(mTabInfo.getUrl());
							CityLocateUtils.notifyCityChanged(mContext, title, targetUrl);
							
							// Returns the user to the default tab so the reloaded page is what
							// they see.
							TabUtils.switchToTab(TabUtils.TAB_DEF);

						}
					});

			// No
			alert.setNegativeButton(R.string.no, null);

			alert.create().show();
			return;
		}

		// 定位失败
		@Override
		public void onGetCityFailed(String errorInfo) {
			L.E(errorInfo);
		}

	};

	BroadcastReceiver mCityChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles two actions: a city change reloads the current page, and a reselect of the
			// default tab only flips back to the first frame.
			if (intent != null) {
				String action = intent.getAction();
				if (Config.CITY_CHANGE_ACTION.equals(action)) {
					String targetUrl = intent
							.getStringExtra(Config.CITY_CHANGE_URL_ARGS);

					String title = intent
							.getStringExtra(Config.CITY_CHANGE_TITLE_ARGS);

					L.E("GrouponToday mCityChangedReceiver: " + targetUrl + " " + title);

					// 在加载当前城市的自己页面下的URL切换到第一个页面
					flipperToFirstFrame();
					// The title comes from the saved city, not from the title extra, which is only
					// logged.
					String savedCity = CityLocateUtils.getLocateCity(mContext);
					ViewHolder vh = getCurViewHolder();
					setTopTitle(savedCity, vh);	//更新app视图的标题
					/* 重新加载定位到新城市 */
					showLoadingDialog(vh.webView);
					vh.webView.loadUrl(targetUrl);
				} else if (TabUtils.TAB_TO_FIRSTPAGE_ACTION.equals(action)) {
					// 点击当前tab并返回点击的tab索引值
					int tabIdx = intent.getIntExtra(TabUtils.TAB_IDX_FLAG, 0);
					// tab idx为当前
					if (tabIdx == TabUtils.TAB_DEF) {
						/* 切换到第一个页面 */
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
				// The whole data string is compared with TENPAY_SERVICE_PACKAGE_NAME, so a match
				// needs the constant to have the same form as the intent data.
				String packageName = intent.getDataString();
				L.E("action:" + action + " pkg:" + packageName);
				if (!TextUtils.isEmpty(action) && !TextUtils.isEmpty(packageName)) {
					if (Intent.ACTION_PACKAGE_ADDED.equals(action) &&
						Config.TENPAY_SERVICE_PACKAGE_NAME.equals(packageName)) {
						// Only a flag is set here; the toast waits for onResume so it appears when
						// the activity is visible.
						bShowtenpayInstallTips = true;
						L.E("show tenpay install success tip");
					}
				}
			}
		}
	};
	
	//全部团购,图文图文模式切换
	BroadcastReceiver mImgTextSwitchReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				// Both the action and the "viewmode" extra must be non-empty before anything runs.
				String viewMode = intent.getStringExtra("viewmode");
				if (!TextUtils.isEmpty(action) && !TextUtils.isEmpty(viewMode)) {
					if (Config.IMG_TEXT_ACTION.equals(action)) {
						// Always targets the first view holder, whichever frame is showing.
						ViewHolder vh = getFirstViewHolder();
						if (viewMode.equals(Config.NO_PIC_MODE)) {	//显示图片
							loadUrl("javascript:JF.mtuanlist.showImg()", vh);
						} else {
							loadUrl("javascript:JF.mtuanlist.hideImg()", vh);
						}
					}
				}
			}
		}
	};

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 注册广播接收器
		registerReceivers();

		//设置当前tab索引
		setCurTabIndex(TabUtils.TAB_DEF);
		
		mContext = this;
		// mContext must be set before this line because CityLocateUtils receives it together with
		// the listener.
		mCityLocation = new CityLocateUtils(mContext, mLocationListener);

		mTabInfo = TabUtils.getTabInfo(TabUtils.TAB_DEF);
		
		// Finishing here also skips the delayed message, so no locating is scheduled.
		if ( null == mTabInfo) {
			L.E("get TabInfo TAB_DEF is null");
			finish();
		} else {
			String savedCity = CityLocateUtils.getLocateCity(mContext);
			// The fallback is also saved, so later reads such as the dialog comparison see a city
			// rather than an empty value.
			if (TextUtils.isEmpty(savedCity)) {
				//如果由于某种原因没拿到城市，保存北京默认城市
				CityLocateUtils.saveLocateCity(mContext, Config.DEF_CITY);
				savedCity = Config.DEF_CITY;
			}
			
			//当前第一页views
			ViewHolder vh = getCurViewHolder();
			String targetUrl = JsUtils.bulidURL(mTabInfo.getUrl());
			loadUrl(targetUrl, vh);	//数据加载
			setTopTitle(savedCity, vh);	//标题获取

			/* 显示城市切换按钮 */
			vh.citySwitchBt.setVisibility(View.VISIBLE);
			
			// 延时5秒后再调用定位接口
			mHandler.sendEmptyMessageDelayed(LOCATE_CITY_MSG, 5000L);
		}
	}

	
	private void registerReceivers() {
		// register cityChangedReceiver
		IntentFilter loadIntentFilter = new IntentFilter();
		loadIntentFilter.addAction(Config.CITY_CHANGE_ACTION);
		loadIntentFilter.addAction(TabUtils.TAB_TO_FIRSTPAGE_ACTION);
		// 仅接收本应用（持有签名级权限）发出的广播
		registerReceiver(mCityChangedReceiver, loadIntentFilter, "com.tencent.groupon.permission.LOAD_URL", null);

		//register ApkInstallReceiver
		IntentFilter packageIntentFilter = new IntentFilter();
		packageIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		// Package broadcasts carry a package: URI; without this scheme the filter would not match
		// ACTION_PACKAGE_ADDED.
		packageIntentFilter.addDataScheme("package");
		registerReceiver(mApkInstallReceiver, packageIntentFilter);
		
		//注册图文切换广播
		IntentFilter imgtextIntentFilter = new IntentFilter();
		// No sender permission is required for this receiver, unlike mCityChangedReceiver.
		imgtextIntentFilter.addAction(Config.IMG_TEXT_ACTION);
		registerReceiver(mImgTextSwitchReceiver, imgtextIntentFilter);
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// All three receivers are registered in onCreate before any finish() call, so each
		// unregister has a matching registration.
		unregisterReceiver(mCityChangedReceiver);
		unregisterReceiver(mApkInstallReceiver);
		unregisterReceiver(mImgTextSwitchReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (bShowtenpayInstallTips) {
			Toast.makeText(mContext, R.string.tenpay_install_success_tip, Toast.LENGTH_LONG).show();
			bShowtenpayInstallTips = false;
		}
	}
}
