/*
 * Tests the Tenpay payment path that a page starts through the first tab's JavaScript bridge.
 * Malformed ids give the token error alert. Without Tenpay installed, the alert offers its market
 * page. With Tenpay installed, an account alert leads on to Tenpay with the pay info, and only a
 * paid answer broadcasts success, moves to tab 2 and reloads its order list. setUp gives every
 * test a new process and keeps the first tab's activity as today.
 */
package com.tencent.groupon;

import static com.tencent.groupon.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.tencent.groupon.activity.MainTab;
import com.tencent.groupon.component.ModelWebActivity;
import com.tencent.groupon.utils.Config;
import com.tenpay.android.service.TenpayServiceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
  /**
   * TOKEN has 32 characters and BARGAINOR 10 digits, a pair the app accepts; the first test shows
   * that a 5-character token or a 2-digit merchant id is refused.
   */
  private static final String TOKEN = "0123456789abcdef0123456789abcdef";
  private static final String BARGAINOR = "1200000001";
  private MainTab main;
  private ModelWebActivity today;

  @Before
  public void setUp() throws Exception {
    newProcess();
    main = startApp();
    // The cast holds because the first tab shows a ModelWebActivity; tab 0 is current at start, as
    // the unpaid test asserts.
    today = (ModelWebActivity) main.getCurrentActivity();
  }

  /**
   * Registers a bare PackageInfo under Tenpay's package name with Robolectric's package manager,
   * so the app finds Tenpay installed; tests that skip this get the install prompt instead.
   */
  private static void installTenpay() {
    PackageInfo tenpay = new PackageInfo();
    tenpay.packageName = TenpayServiceHelper.PACKAGE_NAME;
    shadowOf(app().getPackageManager()).installPackage(tenpay);
  }

  /** Calls showTenPay as a page does: from the WebView's bridge thread, not the main thread. */
  private void pay(String tokenId, String bargainorId) throws InterruptedException {
    ModelWebActivity.GrouponJavaScriptInterface mtuan = mtuan(today);
    Thread bridge = new Thread(() -> mtuan.showTenPay(tokenId, bargainorId));
    bridge.start();
    // Joining makes sure showTenPay has returned on the other thread before run(50) and the
    // assertions look for the alert it caused.
    bridge.join();
    run(50);
  }

  @Test
  public void aShortTokenOrMerchantIdGivesTheTokenError() throws Exception {
    pay("short", BARGAINOR);
    assertEquals(app().getString(R.string.token_id_err_tips), message(openAlert()));
    // The first alert is dismissed so that the one checked next belongs to the second call.
    openAlert().dismiss();
    pay(TOKEN, "12");
    assertEquals(app().getString(R.string.token_id_err_tips), message(openAlert()));
  }

  @Test
  public void withoutTenpayThePromptOpensItsInstall() throws Exception {
    pay(TOKEN, BARGAINOR);
    AlertDialog prompt = openAlert();
    assertEquals(app().getString(R.string.install_tenpay_tips), message(prompt));
    // The positive button starts a view of the market link for Tenpay's package, read back as the
    // next started activity.
    click(prompt, AlertDialog.BUTTON_POSITIVE);
    Intent install = shadowOf(today).getNextStartedActivity();
    assertEquals("market://details?id=com.tenpay.android.service", install.getDataString());
  }

  @Test
  public void anUnpaidAnswerChangesNothing() throws Exception {
    installTenpay();
    pay(TOKEN, BARGAINOR);
    AlertDialog account = openAlert();
    assertTrue(message(account).startsWith("当前帐号为:"));
    // Pressing this button hands the pay info to Tenpay. setAnswerPaid was not called here, so no
    // success broadcast follows and tab 0 stays current.
    click(account, AlertDialog.BUTTON_POSITIVE);
    assertEquals(BARGAINOR, TenpayServiceHelper.lastPayInfo().get("bargainor_id"));
    assertEquals(TOKEN, TenpayServiceHelper.lastPayInfo().get("token_id"));
    assertNull(lastBroadcast("com.tencent.groupon.TENPAY_SUCCESS.ACTION"));
    assertEquals(0, main.getTabHost().getCurrentTab());
  }

  @Test
  public void aPaidOrderOpensMyTabWithItsOrdersReloaded() throws Exception {
    // Tab 2 is opened once to get its activity, the user logs in, tab 0 comes back, and tab 2's
    // web view is blanked, so the last assertion can only pass if the paid answer loads ilist.html
    // again.
    ModelWebActivity my = tab(main, 2);
    loginAs("10001", "pass1001");
    tab(main, 0);
    my.getCurWebView().loadUrl("about:blank");

    installTenpay();
    TenpayServiceHelper.setAnswerPaid(true);
    pay(TOKEN, BARGAINOR);
    AlertDialog account = openAlert();
    assertTrue(message(account).contains("10001"));
    // Both buttons of the account alert go on to Tenpay: the unpaid test presses the positive one,
    // this test the negative one, and both record the pay info.
    click(account, AlertDialog.BUTTON_NEGATIVE);
    run(100);
    assertEquals(BARGAINOR, TenpayServiceHelper.lastPayInfo().get("bargainor_id"));
    assertNotNull(lastBroadcast("com.tencent.groupon.TENPAY_SUCCESS.ACTION"));
    assertEquals(2, main.getTabHost().getCurrentTab());
    assertEquals(Config.HOST + "ilist.html",
        shadowOf(my.getCurWebView()).getLastLoadedUrl());
  }
}
