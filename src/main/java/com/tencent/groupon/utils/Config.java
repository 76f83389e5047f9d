/*
 * Holds app-wide constants (broadcast actions, preference keys, local page paths, UI strings) and
 * works out the server base address lazily. The first call to getUpdateURL, getVersionJsURL or
 * getOZCgi while baseIp is empty runs getCfg. getCfg reads one line from CFG_FILE, caches the
 * address in baseIp, and can also switch on file logging by setting isLogToFile, which L.E checks.
 * The "getCfg:" line that getCfg logs is written before the flag is set, so it reaches the log
 * file only if logging was already on.
 */
package com.tencent.groupon.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class Config {
	
	public static final boolean IS_LOG_TO_CONSOLE = false;
	/**
	 * Only getCfg changes this, and only to true. L.E reads it on every call to decide whether to
	 * append to LOG_FILE.
	 */
	public static       boolean isLogToFile = false;
	
	
	// 加载页面显示时间
	public static final int WELCOME_TIME = 1500;
	public static final int BACK_KEY_DELAY = 500;
	public static final int ANIMATION_DURITION = 350;
	
	/**
	 * Absolute paths on external storage. getCfg reads CFG_FILE, and L.writeLine2File appends to
	 * LOG_FILE.
	 */
	public static final String CFG_FILE = "/sdcard/qqtuangouCfg.txt";
	public static final String LOG_FILE = "/sdcard/qqtuangouLog.txt";
	
	public static final int CONNECT_TIME_OUT = 10 * 1000;
	public static final int READ_TIME_OUT = 10 * 1000;
	
	// Intent Action
	public static final String LOGIN_SUCCESS_ACTION   = "com.tencent.groupon.LOGIN_SUCCESS.ACTION";
	/**
	 * Receivers must match this constant's value, which names LOAD_URL rather than a city change.
	 */
	public static final String CITY_CHANGE_ACTION     = "com.tencent.groupon.LOAD_URL.ACTION";
	public static final String LOGOUT_ACTION          = "com.tencent.groupon.LOGOUT.ACTION";
	public static final String RELOCATE_POS_ACTION    = "com.tencent.groupon.RELOCATE_POS.ACTION";
	public static final String IMG_TEXT_ACTION        = "com.tencent.groupon.IMG_TEXT.ACTION";
	public static final String TENPAY_SUCCESS_ACTION  = "com.tencent.groupon.TENPAY_SUCCESS.ACTION";
	/**
	 * Aliases the platform's package-added broadcast rather than defining a private action.
	 */
	public static final String PACKAGE_INSTALL_ACTION = Intent.ACTION_PACKAGE_ADDED;
	
	/**
	 * Carries the "package:" scheme prefix, the form a package broadcast uses for its data URI.
	 */
	public static final String TENPAY_SERVICE_PACKAGE_NAME = "package:com.tenpay.android.service";
	
	public static final String CITY_CHANGE_URL_ARGS   = "load_url_args";
	public static final String CITY_CHANGE_TITLE_ARGS = "load_url_title";
	
	// 应用AppID
	public static long APPID = 675012601L;
	
	public static final String CHECKED    = "checked";
	public static final String UN_CHECKED = "un_checked";
	public static final String NETWORK_ERR_TAG = "network_error";
	
	// mtuan js接口
	public static final String WEBVIEW_JS_INTERFACE = "mtuan";
	/**
	 * Same value as WEBVIEW_JS_INTERFACE, so the JS bridge name and the cache key coincide.
	 */
	public static final String WEBVIEW_CACHE_DATA_KEY = "mtuan";
	
	// 图片模式键值
	public static final String VIEW_MODE_KEY = "mtw_viewmode";
	/**
	 * Picture mode is stored as a string under VIEW_MODE_KEY. JsUtils.getPicMode returns
	 * NO_PIC_MODE when nothing is stored.
	 */
	public static final String HAS_PIC_MODE = "1";
	public static final String NO_PIC_MODE  = "0";
	
	/**
	 * getCfg returns this whenever the config file is absent, unreadable or malformed, or gives an
	 * empty address.
	 */
	public static final String DEF_BASE_URL = "http://api.deals.example";
	
	// 基准IP，取自配置文件，否则为默认IP
	public static String baseIp = null;
	
	// 点击"刷新"提示
	public static final String GET_HOT_NETWORK_ERR = "您可点击\"刷新\"尝试再次连接网络，或点击\"网络设置\"连接网络。";
	
	public static final int BARGAINOR_ID_LEN = 10;
	public static final int ORDER_TOKEN_ID_LEN = 32;
	
	// LBS服务的APP NAME和密码
	public static final String LBS_APP_NAME = "YOUR_LBS_APP_NAME";
	public static final String LBS_APP_PWD  = "YOUR_LBS_APP_PWD";
	public static final String LBS_APP_UA   = "qqzhaoyouhui";
	
	// 设置页面接口
	public static final String SETTING_LOGIN_CALLBACK = "JF.mtuancfg.onLogined";
	public static final String SETTING_CITY_CALLBACK  = "JF.mtuancfg.onCityChanged";
	
	public static final String ACCOUNT_XML = "accounts_data";
	public static final String ACCOUNTS = "accounts_list";
	public static final String SAVE_TIME = "saveTime";
	
	// Local Data保存常量
	// 缓存数据文件
	public static final String CACHE_XML = "cache_data";
	// 配置数据文件
	public static final String CONFIG_XML = "config_data";
	
	/**
	 * LocalDataUtils persists these keys in CACHE_XML instead of its in-memory map.
	 */
	public static final String LOCATE_COUNT_KEY = "locateCount";
	public static final String LOCATE_FAIL_COUNT_KEY = "locateFailCount";
	public static final String NEARBY_COUNT_KEY = "nearbyCount";
	public static final String LOCAL_LON_KEY = "longitude";
	public static final String LOCAL_LAT_KEY = "latitude";
	
	// 页面tab标签
	public static final String TAB_TODAY_GROUPON = "今日团购";
	public static final String TAB_NEARBY_GROUPON = "附近团购";
	public static final String TAB_MY_GROUPON = "我的团购";
	public static final String TAB_SETTING_GROUPON = "设置";
	
	public static final int LBS_TIME_OUT = 10;
	
	public static final int    LBS_CONTINUE_TIME   = 2 * 60 * 1000;
	public static final String LBS_RE_LOCATE_INFO  = "正在重新定位...";
	public static final String LBS_ERR_TIP         = "定位失败";
	public static final String LOCATE_POS_ERR_INFO = "定位失败，您可以进入\"今日团购\"浏览商品，" +
													 "或点击\"重新定位\"再次定位您的位置。";
	/**
	 * JSON keys that JsUtils.getTitle and JsUtils.getTargetURL read from page arguments.
	 */
	public static final String TITLE_ID = "title";
	public static final String HTML_ID  = "targetUrl";
	public static final String HTML_ERR_TITLE = "找不到网页";
	
	public static final String DEF_CITY = "北京";
	
	// url起始字符串
	public static final String HOST           = "file:///data/data/com.tencent.groupon/files/page/";
	/**
	 * Points at the same directory that JsUtils.buildLocalURL reaches as getFilesDir() plus
	 * WEB_DIR.
	 */
	public static final String CHANGE_CITY_HTML  = HOST + "city.html";
	public static final String CHANGE_CITY_TITLE = "切换城市";
	public static final String GROUPON_LIST_TITLE = "团购列表";
	
	/**
	 * Relative to HOST, so it resolves inside the local page directory.
	 */
	public static final String CITY_MAP_HTML  = "js/citymap.js";
	public static final String TAB_CFG_HTML   = "js/menu.js";
	// 网页静态资源存放目录
	public static final String WEB_DIR        = "page";   
	
	public static final int WEBVIEW_DRAW_DELAY = 50;
	
	public static final String UPDATE_ZIP = "page_new.zip";
	public static final String UPDATE_BACKUP_DIR = "backup";
	public static final String HIDE_LOADING_TAG = "hideLoading";
	public static final String IS_CREATE_SHORTCUT = "is_create_shortcut";
	
	// 配置文件格式: "是否写日志文件(1为是);基准IP"
	private static String getCfg(){
		File cfg = new File(CFG_FILE);
		if(cfg.exists()){
			try{
				BufferedReader bf = new BufferedReader(new FileReader(CFG_FILE));
				String cfgLine = bf.readLine();
				bf.close();
				L.E("getCfg:" + cfgLine);
				String[] cfgs = cfgLine.split(";");
				if(cfgs.length == 2){
					// Only an exact "1" after trimming enables logging. Any other value leaves
					// isLogToFile as it was and never resets it to false.
					if("1".equals(cfgs[0].trim())){
						isLogToFile = true;
					}
					cfgLine = cfgs[1].trim();
					L.E("baseIp:" + cfgLine);
					if(!TextUtils.isEmpty(cfgLine)){
						return cfgLine;
					}else{
						return DEF_BASE_URL;
					}
				}
			}catch(Exception e){
				L.E("getCfg:" + e.toString());
				e.printStackTrace();
			}
		}
		L.E("baseIp:" + DEF_BASE_URL);
		return DEF_BASE_URL;
	}

	// 获取页面更新包地址
	public static String getUpdateURL(){
		// getCfg never returns an empty string, so after the first call baseIp is set and the file
		// is not read again.
		if(TextUtils.isEmpty(baseIp)){
			baseIp = getCfg();
		}
		return baseIp + "/m/android/" + UPDATE_ZIP;
	}
	
	public static String getVersionJsURL(){
		if(TextUtils.isEmpty(baseIp)){
			baseIp = getCfg();
		}
		return baseIp + "/m/android/version.js";
	}
	
	/**
	 * Ignores the context and baseIp and always returns the same fixed address.
	 */
	public static String getAppUpdateUrl(Context c){
		return "http://update.service.example/public/upapp.php?";
	}
	
	public static String getOZCgi(){
		if(TextUtils.isEmpty(baseIp)){
			baseIp = getCfg();
		}
		return baseIp + "/public/oz.php";
	}
}
