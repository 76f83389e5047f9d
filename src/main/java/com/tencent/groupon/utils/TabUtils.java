/*
 * Holds the app's tab state in static fields: an ordered list of TabInfo entries, the current tab
 * index and the main tab screen's Handler. The list is filled either by createDefTabList with four
 * fixed entries or by parseTabInfo from a JSON "bottom" array, and every list method is
 * synchronized on the class. switchToTab, hideTabHost and showTabHost only queue Messages to the
 * registered handler, which makes the actual UI change; until setTabHandler is called they do
 * nothing.
 */
package com.tencent.groupon.utils;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabUtils {
	public static final String TAB_TO_FIRSTPAGE_ACTION = "com.tencent.groupon.TabToFirstPage.ACTION";
	private static Handler mMainTabHandler = null;

	/**
	 * Positions of each tab in the list built by createDefTabList.
	 */
	public static final int TAB_DEF = 0;
	public static final int TAB_LBS = 1;
	public static final int TAB_MY_GROUPON = 2;
	public static final int TAB_SETTING = 3;

	private static int mCurTabIndex = 0;

	/**
	 * Message.what codes: SWITCH_TAG carries the tab index in arg1, and VISABLE_TAG carries
	 * View.GONE or View.VISIBLE in arg1.
	 */
	public static final int SWITCH_TAG = 100;
	public static final int VISABLE_TAG = 101;

	public static final String TAB_IDX_FLAG = "tab_idx_flag";

	/**
	 * List order is the tab index: getTabInfo(i) returns entry i.
	 */
	public static ArrayList<TabInfo> mTabInfoList = new ArrayList<TabInfo>();

	public static void setTabHandler(Handler hander) {
		mMainTabHandler = hander;
	}
	public static void switchToTab(int tabIdx) {
		if (mMainTabHandler != null) {
			Message msg = new Message();
			msg.what = SWITCH_TAG;
			msg.arg1 = tabIdx;
			mMainTabHandler.sendMessage(msg);
		}
	}
	
	public static void hideTabHost() {
		if (mMainTabHandler != null) {
			Message msg = new Message();
			msg.what = VISABLE_TAG;
			msg.arg1 = View.GONE;
			mMainTabHandler.sendMessage(msg);
		}
	}
	
	public static void showTabHost() {
		if (mMainTabHandler != null) {
			Message msg = new Message();
			msg.what = VISABLE_TAG;
			msg.arg1 = View.VISIBLE;
			mMainTabHandler.sendMessage(msg);
		}
	}

	public synchronized static int getTabNum() {
		return mTabInfoList.size();
	}

	/**
	 * Clearing first means repeated calls always leave exactly four entries, added at 0..3 to
	 * match the TAB_* constants.
	 */
	public synchronized static void createDefTabList() {
		L.E("createDefTabList");
		mTabInfoList.clear();

		TabInfo tabDef = new TabInfo(Config.TAB_TODAY_GROUPON, "index.html", "");
		TabInfo tabLbs = new TabInfo(Config.TAB_NEARBY_GROUPON, "nearby.html", "");
		TabInfo tabMy = new TabInfo(Config.TAB_MY_GROUPON, "ilist.html", "");
		TabInfo tabCfg = new TabInfo(Config.TAB_SETTING_GROUPON, "cfg.html", "");

		mTabInfoList.add(TAB_DEF, tabDef);
		mTabInfoList.add(TAB_LBS, tabLbs);
		mTabInfoList.add(TAB_MY_GROUPON, tabMy);
		mTabInfoList.add(TAB_SETTING, tabCfg);
	}

	/**
	 * Appends without checking for duplicates.
	 */
	public synchronized static void addTabInfo(TabInfo tab) {
		mTabInfoList.add(tab);
	}

	/**
	 * TabInfo.equals compares titles only, so this is true when any listed tab has this title,
	 * whatever its url or icon; after createDefTabList, isFirstPage(Config.TAB_NEARBY_GROUPON) is
	 * true.
	 */
	public synchronized static boolean isFirstPage(String title) {
		TabInfo tmp = new TabInfo(title, "", "");
		boolean isFirst = false;
		if (mTabInfoList != null && mTabInfoList.contains(tmp))
			isFirst = true;

		return isFirst;

	}
	public synchronized static void clearTabs() {
		mTabInfoList.clear();
	}

	public synchronized static ArrayList<TabInfo> getTabInfoList() {
		// Hands back the shared list itself, not a copy.
		return mTabInfoList;
	}

	public synchronized static TabInfo getTabInfo(int index) {
		// Out-of-range indexes return null instead of throwing; index 4 on the default list gives
		// null.
		if (index < 0 || index >= mTabInfoList.size()) {
			return null;
		}

		return mTabInfoList.get(index);
	}

	/**
	 * Expects {"bottom":[{"name":…,"url":…,"icon":…}, …]} and appends to the existing entries
	 * without clearing them. Returns true only if every entry parsed. A missing key or a
	 * non-object element throws part-way through and gives false, with earlier entries from that
	 * array still added.
	 */
	public synchronized static boolean parseTabInfo(String jsonStr) {
		boolean bRet = false;
		if (!TextUtils.isEmpty(jsonStr)) {
			try {
				JSONObject object = new JSONObject(jsonStr);
				JSONArray jsonArray = object.getJSONArray("bottom");

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject obj = (JSONObject) jsonArray.opt(i);
					String title = obj.getString("name");
					String url = obj.getString("url");
					String icon = obj.getString("icon");

					TabInfo tabInfo = new TabInfo(title, url, icon);
					addTabInfo(tabInfo);
				}
				bRet = true;
			} catch (Exception e) {
				L.E("parseTabInfo:" + e.toString());
			}
		}
		return bRet;
	}

	public synchronized static int getCurTabIndex() {
		return mCurTabIndex;
	}

	public synchronized static void setCurTabIndex(int curTabIndex) {
		TabUtils.mCurTabIndex = curTabIndex;
	}

	/**
	 * Identity is the title alone; url and icon play no part in equals.
	 */
	public static class TabInfo {

		private String title;

		private String url;

		private String icon;

		@Override
		public boolean equals(Object object) {
			boolean sameSame = false;
			if (object != null && object instanceof TabInfo) {
				TabInfo tab = (TabInfo) object;
				sameSame = this.title.equals(tab.title);
			}
			return sameSame;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getIcon() {
			return icon;
		}

		public void setIcon(String icon) {
			this.icon = icon;
		}

		public TabInfo(String title, String url, String icon) {
			this.title = title;
			this.url = url;
			this.icon = icon;
		}
	}
}
