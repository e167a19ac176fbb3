/*
 * Checks how the order sync brings a transport's orders to the device and notifies the driver. The
 * first sync stores three orders and posts notification 1, a summary with one line per order and a
 * content intent. A later alarm, after a local edit to D-1001 and a server-side status change to
 * D-1002, applies the server change without undoing the local description or adding orders. A new
 * server order, D-1003, then posts single-order notification 0, whose intent opens the screen for
 * user 5.
 */
package dk.albedex.mwl.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import se.calvedor.mwl.interfaces.IOrder;
import testsupport.TestApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = OrderTestSupport.App.class)
public class OrderSyncTest {

	@After
	public void tearDown() {
		TestApplication.shutDown();
	}

	@Test
	public void theTransportsOrdersComeAfterLoginWithANotificationAndLaterOnlyChangedOnes() throws Exception {
		OrderTestSupport.startTransport("GRSUP3-0419");
		OrderTestSupport.alarm();
		OrderTestSupport.awaitOrders(3);
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		TestApplication.await("the notification", () -> shadowOf(notifications).getNotification(1) != null);
		Notification several = shadowOf(notifications).getNotification(1);
		// The summary title carries the count, so three orders give "3 new orders received", and
		// the lines follow the order, D-1001 first.
		assertEquals("3 new orders received", String.valueOf(several.extras.getCharSequence(Notification.EXTRA_TITLE)));
		List<CharSequence> lines = Arrays.asList(several.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
		assertEquals(3, lines.size());
		assertEquals("Order D-1001 received", lines.get(0).toString());
		assertNotNull(several.contentIntent);

		IOrder mine = OrderTestSupport.order("D-1001");
		// The description is changed only on the device, so the next sync must not overwrite it
		// with the server's copy.
		mine.setDescription("Changed on this device");
		OrderTestSupport.orders().updateOrder(mine);
		JsonObject cancel = new JsonObject();
		cancel.addProperty("StatusTypeId", 2048);
		TestApplication.server().orders.change("D-1002", cancel);
		OrderTestSupport.alarm();
		// Waiting on D-1002's status 2048 shows that the second sync ran before its effects on the
		// other orders are checked.
		TestApplication.await("the changed order", () -> OrderTestSupport.order("D-1002").getStatusType().getId() == 2048);
		assertEquals("Changed on this device", OrderTestSupport.order("D-1001").getDescription());
		// Still three orders for user 5 means the sync updated D-1002 in place instead of adding a
		// copy.
		assertEquals(3, OrderTestSupport.orders().getOrders(5).size());

		// The new order is built from D-1001's server JSON with a new Id, ExternalId and update
		// time, so it arrives as a distinct fourth order.
		JsonObject added = TestApplication.server().orders.order("D-1001");
		added.addProperty("Id", "2f1d6c3e-0a6b-4c55-9d64-5b0b1f0e9a05");
		added.addProperty("ExternalId", "D-1003");
		added.addProperty("DsvOrderUpdatedAt", System.currentTimeMillis());
		TestApplication.server().keep("CustomOrderEntityList", added);
		OrderTestSupport.alarm();
		TestApplication.await("the single-order notification", () -> shadowOf(notifications).getNotification(0) != null);
		Notification one = shadowOf(notifications).getNotification(0);
		// A single new order gets notification id 0 with its text in EXTRA_TEXT, not the id 1
		// summary used for several.
		assertEquals("Order D-1003 received", String.valueOf(one.extras.getCharSequence(Notification.EXTRA_TEXT)));
		assertEquals(5, shadowOf(one.contentIntent).getSavedIntent().getIntExtra("userId", 0));
	}
}
