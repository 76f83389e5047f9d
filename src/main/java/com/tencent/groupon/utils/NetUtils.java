/*
 * Helpers for network state and for fetching text over HTTP or from a file. checkNetwork combines
 * isNetworkAvailable, getNetWorkType and getWifiSignalStrength into one user-facing message, where
 * an empty string means no problem was found. getJSONData, getLocalJSONData and
 * writeInputStreamToString read their source as UTF-8 line by line and join the lines with no
 * separators. getHttpConnection depends on isWiFiActive, which reads the static
 * ConnectivityManager, so init must run before either is used.
 */
package com.tencent.groupon.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

public class NetUtils {

    public static final int TYPE_ETH = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    /**
     * Filled only by init; isWiFiActive uses it, while the other methods ask the context for their
     * own manager.
     */
    public static ConnectivityManager mConnectManager = null;

    public static void init(Context context) {
        mConnectManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Checks in a fixed order: no connection, then mobile data, then weak Wi-Fi. The first
     * matching message is returned, and an empty string is returned otherwise.
     */
    public static String checkNetwork(Context context) {

        String msg = "";

        boolean isEnableNetwork = isNetworkAvailable(context);
        if (!isEnableNetwork) {
            msg = Error.noNetwork;
            return msg;
        }

        int type = getNetWorkType(context);

        if (type == NetUtils.TYPE_MOBILE) {
            msg = Warning.useMobile;
            return msg;
        }

        if (type == NetUtils.TYPE_WIFI) {
            int signalStrength = getWifiSignalStrength(context);
            // Compares the RSSI in dBm: -90 produces the weak-signal warning, while -85 or
            // stronger does not.
            if (signalStrength < -85) {
                msg = Warning.sickWiFiSignal;
                return msg;
            }
        }

        return msg;
    }


    /**
     * Decides by type name: "wifi" and "mobile" match in any case, and any other name, such as
     * "ETHERNET", falls through to TYPE_ETH.
     */
    public static int getNetWorkType(Context context) {

        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        String typeStr;
        // With no active network the type is reported as mobile.
        if (networkInfo == null) {
            typeStr = "mobile";
        } else {
            typeStr = networkInfo.getTypeName();
        }
        L.E(typeStr);


        if ("wifi".equalsIgnoreCase(typeStr)) {
            return NetUtils.TYPE_WIFI;
        } else if ("mobile".equalsIgnoreCase(typeStr)) {
            return NetUtils.TYPE_MOBILE;
        } else {
            return NetUtils.TYPE_ETH;
        }
    }

    public static int getWifiSignalStrength(Context context) {
        WifiManager wifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        return wifiInfo.getRssi();
    }

    /**
     * True only when there is an active network and it reports itself connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null) {
            return info.isConnected();
        } else {
            return false;
        }
    }


    /**
     * Returns the whole body as one string, or null on any failure to connect or read; both the
     * reader and the raw stream are closed in finally.
     */
    public static String getJSONData(String urlStr) {
        String jsonStr = null;

        L.E("getJSONData:"+urlStr);

        BufferedReader reader = null;
        InputStream is = null;

        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(Config.CONNECT_TIME_OUT);
            conn.setReadTimeout(Config.READ_TIME_OUT);
            conn.connect();
            is = conn.getInputStream();
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuffer sBuffer = new StringBuffer("");
            String sLines = "";
            // readLine removes line breaks, so a multi-line body is joined into a single line.
            while ((sLines = reader.readLine()) != null) {
                sBuffer.append(sLines);
            }
            jsonStr = sBuffer.toString();
            conn.disconnect();
        }
        catch (Exception ex) {
            L.E("getJSONData:"+ex.toString());
            return null;
        }finally {
            if(reader != null) {
                try{
                    reader.close();
                }catch(IOException ex) {
                    L.E("getJSONData:"+ex.toString());
                }
            }

            if(is != null) {
                try{
                    is.close();
                }catch(IOException ex) {
                    L.E("getJSONData:"+ex.toString());
                }
            }
        }

        return jsonStr;
    }

    /**
     * Reads a local file as UTF-8 and joins its lines the same way; any error, including a missing
     * file, returns null.
     */
    public static String getLocalJSONData(String filePathStr) {
        String jsonStr = null;

        L.E("getLocalJSONData:" + filePathStr);

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePathStr),"UTF-8"));
            StringBuffer sBuffer = new StringBuffer("");
            String sLines = "";
            while ((sLines = reader.readLine()) != null) {
                sBuffer.append(sLines);
            }
            jsonStr = sBuffer.toString();
            reader.close();
        } catch (Exception ex) {
            L.E("getLocalJSONData:"+ex.toString());
            return null;
        }
        return jsonStr;
    }

    /**
     * On Wi-Fi it connects directly; otherwise it goes through the system default HTTP proxy when
     * both host and port are set. The connection is returned configured but not yet connected.
     */
    public static HttpURLConnection getHttpConnection(String url) throws Exception {

        URL aURL = new URL(url);
        HttpURLConnection conn;
        if(isWiFiActive()){
            conn = (HttpURLConnection)aURL.openConnection();
        }else{
            String proxyHost = Proxy.getDefaultHost();
            int port = Proxy.getDefaultPort();

            if (proxyHost != null && port != -1) {
                java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(proxyHost, port));
                conn = (HttpURLConnection) aURL.openConnection(proxy);
            } else {
                conn = (HttpURLConnection) aURL.openConnection();
            }
        }
        conn.setConnectTimeout(Config.CONNECT_TIME_OUT);
        conn.setReadTimeout(Config.READ_TIME_OUT);
        // Asks the server for an uncompressed body, so the stream is read as sent.
        conn.setRequestProperty("Accept-Encoding", "identity");

        return conn;
    }

    /**
     * Uses the manager stored by init; the type name is matched against "WIFI" without regard to
     * case.
     */
    public static boolean isWiFiActive(){

        boolean isWiFi = false;
        final NetworkInfo activeNetInfo = mConnectManager.getActiveNetworkInfo();

        if(activeNetInfo != null){
            String  netType = activeNetInfo.getTypeName();
            if("WIFI".equalsIgnoreCase(netType))
                isWiFi = true;
        }
        return isWiFi;
    }

    /**
     * Reads the stream as UTF-8 into one string with line breaks dropped; closing the reader also
     * closes the stream passed in.
     */
    public static String writeInputStreamToString(InputStream is) throws Exception{

        StringBuffer sb = new StringBuffer("");
        BufferedReader rb = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        String line = "";
        while ((line = rb.readLine()) != null) {
            sb.append(line);
        }
        rb.close();
        return sb.toString();
    }

    /**
     * Message texts returned to callers; checkNetwork uses noNetwork.
     */
    public class Error {
        public static final String noNetwork = "网络未连接";
        public static final String failed_read_network = "读取数据超时";
    }

    /**
     * Warning texts that checkNetwork returns for mobile data and for a weak Wi-Fi signal.
     */
    public class Warning {
        public static final String sickWiFiSignal = "WiFi信号微弱，可能影响网络连接";
        public static final String useMobile = "您现在使用的是运营商的网络服务，可能会消耗很多流量";
    }
}
