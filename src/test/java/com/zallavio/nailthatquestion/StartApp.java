package com.zallavio.nailthatquestion;

import static com.zallavio.nailthatquestion.TestApp.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallavio.nailthatquestion.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command, not part of the test run: Robolectric, the host here, starts the app
 * (TestApp starts the stand-ins and points API_URL at them) and its launcher screen, waits until
 * level 1 is on the board, saves a picture of the screen to target/start-screen.png and prints the
 * texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		TestApp app = (TestApp) RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		SplashActivity activity = (SplashActivity) Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		ViewGroup targets = (ViewGroup) activity.findViewById(R.id.splash_targets);
		waitUntil(() -> targets.getChildCount() > 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// An animation starts at the frame that first draws it: the overlays' finished fade-ins
		// are cleared so that this single frame shows them as the texts below list them.
		ViewGroup root = (ViewGroup) activity.findViewById(R.id.splash_rootLayout);
		for (int i = 0; i < root.getChildCount(); i++) {
			root.getChildAt(i).clearAnimation();
		}

		View screen = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Level " + app.getLevel() + " is on the board; the screen is in target/start-screen.png. Its texts:");
		printTexts(screen);
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
