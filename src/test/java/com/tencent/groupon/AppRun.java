/*
 * Brings up a fresh app state and drives it from tests. newProcess starts StubServer, resets the
 * app's static fields and records how long the report list is. launch, startApp and openMainTab
 * then build activities, and run and waitFor advance the paused main looper in 50 ms steps,
 * sleeping briefly in real time so the app's own threads can finish their work. Call newProcess
 * first in every test, because the other helpers rely on its clean statics and on reportMark.
 */
package com.tencent.groupon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.tencent.groupon.activity.GrouponNear;
import com.tencent.groupon.activity.MainTab;
import com.tencent.groupon.activity.WelcomeActivity;
import com.tencent.groupon.component.ModelWebActivity;
import com.tencent.groupon.utils.CityLocateUtils;
import com.tencent.groupon.utils.Config;
import com.tencent.groupon.utils.LocalDataUtils;
import com.tencent.groupon.utils.LoginManager;
import com.tencent.groupon.utils.TabUtils;
import com.tenpay.android.service.TenpayServiceHelper;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** Runs the app as a user would: from its launcher activity, against the stand-in server. */
public final class AppRun {
  /**
   * Size of StubServer's report list at newProcess, so awaitReport skips reports that earlier
   * tests left behind.
   */
  private static int reportMark;

  private AppRun() {
  }

  /** What a new process of the app starts from: the server up and the app's statics as loaded. */
  public static void newProcess() throws Exception {
    StubServer.start();
    reportMark = StubServer.reports().size();
    // LocalActivityManager launches the tabs through ActivityThread, which reads its system context.
    ReflectionHelpers.setField(ActivityThread.currentActivityThread(), "mSystemContext",
        app().getBaseContext());
    // Statics outlive activities within one JVM, so each is put back to its starting value; a tab
    // handler, login or cached map left by one test would otherwise leak into the next.
    TabUtils.clearTabs();
    TabUtils.setTabHandler(null);
    TabUtils.setCurTabIndex(0);
    LoginManager.logout();
    ReflectionHelpers.setStaticField(LoginManager.class, "isDialogShowing", false);
    ReflectionHelpers.setStaticField(LocalDataUtils.class, "mCacheDataMap", new HashMap<String, String>());
    Config.baseIp = null;
    Config.isLogToFile = false;
    CityLocateUtils.mLBSLocateCount = 0;
    CityLocateUtils.mLBSLocateFailCount = 0;
    GrouponNear.longitude = 0;
    GrouponNear.latitude = 0;
    TenpayServiceHelper.setAnswerPaid(false);
    TestShadows.TestGeocoder.addresses.clear();
  }

  public static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** Runs the main looper through ms of the app's time, while its threads work. */
  public static void run(long ms) {
    // Steps of 50 ms round ms up: run(100) idles twice for 100 ms, and run(120) idles three times
    // for 150 ms.
    for (long t = 0; t < ms; t += 50) {
      // The real-time sleep gives background threads a chance to post their results before the
      // looper runs them.
      sleep(5);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
  }

  /** Runs the main looper until what gives a value other than null or false. */
  public static <T> T waitFor(Supplier<T> what) {
    // Allows at most 1500 rounds of 50 ms of app time, 75 seconds in all, with about 15 seconds of
    // real sleep before the timeout.
    for (int i = 0; i < 1500; i++) {
      T value = what.get();
      // Comparing against Boolean.FALSE lets a Boolean supplier be polled until it turns true,
      // while any other non-null value ends the wait at once.
      if (value != null && !Boolean.FALSE.equals(value)) {
        return value;
      }
      sleep(10);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
    throw new AssertionError("timed out");
  }

  private static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /** Waits for a usage report, received since newProcess, that holds every one of parts. */
  public static void awaitReport(String... parts) {
    waitFor(() -> {
      List<String> reports = StubServer.reports();
      // An empty parts list matches any report, since allMatch on an empty stream is true.
      return reports.subList(reportMark, reports.size()).stream()
          .anyMatch(r -> Arrays.stream(parts).allMatch(r::contains));
    });
  }

  public static WelcomeActivity launch() {
    return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
  }

  /** The activity that a finished splash started. */
  public static Intent nextActivity(Activity activity) {
    return waitFor(() -> shadowOf(activity).getNextStartedActivity());
  }

  /** Launches the app, declines the first launch's shortcut prompt and opens MainTab with its tabs. */
  public static MainTab startApp() {
    return startAppController().get();
  }

  public static ActivityController<MainTab> startAppController() {
    WelcomeActivity welcome = launch();
    // The prompt appears only on a first launch, so it may be missing or already closed.
    AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
    if (prompt != null && prompt.isShowing()) {
      prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    }
    return openMainTab(nextActivity(welcome));
  }

  public static ActivityController<MainTab> openMainTab(Intent intent) {
    ActivityController<MainTab> main = Robolectric.buildActivity(MainTab.class, intent).setup();
    // Lets 100 ms of app time pass so work posted during setup runs before the caller inspects the
    // tabs.
    run(100);
    return main;
  }

  /** Clicks the tab at index and returns its activity. */
  public static ModelWebActivity tab(MainTab main, int index) {
    main.getTabHost().getTabWidget().getChildAt(index).performClick();
    run(100);
    // The cast assumes every tab hosts a ModelWebActivity; any other activity type would throw
    // ClassCastException.
    return (ModelWebActivity) main.getCurrentActivity();
  }

  /** The "mtuan" object that the page's WebView holds, as the page's script sees it. */
  public static ModelWebActivity.GrouponJavaScriptInterface mtuan(ModelWebActivity page) {
    return (ModelWebActivity.GrouponJavaScriptInterface) shadowOf(page.getCurWebView()).getJavascriptInterface("mtuan");
  }

  /** Types the account and password into the open login dialog and logs in. */
  public static void loginAs(String qq, String pwd) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    ((EditText) dialog.findViewById(R.id.qq)).setText(qq);
    ((EditText) dialog.findViewById(R.id.pwd)).setText(pwd);
    dialog.findViewById(R.id.btn_login).performClick();
    run(100);
  }

  public static AlertDialog latestAlert() {
    return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
  }

  /** The latest alert while it is open, else null. */
  public static AlertDialog openAlert() {
    AlertDialog dialog = latestAlert();
    // A dismissed dialog is still the latest one, so isShowing is what tells an open alert from a
    // closed one.
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  public static String message(AlertDialog dialog) {
    return shadowOf(dialog).getMessage().toString();
  }

  public static void click(AlertDialog dialog, int which) {
    dialog.getButton(which).performClick();
    run(50);
  }

  public static Intent lastBroadcast(String action) {
    Intent last = null;
    for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
      // Each match overwrites the previous one, so the result is the last matching broadcast, or
      // null if none was sent.
      if (action.equals(intent.getAction())) {
        last = intent;
      }
    }
    return last;
  }
}
