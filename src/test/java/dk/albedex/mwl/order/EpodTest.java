/*
 * Drives a delivery to the ePOD screen: starts a transport, receives three orders, and sets order
 * D-1001 to status 32 from its details screen. It draws one stroke on the signature pad and checks
 * that sending without a printed name is refused. After adding the name, it waits until the test
 * server holds the new status, the name and a PNG data URI signature, and the screen closes.
 */
package dk.albedex.mwl.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import dk.albedex.mwl.app.R;
import testsupport.TestApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = OrderTestSupport.App.class)
public class EpodTest {

	@After
	public void tearDown() {
		TestApplication.shutDown();
	}

	/**
	 * Builds a one-pointer touch event at x, y with down and event times both set to now, and
	 * dispatches it through the view as the framework would.
	 */
	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void aCompletedDeliveryIsSignedNamedAndSent() throws Exception {
		OrderTestSupport.startTransport("GRSUP3-0419");
		OrderTestSupport.alarm();
		OrderTestSupport.awaitOrders(3);
		CustomOrderDetailsActivity details = OrderTestSupport.openDetails("D-1001");
		// Choosing this status leads the details screen to start the status change screen, which
		// the test waits for and opens below.
		OrderTestSupport.chooseStatus(details, 32);
		TestApplication.await("the ePOD screen", () -> shadowOf(details).peekNextStartedActivity() != null);
		Intent epod = shadowOf(details).getNextStartedActivity();
		assertEquals(ChangeOrderStatusActivity.class.getName(), epod.getComponent().getClassName());
		ChangeOrderStatusActivity screen = Robolectric.buildActivity(ChangeOrderStatusActivity.class, epod).setup().get();
		TestApplication.await("the summary", () -> screen.findViewById(R.id.list_summary) != null);
		assertEquals("COMPLETED EPOD", screen.getActionBar().getTitle().toString());
		ListView summary = (ListView) screen.findViewById(R.id.list_summary);
		assertEquals("1 consignments", ((TextView) summary.findViewById(R.id.text_change_status_summary_total)).getText().toString());

		// The second tab holds the signature pad and the name field.
		screen.getActionBar().getTabAt(1).select();
		TestApplication.await("the signature pad", () -> screen.findViewById(R.id.custom_order_delivery_signature_field) != null);
		View pad = screen.findViewById(R.id.custom_order_delivery_signature_field);
		// Gives the pad a 400 by 200 size so the stroke points below lie inside it and the drawn
		// image has a real size.
		pad.layout(0, 0, 400, 200);
		// One stroke: down at the left, a move up and right, and up at the lower right.
		touch(pad, MotionEvent.ACTION_DOWN, 20, 100);
		touch(pad, MotionEvent.ACTION_MOVE, 200, 40);
		touch(pad, MotionEvent.ACTION_UP, 380, 160);
		screen.findViewById(R.id.btn_send).performClick();
		// Sending with a signature but no printed name shows a dialog and sends nothing.
		AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Please write your name", shadowOf(refusal).getTitle().toString());

		((EditText) screen.findViewById(R.id.custom_order_delivery_edit_txt_printed_name)).setText("Jens Hansen");
		screen.findViewById(R.id.btn_send).performClick();
		// The server updates asynchronously, so the test polls the stored order until it shows
		// both the new status and the printed name.
		TestApplication.await("the proof on the server", () -> {
			JsonObject held = TestApplication.server().orders.order("D-1001");
			return held.get("StatusTypeId").getAsInt() == 16 && held.get("PrintedName").getAsString().equals("Jens Hansen");
		});
		String signature = TestApplication.server().orders.order("D-1001").get("Signature").getAsString();
		// The prefix alone is 22 characters, so a length above 100 means at least 79 characters of
		// encoded image data.
		assertTrue(signature, signature.startsWith("data:image/png;base64,") && signature.length() > 100);
		TestApplication.await("the screen closed", () -> screen.isFinishing());
	}
}
