/*
 * Drives the real app start under Robolectric. It launches the splash and follows each activity it
 * starts until one stays open. It then prints every visible text on that screen and saves a PNG of
 * it. AsyncTask work runs inline, so screens already hold their loaded data when printed.
 */
package pl.tallatix.mwd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pl.tallatix.mwd.activity.SplashActivity;

/**
 * Starts the app in its host: mvn -B -q test -Dtest=RunApp (with the server stand-in running). Prints the
 * texts on screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

	@Test
	public void run() throws Exception {
		// Background loads run in turn on the main thread, so they have ended once the looper is idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Two seconds covers the 1500 ms splash delay, whether or not the splash is shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next;
		// A finishing activity has handed over, so the intent it started is built and set up next.
		// The loop stops at an activity that stays open or starts nothing.
		while (a.isFinishing() && (next = shadowOf(a).getNextStartedActivity()) != null) {
			a = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		View root = a.getWindow().getDecorView();
		System.out.println("Screen: " + a.getClass().getSimpleName());
		print(root);
		// The bitmap takes the size of the laid-out decor view, which is then drawn into it.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static void print(View v) {
		// Hidden views are skipped along with their children, so only what is on screen is
		// printed.
		if (!v.isShown()) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
	}
}
