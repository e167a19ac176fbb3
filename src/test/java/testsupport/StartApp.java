/*
 * Boots the app through TestApplication and opens the first activity the application started. It
 * then idles the main looper, prints each visible non-empty text and draws the decor view into a
 * PNG. An error while opening is printed with its causes, and the test returns as passed; tearDown
 * then disposes the app's communication.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in its host as a person opens it: the Application from the manifest, then the
 * launcher activity it starts. Prints what the screen shows, or the error that stops it, and saves
 * a screenshot to target/start-screen.png. No licence is given.
 * Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@After
	public void tearDown() {
		TestApplication.shutDown();
	}

	@Test
	public void start() throws Exception {
		// Robolectric records activities started from the application context; if the app started
		// none, this is null and the next line throws.
		Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		System.out.println("The app started " + launch.getComponent().getClassName());
		Activity activity;
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
			// setup() runs create, start, postCreate, resume and visible; a throw there or in the
			// class lookup lands in the catch.
			activity = Robolectric.buildActivity(screen, launch).setup().get();
		} catch (Throwable e) {
			System.out.println("The screen did not open: " + e);
			for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
				System.out.println("  caused by: " + cause);
			}
			return;
		}
		// The condition already holds, so this just idles the main looper once, running work the
		// screen posted while opening.
		TestApplication.await("the screen", () -> true);
		View root = activity.getWindow().getDecorView();
		System.out.println("Title: " + activity.getTitle());
		print(root);
		// Math.max keeps the size at least 1 by 1, since a view that was never laid out measures 0
		// and createBitmap rejects 0.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start-screen.png");
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
