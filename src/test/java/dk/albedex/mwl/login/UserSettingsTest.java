/*
 * Opens the user settings screen from the main menu after a plain login, then tests the additional
 * login with a vehicle and a transport number. The first test walks through a malformed number, a
 * scan handled by a registered barcode scanner, and the successful login with its toast, main menu
 * start and broadcast. The second checks that a taken transport and an unknown one are refused and
 * that the screen stays open.
 */
package dk.albedex.mwl.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import dk.albedex.mwl.app.R;
import se.velrivio.core.Application;
import se.velrivio.ui.MainMenuActivity;
import testsupport.MainMenuTestSupport;
import testsupport.TestApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = LoginScreenTest.App.class)
public class UserSettingsTest {

	/**
	 * Built again for each test by setUp; both tests act on it.
	 */
	private UserSettingsActivity screen;

	@SuppressWarnings("deprecation")
	@Before
	public void setUp() {
		TestApplication.logIn("driver", "secret");
		// Drops the activities started during the login, so the next started intent read below is
		// the one the menu sends.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		MainMenuTestSupport.click(menu, "User settings");
		Intent open = shadowOf(menu).getNextStartedActivity();
		assertEquals(UserSettingsActivity.class.getName(), open.getComponent().getClassName());
		screen = Robolectric.buildActivity(UserSettingsActivity.class, open).setup().get();
	}

	@After
	public void tearDown() {
		TestApplication.shutDown();
	}

	/**
	 * Types the transport number and presses done, the same steps a user takes.
	 */
	private void ok(String transportNumber) {
		((EditText) screen.findViewById(R.id.login_additional_edit_transport_number)).setText(transportNumber);
		screen.findViewById(R.id.login_btn_input_done).performClick();
	}

	private List<String> startedScreens() {
		List<String> started = new ArrayList<String>();
		for (Intent intent; (intent = shadowOf(screen).getNextStartedActivity()) != null;) {
			// Implicit intents have no component, so they are recorded by their action instead.
			started.add(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction());
		}
		return started;
	}

	@Test
	public void theServersVehiclesAndAScannedTransportLogTheUserInToTheMainMenu() {
		Spinner vehicles = (Spinner) screen.findViewById(R.id.login_additional_spinner_vehicle);
		TestApplication.await("the vehicles", () -> vehicles.getCount() == 2);
		assertEquals("CD 67 890", vehicles.getSelectedItem().toString());

		// "GRSUP3" lacks the dash and four-character part the message asks for, so the check
		// refuses it before anything is sent.
		ok("GRSUP3");
		assertEquals("The transport number must look like XXXXXX-XXXX", ShadowToast.getTextOfLatestToast());

		// Registers the barcode scanner activity with a launcher filter so the package manager can
		// resolve it when the scan button looks for a scanner.
		ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
		shadowOf(screen.getPackageManager()).addActivityIfNotPresent(scanner);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(screen.getPackageManager()).addIntentFilterForActivity(scanner, launcher);
		screen.findViewById(R.id.login_additional_btn_scan).performClick();
		ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		// Delivers the scanner's answer as a successful result whose SCAN_RESULT extra carries the
		// scanned number, which the screen copies into the field.
		shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "GRSUP3-0419"));
		assertEquals("GRSUP3-0419", ((EditText) screen.findViewById(R.id.login_additional_edit_transport_number)).getText().toString());

		screen.findViewById(R.id.login_btn_input_done).performClick();
		TestApplication.await("the additional login", () -> screen.isFinishing());
		assertTrue(ShadowToast.showedToast("Login successful"));
		assertTrue(startedScreens().contains(MainMenuActivity.class.getName()));
		boolean loginDone = false;
		// Scans every broadcast sent during the test; |= keeps the flag true once any login-done
		// broadcast is seen.
		for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			loginDone |= "dk.albedex.mwl.broadcast.LOGIN_DONE".equals(broadcast.getAction());
		}
		assertTrue(loginDone);
		assertTrue(Application.getInstance().getModules().get(IAdditionalLogin.class).isAdditionalLoggedIn());
	}

	@Test
	public void aTransportAnotherUserHoldsOrAnUnknownOneIsRefused() {
		TestApplication.await("the vehicles", () -> ((Spinner) screen.findViewById(R.id.login_additional_spinner_vehicle)).getCount() == 2);
		// The server gives the transport to holder 7 before the attempt, so the login runs into a
		// transport that is already held.
		TestApplication.server().transports.takeOver("GRSUP3-0419", 7);
		ok("GRSUP3-0419");
		TestApplication.await("the refusal", () -> "Another user is already logged in with this vehicle or transport".equals(ShadowToast.getTextOfLatestToast()));
		// This number has the valid shape but the server knows no such transport, and the screen
		// reports a server error instead.
		ok("XXXXXX-9999");
		TestApplication.await("the refusal", () -> "A server error occurred during login".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!screen.isFinishing());
	}
}
