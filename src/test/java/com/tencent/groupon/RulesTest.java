/*
 * Checks the rules kept by the app's static utilities, each in a new process. It covers how the
 * config file sets logging and the base URL, how network state is classified, when a Tenpay answer
 * counts as paid, how the tab list is parsed, and how saved accounts are read back. It also covers
 * the version name as a number, the count of page files and city name lookup. Each test sets its
 * input through Robolectric shadows, preferences or files, then asserts on the utility's return.
 */
package com.tencent.groupon;

import static com.tencent.groupon.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.tencent.groupon.utils.CityLocateUtils;
import com.tencent.groupon.utils.Config;
import com.tencent.groupon.utils.L;
import com.tencent.groupon.utils.LocalDataUtils;
import com.tencent.groupon.utils.LoginManager;
import com.tencent.groupon.utils.NetUtils;
import com.tencent.groupon.utils.TabUtils;
import com.tencent.groupon.utils.TenpayUtils;
import com.tencent.groupon.utils.UpdateUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  /**
   * Gives each test a new folder that JUnit deletes afterwards; only the page count test uses it.
   */
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  @Before
  public void setUp() throws Exception {
    newProcess();
  }

  @Test
  public void theConfigFileTurnsOnTheFileLogAndSetsTheBaseUrl() throws Exception {
    File sdcard = new File("/sdcard");
    // made is true only if this test created /sdcard, so the finally block removes the folder only
    // in that case.
    boolean made = sdcard.mkdirs();
    File cfg = new File(Config.CFG_FILE);
    File log = new File(Config.LOG_FILE);
    try {
      Files.write(cfg.toPath(), "1;http://deals.test".getBytes());
      assertEquals("http://deals.test/m/android/version.js", Config.getVersionJsURL());
      assertEquals("http://deals.test/public/oz.php", Config.getOZCgi());
      assertTrue(Config.isLogToFile);
      L.E("written to the log");
      // The log file is read only after L.release(), and the test expects the line to be in the
      // file by then.
      L.release();
      assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("written to the log"));

      // baseIp is cleared and the file now holds "0;" with no URL, so getUpdateURL is built on
      // DEF_BASE_URL instead.
      Config.baseIp = null;
      Files.write(cfg.toPath(), "0;".getBytes());
      assertEquals(Config.DEF_BASE_URL + "/m/android/page_new.zip", Config.getUpdateURL());
    } finally {
      cfg.delete();
      log.delete();
      if (made) {
        sdcard.delete();
      }
    }
  }

  @Test
  public void checkNetworkSaysNoNetworkMobileOrWeakWifi() {
    ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(connectivity).setActiveNetworkInfo(null);
    assertEquals(NetUtils.Error.noNetwork, NetUtils.checkNetwork(app()));

    shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, "MOBILE"));
    assertEquals(NetUtils.Warning.useMobile, NetUtils.checkNetwork(app()));

    shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, "WIFI"));
    WifiInfo wifi = ShadowWifiInfo.newInstance();
    shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    shadowOf(wifi).setRssi(-90);
    assertEquals(NetUtils.Warning.sickWiFiSignal, NetUtils.checkNetwork(app()));
    shadowOf(wifi).setRssi(-85);
    assertEquals("", NetUtils.checkNetwork(app()));
  }

  /**
   * Builds a connected NetworkInfo of the given type. ShadowNetworkInfo.newInstance takes no type
   * name, so mTypeName is set by reflection.
   */
  private static NetworkInfo network(int type, String typeName) {
    NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
        NetworkInfo.State.CONNECTED);
    ReflectionHelpers.setField(info, "mTypeName", typeName);
    return info;
  }

  @Test
  public void tenpayResultIsPaidOnlyWhenStatusAndPayResultAreZero() {
    assertTrue(TenpayUtils.checkTenpayResult("{\"statusCode\":\" 0 \",\"info\":\"\",\"result\":\"a%3D1%26pay_result%3D0\"}"));
    assertFalse(TenpayUtils.checkTenpayResult("{\"statusCode\":\"1\",\"info\":\"\",\"result\":\"pay_result=0\"}"));
    assertFalse(TenpayUtils.checkTenpayResult("{\"statusCode\":\"0\",\"info\":\"\",\"result\":\"pay_result=-1\"}"));
    assertFalse(TenpayUtils.checkTenpayResult("{\"statusCode\":\"0\",\"info\":\"\",\"result\":\"pay_result\"}"));
    assertFalse(TenpayUtils.checkTenpayResult("{\"statusCode\":\"0\",\"result\":\"pay_result=0\"}"));
    assertFalse(TenpayUtils.checkTenpayResult("not json"));
  }

  @Test
  public void aTabListThatBreaksPartwayKeepsTheTabsBeforeIt() {
    assertFalse(TabUtils.parseTabInfo(""));
    assertFalse(TabUtils.parseTabInfo("{\"bottom\":[{\"name\":\"A\",\"url\":\"a.html\",\"icon\":\"\"},{\"name\":\"B\"}]}"));
    assertEquals(1, TabUtils.getTabNum());
    assertTrue(TabUtils.isFirstPage("A"));
    assertFalse(TabUtils.isFirstPage("B"));
    assertNull(TabUtils.getTabInfo(1));
  }

  @Test
  public void savedAccountsSurviveARoundTripAndABadEntryIsSkipped() {
    ArrayList<LoginManager.Account> accounts = new ArrayList<>();
    accounts.add(new LoginManager.Account("10001", "ab12", true, true));
    accounts.add(new LoginManager.Account("10002", "", false, false));
    LoginManager.saveAccountsList(app(), accounts);
    ArrayList<LoginManager.Account> read = LoginManager.getAccountsList(app());
    assertEquals(accounts, read);
    assertEquals("ab12", read.get(0).pwdSig);
    assertTrue(read.get(0).isAutoLogin);
    assertFalse(read.get(1).isSavePwd);

    LocalDataUtils.saveLocalData(app(), "accounts_list", "[{\"qq\":\"1\"},{\"qq\":\"2\",\"pwd\":\"\",\"isSavePwd\":false,\"isAutoLogin\":true}]",
        "accounts_data");
    read = LoginManager.getAccountsList(app());
    assertEquals(1, read.size());
    assertEquals("2", read.get(0).qq);
    LocalDataUtils.saveLocalData(app(), "accounts_list", "broken", "accounts_data");
    assertTrue(LoginManager.getAccountsList(app()).isEmpty());
  }

  @Test
  public void theVersionNameIsReadAsHexWithDotsAsZeros() {
    shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "1.2.3";
    assertEquals(0x10203, LoginManager.getVersionNameHex(app()));
    shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "1.x";
    assertEquals(0, LoginManager.getVersionNameHex(app()));
  }

  @Test
  public void thePageCountCountsFilesInEveryFolderButNotTheFolders() throws Exception {
    File page = temp.newFolder("page");
    new File(page, "js/sub").mkdirs();
    new File(page, "empty").mkdirs();
    for (String name : new String[] {"a.html", "b.html", "js/lib.js", "js/sub/c.js"}) {
      new File(page, name).createNewFile();
    }
    assertEquals(4, UpdateUtils.getFileNum(page.getPath()));
    assertEquals(0, UpdateUtils.getFileNum(new File(page, "none").getPath()));
  }

  @Test
  public void aCityMissingFromTheCityMapGivesNoName() throws Exception {
    File js = new File(app().getFilesDir(), "page/js");
    js.mkdirs();
    Files.write(new File(js, "citymap.js").toPath(), "{\"北京市\":\"北京\"}".getBytes("UTF-8"));
    assertEquals("北京", CityLocateUtils.normalizeCityName("北京市", app()));
    assertEquals("", CityLocateUtils.normalizeCityName("纽约", app()));
    assertEquals("", CityLocateUtils.normalizeCityName(null, app()));
  }
}
