/*
 * Builds file URLs and javascript: calls for a WebView showing pages from the app's local page
 * directory. It also reads fields from JSON argument strings sent by page scripts. Every JSON
 * reader returns a default ("", 0 or a supplied title) on malformed input or a missing key instead
 * of throwing. getTargetURL combines these steps: it reads targetUrl, confines it to the page
 * directory, then passes the whole JSON string on as the query.
 */
package com.tencent.groupon.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

import org.json.JSONObject;

public class JsUtils {
	
	// 构建URL路径
	public static String bulidURL(String targeHtml, String args){
		// The args are appended without encoding. For example, ("list.html", "a=1") gives HOST +
		// "list.html?a=1".
		return Config.HOST + targeHtml + "?" + args;
	}
	
	public static String bulidURL(String targeHtml){
		return Config.HOST + targeHtml;
	}
	
	public static String buildLocalURL(Context c, String targetURL){
		// Returns a filesystem path, not a file: URL as bulidURL does.
		return c.getFilesDir() + File.separator + Config.WEB_DIR + File.separator + targetURL;
	}
	
	// 构建JS函数路径
	public static String buildJsFunction(String jsFunName){
		return "javascript:" + jsFunName + "()"; 
	}
	
	// 构建带参数的JS函数
	public static String buildJsFunction(String jsFunName, String args){
		// The args are inserted verbatim, so callers must pass ready-made JS literals. For
		// example, ("f", "'x'") gives "javascript:f('x')".
		return "javascript:" + jsFunName + "(" + args + ")"; 
	}
	
	// 获取回调函数名
	public static String getCallBack(String jasonStr){
		String callBack = "";
		try{
			JSONObject jsonObj = new JSONObject(jasonStr);
			// getString throws when "cbk" is absent, so a missing key and invalid JSON both yield
			// "".
			callBack = jsonObj.getString("cbk");
		}catch(Exception e){
			callBack = "";
			L.E("getCallBack exception:" + e.toString());
		}
		return callBack;
	}
	
	public static  String getTitle(String jasonStr, String defTitle){
		String title = getJasonValue(jasonStr, Config.TITLE_ID);
		return (TextUtils.isEmpty(title) ? defTitle : title);
	}
		
	public static boolean islegalJsonStr(String jasonStr){
		if(!TextUtils.isEmpty(jasonStr)){
			try{
				// Only checks that the text parses as a JSON object. Array text returns false.
				JSONObject jsonObj = new JSONObject(jasonStr);
				return true;
			}catch(Exception e){
			}
		}
		return false;
	}
	
	public static int getTabIdx(String jsonStr){
		int tabIdx = 0;
		try{
			JSONObject jsonObj = new JSONObject(jsonStr);
			// A missing or non-numeric tabIdx falls back to 0, which cannot be told apart from a
			// real first tab.
			tabIdx = jsonObj.getInt("tabIdx");
		}catch(Exception e){
			tabIdx = 0;
			L.E("getTabIdx error:" + e.toString());
		}
		return tabIdx;
	}
	
	// 获取targetURL
	public static String getTargetURL(String jasonStr){
		String targetHtml = getJasonValue(jasonStr, Config.HTML_ID);
		if(TextUtils.isEmpty(targetHtml)){
			return "";
		}
		// 目标页面须在本地页面目录内，不能跳出该目录
		try{
			// Backslashes become '/', and Uri.getPath drops any query. The path is resolved
			// against the page directory and canonicalised, so ".." is collapsed. For example,
			// "../x.html" becomes .../files/x.html, which lacks the "page/" prefix and is
			// rejected.
			File pageDir = new File(Uri.parse(Config.HOST).getPath());
			String target = new File(pageDir, Uri.parse(targetHtml.replace('\\', '/')).getPath()).getCanonicalPath();
			if(!target.startsWith(pageDir.getCanonicalPath() + File.separator)){
				return "";
			}
		}catch(Exception e){
			L.E("getTargetURL error:" + e.toString());
			return "";
		}
		// Builds the URL from the original targetHtml, not the canonical path, and uses the whole
		// JSON string as the query.
		return bulidURL(targetHtml, jasonStr);
	}
	
	private static  String getJasonValue(String jasonStr, String key){
		String value = "";
		try{
			JSONObject jsonObj = new JSONObject(jasonStr);
			value = jsonObj.getString(key);
		}catch(Exception e){
			value = "";
		}
		return value;
	}
	
	// 获取页面模式
	public static String getPicMode(Context c){
		// VIEW_MODE_KEY is one of the keys LocalDataUtils persists, so the mode survives restarts.
		// An unset mode reads as "0".
		String viewMode = LocalDataUtils.getLocalData(c, Config.VIEW_MODE_KEY);
		L.E("viewMode:" + viewMode);
		if(TextUtils.isEmpty(viewMode)){
			viewMode = Config.NO_PIC_MODE;
		}
		return viewMode;
	}
}
