/*
 * Runs the splash screen: it plays the icon and shadow animations, offers a home-screen shortcut
 * on first launch, then gets the web content and tab configuration ready before opening MainTab.
 * Control moves through mHandler messages. CHECK_UPDATE_MSG either starts UpdateWebThread when
 * online or uses local files when offline, and each path ends in LOAD_HTML_MSG or
 * SHOW_NETWORK_FAILED_MSG. mBeginTime, set once in onCreate, makes the splash last at least
 * Config.WELCOME_TIME before MainTab opens.
 */
package com.tencent.groupon.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.tencent.groupon.R;
import com.tencent.groupon.utils.Config;
import com.tencent.groupon.utils.JsUtils;
import com.tencent.groupon.utils.L;
import com.tencent.groupon.utils.LocalDataUtils;
import com.tencent.groupon.utils.NetUtils;
import com.tencent.groupon.utils.OZUtils;
import com.tencent.groupon.utils.TabUtils;
import com.tencent.groupon.utils.UpdateUtils;

public class WelcomeActivity extends Activity {

	private Context mContext;
	/**
	 * ALERT_KEY is the id passed to showDialog; the other three are mHandler message codes.
	 */
	private final int ALERT_KEY = 1;
	private final int CHECK_UPDATE_MSG = 2;
	private final int LOAD_HTML_MSG = 3;
	private final int SHOW_NETWORK_FAILED_MSG = 4;
	private long mBeginTime = 0;
	private ImageView mImageViewIcon;
	private ImageView mImageViewShadow;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mContext = this;
		setContentView(R.layout.layout_welcome);
		mImageViewIcon = (ImageView) findViewById(R.id.welcome_icon);
		mImageViewShadow = (ImageView) findViewById(R.id.welcome_shadow);
		Animation anmiIcon = AnimationUtils
				.loadAnimation(this, R.anim.translate);
		Animation anmiShadow = AnimationUtils.loadAnimation(this, R.anim.scale);
		mImageViewIcon.setAnimation(anmiIcon);
		mImageViewShadow.setAnimation(anmiShadow);
		mImageViewIcon.startAnimation(anmiIcon);
		mImageViewShadow.startAnimation(anmiShadow);
		mBeginTime = System.currentTimeMillis();
		// On first launch, CHECK_UPDATE_MSG is posted only when the shortcut dialog is confirmed,
		// declined or cancelled, so loading waits for the user's answer. The created flag and
		// install report are set right away, whatever the user chooses.
		if (!LocalDataUtils.isCreateShortCut(mContext)) {
			addShortcut();
			LocalDataUtils.setCreatedShortCut(mContext);
			OZUtils.postInstallReport(mContext);
		} else {
			mHandler.sendEmptyMessage(CHECK_UPDATE_MSG);
		}
	}

	@SuppressWarnings("deprecation")
	private boolean getTabsCfg() {
		String jsonStr = NetUtils.getLocalJSONData(JsUtils.buildLocalURL(
				mContext, Config.TAB_CFG_HTML));
		boolean parseRet = TabUtils.parseTabInfo(jsonStr);
		L.E("parseTabInfo:" + parseRet);
		return parseRet;
	}
	
	/**
	 * Returns the splash time still left, never negative. If WELCOME_TIME were 3000 and 1200 ms
	 * had passed, it returns 1800; after 3500 ms it returns 0, so MainTab opens at once.
	 */
	private long getDelayTime(){
		long curTime = System.currentTimeMillis();
		long durition = curTime - mBeginTime;
		return durition > Config.WELCOME_TIME ? 0 : Config.WELCOME_TIME - durition;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press is consumed, so the splash cannot be dismissed by it; repeated key
		// events still go to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Both the confirm button and cancel finish the activity, so the user gets no retry. Unknown
	 * ids return null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case ALERT_KEY:
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.dialog_title);
			alert.setMessage(R.string.network_error_tips);
			alert.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							finish();
						}
					});
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			dialog = alert.create();
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	/**
	 * Created on the main thread, so every message, including those posted by UpdateWebThread, is
	 * handled there.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHECK_UPDATE_MSG:
				boolean isNetworkOk = NetUtils.isNetworkAvailable(mContext);
				L.E("WelcomeActivity isNetWorkOk:"+isNetworkOk);
				// Tabs are cleared before either path parses the config again.
				TabUtils.clearTabs();
				if (isNetworkOk) {
					UpdateWebThread webThread = new UpdateWebThread();
					webThread.start();
				} else {
					// Offline, the app goes on only if the local file check passes and the tabs
					// parse. It then shows a toast before opening MainTab.
					if(!UpdateUtils.checkFileNum(mContext)){
						mHandler.sendEmptyMessage(SHOW_NETWORK_FAILED_MSG);
						break;
					}
					boolean tabsRet = getTabsCfg();
					if(!tabsRet){
						mHandler.sendEmptyMessage(SHOW_NETWORK_FAILED_MSG);
						break;
					}
					// The delay is computed after parsing, so parse time counts toward the splash
					// time.
					long delayTime = getDelayTime(); 
					L.E("delayTime:"+delayTime);
					Toast.makeText(mContext,
							R.string.network_error_tips,
							Toast.LENGTH_LONG).show();
					mHandler.sendEmptyMessageDelayed(LOAD_HTML_MSG, delayTime);
				}
				break;
			case LOAD_HTML_MSG:
				Intent intent = new Intent(mContext,
						MainTab.class);
				startActivity(intent);
				finish();
				break;
			case SHOW_NETWORK_FAILED_MSG:
				showDialog(ALERT_KEY);
				break;
			}
		}
	};

	/**
	 * Asks the user, then broadcasts the launcher's install-shortcut intent for this app.
	 */
	private void addShortcut() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.dialog_title);
		builder.setMessage(R.string.createShortCut);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						L.E("addShortcut");
						Intent shortcut = new Intent(
								"com.android.launcher.action.INSTALL_SHORTCUT");
						shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
								getString(R.string.app_name));
						// Tells the launcher not to add a second copy of an existing shortcut.
						shortcut.putExtra("duplicate", false);
						// Package name plus local class name gives this activity's component, so
						// the shortcut relaunches the splash.
						ComponentName comp = new ComponentName(
								getPackageName(), getPackageName() + "."
										+ getLocalClassName());
						shortcut.putExtra(
								Intent.EXTRA_SHORTCUT_INTENT,
								new Intent(Intent.ACTION_MAIN).setComponent(comp));
						Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource
								.fromContext(WelcomeActivity.this,
										R.drawable.icon);

						Intent launcherIntent = new Intent(Intent.ACTION_MAIN)
								.setComponent(comp);
						launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						// Replaces the EXTRA_SHORTCUT_INTENT put above; the sent shortcut carries
						// the intent with the LAUNCHER category.
						shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
								launcherIntent);
						shortcut.putExtra("android.intent.extra.shortcut.ICON_RESOURCE",
								iconRes);
						sendBroadcast(shortcut);
						mHandler.sendEmptyMessage(CHECK_UPDATE_MSG);
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						L.E("cancel add shutCut");
						mHandler.sendEmptyMessage(CHECK_UPDATE_MSG);
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				mHandler.sendEmptyMessage(CHECK_UPDATE_MSG);
			}
		});
		builder.create().show();
	}

	/**
	 * Runs the network update off the main thread and reports back only through mHandler messages.
	 */
	class UpdateWebThread extends Thread {
		public void run() {
			L.E("UpdateWebThread run..");
			long t1 = System.currentTimeMillis();
			boolean bUpdateRet = UpdateUtils.checkUpdateWebs(mContext);
			long t2 = System.currentTimeMillis();
			// A failed update is tolerated when the local file check still passes, so existing
			// local content is used.
			if(!bUpdateRet && !UpdateUtils.checkFileNum(mContext)){
				mHandler.sendEmptyMessage(SHOW_NETWORK_FAILED_MSG);
				return;
			}
			L.E("checkUpdateWebs time:" + (t2 - t1) + " ret:"
					+ bUpdateRet);
			boolean tabsRet = getTabsCfg();
			if(!tabsRet){
				mHandler.sendEmptyMessage(SHOW_NETWORK_FAILED_MSG);
				return;
			}
			long delayTime = getDelayTime(); 
			L.E("delayTime:"+delayTime);
			mHandler.sendEmptyMessageDelayed(LOAD_HTML_MSG, delayTime);
		}
	}
}
