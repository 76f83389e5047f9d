/*
 * Tests LoginManager through its dialog. Opening the My tab, at index 2, shows the login dialog;
 * the tests fill its fields, click, and then check LoginManager's statics, the saved account list,
 * broadcasts, toasts and StubServer's reports. StubServer accepts 10001 with pass1001, and asks
 * 10002 with pass1002 for a verify code first. Every test begins with newProcess and startApp, so
 * nobody is logged in and the today tab is current.
 */
package com.tencent.groupon;

import static com.tencent.groupon.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.tencent.groupon.activity.GrouponMy;
import com.tencent.groupon.activity.MainTab;
import com.tencent.groupon.component.ModelWebActivity;
import com.tencent.groupon.utils.Config;
import com.tencent.groupon.utils.LoginManager;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
  private MainTab main;

  @Before
  public void setUp() throws Exception {
    newProcess();
    main = startApp();
  }

  /** Clicks the My tab, which asks for a login, and returns the login dialog. */
  private Dialog openMyTab() {
    main.getTabHost().getTabWidget().getChildAt(2).performClick();
    run(100);
    return ShadowDialog.getLatestDialog();
  }

  private static EditText field(Dialog dialog, int id) {
    return (EditText) dialog.findViewById(id);
  }

  private static void login(Dialog dialog, String qq, String pwd) {
    field(dialog, R.id.qq).setText(qq);
    field(dialog, R.id.pwd).setText(pwd);
    dialog.findViewById(R.id.btn_login).performClick();
    run(100);
  }

  private String myPage() {
    // Reads the tab activity kept under the id "tab3", which the first test expects to show
    // ilist.html after login.
    return shadowOf(((ModelWebActivity) main.getLocalActivityManager().getActivity("tab3")).getCurWebView())
        .getLastLoadedUrl();
  }

  @Test
  public void theMyTabAsksForALoginAndShowsTheOrdersAfterIt() {
    Dialog dialog = openMyTab();
    assertTrue(dialog.isShowing());
    ((CheckBox) dialog.findViewById(R.id.auto_login_chk)).setChecked(true);
    // With auto-login ticked, the saved account below has the saved-password flag set as well.
    login(dialog, "10001", "pass1001");

    assertFalse(dialog.isShowing());
    assertTrue(LoginManager.isLogined());
    assertEquals("10001", LoginManager.getUserAccount());
    assertNotNull(lastBroadcast("com.tencent.groupon.LOGIN_SUCCESS.ACTION"));
    // The login data is a JSON object that opens with the uid and an lskey.
    assertTrue(LoginManager.getLoginData().startsWith("{\"uid\":\"10001\",\"lskey\":\""));
    ArrayList<LoginManager.Account> saved = LoginManager.getAccountsList(app());
    assertEquals(1, saved.size());
    // The stored pwdSig is what a later login from this saved account uses, as the prefill test
    // shows.
    assertTrue(saved.get(0).isAutoLogin && saved.get(0).isSavePwd && !saved.get(0).pwdSig.isEmpty());
    assertEquals(Config.HOST + "ilist.html", myPage());
    awaitReport("\"qq\":\"10001\"");
  }

  @Test
  public void cancellingTheLoginGoesBackToTodaysDeals() {
    openMyTab().findViewById(R.id.btn_cancel).performClick();
    run(100);
    assertEquals(0, main.getTabHost().getCurrentTab());
    assertFalse(LoginManager.isLogined());
  }

  @Test
  public void emptyFieldsAndAWrongPasswordSaySo() {
    Dialog dialog = openMyTab();
    // The checks run in order: an empty account is reported first, then an empty password, then a
    // wrong one, each as a toast.
    login(dialog, "", "");
    assertEquals(app().getString(R.string.input_qq_tips), ShadowToast.getTextOfLatestToast());
    login(dialog, "10001", "");
    assertEquals(app().getString(R.string.input_pwd_tips), ShadowToast.getTextOfLatestToast());
    login(dialog, "10001", "wrong");
    assertEquals(app().getString(R.string.pwd_err_tips), ShadowToast.getTextOfLatestToast());
    // A wrong password clears the password field but keeps the dialog open for another try.
    assertEquals("", field(dialog, R.id.pwd).getText().toString());
    assertTrue(dialog.isShowing());
    assertFalse(LoginManager.isLogined());
  }

  @Test
  public void anAccountThatMustAnswerAVerifyCodeLogsInAfterIt() {
    Dialog dialog = openMyTab();
    login(dialog, "10002", "pass1002");
    EditText code = field(dialog, R.id.verify_code);
    assertEquals(View.VISIBLE, code.getVisibility());
    assertEquals(View.VISIBLE, dialog.findViewById(R.id.verify_code_img).getVisibility());
    // Once a code is asked for, the code field and its image appear and the account field is
    // disabled.
    assertFalse(field(dialog, R.id.qq).isEnabled());
    dialog.findViewById(R.id.btn_login).performClick();
    // No run follows the click, so the missing-code toast comes straight from the click handler.
    assertEquals(app().getString(R.string.input_verify_code_tips), ShadowToast.getTextOfLatestToast());
    assertFalse(LoginManager.isLogined());

    code.setText("abcd");
    dialog.findViewById(R.id.btn_login).performClick();
    run(100);
    assertTrue(LoginManager.isLogined());
    assertEquals("10002", LoginManager.getUserAccount());
    assertFalse(dialog.isShowing());
  }

  @Test
  public void theSavedAccountIsPrefilledAndLogsInWithItsSignature() {
    login(openMyTab(), "10001", "pass1001");
    LoginManager.logout();
    // After logout and its broadcast, a new login dialog is showing, prefilled from the saved
    // account.
    LoginManager.sendLogoutBroadcast(app());
    run(100);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals("10001", field(dialog, R.id.qq).getText().toString());
    CheckBox savePwd = (CheckBox) dialog.findViewById(R.id.save_pwd_chk);
    CheckBox autoLogin = (CheckBox) dialog.findViewById(R.id.auto_login_chk);
    assertTrue(savePwd.isChecked());
    autoLogin.setChecked(true);
    // The two boxes are linked: clearing save-password clears auto-login, and ticking auto-login
    // ticks save-password again.
    savePwd.setChecked(false);
    assertFalse(autoLogin.isChecked());
    autoLogin.setChecked(true);
    assertTrue(savePwd.isChecked());

    dialog.findViewById(R.id.btn_login).performClick();
    run(100);
    assertTrue(LoginManager.isLogined());
    assertTrue(LoginManager.getAccountsList(app()).get(0).isAutoLogin);
  }

  @Test
  public void onlyOneLoginDialogOpensAtATime() {
    openMyTab();
    LoginManager.showLoginWindow(main, null);
    run(100);
    // Counts the dialogs still showing, so the second showLoginWindow call must not add one.
    assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()).count());
  }

  @Test
  public void theNextStartLogsTheSavedAccountInByItself() {
    Dialog dialog = openMyTab();
    ((CheckBox) dialog.findViewById(R.id.auto_login_chk)).setChecked(true);
    login(dialog, "10001", "pass1001");
    assertTrue(LoginManager.isLogined());

    LoginManager.logout();
    // logout here clears only the current login, not the saved auto-login account, so a new
    // startApp logs in by itself; waitFor allows for that login finishing asynchronously.
    main = startApp();
    assertTrue(waitFor(LoginManager::isLogined));
    assertEquals("10001", LoginManager.getUserAccount());
    assertNotNull(lastBroadcast("com.tencent.groupon.LOGIN_SUCCESS.ACTION"));
  }
}
