package com.quatera.talkonlinepanel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start on this machine: Android is Robolectric here. It starts the stand-ins in stubs/,
 * launches the activity the merged manifest names for the launcher intent, prints the texts that
 * are visible on its screen and saves a screenshot as app/target/start/screen.png.
 * Run with: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
  @Test
  public void start() throws Exception {
    System.out.println("panel backend stand-in: " + stubs.PanelBackend.ensureStarted());
    System.out.println("sign-in and storage stand-in: " + stubs.CloudStub.ensureStarted());

    android.content.Context context = ApplicationProvider.getApplicationContext();
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
    // The first launcher match is taken. With none, get(0) throws.
    ResolveInfo info = context.getPackageManager().queryIntentActivities(launch, 0).get(0);
    @SuppressWarnings("unchecked")
    Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
    // The intent is made explicit so the activity is started with the launcher intent itself.
    launch.setClassName(context, info.activityInfo.name);

    Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
    // Runs work the activity posted during setup, so the printed texts are final.
    shadowOf(Looper.getMainLooper()).idle();
    View root = activity.getWindow().getDecorView();
    System.out.println("screen: " + launcher.getSimpleName());
    printTexts(root);

    // Sizes the view tree to the bitmap's 1080x1920 before drawing.
    root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 1080, 1920);
    // The class's NATIVE graphics mode is what makes draw() put real pixels into this bitmap.
    Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // Relative to the working directory.
    File out = new File("target/start/screen.png");
    out.getParentFile().mkdirs();
    try (FileOutputStream stream = new FileOutputStream(out)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
    }
    System.out.println("screenshot: " + out.getAbsolutePath());
  }

  private static void printTexts(View view) {
    // Skips GONE and INVISIBLE views together with their whole subtree.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView) {
      CharSequence text = ((TextView) view).getText();
      CharSequence hint = ((TextView) view).getHint();
      // A hint is printed only when the text is empty.
      if (text != null && text.length() > 0) {
        System.out.println("  text: " + text);
      } else if (hint != null && hint.length() > 0) {
        System.out.println("  hint: " + hint);
      }
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        printTexts(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
