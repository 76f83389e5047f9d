/*
 * Obtains the device's current position through QLBSService and reports it to a
 * CityLocationListener. Static helpers persist the located city, coordinates and counters through
 * LocalDataUtils. Callers construct an instance and then call locateCurCity. When the service
 * reports a successful start, onLocationNotification requests the current position, and
 * onResponseGetCurPosition forwards the result or a failure reason to the listener. Request ids
 * and attempt counters are static and shared by all instances. notifyCityChanged broadcasts
 * CITY_CHANGE_ACTION, and normalizeCityName maps a located name through a local JSON table.
 */
package com.tencent.groupon.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tencent.lbsapi.QLBSNotification;
import com.tencent.lbsapi.QLBSService;
import com.tencent.lbsapi.model.QLBSPoiInfoBatch;
import com.tencent.lbsapi.model.QLBSPosition;

import org.json.JSONObject;

public class CityLocateUtils
{
    public static final String  CITY_MAP_KEY = "citys_map";

    private QLBSService          lbsServer   = null;

    private QLBSNotification    notification;

    private Context             mContext = null;

    public CityLocateUtils(Context context,CityLocationListener cityListener)
    {
        mContext = context;
        mUserCityListener = cityListener;
        // The callbacks reach lbsServer through the field, which is assigned only after this
        // object is built, at the end of the constructor.
        notification = new QLBSNotification()
        {
            @Override
            public void onResponseSearchNearPoiList(int requestId, QLBSPoiInfoBatch poiBatch)
            {
                // 未使用POI检索
            }

            @Override
            public void onResponseGetNearPoiList(int requestId, QLBSPoiInfoBatch poiBatch)
            {
                // 未使用POI检索
              
            }

            /**
             * 获取位置回调函数
             */
            @Override
            public void onResponseGetCurPosition(int requestId, QLBSPosition addrInfo)
            {
                // A null result is reported as a failure but is not counted in
                // mLBSLocateFailCount.
                if (addrInfo != null)
                {

                    mUserCityListener.onGetCitySussess(addrInfo);
                }
                else
                {
                    mUserCityListener.onGetCityFailed("addrinfo is null, requestId:" + requestId);
                }
            }

            // LBS服务异常
            @Override
            public void onResponseError(int requestId, int errCode, String errInfo)
            {
                mLBSLocateFailCount++;
                mUserCityListener.onGetCityFailed(errInfo);
            }

            // LBS通知
            @Override
            public void onLocationNotification(int type)
            {
                // Only type 1 counts as a successful start. Any other value is logged as an error
                // code, counted, and reported as a failure.
                if (type == 1)
                {// 启动LBS服务成功
                    
                    L.E("LBS locate success");
                    String uin = LoginManager.getUserAccount();
                    // Ids wrap before use: at 10000001 the counter resets to 100001, that id is
                    // sent, and the counter becomes 100002.
                    if(globalRequestId > 10000000)
                    {
                        globalRequestId = 100001;
                    }
                    // The position arrives later in onResponseGetCurPosition; the boolean returned
                    // here is only logged.
                    boolean ret = lbsServer.requestGetCurrentPosition(globalRequestId, uin, 0);                
                    L.E("定位信息" + (ret ? "成功" : "失败")    +",requestId=" + globalRequestId);
                    
                    globalRequestId++;
                }
                else
                { // 启动LBS服务失败
                    L.E("LBS start error, error code:" + type);
                    mLBSLocateFailCount++;
                    mUserCityListener.onGetCityFailed("addrinfo is null");
                }
            }
        };
        lbsServer = new QLBSService(mContext, notification, "YOUR_LBS_APP_ID", "YOUR_LBS_APP_KEY",
                Config.LBS_APP_NAME);
        lbsServer.setGpsEnabled(true);
    }

    private CityLocationListener mUserCityListener;

    /**
     * Static, so ids keep increasing across all instances for the life of the process.
     */
    public static int globalRequestId = 100001;
    
    /**
     * Attempt and failure counters shared by all instances; saveOzData takes such counts as
     * arguments and stores them as strings.
     */
    public static int mLBSLocateCount = 0;
    public static int mLBSLocateFailCount = 0;
    
    /**
     * Each call counts as an attempt even if the service never answers. Results arrive only
     * through the notification callbacks.
     */
    public void locateCurCity()
    {     
        L.E("LBS start locate");
        mLBSLocateCount++;
        lbsServer.startLocation(Config.LBS_TIME_OUT);  
        
    }

    public static final String LOCATE_CITY_KEY = "locationCity";

    /**
     * These synchronized statics share the class lock, so one save never interleaves with another
     * save or with getLocateCity.
     */
    public static synchronized void saveLocateCity(Context c, String cityName)
    {
        L.E("saveLocateCity:" + cityName);
        LocalDataUtils.saveLocalData(c, LOCATE_CITY_KEY, cityName);
    }
    
    /**
     * Longitude, latitude and time go to three separate keys, and holding the lock keeps the three
     * written together with respect to the other methods here.
     */
    public static synchronized void saveLocatePosition(Context c, String strLon,String strLat,String saveTime)
    {
        L.E("saveLocatePosition:" +"longitude=" + strLon + ",latitude="  + strLat + ",saveTime=" + saveTime);
        LocalDataUtils.saveLocalData(c, Config.LOCAL_LON_KEY, strLon);
        LocalDataUtils.saveLocalData(c, Config.LOCAL_LAT_KEY, strLat);
        LocalDataUtils.saveLocalData(c, Config.SAVE_TIME, saveTime);
    }
    
    public static synchronized void saveOzData(Context c,int nearbyCount,int locateCount,int locateFailCount)
    {
        L.E("saveOzData:" +"nearbyCount=" + nearbyCount + ",locateCount=" + locateCount + ",locateFailCount=" + locateFailCount);
        LocalDataUtils.saveLocalData(c, Config.NEARBY_COUNT_KEY, nearbyCount + "");
        LocalDataUtils.saveLocalData(c, Config.LOCATE_COUNT_KEY, locateCount + "");
        LocalDataUtils.saveLocalData(c, Config.LOCATE_FAIL_COUNT_KEY, locateFailCount + "");
    }
    
    public static synchronized String getLocateCity(Context c)
    {
        String loacteCity = LocalDataUtils.getLocalData(c, LOCATE_CITY_KEY);
        L.E("getLocateCity:" + loacteCity);
        return loacteCity;

    }
    public static void notifyCityChanged(Context c)
    {
        // Broadcasts with empty title and URL extras.
        notifyCityChanged(c,"","");
    }

    public static void notifyCityChanged(Context c,String title,String targetUrl)
    {
        Intent intent = new Intent();
        intent.setAction(Config.CITY_CHANGE_ACTION);
        intent.putExtra(Config.CITY_CHANGE_TITLE_ARGS, title);
        intent.putExtra(Config.CITY_CHANGE_URL_ARGS, targetUrl);
        c.sendBroadcast(intent);
    }

    public interface CityLocationListener
    {
        // 处理获取城市成功
        void onGetCitySussess(QLBSPosition addrInfo);

        // 处理获取城市失败
        void onGetCityFailed(String reason);
    }

    /**
     * Returns an empty string for empty input, for an unreadable table, or for a name that is not
     * a key in it, because getString throws when a key is missing.
     */
    public static String normalizeCityName(String locatedCityName, Context c)
    {
        String targetCityName = "";
        if (TextUtils.isEmpty(locatedCityName))
        {
            targetCityName = "";
        }
        else
        {
            String cityMapJsonStr = NetUtils.getLocalJSONData(JsUtils.buildLocalURL(c, Config.CITY_MAP_HTML));
            try
            {
                JSONObject cityMapJson = new JSONObject(cityMapJsonStr);
                targetCityName = cityMapJson.getString(locatedCityName);
            }
            catch (Exception e)
            {
                L.E("normalizeCityName:" + e.toString());
            }
        }
        return targetCityName;
    }
}
