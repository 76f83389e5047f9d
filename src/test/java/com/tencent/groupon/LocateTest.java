/*
 * Tests the app's location handling. placeDevice gives Robolectric's LocationManager a last known
 * GPS fix and gives TestShadows' geocoder one address. The tests then read the today page's title
 * and city prompt, the nearby page's address tip and URL, and the counters and saved values in
 * CityLocateUtils, GrouponNear and LocalDataUtils. Each test starts from newProcess and startApp,
 * so the today tab is current and no position exists until placeDevice runs.
 */
package com.tencent.groupon;

import static com.tencent.groupon.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.tencent.groupon.activity.GrouponNear;
import com.tencent.groupon.activity.MainTab;
import com.tencent.groupon.component.ModelWebActivity;
import com.tencent.groupon.utils.Config;
import com.tencent.groupon.utils.CityLocateUtils;
import com.tencent.groupon.utils.LocalDataUtils;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocateTest {
  private MainTab main;

  @Before
  public void setUp() throws Exception {
    newProcess();
    main = startApp();
  }

  /** Gives the device a position in Shanghai and the geocoder its address. */
  private static void placeDevice() {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLongitude(121.5);
    location.setLatitude(31.2);
    LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    Address address = new Address(Locale.CHINA);
    // The nearby page's tip joins locality, sub-locality and thoroughfare in this order, as the
    // nearby tests assert.
    address.setLocality("上海市");
    address.setSubLocality("浦东新区");
    address.setThoroughfare("世纪大道");
    TestShadows.TestGeocoder.addresses.add(address);
  }

  private static String title(ModelWebActivity page) {
    return ((TextView) ((View) page.getCurWebView().getParent()).findViewById(R.id.top_title)).getText().toString();
  }

  private static String lbsTip(ModelWebActivity page) {
    return ((TextView) page.findViewById(R.id.lbs_tip)).getText().toString();
  }

  @Test
  public void todayLocatesTheCityAndSwitchesToItWhenAsked() {
    placeDevice();
    ModelWebActivity today = (ModelWebActivity) main.getCurrentActivity();
    assertEquals("北京", title(today));
    // Before any location is used, the title shows the default city; just over five seconds of app
    // time pass before the test expects the city prompt.
    run(5100);
    AlertDialog ask = latestAlert();
    // The prompt names the city without the trailing 市 that the geocoder's locality carries.
    assertEquals(app().getString(R.string.change_city_tips) + "上海", message(ask));
    awaitReport("\"city\":\"上海\"");

    // Switching to tab 3 first shows that accepting the prompt also brings MainTab back to tab 0
    // and reloads index.html there.
    tab(main, 3);
    click(ask, AlertDialog.BUTTON_POSITIVE);
    assertEquals("上海", CityLocateUtils.getLocateCity(app()));
    assertEquals(0, main.getTabHost().getCurrentTab());
    assertEquals("上海", title(today));
    assertEquals(Config.HOST + "index.html", shadowOf(today.getCurWebView()).getLastLoadedUrl());
  }

  @Test
  public void todayAsksNothingForTheSavedCityOrWithoutAPosition() {
    run(5100);
    assertNull(openAlert());
    // With no position, the attempt counts once as a failure and no prompt opens.
    assertEquals(1, CityLocateUtils.mLBSLocateFailCount);

    // The saved city equals the located one, so locating again must not ask to switch.
    CityLocateUtils.saveLocateCity(app(), "上海");
    placeDevice();
    ((ModelWebActivity) main.getCurrentActivity()).mCityLocation.locateCurCity();
    run(100);
    assertNull(openAlert());
  }

  @Test
  public void todayShowsTheTenpayTipOnceThatPackageIsAdded() {
    // A package-added broadcast for that package name; the tip toast shows when the today tab is
    // opened again.
    app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.tenpay.android.service")));
    run(100);
    tab(main, 3);
    tab(main, 0);
    assertEquals(app().getString(R.string.tenpay_install_success_tip), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void nearbyLocatesThePositionShowsTheAddressAndLoadsTheNearbyPage() {
    placeDevice();
    ModelWebActivity near = tab(main, 1);
    assertEquals("上海市浦东新区世纪大道", lbsTip(near));
    assertEquals("附近团购", title(near));
    assertEquals(Config.HOST + "nearby.html", shadowOf(near.getCurWebView()).getLastLoadedUrl());
    assertEquals(121.5, GrouponNear.longitude, 0);
    assertEquals("31.2", LocalDataUtils.getLocalData(app(), "latitude"));
    assertFalse(LocalDataUtils.getLocalData(app(), "saveTime").isEmpty());
  }

  @Test
  public void nearbyWithoutAPositionOffersToRetry() {
    ModelWebActivity near = tab(main, 1);
    AlertDialog failed = latestAlert();
    assertEquals(app().getString(R.string.title_locate_err), shadowOf(failed).getTitle().toString());
    assertEquals("定位失败", lbsTip(near));

    placeDevice();
    click(failed, AlertDialog.BUTTON_POSITIVE);
    assertEquals("上海市浦东新区世纪大道", lbsTip(near));
  }

  @Test
  public void nearbyKeepsAPositionSavedUnderTwoMinutesAgo() {
    // A save time of now lies inside the two-minute window, so the nearby tab uses this position
    // and opens no error alert, though its tip still shows the failure text.
    CityLocateUtils.saveLocatePosition(app(), "116.4", "39.9", "" + System.currentTimeMillis());
    ModelWebActivity near = tab(main, 1);
    assertNull(openAlert());
    assertEquals(116.4, GrouponNear.longitude, 0);
    assertEquals("定位失败", lbsTip(near));
    assertEquals(Config.HOST + "nearby.html", shadowOf(near.getCurWebView()).getLastLoadedUrl());

    // 130000 ms is two minutes and ten seconds, past the window, so locating again finds no
    // position and shows the alert.
    CityLocateUtils.saveLocatePosition(app(), "116.4", "39.9", "" + (System.currentTimeMillis() - 130000));
    near.mCityLocation.locateCurCity();
    run(100);
    assertTrue(latestAlert().isShowing());
  }

  @Test
  public void theRelocateBroadcastLocatesAgain() {
    ModelWebActivity near = tab(main, 1);
    latestAlert().dismiss();
    placeDevice();
    app().sendBroadcast(new Intent("com.tencent.groupon.RELOCATE_POS.ACTION"));
    run(100);
    assertEquals("上海市浦东新区世纪大道", lbsTip(near));
    // The counter, reset by newProcess, stands at 2 once the broadcast's attempt has run.
    assertEquals(2, CityLocateUtils.mLBSLocateCount);
  }
}
