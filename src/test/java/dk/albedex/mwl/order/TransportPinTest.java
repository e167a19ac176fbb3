/*
 * Checks that a transport that needs a PIN opens its orders only after the right PIN is entered.
 * After login on COPEN1-0007 and a sync of its one order, the main menu's order entry starts the
 * PIN screen, not the list. A wrong PIN shows a toast and starts nothing. The right one opens the
 * order list for user 5.
 */
package dk.albedex.mwl.order;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import dk.albedex.mwl.app.R;
import se.velrivio.ui.MainMenuActivity;
import testsupport.MainMenuTestSupport;
import testsupport.TestApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = OrderTestSupport.App.class)
public class TransportPinTest {

	@After
	public void tearDown() {
		TestApplication.shutDown();
	}

	@Test
	public void withAPinPendingTheOrdersOpenOnlyAfterTheRightPin() throws Exception {
		OrderTestSupport.startTransport("COPEN1-0007");
		OrderTestSupport.alarm();
		OrderTestSupport.awaitOrders(1);
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		MainMenuTestSupport.click(menu, "Transport orders");
		// With a PIN pending, the menu's next started activity must be the PIN screen and not the
		// order list.
		Intent pin = shadowOf(menu).getNextStartedActivity();
		assertEquals(TransportPinCodeActivity.class.getName(), pin.getComponent().getClassName());
		TransportPinCodeActivity screen = Robolectric.buildActivity(TransportPinCodeActivity.class, pin).setup().get();

		// Intents recorded before any PIN is entered are cleared, so the null check below sees
		// only what the OK button itself starts.
		shadowOf(screen).clearNextStartedActivities();
		EditText code = (EditText) screen.findViewById(R.id.transport_pin_code_edit_pin_code);
		code.setText("1234");
		screen.findViewById(R.id.pin_code_ok_button).performClick();
		// A wrong code gives only the toast, and the null next-activity check shows the list was
		// not opened.
		assertEquals("Wrong PIN code", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(screen).getNextStartedActivity());

		code.setText("4711");
		screen.findViewById(R.id.pin_code_ok_button).performClick();
		// The second code, 4711, is accepted, and the list is started with user id 5, the same id
		// the main menu path passes.
		Intent list = shadowOf(screen).getNextStartedActivity();
		assertEquals(CustomOrderListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(5, list.getIntExtra("userId", 0));
	}
}
