/*
 * Tests the update check that runs when the app starts. The app claims version 0.9.0, and
 * StubServer's update file names a newer version and its intro. An update dialog titled 升级提示
 * appears. Accepting downloads StubServer's apk into the files folder and opens the package
 * installer on it. Tests replace StubServer's static updateFile or apkFile, and tearDown puts both
 * back.
 */
package com.tencent.groupon;

import static com.tencent.groupon.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.tencent.groupon.activity.MainTab;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  /**
   * Captured at construction so tearDown can restore StubServer's default update file after a test
   * replaces it.
   */
  private final File upappFile = StubServer.updateFile;

  @Before
  public void setUp() throws Exception {
    newProcess();
    shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "0.9.0";
  }

  @After
  public void tearDown() {
    StubServer.updateFile = upappFile;
    StubServer.apkFile = new File("stubs/server/app.apk");
  }

  private AlertDialog updateDialog() {
    // The lambda gives null until a showing dialog titled 升级提示 exists, so waitFor yields the
    // update dialog once it has appeared.
    return waitFor(() -> {
      AlertDialog dialog = latestAlert();
      return dialog != null && dialog.isShowing() && "升级提示".equals(shadowOf(dialog).getTitle().toString())
          ? dialog : null;
    });
  }

  @Test
  public void anOlderVersionIsAskedAndDownloadsTheApkIntoTheInstaller() throws Exception {
    // External storage is reported as mounted, yet the downloaded apk is still expected in the
    // app's files folder.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    MainTab main = startApp();
    AlertDialog ask = updateDialog();
    assertTrue(message(ask).startsWith("发现新版本: v1.0.0\n修复了一些问题"));
    click(ask, AlertDialog.BUTTON_POSITIVE);

    Intent install = nextActivity(main);
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    // The installer's file must sit directly in getFilesDir and match the server's apk byte for
    // byte.
    assertEquals(app().getFilesDir(), new File(install.getData().getPath()).getParentFile());
    assertArrayEquals(Files.readAllBytes(StubServer.apkFile.toPath()),
        Files.readAllBytes(new File(install.getData().getPath()).toPath()));
  }

  @Test
  public void versionsCompareByTheNumberOfEachPart() throws Exception {
    File newer = File.createTempFile("upapp", ".txt");
    // 1.10.0 is newer than 1.9.0 because the parts are compared as numbers: 10 > 9. Compared as
    // text, "1.10.0" would sort below "1.9.0".
    Files.write(newer.toPath(), "verName=1.10.0\nintro=x\nforceUpgrade=false\n".getBytes());
    StubServer.updateFile = newer;
    shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "1.9.0";
    startApp();
    assertTrue(message(updateDialog()).startsWith("发现新版本: v1.10.0"));
  }

  @Test
  public void aForcedUpdateShowsTheForcedDialog() throws Exception {
    File forced = File.createTempFile("upapp", ".txt");
    // With forceUpgrade=true, the dialog shows a fixed message instead of the intro and hides the
    // negative button, so the update cannot be declined.
    Files.write(forced.toPath(), "verName=1.0.0\nintro=x\nforceUpgrade=true\n".getBytes());
    StubServer.updateFile = forced;
    startApp();
    AlertDialog dialog = updateDialog();
    assertEquals("发现新版本，该版本解决了一些重大BUG，需要强制更新", message(dialog));
    assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
  }

  @Test
  public void aFailedDownloadSaysSo() {
    // This apk path does not exist, so the download fails after the update is accepted, and the
    // test waits for the failure alert.
    StubServer.apkFile = new File("stubs/server/missing.apk");
    startApp();
    click(updateDialog(), AlertDialog.BUTTON_POSITIVE);
    AlertDialog failed = waitFor(() -> {
      AlertDialog dialog = latestAlert();
      return dialog.isShowing() && message(dialog).equals("下载安装文件异常，请稍后重试") ? dialog : null;
    });
    assertNotNull(failed);
  }

  @Test
  public void theSameVersionAsksNothing() {
    shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "1.0.0";
    startApp();
    // Waits 2000 ms so the check can finish. Then either no dialog exists or the latest one is
    // hidden or not the update dialog.
    run(2000);
    AlertDialog dialog = latestAlert();
    assertTrue(dialog == null || !dialog.isShowing() || !"升级提示".equals(shadowOf(dialog).getTitle().toString()));
  }
}
