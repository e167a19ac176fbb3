/*
 * Drives the order details screen end to end through Robolectric, on a transport whose first sync
 * stores three orders. The first test opens D-1002 and checks several things: the pager's visible
 * page, the navigate menu's maps intent for a receiver address registered in the KnownAddresses
 * shadow, and a status change through the deviation dialog that reaches the test server with the
 * chosen code. The second test opens D-1001 and checks that showing a new order accepts it
 * locally, while the server still holds NEW a second later. Each test starts from login, and
 * tearDown shuts the test application down after it.
 */
package dk.albedex.mwl.order;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Locale;

import dk.albedex.mwl.app.R;
import testsupport.KnownAddresses;
import testsupport.TestApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = OrderTestSupport.App.class, shadows = KnownAddresses.class)
public class OrderDetailsTest {

	@After
	public void tearDown() {
		TestApplication.shutDown();
	}

	@Test
	public void oneDeliveryAPageTheStatusFromTheMenuAndNavigationToTheReceiver() throws Exception {
		// Login, one alarm and the wait for three stored orders must run in this order, because
		// openDetails looks the order up among the stored ones.
		OrderTestSupport.startTransport("GRSUP3-0419");
		OrderTestSupport.alarm();
		OrderTestSupport.awaitOrders(3);
		CustomOrderDetailsActivity screen = OrderTestSupport.openDetails("D-1002");

		ViewPager pages = (ViewPager) screen.findViewById(R.id.order_detail);
		// The pager holds two pages, and D-1002 sits on the second one, index 1, so the screen
		// opens on that page.
		assertEquals(2, pages.getAdapter().getCount());
		assertEquals(1, pages.getCurrentItem());
		TextView title = null;
		// Several page fragments can be alive at once, so the title is read from the one flagged
		// visible to the user that also has a view.
		for (Fragment shown : screen.getFragmentManager().getFragments()) {
			if (shown.getUserVisibleHint() && shown.getView() != null) {
				title = (TextView) shown.getView().findViewById(R.id.order_detail_title);
			}
		}
		assertEquals("D-1002", title.getText().toString());

		Address receiver = new Address(Locale.getDefault());
		receiver.setAddressLine(0, "Vesterbrogade 12, 1620 Copenhagen, Denmark");
		// The key must match the address text exactly as the screen looks it up, so the navigation
		// resolves to this registered address.
		KnownAddresses.KNOWN.put("Vesterbrogade 12, 1620 Copenhagen, Denmark", Collections.singletonList(receiver));
		shadowOf(screen).clickMenuItem(R.id.dsv_order_details_menu_navigate);
		Intent maps = shadowOf(screen).getNextStartedActivity();
		// The expected query is the address line followed by ", ", passed through Uri.encode, so
		// spaces and commas appear percent-encoded.
		assertEquals("google.navigation:q=" + Uri.encode("Vesterbrogade 12, 1620 Copenhagen, Denmark, "), maps.getData().toString());

		// Status 8 is the one the test waits for below as the rejection, and choosing it must open
		// the deviation dialog.
		OrderTestSupport.chooseStatus(screen, 8);
		TestApplication.await("the deviation dialog", () -> screen.getFragmentManager().findFragmentByTag("changeDeviationDialog") != null);
		AlertDialog deviations = (AlertDialog) ((ChangeOrderStatusDeviationDialogFragment) screen.getFragmentManager()
				.findFragmentByTag("changeDeviationDialog")).getDialog();
		ListView codes = deviations.getListView();
		codes.performItemClick(null, 2, 0);
		// The text of the third code is kept so it can be compared later with the code the server
		// receives, after that code is mapped back through DeviationMapWithEdifactKey.
		String chosen = codes.getAdapter().getItem(2).toString();
		deviations.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApplication.await("the rejection on the server",
				() -> TestApplication.server().orders.order("D-1002").get("StatusTypeId").getAsInt() == 8);
		int code = TestApplication.server().orders.order("D-1002").get("DeviationEdifactCode").getAsInt();
		assertEquals(chosen, dk.albedex.order.DeviationCode.DeviationMapWithEdifactKey.get(code).toString());
	}

	@Test
	public void aNewOrderOnTheFirstPageIsAcceptedWhenShown() throws Exception {
		OrderTestSupport.startTransport("GRSUP3-0419");
		OrderTestSupport.alarm();
		OrderTestSupport.awaitOrders(3);
		CustomOrderDetailsActivity screen = OrderTestSupport.openDetails("D-1001");

		assertEquals(0, ((ViewPager) screen.findViewById(R.id.order_detail)).getCurrentItem());
		assertEquals(OrderStatuses.ACCEPTED.getId(), OrderTestSupport.order("D-1001").getStatusType().getId());
		// The deadline is one second past now, so the wait gives any status the menu might send
		// time to reach the server before it is checked.
		long settled = System.currentTimeMillis() + 1000;
		TestApplication.await("the status menu to settle", () -> System.currentTimeMillis() > settled);
		// The server must still show NEW: accepting on display changes the local copy, but the
		// status the spinner shows is not sent as a choice.
		assertEquals("the shown status is not sent as a choice", OrderStatuses.NEW.getId(),
				TestApplication.server().orders.order("D-1001").get("StatusTypeId").getAsInt());
	}
}
