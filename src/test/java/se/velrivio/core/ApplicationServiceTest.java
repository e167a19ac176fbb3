/*
 * Follows the application service through a login session. Logging in starts it, and it goes
 * foreground with a notification showing connection and login status. A disconnect updates that
 * notification, and logging out stops the service. Destroying it afterwards leaves no status
 * notification behind.
 */
package se.velrivio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import se.velrivio.core.communication.CommunicationBase;
import testsupport.TestApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class ApplicationServiceTest {

	@After
	public void tearDown() {
		TestApplication.shutDown();
	}

	private static String text(Notification notification) {
		// Reads the notification's text extra; String.valueOf turns a missing text into "null"
		// instead of throwing.
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void whileLoggedInAForegroundNotificationFollowsTheConnectionStatus() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		CommunicationBase communication = Application.getInstance().getCommunication();
		TestApplication.logIn("driver", "secret");
		// The start may come after logIn returns, so it is awaited with peek, which leaves the
		// intent in place for getNextStartedService.
		TestApplication.await("the service start", () -> shadowOf(app).peekNextStartedService() != null);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ApplicationService.class.getName(), started.getComponent().getClassName());

		// Robolectric does not run a started service by itself, so it is built from the captured
		// intent and its create and start calls are made here.
		ServiceController<ApplicationService> controller = Robolectric.buildService(ApplicationService.class, started)
				.create().startCommand(0, 1);
		Notification foreground = shadowOf(controller.get()).getLastForegroundNotification();
		assertEquals("Connected, Logged in", text(foreground));

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		communication.disconnect();
		// After disconnect, the new text is looked up in the notification manager under the
		// communication status id rather than on the foreground notification read above.
		TestApplication.await("the disconnected status", () -> {
			Notification shown = shadowOf(notifications).getNotification(dk.albedex.mwl.app.R.id.velrivio_notification_communication_status);
			return shown != null && text(shown).equals("Disconnected, Logged in");
		});

		communication.logout();
		final Intent[] stopped = new Intent[1];
		// The one-slot array keeps the stopped intent from inside the lambda, because
		// getNextStoppedService removes it when read.
		TestApplication.await("the service stop", () -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null);
		assertEquals(ApplicationService.class.getName(), stopped[0].getComponent().getClassName());
		// Once the service is destroyed, no notification remains under the communication status
		// id.
		controller.destroy();
		assertNull(shadowOf(notifications).getNotification(dk.albedex.mwl.app.R.id.velrivio_notification_communication_status));
	}
}
