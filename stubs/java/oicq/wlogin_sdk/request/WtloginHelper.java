// Stand-in for the QQ sign-in SDK (oicq.wlogin_sdk): a plain sign-in service over the accounts
// listed in stubs/wlogin/accounts.txt. Each result is returned and also handed to the matching
// On... callback, on the caller's thread.
package oicq.wlogin_sdk.request;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

import oicq.wlogin_sdk.tools.util;

public class WtloginHelper {
  public static final String ACCOUNTS_FILE = "stubs/wlogin/accounts.txt";
  private static final int E_NO_PICTURE = -1;

  private String lastErrMsg = "";
  /** The account that must answer a verify code before it is signed in. */
  private String pendingAccount;
  /** The stand-in signs in by account alone; the device and app version change nothing. */
  public void SetIMEI(byte[] imei) {
  }

  public void SetAppClientVersion(int version) {
  }

  /** An empty password signs in with the password signature held in userSigInfo. */
  public int GetStWithPasswd(String account, long appid, String passwd, WUserSigInfo userSigInfo,
      int flag) {
    int ret;
    try {
      String[] entry = findAccount(account);
      boolean ok = entry != null && (passwd.isEmpty()
          ? Arrays.equals(userSigInfo._userPasswdSig, signature(entry)) : passwd.equals(entry[1]));
      if (!ok) {
        lastErrMsg = entry == null ? "帐号不存在" : "密码错误";
        ret = util.S_PWD_WRONG;
      } else if (!entry[3].isEmpty()) {
        pendingAccount = account;
        lastErrMsg = "请输入验证码";
        ret = util.S_GET_IMAGE;
      } else {
        ret = signIn(entry, userSigInfo);
      }
    } catch (Exception e) {
      OnException(e);
      return util.E_NO_RET;
    }
    OnGetStWithPasswd(account, appid, "", userSigInfo, ret);
    return ret;
  }

  public int CheckPictureAndGetSt(String account, byte[] code, WUserSigInfo userSigInfo, int flag) {
    int ret;
    try {
      String[] entry = findAccount(account);
      if (entry != null && account.equals(pendingAccount)
          && entry[3].equalsIgnoreCase(new String(code, StandardCharsets.UTF_8))) {
        pendingAccount = null;
        ret = signIn(entry, userSigInfo);
      } else {
        lastErrMsg = "验证码错误";
        ret = util.S_GET_IMAGE;
      }
    } catch (Exception e) {
      OnException(e);
      return util.E_NO_RET;
    }
    OnCheckPictureAndGetSt(account, code, userSigInfo, ret);
    return ret;
  }

  public int RefreshPictureData(String account, int flag) {
    byte[] picture = GetPictureData(pendingAccount);
    int ret = picture == null ? E_NO_PICTURE : util.S_SUCCESS;
    lastErrMsg = picture == null ? "没有需要输入的验证码" : "";
    OnRefreshPictureData(pendingAccount, picture, ret);
    return ret;
  }

  /** A small PNG that shows the verify code the pending account must type. */
  public byte[] GetPictureData(String account) {
    String[] entry;
    try {
      entry = findAccount(account);
    } catch (IOException e) {
      return null;
    }
    if (entry == null || !account.equals(pendingAccount)) {
      return null;
    }
    Bitmap bitmap = Bitmap.createBitmap(80, 30, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.LTGRAY);
    Paint paint = new Paint();
    paint.setColor(Color.BLACK);
    paint.setTextSize(20);
    new Canvas(bitmap).drawText(entry[3], 8, 22, paint);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    return out.toByteArray();
  }

  public boolean GetBasicUserInfo(String account, WloginSimpleInfo info) {
    try {
      String[] entry = findAccount(account);
      if (entry != null) {
        info._nick = entry[2].getBytes(StandardCharsets.UTF_8);
        return true;
      }
    } catch (IOException e) {
      lastErrMsg = e.toString();
    }
    return false;
  }

  public boolean IsNeedLoginWithPasswd(String account, long appid) {
    return true;
  }

  public String GetLastErrMsg() {
    return lastErrMsg;
  }

  public void OnGetStWithPasswd(String account, long appid, String iuin, WUserSigInfo userSigInfo,
      int errCode) {
  }

  public void OnGetStWithoutPasswd(String account, long appid, long subAppid,
      WUserSigInfo userSigInfo, int errCode) {
  }

  public void OnCheckPictureAndGetSt(String account, byte[] imageData, WUserSigInfo userSigInfo,
      int errCode) {
  }

  public void OnRefreshPictureData(String account, byte[] imageData, int errCode) {
  }

  public void OnException(Exception e) {
  }

  private int signIn(String[] entry, WUserSigInfo userSigInfo) throws Exception {
    userSigInfo._userPasswdSig = signature(entry);
    userSigInfo._lsKey = UUID.randomUUID().toString().replace("-", "").getBytes(StandardCharsets.UTF_8);
    lastErrMsg = "";
    return util.S_SUCCESS;
  }

  /** The password signature of an account: the same for the same number and password. */
  private static byte[] signature(String[] entry) throws Exception {
    return MessageDigest.getInstance("SHA-256")
        .digest((entry[0] + ":" + entry[1]).getBytes(StandardCharsets.UTF_8));
  }

  /** Lines "qq;password;nickname;verify code", the code empty when none is asked. */
  private static String[] findAccount(String account) throws IOException {
    for (String line : Files.readAllLines(Paths.get(ACCOUNTS_FILE), StandardCharsets.UTF_8)) {
      String[] entry = line.split(";", -1);
      if (!line.startsWith("#") && entry.length == 4 && entry[0].equals(account)) {
        return entry;
      }
    }
    return null;
  }
}
