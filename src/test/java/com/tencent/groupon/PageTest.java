/*
 * Tests ModelWebActivity's pages through what the app does in response to their WebViews: mtuan
 * bridge calls, WebChromeClient alerts and confirms, WebViewClient errors and link handling, the
 * options menu and the back key. Each page is a ViewFlipper of frames, and frameView looks inside
 * the frame that holds the current WebView. The last URL a WebView loaded, javascript: calls
 * included, shows what the app told a page. Tests start from newProcess and startApp, with today
 * as the current tab.
 */
package com.tencent.groupon;

import static com.tencent.groupon.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.tencent.groupon.activity.MainTab;
import com.tencent.groupon.component.ModelWebActivity;
import com.tencent.groupon.utils.Config;
import com.tencent.groupon.utils.LocalDataUtils;
import com.tencent.groupon.utils.LoginManager;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
  private MainTab main;
  private ModelWebActivity today;

  @Before
  public void setUp() throws Exception {
    newProcess();
    main = startApp();
    today = (ModelWebActivity) main.getCurrentActivity();
  }

  private static View frameView(ModelWebActivity page, int id) {
    // Searches only the current frame, since each pushed page carries its own title bar and
    // loading cover.
    return ((View) page.getCurWebView().getParent()).findViewById(id);
  }

  private static String text(ModelWebActivity page, int id) {
    return ((TextView) frameView(page, id)).getText().toString();
  }

  private static int frames(ModelWebActivity page) {
    // Each pushed page adds a child to body_flipper and back removes one, so the count is the
    // depth of the page stack.
    return ((ViewFlipper) page.findViewById(R.id.body_flipper)).getChildCount();
  }

  private static String lastUrl(WebView view) {
    return shadowOf(view).getLastLoadedUrl();
  }

  private static JsResult jsResult() throws Exception {
    // JsResult's constructor takes its hidden ResultReceiver interface; a proxy that returns null
    // for every call lets the app confirm or cancel with no effect.
    Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver");
    Object proxy = Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[] {receiver}, (p, m, a) -> null);
    return ReflectionHelpers.callConstructor(JsResult.class, ClassParameter.from(receiver, proxy));
  }

  private static void back(ModelWebActivity page) {
    page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    // 600 ms of app time lets the back handling finish before the test counts frames or looks for
    // the exit alert.
    run(600);
  }

  @Test
  public void animateToPushesAPageAndBackPopsItThenAsksToExit() {
    mtuan(today).animateTo("{\"targetUrl\":\"city.html\",\"title\":\"切换城市\"}");
    run(400);
    assertEquals(2, frames(today));
    assertEquals("切换城市", text(today, R.id.top_title));
    // animateTo resolves targetUrl against Config.HOST and appends a query string, so only the
    // prefix is compared.
    assertTrue(lastUrl(today.getCurWebView()).startsWith(Config.HOST + "city.html?"));

    back(today);
    assertEquals(1, frames(today));
    assertEquals("北京", text(today, R.id.top_title));

    // On the root page, back no longer pops; it asks whether to exit, and the positive button
    // finishes the activity.
    back(today);
    AlertDialog exit = openAlert();
    assertEquals(app().getString(R.string.exit_tips), message(exit));
    click(exit, AlertDialog.BUTTON_POSITIVE);
    assertTrue(today.isFinishing());
  }

  @Test
  public void theLoadingCoverHidesOnTheHideLoadingAlertAndTheBridgeShowsAndHidesIt() throws Exception {
    View cover = frameView(today, R.id.loading_view);
    assertEquals(View.VISIBLE, cover.getVisibility());
    WebView web = today.getCurWebView();
    // An alert whose message is "hideLoading" is taken as a signal, and it hides the loading
    // cover.
    shadowOf(web).getWebChromeClient().onJsAlert(web, Config.HOST + "index.html", "hideLoading", jsResult());
    run(100);
    assertEquals(View.GONE, cover.getVisibility());

    mtuan(today).showLoading();
    // run(50) before each check lets any work the bridge posts to the main thread run.
    run(50);
    assertEquals(View.VISIBLE, cover.getVisibility());
    mtuan(today).hideLoading();
    run(50);
    assertEquals(View.GONE, cover.getVisibility());
  }

  @Test
  public void alertsAndConfirmsShowAsDialogsAndTheNetworkErrorOffersARefresh() throws Exception {
    WebView web = today.getCurWebView();
    shadowOf(web).getWebChromeClient().onJsAlert(web, "", "已售完", jsResult());
    assertEquals("已售完", message(openAlert()));
    shadowOf(web).getWebChromeClient().onJsConfirm(web, "", "确定购买？", jsResult());
    assertEquals("确定购买？", message(openAlert()));
    // A confirm differs from an alert by showing a negative button.
    assertTrue(openAlert().getButton(AlertDialog.BUTTON_NEGATIVE).isShown());

    // "network_error" is another special message: the dialog's title becomes the network error
    // tip, and its negative button reloads the page.
    shadowOf(web).getWebChromeClient().onJsAlert(web, "", "network_error", jsResult());
    AlertDialog error = openAlert();
    assertEquals(app().getString(R.string.network_error_tips), shadowOf(error).getTitle().toString());
    int reloads = shadowOf(web).getReloadInvocations();
    click(error, AlertDialog.BUTTON_NEGATIVE);
    assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());
  }

  @Test
  public void aLoadErrorRetriesTwiceThenShowsTheRetryTipWhichReloads() {
    WebView web = today.getCurWebView();
    String failing = Config.HOST + "index.html";
    // Each round loads about:blank first, so the last URL changes only if the app reloads the
    // failing URL: rounds 0 and 1 show that retry, and round 2 does not.
    for (int i = 0; i < 3; i++) {
      web.loadUrl("about:blank");
      shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", failing);
      run(400);
      assertEquals(i < 2 ? failing : "about:blank", lastUrl(web));
    }
    TextView tips = (TextView) frameView(today, R.id.looding_tips);
    // After the third error the cover shows the retry tip and hides its loading image, and a tap
    // on the tip reloads the page.
    assertEquals(app().getString(R.string.network_error_retry_tips), tips.getText().toString());
    assertEquals(View.GONE, frameView(today, R.id.loading_img).getVisibility());
    int reloads = shadowOf(web).getReloadInvocations();
    tips.performClick();
    assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());
  }

  @Test
  public void linksOpenOutsideTheApp() {
    WebView web = today.getCurWebView();
    // Returning true keeps the link out of the WebView; the app opens it with an ACTION_VIEW
    // intent instead.
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://deals.example/d/1"));
    Intent view = shadowOf(today).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("http://deals.example/d/1", view.getDataString());

    // With checkActivities on, Robolectric throws for intents that no activity handles, so the
    // wtai link must still return true without an exception escaping.
    shadowOf(app()).checkActivities(true);
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "wtai://wp/mc;10086"));
  }

  private static RoboMenu openMenu(ModelWebActivity page) {
    RoboMenu menu = new RoboMenu(page);
    page.onCreateOptionsMenu(menu);
    // Both calls run, as they would on a device, so whatever onMenuOpened changes for the current
    // page is in place.
    page.onMenuOpened(0, menu);
    return menu;
  }

  private static String visibleItems(RoboMenu menu) {
    StringBuilder items = new StringBuilder();
    for (int i = 0; i < menu.size(); i++) {
      // Builds one digit per item in menu order, 1 when visible: "01101" hides the first and
      // fourth items.
      items.append(menu.getItem(i).isVisible() ? "1" : "0");
    }
    return items.toString();
  }

  @Test
  public void theMenuShowsItsItemsPerPage() {
    assertEquals("11111", visibleItems(openMenu(today)));
    LocalDataUtils.saveLocalData(app(), "mtw_viewmode", "1");
    // With mtw_viewmode set to "1", the first item's title becomes the no-picture mode text.
    assertEquals(app().getString(R.string.no_pic_mode), openMenu(today).getItem(0).getTitle());

    today.JumpNextPage(Config.HOST + "city.html", "切换城市");
    // A pushed page, the nearby tab and tab 3 each show a different subset of items.
    assertEquals("01101", visibleItems(openMenu(today)));
    assertEquals("11101", visibleItems(openMenu(tab(main, 1))));
    assertEquals("01001", visibleItems(openMenu(tab(main, 3))));
  }

  @Test
  public void theMenuItemsRefreshSwitchModeGoToTopSwitchCityAndExit() {
    RoboMenu menu = openMenu(today);
    int reloads = shadowOf(today.getCurWebView()).getReloadInvocations();
    today.onOptionsItemSelected(menu.findItem(R.id.refresh_menu_item));
    assertEquals(reloads + 1, shadowOf(today.getCurWebView()).getReloadInvocations());

    today.onOptionsItemSelected(menu.findItem(R.id.pic_text_menu_item));
    run(50);
    // The mode item tells the page by loading a javascript: URL: showImg when mtw_viewmode is
    // unset, hideImg once it is "1".
    assertEquals("javascript:JF.mtuanlist.showImg()", lastUrl(today.getCurWebView()));
    LocalDataUtils.saveLocalData(app(), "mtw_viewmode", "1");
    today.onOptionsItemSelected(menu.findItem(R.id.pic_text_menu_item));
    run(50);
    assertEquals("javascript:JF.mtuanlist.hideImg()", lastUrl(today.getCurWebView()));

    today.onOptionsItemSelected(menu.findItem(R.id.top_menu_item));
    // No run is needed here, because the gotoTop call is loaded at once.
    assertEquals("javascript:JF.mtuanbase.gotoTop()", lastUrl(today.getCurWebView()));

    today.onOptionsItemSelected(menu.findItem(R.id.switch_city_menu_item));
    run(400);
    assertEquals("切换城市", text(today, R.id.top_title));
    // Switching city pushes city.html without the query string that animateTo adds.
    assertEquals(Config.HOST + "city.html", lastUrl(today.getCurWebView()));

    today.onOptionsItemSelected(menu.findItem(R.id.exit_menu_item));
    assertTrue(today.isFinishing());
  }

  @Test
  public void refreshOnTheNearbyPageLocatesAgain() {
    ModelWebActivity near = tab(main, 1);
    // Opening the nearby tab without a position raises the locate error alert, which is dismissed
    // here.
    openAlert().dismiss();
    near.onOptionsItemSelected(openMenu(near).findItem(R.id.refresh_menu_item));
    run(50);
    // On the nearby page, refresh sends the relocate broadcast, and with no position placed the
    // tip still shows the failure text.
    assertNotNull(lastBroadcast("com.tencent.groupon.RELOCATE_POS.ACTION"));
    assertEquals("定位失败", ((TextView) near.findViewById(R.id.lbs_tip)).getText().toString());
  }

  @Test
  public void theCityButtonOpensTheCityPage() {
    frameView(today, R.id.top_city_switch_bt).performClick();
    run(400);
    assertEquals(2, frames(today));
    assertEquals(Config.HOST + "city.html", lastUrl(today.getCurWebView()));
  }

  @Test
  public void localDataPersistsOnlyForListedKeys() {
    ModelWebActivity.GrouponJavaScriptInterface mtuan = mtuan(today);
    // saveLocalData keeps every key for getLocalData, but only locationCity reaches the cache_data
    // preferences; draft stays in memory.
    mtuan.saveLocalData("locationCity", "广州");
    mtuan.saveLocalData("draft", "abc");
    assertEquals("abc", mtuan.getLocalData("draft"));
    assertEquals("广州", app().getSharedPreferences("cache_data", 0).getString("locationCity", ""));
    assertFalse(app().getSharedPreferences("cache_data", 0).contains("draft"));
    mtuan.saveLocalDataInCache("draft", "xyz");
    assertEquals("xyz", mtuan.getLocalDataInCache("draft"));
    // The location is the zero pair that newProcess put into GrouponNear.
    assertEquals("{\"longitude\":0.0,\"latitude\":0.0}", mtuan.getLocation());
    mtuan.showToast("已收藏");
    run(50);
    assertEquals("已收藏", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aCityChosenOnAPageReloadsTodayAndTellsTheSettingsPage() {
    ModelWebActivity settings = tab(main, 3);
    ModelWebActivity.GrouponJavaScriptInterface mtuan = mtuan(settings);
    mtuan.saveLocalData("locationCity", "广州");
    // The JSON names the tab, URL and title; today reloads with the new city and a query string,
    // and the page that made the call is told through onCityChanged.
    mtuan.switchTabAndLoadUrl("{\"tabIdx\":0,\"targetUrl\":\"index.html\",\"title\":\"广州\"}");
    run(100);
    assertEquals(0, main.getTabHost().getCurrentTab());
    assertEquals("广州", text(today, R.id.top_title));
    assertTrue(lastUrl(today.getCurWebView()).startsWith(Config.HOST + "index.html?"));
    assertEquals("javascript:JF.mtuancfg.onCityChanged()", lastUrl(settings.getCurWebView()));
  }

  @Test
  public void showLoginCallsThePageBackAndTheSettingsPageHearsOfIt() {
    ModelWebActivity settings = tab(main, 3);
    tab(main, 0);
    // While logged out, the login data has an empty uid and lskey and isLogined false.
    assertEquals("{\"uid\":\"\",\"lskey\":\"\",\"isLogined\":false}", mtuan(today).getLoginData());
    mtuan(today).showLogin("{\"cbk\":\"JF.onLogin\"}");
    run(50);
    loginAs("10001", "pass1001");
    String data = LoginManager.getLoginData();
    // The callback named in cbk gets the login data as a quoted string, while the settings page's
    // onLogined gets it as a bare object.
    assertEquals("javascript:JF.onLogin('" + data + "')", lastUrl(today.getCurWebView()));
    assertEquals("javascript:JF.mtuancfg.onLogined(" + data + ")", lastUrl(settings.getCurWebView()));
  }

  @Test
  public void logoutClearsAutoLoginAndCallsThePageBack() {
    ModelWebActivity settings = tab(main, 3);
    mtuan(settings).showLogin("{\"cbk\":\"JF.mtuancfg.onLogined\"}");
    run(50);
    loginAs("10001", "pass1001");
    assertTrue(LoginManager.isLogined());
    mtuan(settings).logout("{\"cbk\":\"JF.mtuancfg.onLogout\"}");
    run(50);
    assertFalse(LoginManager.isLogined());
    // Besides ending the login, the bridge's logout turns off auto-login on the saved account.
    assertFalse(LoginManager.getAccountsList(app()).get(0).isAutoLogin);
    assertNotNull(lastBroadcast("com.tencent.groupon.LOGOUT.ACTION"));
    // The callback runs with no argument.
    assertEquals("javascript:JF.mtuancfg.onLogout()", lastUrl(settings.getCurWebView()));
  }
}
