/*
 * Keeps one process-wide login session in static fields guarded by LOCK, and fills it in one of
 * two ways. showLoginWindow opens a LoginDialog whose callbacks pass through the adapter from
 * getManagerListener, while autoLogin replays a saved password signature through WtloginHelper.
 * Saved accounts are stored as a JSON array through LocalDataUtils; getAccountsList and
 * saveAccountsList read and write that array, and autoLogin picks its account from it. The
 * isDialogShowing flag stops a second dialog from opening while a dialog or an auto-login attempt
 * is running. A successful login updates the session and reports through OZUtils.postLoginReport,
 * and getLoginData turns the session into JSON.
 */
package com.tencent.groupon.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.tencent.groupon.component.LoginDialog;

import java.util.ArrayList;

import oicq.wlogin_sdk.request.WUserSigInfo;
import oicq.wlogin_sdk.request.WloginSimpleInfo;
import oicq.wlogin_sdk.request.WtloginHelper;
import oicq.wlogin_sdk.tools.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginManager {

    /**
     * Session fields: they are written together under LOCK, so a reader holding LOCK never sees
     * the account from one login paired with the signatures from another.
     */
    private static boolean isLogined = false;
    private static String mUserAccount = "";
    private static WUserSigInfo mUserSigInfo = new WUserSigInfo();
    private static WloginSimpleInfo mLoginUserSimpleInfo = new WloginSimpleInfo();
    /**
     * Guards only the four session fields; account persistence uses the class monitor instead,
     * through its static synchronized methods.
     */
    private static Object LOCK = new Object();

    private static LoginDialog loginDialog;
    private static LoginManagerListener loginManagerListener;
    /**
     * Set by showLoginWindow and autoLogin, and cleared by onDialogDismiss or at the end of
     * autoLogin; while it is true, showLoginWindow does nothing.
     */
    private static boolean isDialogShowing = false;

    public static boolean isLogined() {
        synchronized (LOCK) {
            return isLogined;
        }
    }

    /**
     * Replaces the signature and info holders with fresh empty objects instead of null, so the
     * getters still return usable objects after logout.
     */
    public static void logout() {
        synchronized (LOCK) {
            isLogined = false;
            mUserAccount = "";
            mUserSigInfo = new WUserSigInfo();
            mLoginUserSimpleInfo = new WloginSimpleInfo();
        }
    }

    /**
     * Turns off auto-login for the first stored account only and writes the whole list back.
     */
    public static void disableAutoLogin(Context mContext) {
        ArrayList<Account> accounts = getAccountsList(mContext);
        Account account = accounts.get(0);
        account.isAutoLogin = false;
        saveAccountsList(mContext, accounts);
    }

    public static WUserSigInfo getUserSigInfo() {
        synchronized (LOCK) {
            return mUserSigInfo;
        }
    }

    public static WloginSimpleInfo getUserSimpleInfo() {
        synchronized (LOCK) {
            return mLoginUserSimpleInfo;
        }
    }


    public static String getUserAccount() {
        synchronized (LOCK) {
            return mUserAccount;
        }
    }

    /**
     * One saved login: pwdSig is the password signature stored as text, which autoLogin
     * hex-decodes before use.
     */
    public static class Account {
        public String qq;
        public String pwdSig;
        public boolean isSavePwd;
        public boolean isAutoLogin;

        public Account(String qq, String pwdSig) {
            this.qq = qq;
            this.pwdSig = pwdSig;
            this.isSavePwd = false;
            this.isAutoLogin = false;
        }

        public Account(String qq, String pwdSig, boolean isSavePwd, boolean isAutoLogin) {
            this.qq = qq;
            this.pwdSig = pwdSig;
            this.isSavePwd = isSavePwd;
            this.isAutoLogin = isAutoLogin;
        }

        /**
         * Identity is the qq field alone, so ArrayList contains, indexOf and remove treat two
         * entries for the same number as one account whatever their flags or signature.
         */
        public boolean equals(Object obj) {
            if (obj == null || !(obj instanceof Account))
                return false;
            Account other = (Account) obj;
            return this.qq.equals(other.qq); //只比较qq
        }

        public String toString() {
            return qq + " " + isSavePwd + " " + isAutoLogin + "  " + pwdSig;
        }

    }


    /**
     * Adapts the dialog's callbacks to the caller's listener: the session is recorded under LOCK
     * before the user listener runs, so the listener can already read it through the getters.
     */
    private static LoginManagerListener getManagerListener(final LoginUserListener userListener, final Context context) {
        return new LoginManagerListener() {

            public void onLoginSuccess(String userAccount, String nickName,
                                       WUserSigInfo userSigInfo,
                                       WloginSimpleInfo loginSimpleInfo) {
                L.E("LoginManagerListener: onLoginSuccess, "+userAccount);

                synchronized (LOCK) {
                    isLogined = true;
                    mUserAccount = userAccount;
                    mUserSigInfo = userSigInfo;
                    mLoginUserSimpleInfo = loginSimpleInfo;
                }

                if (userListener != null) {
                    userListener.onLoginSuccess(userAccount, nickName, userSigInfo, loginSimpleInfo);
                }

                OZUtils.postLoginReport(context, userAccount);
            }

            public void onCanceled() {
                L.E("LoginManagerListener: onCanceled");
                if (userListener != null) {
                    userListener.onCanceled();
                }
            }

            // Clearing the flag here is what lets the next showLoginWindow call open a dialog
            // again.
            public void onDialogDismiss() {
                L.E("LoginManagerListener: onDialogDismiss");
                isDialogShowing = false;
            }
        };
    }


    /**
     * Parses the stored JSON array into Account objects; unreadable or missing data gives an empty
     * list, and any element lacking one of the four keys is skipped without stopping the rest.
     */
    public synchronized static ArrayList<Account> getAccountsList(Context mContext) {
        long startTime = System.currentTimeMillis();
        ArrayList<Account> rstAccountList = new ArrayList<>();
        String accountStr = LocalDataUtils.getLocalData(mContext, Config.ACCOUNTS, Config.ACCOUNT_XML);
        JSONArray jAccountArray = null;
        try {
            jAccountArray = new JSONArray(accountStr);
        } catch (Exception e) {
        }
        if (jAccountArray != null) {
            int jAccountCounts = jAccountArray.length();
            for (int i = 0; i < jAccountCounts; i++) {
                try {
                    // The keys read here must match the ones written by saveAccountsList: "qq",
                    // "pwd", "isSavePwd" and "isAutoLogin".
                    JSONObject jAccountObj = (JSONObject) jAccountArray.opt(i);
                    String qq = jAccountObj.getString("qq");
                    String pwdSig = jAccountObj.getString("pwd");
                    boolean isSavePwd = jAccountObj.getBoolean("isSavePwd");
                    boolean isAutoLogin = jAccountObj.getBoolean("isAutoLogin");
                    Account accObj = new Account(qq, pwdSig, isSavePwd, isAutoLogin);
                    rstAccountList.add(accObj);
                    L.E(accObj.qq);
                } catch (Exception e) {
                }
            }
            long endTime = System.currentTimeMillis();
            L.E("getAccountsList,time:" + (endTime - startTime) + " " + jAccountCounts);
        }

        return rstAccountList;
    }

    /**
     * Builds the JSON text by hand in the shape getAccountsList expects, with quoted strings and
     * bare booleans, and overwrites the stored value with it.
     */
    public synchronized static void saveAccountsList(Context mContext, ArrayList<Account> accounstList) {

        long startTime = System.currentTimeMillis();
        StringBuffer jAccountStr = new StringBuffer();

        jAccountStr.append("[");
        int accountListSize = accounstList.size();
        for (int i = 0; i < accountListSize; i++) {
            Account account = accounstList.get(i);
            jAccountStr.append("{");
            jAccountStr.append("\"qq\":"); //引号有字符串
            jAccountStr.append("\"" + account.qq + "\"");
            jAccountStr.append(",");
            jAccountStr.append("\"pwd\":");
            jAccountStr.append("\"" + account.pwdSig + "\"");
            jAccountStr.append(",");
            jAccountStr.append("\"isSavePwd\":"); // 布尔值没引号
            jAccountStr.append(account.isSavePwd);
            jAccountStr.append(",");
            jAccountStr.append("\"isAutoLogin\":");
            jAccountStr.append(account.isAutoLogin);
            jAccountStr.append("}");
            jAccountStr.append(","); // 最后的","应该去掉但为了处理快，这里每次append,最后在deleteCharAt去掉
            L.E(account.qq);
        }
        jAccountStr.deleteCharAt(jAccountStr.length() - 1); //删掉最后的","同时不影响正确json格式
        jAccountStr.append("]");

        LocalDataUtils.saveLocalData(mContext, Config.ACCOUNTS, jAccountStr.toString(), Config.ACCOUNT_XML);

        long endTime = System.currentTimeMillis();

        L.E("saveAccountsList,time:" + (endTime - startTime) + " " + accountListSize);
    }


    /**
     * The dialog holds the adapter listener, which stays in a static field until the next dialog
     * replaces it.
     */
    public static void showLoginWindow(Context context, LoginUserListener userListener) {
        L.E("showLoginWindow， isDialogShowing:"+isDialogShowing);

        if (isDialogShowing == false) {
            isDialogShowing = true;
            loginManagerListener = getManagerListener(userListener, context);
            loginDialog = new LoginDialog(context,loginManagerListener );
            loginDialog.show();
        }
    }

    /**
     * Logs in without showing a dialog, using the first account that has auto-login on and a
     * non-empty signature; returns true only when both the ticket request and the basic-info
     * request succeed.
     */
    public static boolean autoLogin(Context context) {

        long startTime = System.currentTimeMillis();

        // Raised for the whole attempt so showLoginWindow cannot open a dialog meanwhile; every
        // return path below lowers it again.
        isDialogShowing = true;
        Account autoAccount = null;

        ArrayList<Account> accountList = getAccountsList(context);
        int listSize = accountList.size();

        // 取第一个开启自动登录且保存了密码签名的账号
        for (int i = 0; i < listSize; i++) {
            Account tmpAcc = accountList.get(i);
            if (tmpAcc.isAutoLogin && !TextUtils.isEmpty(tmpAcc.pwdSig)) {
                autoAccount = tmpAcc;
                break;
            }
        }

        if (autoAccount == null) {
            isDialogShowing = false;
            return false;
        }

        try {

            WtloginHelper mWtloginHelper = new WtloginHelper();
            // The device id is passed to the helper only when one is available.
            String imei = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            if (!TextUtils.isEmpty(imei)) {
                mWtloginHelper.SetIMEI(imei.getBytes());
            }
            // The client version is sent as the hex-parsed number described at getVersionNameHex.
            int hexVersionName = getVersionNameHex(context);
            mWtloginHelper.SetAppClientVersion(hexVersionName);

            WUserSigInfo mUserSigInfo = new WUserSigInfo();

            byte[] hexPwdSigBytes = ByteCoder.hexStringToByte(autoAccount.pwdSig);
            mUserSigInfo._userPasswdSig = new byte[hexPwdSigBytes.length];
            System.arraycopy(hexPwdSigBytes, 0, mUserSigInfo._userPasswdSig, 0, hexPwdSigBytes.length);

            // Requests tickets with an empty password string, so the decoded signature copied into
            // _userPasswdSig is the only credential supplied.
            int iRet = mWtloginHelper.GetStWithPasswd(autoAccount.qq, Config.APPID, "", mUserSigInfo, 1);
            L.E("autoLogin,ret:" + iRet);
            if (iRet == util.S_SUCCESS) {
                WloginSimpleInfo mLoginUserSimpleInfo = new WloginSimpleInfo();
                boolean bRet = mWtloginHelper.GetBasicUserInfo(autoAccount.qq, mLoginUserSimpleInfo);
                L.E("autoLogin,bRet:" + bRet);
                if (bRet) {
                    // The local results are published only after GetBasicUserInfo succeeds, so a
                    // half-finished attempt leaves the earlier session untouched.
                    synchronized (LOCK) {
                        isLogined = true;
                        mUserAccount = autoAccount.qq;
                        LoginManager.mUserSigInfo = mUserSigInfo;
                        LoginManager.mLoginUserSimpleInfo = mLoginUserSimpleInfo;
                    }
                    sendLoginSuccessBroadcast(context);
                    isDialogShowing = false;

                    long endTime = System.currentTimeMillis();
                    L.E("autoLogin,time:" + (endTime - startTime) + " " + autoAccount.qq);

                    OZUtils.postLoginReport(context, mUserAccount);

                    return true;
                }
            }
        }catch (Exception e) {
            L.E("autoLogin:"+e.toString());
        }

        // Reached when the request code is not success, GetBasicUserInfo fails, or any step
        // throws.
        isDialogShowing = false;
        return false;
    }
    
    public interface LoginUserListener {
        public void onLoginSuccess(String userAccount, String nickName, WUserSigInfo userSigInfo, WloginSimpleInfo loginSimpleInfo);
        public void onCanceled();
    }

    public interface LoginManagerListener {
        public void onLoginSuccess(String userAccount, String nickName, WUserSigInfo userSigInfo,
                                   WloginSimpleInfo loginSimpleInfo);
        public void onDialogDismiss();
        public void onCanceled();
    }

    /**
     * Produces text of the form {"uid":"…","lskey":"…","isLogined":true}, inserting the values
     * exactly as given.
     */
    public static String buildLoginInfoJson(String uid,String lskey,boolean isLogined) {
        String jsonData =
                "{\"uid\":\""+uid+"\"" +
                ",\"lskey\":\""+lskey+"\"" +
                ",\"isLogined\":"+isLogined+"}";
        return jsonData;
    }

    /**
     * Holding LOCK across all the reads gives a consistent snapshot; the nested getters lock it
     * again, which works because Java monitors are reentrant.
     */
    public static String getLoginData() {
        synchronized (LOCK) {
            String data = "" ;
            if (isLogined()){
                WUserSigInfo userSigInfo = getUserSigInfo();
                String qq = getUserAccount();
                // The lskey bytes are turned into a string with the platform default charset.
                String lsKey = new String(userSigInfo._lsKey);
                data = buildLoginInfoJson(qq,lsKey, true);
                L.E("getLoginData:"+qq);
            } else {
                data = buildLoginInfoJson("","", false);
                L.E("getLoginData:"+data);
            }
            return data;
        }
    }

    /**
     * Tells registered receivers that a login finished; autoLogin calls it, while dialog logins
     * report through the listener instead.
     */
    public static void sendLoginSuccessBroadcast(Context context) {
        L.E("sendLoginSuccessBroadcast");

        Intent intent =new Intent();
        intent.setAction(Config.LOGIN_SUCCESS_ACTION);
        context.sendBroadcast(intent);
    }

    public static void sendLogoutBroadcast(Context context) {
        L.E("sendLogoutBroadcast");

        Intent intent =new Intent();
        intent.setAction(Config.LOGOUT_ACTION);
        context.sendBroadcast(intent);
    }

    /**
     * Returns an empty string when the package cannot be looked up.
     */
    public static String getVersionName(Context context) {
        String versionName = "";
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        L.E("getVersionName:" + versionName);
        return versionName;
    }

    /**
     * Turns the version name into a number by replacing each dot with 0 and reading the result as
     * hexadecimal; for example "1.2.3" becomes "10203", which is 0x10203 = 66051.
     */
    public static int getVersionNameHex(Context context) {
        int hexVersionName = 0;
        try {
            String versionName = getVersionName(context);
            versionName = versionName.replace(".", "0");
            // A name that is not valid hex after the replacement, such as one containing letters
            // past f or an empty string, throws here, and the method returns 0.
            hexVersionName = Integer.valueOf(versionName, 16);
            L.E("getVersionNameHex:"+versionName);
        } catch (Exception e) {
            L.E("getVersionNameHex:"+e.toString());
            e.printStackTrace();
        }
        return hexVersionName;
    }
    

}
