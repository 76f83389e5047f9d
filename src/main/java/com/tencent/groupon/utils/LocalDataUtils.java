/*
 * Stores key/value strings, choosing where by key. Eight known keys (located city, picture mode,
 * coordinates, save time and counters) persist in the CACHE_XML preferences. Every other key lives
 * only in a static map that is lost when the process dies or clearCacheData runs. All methods are
 * static synchronized, so map and preference access is serialised on the class. The shortcut flag
 * is kept apart, as a boolean in CONFIG_XML.
 */
package com.tencent.groupon.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;

public class LocalDataUtils {
	
	private static HashMap<String, String> mCacheDataMap = new HashMap<String, String>();
	// 获取本地数据，部分键持久化存储，其余仅保存在内存缓存中
	public static synchronized String getLocalData(Context c, String key){
		// An empty key reads as "".
		if(TextUtils.isEmpty(key)){
			return "";
		}
		// This key list must match the one in saveLocalData. Otherwise a persisted value would be
		// looked up in the memory map, or the reverse.
		if(key.equals(CityLocateUtils.LOCATE_CITY_KEY)
		|| key.equals(Config.VIEW_MODE_KEY)
		|| key.equals(Config.LOCAL_LON_KEY)
		|| key.equals(Config.LOCAL_LAT_KEY)
		|| key.equals(Config.SAVE_TIME)
		|| key.equals(Config.NEARBY_COUNT_KEY)
		|| key.equals(Config.LOCATE_COUNT_KEY)
		|| key.equals(Config.LOCATE_FAIL_COUNT_KEY)){
    		L.E("getLocalData:" + key);
    		return getLocalData(c, key, Config.CACHE_XML);
    	}else{
    		// A key that was never saved returns "" rather than null.
    		return mCacheDataMap.containsKey(key) ? mCacheDataMap.get(key) : "";
    	}
	}
	
	public static synchronized String getLocalData(Context c, String key, String XMLName){
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences localSettings = c.getSharedPreferences(XMLName, 0);
		String value = localSettings.getString(key, "");
		return value;
	}
	
	// 保存本地数据
	public static synchronized void saveLocalData(Context c, String key, String value){
		// There is no empty-key guard here, and a null key throws at key.equals.
		if(key.equals(CityLocateUtils.LOCATE_CITY_KEY)
		|| key.equals(Config.VIEW_MODE_KEY)
		|| key.equals(Config.LOCAL_LON_KEY)
		|| key.equals(Config.LOCAL_LAT_KEY)
		|| key.equals(Config.SAVE_TIME)
		|| key.equals(Config.NEARBY_COUNT_KEY)
		|| key.equals(Config.LOCATE_COUNT_KEY)
		|| key.equals(Config.LOCATE_FAIL_COUNT_KEY)){
    		L.E("saveLocalData:" + key + " " + value);
    		saveLocalData(c, key, value, Config.CACHE_XML);
    	}else{
    		mCacheDataMap.put(key, value);
    	}
	}
	
	public static synchronized void saveLocalData(Context c, String key, String value, String XMLName){
		SharedPreferences settings = c.getSharedPreferences(XMLName, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		// commit writes synchronously before returning.
		editor.commit();
	}
	
	public static synchronized boolean isCreateShortCut(Context c){
		SharedPreferences settings = c.getSharedPreferences(Config.CONFIG_XML, 0);
		boolean isCreated = settings.getBoolean(Config.IS_CREATE_SHORTCUT, false);
        return isCreated;
	}
	
	public static synchronized void setCreatedShortCut(Context c){
		SharedPreferences settings = c.getSharedPreferences(Config.CONFIG_XML, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(Config.IS_CREATE_SHORTCUT, true);
		editor.commit();
	}
	
	/**
	 * Clears only the in-memory map. Persisted keys in CACHE_XML and CONFIG_XML are untouched.
	 */
	public static synchronized void clearCacheData(){
		mCacheDataMap.clear();
	}
}
