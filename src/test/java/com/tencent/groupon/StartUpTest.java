/*
 * Drives the app's start through WelcomeActivity. The first start asks about a shortcut, installs
 * the pages and the zip they came from, reads the tab list and opens MainTab. Later starts
 * download again only after the installed pages have changed. Offline, the app goes on after the
 * splash if the pages are complete, and otherwise shows an error that closes it. Every test begins
 * in a new process, so the first launch in a test is a first start.
 */
package com.tencent.groupon;

import static com.tencent.groupon.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.tencent.groupon.activity.MainTab;
import com.tencent.groupon.activity.WelcomeActivity;
import com.tencent.groupon.utils.JsUtils;
import com.tencent.groupon.utils.TabUtils;
import com.tencent.groupon.utils.UpdateUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
  @Before
  public void setUp() throws Exception {
    newProcess();
  }

  private static File page(String path) {
    // Maps a page path such as "js/lib.js" to the file the app installed for it, using the local
    // URL that JsUtils builds; the isFile checks depend on that URL being a plain path.
    return new File(JsUtils.buildLocalURL(app(), path));
  }

  @Test
  public void firstStartAsksForShortcutDownloadsThePagesAndOpensTheTabs() {
    WelcomeActivity welcome = launch();
    AlertDialog prompt = latestAlert();
    assertEquals(app().getString(R.string.createShortCut), message(prompt));
    // Accepting sends the launcher's INSTALL_SHORTCUT broadcast named QQ团购, and welcome then
    // starts MainTab.
    click(prompt, AlertDialog.BUTTON_POSITIVE);
    Intent shortcut = lastBroadcast("com.android.launcher.action.INSTALL_SHORTCUT");
    assertEquals("QQ团购", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

    Intent main = nextActivity(welcome);
    assertEquals(MainTab.class.getName(), main.getComponent().getClassName());
    assertTrue(page("index.html").isFile());
    assertTrue(page("js/lib.js").isFile());
    assertTrue(new File(app().getFilesDir(), "backup/page_new.zip").isFile());
    assertTrue(UpdateUtils.checkFileNum(app()));
    // Tab titles and URLs come from the downloaded pages: tab 0 is 今日团购 and tab 3 opens cfg.html.
    assertEquals("今日团购", TabUtils.getTabInfo(0).getTitle());
    assertEquals("cfg.html", TabUtils.getTabInfo(3).getUrl());
    awaitReport("\"installFlag\":1");
  }

  @Test
  public void aLaterStartDownloadsOnlyWhenThePagesDiffer() throws Exception {
    nextActivity(startWelcomeDecliningShortcut());
    // Changing only the content of index.html does not trigger a download on the next start, since
    // the "kept" text survives. Deleting nearby.html does trigger one, which restores that file
    // and replaces index.html as well.
    Files.write(page("index.html").toPath(), "kept".getBytes());
    nextActivity(launch());
    assertEquals("kept", new String(Files.readAllBytes(page("index.html").toPath())));

    assertTrue(page("nearby.html").delete());
    nextActivity(launch());
    assertTrue(page("nearby.html").isFile());
    assertNotEquals("kept", new String(Files.readAllBytes(page("index.html").toPath())));
  }

  private static WelcomeActivity startWelcomeDecliningShortcut() {
    WelcomeActivity welcome = launch();
    // Cancelling closes the shortcut question without pressing either button.
    latestAlert().cancel();
    return welcome;
  }

  @Test
  public void offlineWithCompletePagesGoesOnAfterTheSplash() {
    nextActivity(startWelcomeDecliningShortcut());
    offline();
    // With complete pages and no network, the app shows the network error toast but still moves on
    // to MainTab, no sooner than 1500 ms after the launch.
    long start = SystemClock.uptimeMillis();
    WelcomeActivity welcome = launch();
    assertEquals(app().getString(R.string.network_error_tips), ShadowToast.getTextOfLatestToast());
    nextActivity(welcome);
    assertTrue(SystemClock.uptimeMillis() - start >= 1500);
    assertEquals("我的团购", TabUtils.getTabInfo(2).getTitle());
  }

  @Test
  public void offlineWithoutPagesShowsTheNetworkErrorWhichClosesTheApp() {
    // Going offline before the first start means no pages exist. After 100 ms the network error
    // alert shows, and its positive button finishes WelcomeActivity.
    offline();
    WelcomeActivity welcome = startWelcomeDecliningShortcut();
    run(100);
    AlertDialog error = latestAlert();
    assertEquals(app().getString(R.string.network_error_tips), message(error));
    click(error, AlertDialog.BUTTON_POSITIVE);
    assertTrue(welcome.isFinishing());
  }

  @Test
  public void theFirstBackPressIsSwallowed() {
    WelcomeActivity welcome = launch();
    // onKeyDown returns true for the first back press, so the key is consumed and the activity
    // keeps running.
    assertTrue(welcome.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertFalse(welcome.isFinishing());
  }

  private static void offline() {
    ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(manager).setActiveNetworkInfo(null);
  }
}
