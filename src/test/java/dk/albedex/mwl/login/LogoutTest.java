/*
 * Tests logging out in two ways. The first test goes through the main menu's Log out item and its
 * confirmation dialog. The second logs in with a transport and then has the test server hand that
 * transport to someone else, forcing a logout. It also checks that the login screen that comes
 * back is the only one to start user settings after the next login.
 */
package dk.albedex.mwl.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dk.albedex.mwl.app.R;
import se.velrivio.core.Application;
import se.velrivio.core.communication.CommunicationBase;
import se.velrivio.ui.MainMenuActivity;
import testsupport.MainMenuTestSupport;
import testsupport.TestApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = LogoutTest.App.class)
public class LogoutTest {

	/**
	 * Keeps LoginScreenTest.App's modules and adds the Communication setting QueuePollPeriod with
	 * the value 1.
	 */
	public static class App extends LoginScreenTest.App {
		@Override
		protected String[] settings() {
			return new String[] { "Communication", "QueuePollPeriod", "1" };
		}
	}

	@After
	public void tearDown() {
		TestApplication.shutDown();
	}

	@SuppressWarnings("deprecation")
	@Test
	public void theLogoutItemAsksAndLogsOutBackToTheLoginScreen() {
		// Logs in through the test support before any screen opens, so the menu starts in a
		// logged-in session.
		TestApplication.logIn("driver", "secret");
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		MainMenuTestSupport.click(menu, "Log out");
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Do you want to log out?", shadowOf(confirm).getMessage().toString());
		// Presses the dialog's positive button to confirm the logout.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApplication.await("the click", () -> true);

		Intent login = shadowOf(menu).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The login screen is started with a LoggingOut extra. The test builds the screen from
		// that intent and then waits for the communication to report logged out.
		assertTrue(login.hasExtra("LoggingOut"));
		Robolectric.buildActivity(LoginActivity.class, login).setup();
		CommunicationBase communication = Application.getInstance().getCommunication();
		TestApplication.await("the logout", () -> !communication.isLoggedIn());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void whenTheServerSaysTheTransportIsTakenTheAppLogsOut() {
		// Keeps the controller, not just the activity, so this first login screen can be paused,
		// stopped and destroyed later, as a device would.
		ActivityController<LoginActivity> launcher = Robolectric.buildActivity(LoginActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		LoginActivity screen = launcher.get();
		TestApplication.await("connected", () -> Application.getInstance().getCommunication().isConnected());
		LoginScreenTest.logIn(screen, "driver", "secret");
		TestApplication.await("the login", () -> screen.isFinishing());
		UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class,
				shadowOf(screen).getNextStartedActivity()).setup().get();
		launcher.pause().stop().destroy();
		// The vehicle spinner fills asynchronously from the server, so the test waits for its two
		// entries before going on.
		TestApplication.await("the vehicles", () -> ((Spinner) settings.findViewById(R.id.login_additional_spinner_vehicle)).getCount() == 2);
		((EditText) settings.findViewById(R.id.login_additional_edit_transport_number)).setText("GRSUP3-0419");
		settings.findViewById(R.id.login_btn_input_done).performClick();
		TestApplication.await("the additional login", () -> settings.isFinishing());

		// A launcher opened in the session closes at once and leaves the session's watch to the first screen.
		assertTrue(Robolectric.buildActivity(LoginActivity.class).create().get().isFinishing());
		// Records the toast count so the check below can prove the takeover shows exactly one new
		// toast.
		int toasts = ShadowToast.shownToastCount();

		// The test server hands transport GRSUP3-0419 to holder 7, so the app's hold on it no
		// longer stands.
		TestApplication.server().transports.takeOver("GRSUP3-0419", 7);
		CommunicationBase communication = Application.getInstance().getCommunication();
		TestApplication.await("the forced logout", () -> !communication.isLoggedIn());
		TestApplication.await("the message", () -> ShadowToast.showedToast("Someone else has taken your transport or vehicle"));
		// The forced logout also clears the additional login, not only the main session.
		assertFalse(Application.getInstance().getModules().get(IAdditionalLogin.class).isAdditionalLoggedIn());
		assertEquals(toasts + 1, ShadowToast.shownToastCount());

		// The login screen that comes back takes the watch over: the first screen no longer acts on a login.
		Intent again;
		// Skips every other started activity until it reaches the login screen that the forced
		// logout opened.
		do {
			again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		} while (!LoginActivity.class.getName().equals(again.getComponent().getClassName()));
		LoginActivity next = Robolectric.buildActivity(LoginActivity.class, again).setup().get();
		TestApplication.await("connected", () -> communication.isConnected());
		LoginScreenTest.logIn(next, "driver", "secret");
		TestApplication.await("the new login", () -> next.isFinishing());
		int userSettings = 0;
		// Drains every remaining started intent and counts the user settings starts; exactly one
		// shows a single screen answered the new login.
		for (Intent started; (started = shadowOf(next).getNextStartedActivity()) != null;) {
			userSettings += UserSettingsActivity.class.getName().equals(started.getComponent().getClassName()) ? 1 : 0;
		}
		assertEquals(1, userSettings);
	}
}
