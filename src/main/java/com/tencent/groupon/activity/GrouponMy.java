/*
 * Drives the "my groupon" tab, a web page whose URL comes from this tab's TabInfo and which is
 * loaded only while LoginManager reports a login. onCreate looks up the tab info, sets the title
 * on the current view and registers one receiver. onResume clears the web view and asks for a
 * login whenever there is none. The receiver reloads the page after a login or
 * TENPAY_SUCCESS_ACTION broadcast, returns to the first frame on a reset for this tab, and shows
 * the login window on logout only if this tab is current.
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

public class GrouponMy extends ModelWebActivity {

	TabUtils.TabInfo mTabInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTabInfo = TabUtils.getTabInfo(TabUtils.TAB_MY_GROUPON);
		if (mTabInfo == null) {
			L.E("get TabInfo TAB_MY_GROUPON is null");
			finish();
			return;
		}

		setCurTabIndex(TabUtils.TAB_MY_GROUPON);

		ViewHolder holder = getCurViewHolder();
		// set the title
		setTopTitle(mTabInfo.getTitle(), holder);

		// Registration comes after the tab-info check because the receiver reads mTabInfo.getUrl()
		// when it reloads the page.
		registerReceivers();

		// Nothing is loaded without a login; onResume runs after onCreate and shows the login
		// window in that case instead.
		if(LoginManager.isLogined()) {
			loadUrl(JsUtils.bulidURL(mTabInfo.getUrl()), holder);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every return to the foreground, so a logout done elsewhere clears the stale
		// page before the login window appears.
		if (!LoginManager.isLogined()) {
			WebView webview = getCurWebView();
			webview.stopLoading();
			flushWebView(webview);
			showLoadingDialog(webview);
			showLoginWindow();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mTabInfo != null) {	// 没有tab信息时onCreate未注册接收器
			unregisterReceiver(mLoginReceiver);
		}
	}

	void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Config.LOGIN_SUCCESS_ACTION);
		filter.addAction(Config.TENPAY_SUCCESS_ACTION);
		filter.addAction(TabUtils.TAB_TO_FIRSTPAGE_ACTION);
		filter.addAction(Config.LOGOUT_ACTION);
		registerReceiver(mLoginReceiver, filter);
	}

	BroadcastReceiver mLoginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				L.E("GrouponMy, onReceive:" + action);
				if (Config.LOGIN_SUCCESS_ACTION.equals(action)
						|| Config.TENPAY_SUCCESS_ACTION.equals(action)) {
					flipperToFirstFrame();
					ViewHolder holder = getCurViewHolder();
					showLoadingDialog(holder.webView);
					holder.webView.loadUrl(JsUtils.bulidURL(mTabInfo.getUrl()));
				} else if(TabUtils.TAB_TO_FIRSTPAGE_ACTION.equals(action)) {
					// A missing extra reads as index 0 and is compared like any other index.
					int tabIdx = intent.getIntExtra(
							TabUtils.TAB_IDX_FLAG, 0);
					if (tabIdx == TabUtils.TAB_MY_GROUPON) {
						flipperToFirstFrame();
					}
				} else if(Config.LOGOUT_ACTION.equals(action)) {
					if(TabUtils.getCurTabIndex() == TabUtils.TAB_MY_GROUPON) {
						showLoginWindow();
					}
				}

			}
		}
	};

}
