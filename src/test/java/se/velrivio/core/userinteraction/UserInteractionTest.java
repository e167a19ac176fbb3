/*
 * Sets the idle notification interval to 60 seconds and advances the main looper's clock to check
 * when idle listeners are told. A notification must come only after a full interval without
 * interaction. An interaction must restart the count, not just shift the next notification.
 */
package se.velrivio.core.userinteraction;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import se.velrivio.core.Application;
import se.velrivio.ui.ActivityBase2;
import testsupport.TestApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = UserInteractionTest.App.class)
public class UserInteractionTest {

	public static class App extends TestApplication {
		@Override
		protected String[] settings() {
			return new String[] { "UserInteraction", "UserIdleNotificationInterval", "60" };
		}
	}

	@After
	public void tearDown() {
		TestApplication.shutDown();
	}

	@SuppressWarnings("deprecation")
	@Test
	public void idleListenersHearOfEachIdleIntervalAndAnInteractionRestartsTheCount() {
		final List<UserIdleInfo> idle = new ArrayList<UserIdleInfo>();
		Application.getInstance().getModules().get(UserInteractionBase.class).addOnUserIdleListener(
				new UserInteractionBase.OnUserIdleListener() {
					@Override
					public void onUserIdle(UserIdleInfo info) {
						idle.add(info);
					}
				});
		ActivityBase2 screen = Robolectric.buildActivity(ActivityBase2.class).setup().get();

		// 59 seconds is just short of the 60-second interval, so nothing fires yet; two more
		// seconds pass it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertEquals(0, idle.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, idle.size());
		// The setting is given in seconds and reported in milliseconds: 60 times 1000.
		assertEquals(60000, idle.get(0).getNotificationIntervalInMillis());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		// At 91 seconds an interaction restarts the count. 50 more seconds (141 in all) stay
		// silent, even though a count running on from the first notice would fire at 120. 11 more
		// seconds reach 61 seconds since the interaction.
		screen.onUserInteraction();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
		assertEquals(1, idle.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(2, idle.size());
	}
}
