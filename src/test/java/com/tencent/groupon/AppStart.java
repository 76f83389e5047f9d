/*
 * Drives one launch and captures two screens. show draws the activity's decor view into a bitmap,
 * paints any open dialog centred over it, and gathers the text of every shown TextView depth
 * first. The PNG and the text go to files named after the step, and the text is also printed.
 */
package com.tencent.groupon;

import static com.tencent.groupon.AppRun.*;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.groupon.activity.MainTab;
import com.tencent.groupon.activity.WelcomeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, no test: opens the app from its launcher activity against the stand-in server, as a
 * user would, and writes what the screen shows to target/start: first the splash with the first
 * launch's shortcut prompt, then, the prompt declined, the tabs. Run by README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
  private static final File OUT = new File("target/start");

  @Test
  public void start() throws Exception {
    newProcess();
    OUT.mkdirs();
    WelcomeActivity welcome = launch();
    // Half a second of app time lets the splash draw and its prompt open before the first capture.
    run(500);
    Dialog prompt = ShadowDialog.getLatestDialog();
    show("1-welcome", welcome, prompt);
    // cancel closes the prompt without clicking a button; nextActivity then waits for whatever the
    // splash starts.
    prompt.cancel();
    MainTab main = openMainTab(nextActivity(welcome)).get();
    run(1000);
    show("2-main", main, ShadowDialog.getLatestDialog());
  }

  private static void show(String name, Activity activity, Dialog dialog) throws Exception {
    View window = activity.getWindow().getDecorView();
    // The bitmap takes the decor view's laid-out size, so the capture matches the window as
    // measured.
    Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    window.draw(canvas);
    StringBuilder texts = new StringBuilder();
    texts(window, texts);
    if (dialog != null && dialog.isShowing()) {
      View dialogWindow = dialog.getWindow().getDecorView();
      canvas.save();
      // These offsets centre the dialog: in a 480 by 800 window, a 400 by 300 dialog is drawn from
      // (40, 250).
      canvas.translate((window.getWidth() - dialogWindow.getWidth()) / 2f,
          (window.getHeight() - dialogWindow.getHeight()) / 2f);
      dialogWindow.draw(canvas);
      canvas.restore();
      texts.append("-- dialog --\n");
      texts(dialogWindow, texts);
    }
    try (FileOutputStream png = new FileOutputStream(new File(OUT, name + ".png"))) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
    }
    Files.write(new File(OUT, name + ".txt").toPath(), texts.toString().getBytes("UTF-8"));
    System.out.println("== " + name + " (" + new File(OUT, name + ".png") + ")\n" + texts);
  }

  private static void texts(View view, StringBuilder out) {
    // An invisible view is skipped together with its whole subtree, so hidden text stays out of
    // the dump.
    if (!view.isShown()) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      out.append(((TextView) view).getText()).append('\n');
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        texts(((ViewGroup) view).getChildAt(i), out);
      }
    }
  }
}
