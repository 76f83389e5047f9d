/*
 * Drives the settings tab, a web page loaded once in onCreate from this tab's TabInfo. One
 * receiver handles three broadcasts. A reset for this tab returns to the first frame. Login and
 * city-change broadcasts become a script call built by JsUtils.buildJsFunction, with the login
 * call carrying LoginManager's login data, and that call is loaded into the web view at index 0.
 */
package com.tencent.groupon.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.webkit.WebView;

import com.tencent.groupon.component.ModelWebActivity;
import com.tencent.groupon.utils.Config;
import com.tencent.groupon.utils.JsUtils;
import com.tencent.groupon.utils.L;
import com.tencent.groupon.utils.LoginManager;
import com.tencent.groupon.utils.TabUtils;

public class GrouponSettings extends ModelWebActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver is registered before the tab-info check, so onDestroy can unregister it
		// unconditionally even after an early finish.
		registerReceivers();

		TabUtils.TabInfo tabInfo = TabUtils.getTabInfo(TabUtils.TAB_SETTING);
		if (tabInfo == null) {
			L.E("get TabInfo TAB_SETTING is null");
			finish();
			return;
		}

		setCurTabIndex(TabUtils.TAB_SETTING);

		ViewHolder holder = getCurViewHolder();
		// set the title
		setTopTitle(tabInfo.getTitle(), holder);

		loadUrl(JsUtils.bulidURL(tabInfo.getUrl()), holder);
		
		L.E("GrouponSettings onCreate");

	}

	void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Config.LOGIN_SUCCESS_ACTION);
		filter.addAction(Config.CITY_CHANGE_ACTION);
		filter.addAction(TabUtils.TAB_TO_FIRSTPAGE_ACTION);
		registerReceiver(mLoginReceiver, filter);
	}

	BroadcastReceiver mLoginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String jsFun;
				String action = intent.getAction();
				if (TabUtils.TAB_TO_FIRSTPAGE_ACTION.equals(action)) {
					int tabIdx = intent.getIntExtra(
							TabUtils.TAB_IDX_FLAG, 0);
					if (tabIdx == TabUtils.TAB_SETTING) {
						flipperToFirstFrame();
					}
					// Returning here keeps the reset action away from the script call below; any
					// other unlisted action also returns before jsFun is used.
					return ;
				} else if (Config.LOGIN_SUCCESS_ACTION.equals(action)) {
					String loginData = LoginManager.getLoginData();
					jsFun = JsUtils.buildJsFunction(Config.SETTING_LOGIN_CALLBACK,
							loginData);
				} else if (Config.CITY_CHANGE_ACTION.equals(action)) {
					jsFun = JsUtils.buildJsFunction(Config.SETTING_CITY_CALLBACK);
				} else {
					return;
				}

				L.E("GrouponSettings onReceive:" + action + "jsFun:" + jsFun);
				// The callback goes to the web view at index 0 rather than getCurWebView, so it
				// reaches that page whichever frame is showing.
				WebView webview = getWebViewAt(0);
				webview.loadUrl(jsFun);
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mLoginReceiver);
	}

}
