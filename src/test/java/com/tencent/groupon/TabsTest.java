/*
 * Tests MainTab's tab bar and the work it does at start and at exit. The four tabs take titles and
 * icons from the menu. Clicking the current tab again broadcasts TabToFirstPage and drops pushed
 * pages. TabUtils switches, hides and shows the bar, and start reports reach the server. Leaving
 * the app logs out, saves counts, deletes the web view database and exits the process with status
 * 0. Tab activities built without MainTab finish on their own.
 */
package com.tencent.groupon;

import static com.tencent.groupon.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.tencent.groupon.activity.GrouponMy;
import com.tencent.groupon.activity.GrouponSettings;
import com.tencent.groupon.activity.MainTab;
import com.tencent.groupon.component.ModelWebActivity;
import com.tencent.groupon.utils.Config;
import com.tencent.groupon.utils.LocalDataUtils;
import com.tencent.groupon.utils.LoginManager;
import com.tencent.groupon.utils.TabUtils;

import java.security.Permission;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {
  @Before
  public void setUp() throws Exception {
    newProcess();
  }

  private static TabWidget tabs(MainTab main) {
    return main.getTabHost().getTabWidget();
  }

  @Test
  public void fourTabsTitledFromTheMenuSwitchOnAClickAndDropPushedPagesOnASecond() {
    MainTab main = startApp();
    String[] titles = {"今日团购", "附近团购", "我的团购", "设置"};
    for (int i = 0; i < 4; i++) {
      assertEquals(titles[i], ((TextView) tabs(main).getChildAt(i).findViewById(R.id.tab_txt)).getText());
      assertNotNull(((ImageView) tabs(main).getChildAt(i).findViewById(R.id.tab_img)).getDrawable());
    }
    ModelWebActivity today = (ModelWebActivity) main.getCurrentActivity();
    // JumpNextPage pushes city.html as a second page into the tab's flipper, which then holds 2
    // children.
    today.JumpNextPage(Config.HOST + "city.html", "切换城市");
    ViewFlipper flipper = (ViewFlipper) today.findViewById(R.id.body_flipper);
    assertEquals(2, flipper.getChildCount());

    // Switching to tab 3 and back to 0 keeps the pushed page. Only a click on tab 0 while it is
    // already current sends the broadcast with tab_idx_flag 0 and leaves 1 child.
    tabs(main).getChildAt(3).performClick();
    assertEquals(3, main.getTabHost().getCurrentTab());
    tabs(main).getChildAt(0).performClick();
    assertEquals(0, main.getTabHost().getCurrentTab());
    assertEquals(2, flipper.getChildCount());
    tabs(main).getChildAt(0).performClick();
    run(50);
    Intent toFirst = lastBroadcast("com.tencent.groupon.TabToFirstPage.ACTION");
    assertEquals(0, toFirst.getIntExtra("tab_idx_flag", -1));
    assertEquals(1, flipper.getChildCount());
  }

  @Test
  public void tabUtilsSwitchesTheTabAndHidesAndShowsTheTabBar() {
    MainTab main = startApp();
    // Index 7 is past the 4 tabs and changes nothing, so tab 3 stays current. Each TabUtils call
    // is asserted only after run(50).
    TabUtils.switchToTab(3);
    TabUtils.switchToTab(7);
    run(50);
    assertEquals(3, main.getTabHost().getCurrentTab());
    TabUtils.hideTabHost();
    run(50);
    assertEquals(View.GONE, tabs(main).getVisibility());
    TabUtils.showTabHost();
    run(50);
    assertEquals(View.VISIBLE, tabs(main).getVisibility());
  }

  @Test
  public void theReportsOfAStartArrive() {
    // A stored nearbyCount of "3" and version 1.0.9 must both show up in the start reports. A
    // second report carries count "1".
    LocalDataUtils.saveLocalData(app(), "nearbyCount", "3");
    shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "1.0.9";
    startApp();
    awaitReport("\"appVersion\":\"1.0.9\"", "\"nearbyCount\":\"3\"");
    awaitReport("\"appVersion\":\"1.0.9\"", "\"count\":\"1\"");
  }

  @Test
  public void leavingTheAppLogsOutSavesTheCountsAndEnds() {
    // The controller is kept so the test can drive pause, stop and destroy, which is where MainTab
    // ends the process.
    ActivityController<MainTab> controller = startAppController();
    MainTab main = controller.get();
    // Tabs 1 and 2 are visited once each; after exit, nearbyCount and locateCount hold "1",
    // replacing any earlier value.
    tabs(main).getChildAt(1).performClick();
    run(50);
    tabs(main).getChildAt(2).performClick();
    run(50);
    loginAs("10001", "pass1001");
    assertTrue(LoginManager.isLogined());
    // Creates webview.db so the test can check that leaving the app deletes it.
    app().openOrCreateDatabase("webview.db", 0, null).close();
    SecurityManager before = System.getSecurityManager();
    int[] exitStatus = {-1};
    // This manager turns System.exit into a SecurityException and records the status, so the test
    // JVM keeps running. checkPermission allows everything so that no other check fails, including
    // the restore in the finally block.
    System.setSecurityManager(new SecurityManager() {
      @Override
      public void checkPermission(Permission perm) {
      }

      @Override
      public void checkExit(int status) {
        exitStatus[0] = status;
        throw new SecurityException("exit");
      }
    });
    try {
      controller.pause().stop().destroy();
      // Reached only if destroying MainTab never called System.exit.
      fail("MainTab did not end the process");
    } catch (SecurityException expected) {
    } finally {
      // The previous manager is restored even when fail throws, so later tests run without this
      // one.
      System.setSecurityManager(before);
    }
    assertEquals(0, exitStatus[0]);
    assertFalse(LoginManager.isLogined());
    assertEquals("1", app().getSharedPreferences("cache_data", 0).getString("nearbyCount", ""));
    assertEquals("1", app().getSharedPreferences("cache_data", 0).getString("locateCount", ""));
    assertFalse(app().getDatabasePath("webview.db").exists());
    assertEquals("", LocalDataUtils.getLocalData(app(), "draft"));
  }

  @Test
  public void aTabWithoutItsMenuEntryFinishesAndIsDestroyedCleanly() {
    // GrouponMy and GrouponSettings are built alone, outside MainTab. Each finishes during setup
    // and must then be destroyed without throwing.
    for (Class<? extends ModelWebActivity> tab : Arrays.asList(GrouponMy.class, GrouponSettings.class)) {
      ActivityController<? extends ModelWebActivity> controller = Robolectric.buildActivity(tab).setup();
      assertTrue(controller.get().isFinishing());
      controller.destroy();
    }
  }
}
