/*
 * Drives the order screens end to end on Robolectric with the UI, status mediator, order mediator
 * and order modules loaded. setUp logs a driver in and stores that user with id 5; order creates
 * orders through the mediator; open builds whichever activity was started next after checking its
 * class. The tests go from the main menu to the list and assign an order, then follow the list's
 * listener across pause, resume and destroy. They also change status, edit and delete from the
 * details screen, create an order, and open details from the overview dialog. Each screen's effect
 * is checked both on its views and back on the mediator's stored orders.
 */
package se.calvedor.mwl.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import dk.albedex.mwl.app.R;
import se.calvedor.mwl.common.OrderItem;
import se.calvedor.mwl.common.Type;
import se.calvedor.mwl.exceptions.ObjectNotFoundException;
import se.calvedor.mwl.interfaces.IOrder;
import se.calvedor.mwl.interfaces.IOrderMediator;
import se.calvedor.mwl.interfaces.IOrderUI;
import se.calvedor.mwl.interfaces.IStatusMediator;
import se.calvedor.mwl.ordermediator.OrderMediatorTest;
import se.velrivio.core.Application;
import se.velrivio.directoryservices.entity.User;
import se.velrivio.ui.MainMenuActivity;
import testsupport.TestApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = OrderScreensTest.App.class)
public class OrderScreensTest {

	public static class App extends TestApplication {
		@Override
		protected String[] modules() {
			// The order screens use both mediators, which setUp fetches from the module registry,
			// so both mediator modules load alongside the UI and order modules.
			return new String[] { "se.velrivio.ui.DefaultUIModule", "se.calvedor.mwl.statusmediator.StatusMediatorModule",
					"se.calvedor.mwl.ordermediator.OrderMediatorModule", "se.calvedor.mwl.order.OrderModule" };
		}
	}

	private IOrderMediator orders;
	private IStatusMediator statuses;

	@SuppressWarnings("deprecation")
	@Before
	public void setUp() {
		orders = Application.getInstance().getModules().get(IOrderMediator.class);
		statuses = Application.getInstance().getModules().get(IStatusMediator.class);
		TestApplication.logIn("driver", "secret");
		// As the login screen does once the user is logged in.
		User user = new User();
		user.setUsername("driver");
		// Id 5 is the value the tests expect as the list's user id, the assignee after assigning
		// and the creator of a new order.
		user.setId(5);
		user.Create();
	}

	@After
	public void tearDown() {
		TestApplication.shutDown();
	}

	/**
	 * Creates an unassigned order (assignedTo -1) in category 2 and priority 1, with the given
	 * status id, and returns the id the mediator assigned. Category 2 reads back as "Delivery" and
	 * status 100 shows as "Planned".
	 */
	private String order(String externalId, int statusId) throws Exception {
		OrderItem order = new OrderItem();
		order.setExternalId(externalId);
		order.setDescription("Order " + externalId);
		order.setCreated(new Date());
		order.setCategory(orders.getOrderCategory(2));
		order.setPriority(orders.getOrderPriority(1));
		order.setStatusType(statuses.getType(statusId));
		order.setAssignedTo(-1);
		return orders.createOrder(order);
	}

	/**
	 * Pops the application's next started activity intent and fails unless it targets screen. It
	 * then builds that activity with the intent so the extras reach it. Only one pending start is
	 * read, so if several were queued it takes the oldest.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T open(Class<T> screen) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		// await gets an always-true condition, so only what await does before its first check
		// matters before the activity is used.
		TestApplication.await(screen.getSimpleName(), () -> true);
		return activity;
	}

	@Test
	public void theMainMenuOpensTheListWhereCheckedOrdersAreAssignedToTheUser() throws Exception {
		// Two planned orders, so the list must end up with two rows.
		String first = order("A-1", 100);
		order("A-2", 100);
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		ViewGroup page = (ViewGroup) menu.findViewById(R.id.velrivio_main_menu_dashboard);
		assertEquals("Orders", ((Button) page.getChildAt(0)).getText().toString());
		// The first dashboard button is "Orders"; clicking it starts the list activity that open
		// then picks up.
		page.getChildAt(0).performClick();
		OrderListActivity list = open(OrderListActivity.class);
		// The list was started for the logged-in user, id 5 from setUp.
		assertEquals(5, list.getOrderListUserId());

		ListView rows = (ListView) list.findViewById(R.id.order_lv_orderlist);
		// Both the adapter count and the laid-out child count are awaited, because getChildAt(0)
		// needs a row that has already been laid out.
		TestApplication.await("the rows", () -> rows.getAdapter().getCount() == 2 && rows.getChildCount() == 2);
		View row = rows.getChildAt(0);
		assertEquals("A-1", ((TextView) row.findViewById(R.id.orderlist_list_item_txt_order_id)).getText().toString());
		assertEquals("Planned", ((TextView) row.findViewById(R.id.orderlist_list_item_txt_order_status)).getText().toString());

		((CheckBox) row.findViewById(R.id.orderlist_list_item_chk_order_select)).performClick();
		// Checking a row's box is what makes the assign item visible in the options menu.
		assertTrue(shadowOf(list).getOptionsMenu().findItem(R.id.order_list_menu_assign).isVisible());
		shadowOf(list).clickMenuItem(R.id.order_list_menu_assign);
		// Assigning sets assignedTo to the user's id 5 and moves the status from 100 to 110, which
		// the status tests show is named Assigned.
		IOrder assigned = orders.getOrder(first);
		assertEquals(5, assigned.getAssignedTo());
		assertEquals(110, assigned.getStatusType().getId());

		// A second assign on the same still-checked order is refused with a toast naming the order
		// id.
		shadowOf(list).clickMenuItem(R.id.order_list_menu_assign);
		assertEquals("Already assigned the order:" + first + " to current Login user", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theListFollowsTheOrdersWithOneLoaderAtATimeUntilItCloses() throws Exception {
		order("A-1", 100);
		// Listener count before the list opens, read through the helper in OrderMediatorTest.
		int before = OrderMediatorTest.orderListeners(orders);
		// Started directly with the user id extra rather than through the main menu.
		ActivityController<OrderListActivity> list = Robolectric.buildActivity(OrderListActivity.class,
				new Intent().putExtra(OrderListActivity.PARAM_USER_ID, 5)).setup();
		ListView rows = (ListView) list.get().findViewById(R.id.order_lv_orderlist);
		// The adapter is null until the first load finishes, so it is null-checked before its
		// count is read.
		TestApplication.await("the row", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
		// After pause and resume, the listener count below must still be exactly one above before,
		// so resuming must not add a second listener.
		list.pause().resume();
		order("A-2", 100);
		// An order created while the list is open shows up without reopening it, so the list
		// follows mediator changes.
		TestApplication.await("the new row", () -> rows.getAdapter().getCount() == 2);
		assertEquals(before + 1, OrderMediatorTest.orderListeners(orders));
		// Destroying the activity takes its listener away, bringing the count back to the starting
		// value.
		list.pause().stop().destroy();
		assertEquals(before, OrderMediatorTest.orderListeners(orders));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void detailsChangeTheStatusEditTheOrderAndDeleteItAfterConfirmation() throws Exception {
		// The order starts at status 110; the details spinner then offers 3 statuses, with 120 at
		// position 1.
		String id = order("B-1", 110);
		IOrderUI ui = Application.getInstance().getModules().get(IOrderUI.class);
		ui.showOrderDetails(Robolectric.buildActivity(MainMenuActivity.class).setup().get(), id);
		OrderDetailsActivity details = open(OrderDetailsActivity.class);
		assertEquals("B-1", ((TextView) details.findViewById(R.id.order_details_txt_order_external_id)).getText().toString());
		assertEquals("Delivery", ((TextView) details.findViewById(R.id.order_details_txt_order_category)).getText().toString());

		Spinner status = (Spinner) details.findViewById(R.id.order_details_spinner_order_status);
		assertEquals(3, status.getCount());
		// The comparison goes through Type.equals against a Type carrying id 120 and empty
		// strings.
		assertEquals(new Type(120, "", ""), status.getItemAtPosition(1));
		status.setSelection(1);
		// The status change is awaited on the mediator, not the view. getOrder's
		// ObjectNotFoundException is rethrown as AssertionError so a missing order fails the test
		// at once.
		TestApplication.await("the new status", () -> {
			try {
				return orders.getOrder(id).getStatusType().getId() == 120;
			} catch (ObjectNotFoundException e) {
				throw new AssertionError(e);
			}
		});

		shadowOf(details).clickMenuItem(R.id.order_details_menu_edit);
		// Edit is started for a result, so its intent is read with getNextStartedActivityForResult
		// and the editor is built from it.
		Intent edit = shadowOf(details).getNextStartedActivityForResult().intent;
		OrderCreateEditActivity editor = Robolectric.buildActivity(OrderCreateEditActivity.class, edit).setup().get();
		EditText description = (EditText) editor.findViewById(R.id.order_create_edit_txt_order_description);
		assertEquals("Order B-1", description.getText().toString());
		description.setText("Order B-1, gate 4");
		// Saving finishes the editor with RESULT_OK, and the new description is already stored
		// when the next lines check it.
		shadowOf(editor).clickMenuItem(R.id.order_create_edit_menu_save);
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		assertEquals("Order B-1, gate 4", orders.getOrder(id).getDescription());

		shadowOf(details).clickMenuItem(R.id.order_details_menu_delete);
		// Delete opens a confirmation AlertDialog; the test expects the details to close and the
		// order to be gone only after the positive button is clicked.
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Delete the order?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApplication.await("the details closed", () -> details.isFinishing());
		try {
			orders.getOrder(id);
			throw new AssertionError("the order is deleted");
		} catch (ObjectNotFoundException expected) {
		}
	}

	@SuppressWarnings("deprecation")
	@Test
	public void theCreateScreenSavesANewOrderAndTheOverviewOpensAnOrdersDetails() throws Exception {
		MainMenuActivity host = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		IOrderUI ui = Application.getInstance().getModules().get(IOrderUI.class);
		// Opens the create screen for creator id 5; it is started for a result, like edit.
		ui.showCreateOrder(host, 5);
		Intent create = shadowOf(host).getNextStartedActivityForResult().intent;
		OrderCreateEditActivity editor = Robolectric.buildActivity(OrderCreateEditActivity.class, create).setup().get();
		// Created-by shows the logged-in username, not the id.
		assertEquals("driver", ((TextView) editor.findViewById(R.id.order_create_txt_order_created_by)).getText().toString());
		((EditText) editor.findViewById(R.id.order_create_edit_txt_order_external_id)).setText("C-7");
		((EditText) editor.findViewById(R.id.order_create_edit_txt_order_description)).setText("Two pallets");
		((Spinner) editor.findViewById(R.id.order_create_edit_spinner_order_category)).setSelection(0);
		// await gets an always-true condition, so only what await does before its first check
		// matters before the spinner selection is read.
		TestApplication.await("the spinners", () -> true);
		// A new order's status spinner defaults to the type named "Created".
		assertEquals("Created", ((Type) ((Spinner) editor.findViewById(R.id.order_create_edit_spinner_order_status)).getSelectedItem()).getName());
		shadowOf(editor).clickMenuItem(R.id.order_create_edit_menu_save);
		assertTrue(editor.isFinishing());
		// Finds orders by a predicate over the typed fields, creator 5 and category "Collection",
		// which is the category at spinner position 0.
		List<IOrder> created = orders.getOrders(new se.velrivio.core.util.Predicate<IOrder>() {
			@Override
			public boolean evaluate(IOrder order) {
				return "C-7".equals(order.getExternalId()) && "Two pallets".equals(order.getDescription())
						&& order.getCreatedBy() == 5 && "Collection".equals(order.getCategory().getName());
			}
		});
		assertEquals(1, created.size());
		List<Integer> next = new ArrayList<Integer>();
		for (Type type : statuses.getPossibleNextStatusTypes(created.get(0).getStatusType())) {
			next.add(type.getId());
		}
		// From the new order's status, the possible next statuses are 0, 100 and 110, in that
		// order.
		assertEquals(Arrays.asList(0, 100, 110), next);

		String id = order("C-8", 100);
		// The overview dialog is started directly with the "orderId" extra key.
		Intent overview = new Intent(RuntimeEnvironment.getApplication(), OrderOverviewDialogActivity.class).putExtra("orderId", id);
		OrderOverviewDialogActivity dialog = Robolectric.buildActivity(OrderOverviewDialogActivity.class, overview).setup().get();
		assertEquals("Order Id: " + id, ((TextView) dialog.findViewById(R.id.order_list_txt_orderid)).getText().toString());
		// The open button starts the details screen for the same order; details must not be
		// finishing once set up.
		dialog.findViewById(R.id.order_list_btn_open_order).performClick();
		OrderDetailsActivity details = open(OrderDetailsActivity.class);
		assertEquals("C-8", ((TextView) details.findViewById(R.id.order_details_txt_order_external_id)).getText().toString());
		assertFalse(details.isFinishing());
	}
}
