/*
 * Runs LoginActivity under Robolectric with an application that loads the UI and login modules.
 * The first test waits for the connection, checks the version label, and is refused once with a
 * wrong password. It then logs in and checks the stored user, the start of the user settings
 * screen, and that a second login screen closes at once. The second test uses the bare
 * TestApplication, which is not given App's two modules, and expects opening the screen to fail
 * with a licensing message.
 */
package dk.albedex.mwl.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import dk.albedex.mwl.app.R;
import se.velrivio.core.Application;
import se.velrivio.directoryservices.entity.User;
import testsupport.TestApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = LoginScreenTest.App.class)
public class LoginScreenTest {

	/**
	 * Names the module classes the test application loads, the default UI module and the login
	 * module.
	 */
	public static class App extends TestApplication {
		@Override
		protected String[] modules() {
			return new String[] { "se.velrivio.ui.DefaultUIModule", "dk.albedex.mwl.login.LoginModule" };
		}
	}

	@After
	public void tearDown() {
		// Stops the test application after every test so the next test starts from a fresh one.
		TestApplication.shutDown();
	}

	/**
	 * Takes the activity the application itself started, asserts that it is the login screen, and
	 * builds it through create, start and resume using that intent.
	 */
	static LoginActivity openLauncher() {
		Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
	}

	/**
	 * Fills in both fields and presses done; the answer arrives asynchronously, so callers await
	 * its effect.
	 */
	static void logIn(LoginActivity screen, String user, String password) {
		((EditText) screen.findViewById(R.id.login_edit_username)).setText(user);
		((EditText) screen.findViewById(R.id.login_edit_password)).setText(password);
		screen.findViewById(R.id.login_btn_input_done).performClick();
	}

	@SuppressWarnings("deprecation")
	@Test
	public void theLauncherLogsInAgainstTheServerAndOpensTheUserSettings() {
		LoginActivity screen = openLauncher();
		// A login message that is gone is taken as the sign that the screen has reached the
		// server.
		TestApplication.await("connected", () -> screen.findViewById(R.id.login_login_message).getVisibility() == View.GONE);
		assertEquals("Version 3.10.3.21", ((android.widget.TextView) screen.findViewById(R.id.login_version)).getText().toString());

		logIn(screen, "driver", "wrong");
		TestApplication.await("the refusal", () -> "Login failed".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.isFinishing());

		logIn(screen, "driver", "secret");
		TestApplication.await("the login", () -> screen.isFinishing());
		// Reads the stored user with the argument 5 and checks it is the one just logged in.
		assertEquals("driver", User.Read(5).getUsername());
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(UserSettingsActivity.class.getName(), next.getComponent().getClassName());

		// Finishing in onCreate, the screen goes no further on a device.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).create().get();
		assertTrue(again.isFinishing());
		assertEquals(UserSettingsActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(Application.getInstance().getCommunication().isLoggedIn());
	}

	@Config(application = TestApplication.class)
	@Test
	public void withoutALicenceTheScreenRefusesToOpen() {
		try {
			openLauncher();
			// AssertionError is an Error, not a RuntimeException, so the catch below does not
			// swallow it and the test fails if the screen opens.
			throw new AssertionError("the screen opened without a licence");
		} catch (RuntimeException e) {
			// Passes the exception's own message as the assertion message, so a failure shows what
			// was thrown instead.
			assertTrue(e.getMessage(), e.getMessage().contains("Check licensing"));
		}
	}
}
