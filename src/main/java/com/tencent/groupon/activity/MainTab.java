/*
 * Builds the four-tab shell that hosts GrouponToday, GrouponNear, GrouponMy and GrouponSettings,
 * with titles taken from TabUtils' tab list. It hands its Handler to TabUtils so other code can
 * switch tabs or change the tab bar's visibility through messages. Custom click listeners make
 * reselecting the current tab send TAB_TO_FIRSTPAGE_ACTION instead of doing nothing. onCreate
 * starts auto-login on a worker thread and reports start-up and stored counters; onDestroy logs
 * out, saves the counters, deletes web cache files and databases, and exits the process.
 */
package com.tencent.groupon.activity;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CacheManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.tencent.groupon.R;
import com.tencent.groupon.utils.AppUpdateUtils;
import com.tencent.groupon.utils.CityLocateUtils;
import com.tencent.groupon.utils.Config;
import com.tencent.groupon.utils.L;
import com.tencent.groupon.utils.LocalDataUtils;
import com.tencent.groupon.utils.LoginManager;
import com.tencent.groupon.utils.NetUtils;
import com.tencent.groupon.utils.OZUtils;
import com.tencent.groupon.utils.TabUtils;

import java.io.File;
import java.util.ArrayList;

public class MainTab extends TabActivity {

	private TabHost mTabHost;
	Context mContext;
	/**
	 * Reset in onCreate, incremented only when the nearby tab is entered from another tab, and
	 * saved in onDestroy for the next launch's report.
	 */
	public static int mNearbyClickCount;	//本地点击附近tab统计
	ArrayList<TabUtils.TabInfo> mTabInfoList;

	// 处理切换tab
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == TabUtils.SWITCH_TAG) {
				// Indexes at or above getTabNum() are ignored rather than passed to setCurrentTab.
				if (msg.arg1 < TabUtils.getTabNum()) {
					mTabHost.setCurrentTab(msg.arg1);
				}
			} else if (msg.what == TabUtils.VISABLE_TAG) {
				// arg1 is passed straight through as a View visibility constant such as
				// View.VISIBLE or View.GONE.
				int visable = msg.arg1;
				mTabHost.getTabWidget().setVisibility(visable);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main_tab);
		mContext = this;
		mTabHost = getTabHost();
		mTabInfoList = TabUtils.getTabInfoList();
		
		mNearbyClickCount = 0;
		// Registered before the tabs exist, so a SWITCH_TAG message arriving early would hit an
		// empty TabHost.
		TabUtils.setTabHandler(mHandler);
		addTabs();	//添加tab

		new AutoLoginThread().start();	//自动登录

		OZUtils.postStartUpReport(mContext);	//启动统计

		NetUtils.init(this);
	
		AppUpdateUtils.checkUpdate(this);	//更新检查
	    
		//读取当前统计次数
		String nearbyCount =  LocalDataUtils.getLocalData(mContext, Config.NEARBY_COUNT_KEY);	//附近点击次数
		String locateCount = LocalDataUtils.getLocalData(mContext, Config.LOCATE_COUNT_KEY);		//定位次数
		String locateFailCount =  LocalDataUtils.getLocalData(mContext, Config.LOCATE_FAIL_COUNT_KEY);	//定位失败次数
		
		// Missing values, for example on first launch before anything was saved, are reported as
		// "0".
		if (TextUtils.isEmpty(nearbyCount))
			nearbyCount = "0";
		
		if (TextUtils.isEmpty(locateCount))
			locateCount = "0";
		
		if (TextUtils.isEmpty(locateFailCount))
			locateFailCount = "0";
		
		//上报定位及附近次数统计
		OZUtils.postNearbyAndLocateCountReport(mContext, nearbyCount, locateCount, locateFailCount);
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		L.E("MainTab onDestroy");
		
		// 退出程序，登出帐号
		LoginManager.logout();
		
		// 清理缓存数据
		LocalDataUtils.clearCacheData();
		
		// Persists the static counters before System.exit discards them; the next onCreate reads
		// them back for its report.
		CityLocateUtils.saveOzData(mContext,
				mNearbyClickCount,
				CityLocateUtils.mLBSLocateCount,
				CityLocateUtils.mLBSLocateFailCount);
		
		try {
			File file = CacheManager.getCacheFileBaseDir();
			L.E("cache Dir:" + file);
			if (file != null && file.exists() && file.isDirectory()) {
				// Only direct children are deleted before the directory itself.
				for (File item : file.listFiles()) {
					L.E("del:" + item.getPath());
					item.delete();
				}
				file.delete();
				L.E("del:" + file.getPath());
			}

			// Both WebView databases are removed by name, along with the cache directory above.
			this.deleteDatabase("webview.db");
			this.deleteDatabase("webviewCache.db");

		} catch (Exception e) {
			L.E("del cache exception:" + e.toString());
		}
		L.release();

		// Ends the whole process after cleanup, so static fields such as mNearbyClickCount start
		// fresh on the next launch.
		System.exit(0);
	}

	private void addTabs() {
		LayoutInflater inflater = LayoutInflater.from(mContext);

		// Tab order must match indexes 0 to 3 used by getTabView and the click listeners.
		mTabHost.addTab(mTabHost.newTabSpec("tab1")
				.setIndicator(getTabView(inflater, 0))
				.setContent(new Intent(this, GrouponToday.class)));

		mTabHost.addTab(mTabHost.newTabSpec("tab2")
				.setIndicator(getTabView(inflater, 1))
				.setContent( new Intent(this, GrouponNear.class)));

		mTabHost.addTab(mTabHost.newTabSpec("tab3")
				.setIndicator(getTabView(inflater, 2))
				.setContent(new Intent(this, GrouponMy.class)));

		mTabHost.addTab(mTabHost.newTabSpec("tab4")
				.setIndicator(getTabView(inflater, 3))
				.setContent(new Intent(this, GrouponSettings.class)));

		addTabOnClickListener();
	}

	//tab响应切换
	private void addTabOnClickListener() {
		//go
		mTabHost.getTabWidget().getChildAt(0)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						L.E("tabOnClick 0");
						// The index is recorded before the check, so TabUtils learns of the click
						// even on a reselect.
						TabUtils.setCurTabIndex(0);
						if (mTabHost.getCurrentTab() != 0) {
							mTabHost.setCurrentTab(0);
						} else {
							sendJmpFirstPageBraodcast(0);
							L.E("double click");
						}
					}
				});

		//nearby
		mTabHost.getTabWidget().getChildAt(1)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						L.E("tabOnClick 1");
						TabUtils.setCurTabIndex(1);
						// Coordinates are cleared on every tap, including reselects, before the
						// tab is shown.
						GrouponNear.longitude = 0.0;
						GrouponNear.latitude = 0.0;
						if (mTabHost.getCurrentTab() != 1) {
							// Counts only real switches: tapping nearby while it is already
							// showing sends the broadcast instead.
							mNearbyClickCount++;
							mTabHost.setCurrentTab(1);
						} else {
							sendJmpFirstPageBraodcast(1);
							L.E("double click");
						}
					}
				});

		//my
		mTabHost.getTabWidget().getChildAt(2)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						L.E("tabOnClick 2");
						TabUtils.setCurTabIndex(2);

						if (mTabHost.getCurrentTab() != 2) {
							mTabHost.setCurrentTab(2);
						} else {
							sendJmpFirstPageBraodcast(2);
							L.E("double click");
						}
					}
				});

		//setting
		mTabHost.getTabWidget().getChildAt(3)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						L.E("tabOnClick 3");
						TabUtils.setCurTabIndex(3);
						if (mTabHost.getCurrentTab() != 3) {
							mTabHost.setCurrentTab(3);
						} else {
							sendJmpFirstPageBraodcast(3);
							L.E("double click");
						}
					}
				});
	}

	/**
	 * Receivers compare TAB_IDX_FLAG with their own tab; GrouponToday acts only when it equals
	 * TAB_DEF.
	 */
	public void sendJmpFirstPageBraodcast(int tabIdx) {
		L.E("sendJmpFirstPageBraodcast");
		Intent intent = new Intent();
		intent.setAction(TabUtils.TAB_TO_FIRSTPAGE_ACTION);
		intent.putExtra(TabUtils.TAB_IDX_FLAG, tabIdx);
		mContext.sendBroadcast(intent);
	}

	private View getTabView(LayoutInflater inflater, int tabIdx) {
		View tabView = inflater.inflate(R.layout.item_tab, null);
		TextView txt = (TextView) tabView.findViewById(R.id.tab_txt);
		ImageView img = (ImageView) tabView.findViewById(R.id.tab_img);
		// A list shorter than the index leaves the title as inflated, but the icon is still set
		// below.
		if (tabIdx < mTabInfoList.size()) {
			String tabTxt = mTabInfoList.get(tabIdx).getTitle();
			txt.setText(tabTxt);
		}
		
		switch (tabIdx) {
		case 0:
			img.setImageResource(R.drawable.selector_tab_groupon_today);
			break;
		case 1:
			img.setImageResource(R.drawable.selector_tab_groupon_nearby);
			break;
		case 2:
			img.setImageResource(R.drawable.selector_tab_groupon_my);
			break;
		case 3:
			img.setImageResource(R.drawable.selector_tab_groupon_setting);
			break;
		default:
			break;
		}
		return tabView;
	}

	/*
	 * 自动登录
	 */
	public class AutoLoginThread extends Thread {
		@Override
		public void run() {

			// Gives this worker thread a Looper so anything created on it that needs one, such as
			// a Handler, can be constructed; loop() is never called.
			Looper.prepare();

			boolean bRet = LoginManager.autoLogin(mContext);
			L.E("MainTab autologin:" + bRet);
		}
	}
}
