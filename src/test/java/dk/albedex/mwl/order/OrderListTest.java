/*
 * Exercises the order list screen: its filter tabs, search, accepting an order by tapping it, and
 * changing the status of several checked orders at once. setUp logs in and syncs three orders
 * before every test. rows and count find a tab's list by the page fragment's filter argument.
 * count returns -1 until that page has a view and an adapter, so a wait can tell a page that is
 * not built yet from one that is empty. The last test counts the order mediator's listeners to
 * show that pages register once, keep that count when they reload, and drop it when the screen is
 * destroyed.
 */
package dk.albedex.mwl.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

import dk.albedex.mwl.app.R;
import se.calvedor.mwl.common.Type;
import se.calvedor.mwl.ordermediator.OrderMediatorTest;
import se.velrivio.ui.MainMenuActivity;
import testsupport.MainMenuTestSupport;
import testsupport.TestApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = OrderTestSupport.App.class)
public class OrderListTest {

	@Before
	public void setUp() throws Exception {
		OrderTestSupport.startTransport("GRSUP3-0419");
		OrderTestSupport.alarm();
		OrderTestSupport.awaitOrders(3);
	}

	@After
	public void tearDown() {
		TestApplication.shutDown();
	}

	/** The list on the page with the given filter (2 delivery, 1 pick-up, 3 completed). */
	static ListView rows(CustomOrderListActivity screen, int filter) {
		// The first fragment that has the requested filter and a created view wins, and the method
		// returns null while no such page has been laid out yet.
		for (Fragment page : screen.getFragmentManager().getFragments()) {
			if (page instanceof CustomOrderListFragment && page.getArguments().getInt(CustomOrderListFragment.ARG_FILTER) == filter
					&& page.getView() != null) {
				return (ListView) page.getView().findViewById(R.id.order_lv_orderlist);
			}
		}
		return null;
	}

	static int count(CustomOrderListActivity screen, int filter) {
		ListView rows = rows(screen, filter);
		// For example, a delivery page that is not created yet gives -1, and one showing D-1001
		// and D-1002 gives 2.
		return rows == null || rows.getAdapter() == null ? -1 : rows.getAdapter().getCount();
	}

	static CustomOrderListActivity openList() {
		// The list is reached the way a driver reaches it, through the main menu entry. The
		// asserts check that the menu targets the list screen and passes userId 5.
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		MainMenuTestSupport.click(menu, "Transport orders");
		Intent list = shadowOf(menu).getNextStartedActivity();
		assertEquals(CustomOrderListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(5, list.getIntExtra("userId", 0));
		return Robolectric.buildActivity(CustomOrderListActivity.class, list).setup().get();
	}

	@SuppressWarnings("deprecation")
	@Test
	public void tabsFilterSearchNarrowsATapAcceptsAndCheckedOrdersGetAStatusAllowedForAll() throws Exception {
		CustomOrderListActivity screen = openList();
		// The delivery (2) and pick-up (1) pages must first be built and loaded with their two and
		// one orders.
		TestApplication.await("the delivery and pick-up pages", () -> count(screen, 2) == 2 && count(screen, 1) == 1);
		screen.getActionBar().getTabAt(2).select();
		// A count of 0, not -1, means the completed page now exists and loaded with no orders.
		TestApplication.await("the completed page", () -> count(screen, 3) == 0);
		screen.getActionBar().getTabAt(0).select();

		ListView deliveries = rows(screen, 2);
		// The search narrows the adapter through the ListView text filter, and "City Kiosk"
		// matches only D-1002.
		deliveries.setFilterText("City Kiosk");
		TestApplication.await("the search", () -> deliveries.getAdapter().getCount() == 1);
		assertEquals("D-1002", ((CustomOrderItem) ((CustomSelectableOrder) deliveries.getAdapter().getItem(0)).getOrder()).getExternalId());
		deliveries.clearTextFilter();
		TestApplication.await("the whole list", () -> deliveries.getAdapter().getCount() == 2);

		CustomOrderItem first = (CustomOrderItem) ((CustomSelectableOrder) deliveries.getAdapter().getItem(0)).getOrder();
		assertEquals("D-1001", first.getExternalId());
		// Tapping the first row, D-1001, starts the order service with an UPDATE action. The loop
		// below skips any other services started before it.
		deliveries.performItemClick(deliveries.getChildAt(0), 0, 0);
		Intent service;
		do {
			service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!CustomOrderService.class.getName().equals(service.getComponent().getClassName()));
		assertEquals("dk.albedex.mwl.order.action.UPDATE", service.getAction());
		// Robolectric only records started services, so the test creates the service and runs its
		// command itself before waiting on the server.
		Robolectric.buildService(CustomOrderService.class, service).create().startCommand(0, 1);
		TestApplication.await("the accepted order on the server",
				() -> TestApplication.server().orders.order("D-1001").get("StatusTypeId").getAsInt() == 4);
		// Status 4 must be both on the server and in the local store, and the same tap must also
		// open the details screen.
		assertEquals(4, OrderTestSupport.orders().getOrder(first.getId()).getStatusType().getId());
		assertEquals(CustomOrderDetailsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// The rows are laid out again after the update, so the checkboxes are looked up only once
		// both children exist.
		TestApplication.await("the refreshed rows", () -> deliveries.getChildCount() == 2);
		((CheckBox) deliveries.getChildAt(0).findViewById(R.id.orderlist_list_item_chk_order_select)).performClick();
		((CheckBox) deliveries.getChildAt(1).findViewById(R.id.orderlist_list_item_chk_order_select)).performClick();
		// The action mode's item handler is called directly with a stand-alone menu item, so no
		// real action mode is passed.
		screen.onActionItemClicked(null, new RoboMenuItem(R.id.dsv_order_list_menu_change_status));
		TestApplication.await("the statuses", () -> true);
		OrderStatusesDialogFragment statuses = (OrderStatusesDialogFragment) screen.getFragmentManager().findFragmentByTag("orderStatusDialog");
		ListView choices = (ListView) statuses.getView().findViewById(R.id.custom_order_status_list);
		TestApplication.await("the allowed statuses", () -> choices.getAdapter() != null);
		List<String> offered = new ArrayList<String>();
		int notCompleted = -1;
		// Each offered status is collected by name, and the index of id 1024 is remembered so it
		// can be tapped. The asserts show that this id is listed as NOT COMPLETED.
		for (int i = 0; i < choices.getAdapter().getCount(); i++) {
			Type status = (Type) choices.getAdapter().getItem(i);
			offered.add(status.getName());
			if (status.getId() == 1024) {
				notCompleted = i;
			}
		}
		// With two orders checked, only statuses allowed for all of them may appear. Both orders
		// are already past NEW and ACCEPTED, so those two must be missing.
		assertTrue(offered.toString(), offered.contains("REJECTED") && offered.contains("NOT COMPLETED"));
		assertFalse(offered.toString(), offered.contains("NEW") || offered.contains("ACCEPTED"));

		choices.performItemClick(null, notCompleted, 0);
		TestApplication.await("the deviation dialog", () -> screen.getFragmentManager().findFragmentByTag("changeStatusDialog") != null);
		AlertDialog deviations = (AlertDialog) ((ChangeOrderStatusDeviationDialogFragment) screen.getFragmentManager()
				.findFragmentByTag("changeStatusDialog")).getDialog();
		// The dialog title is the chosen status's name followed by ": Deviation".
		assertEquals("NOT COMPLETED: Deviation", shadowOf(deviations).getTitle().toString());
		ListView codes = deviations.getListView();
		String chosen = codes.getAdapter().getItem(1).toString();
		codes.performItemClick(null, 1, 0);
		deviations.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The status must reach both checked orders. The deviation code is then checked on one of
		// them against the text of the second code in the list.
		TestApplication.await("the change on the server", () -> TestApplication.server().orders.order("D-1002").get("StatusTypeId").getAsInt() == 1024
				&& TestApplication.server().orders.order("D-1001").get("StatusTypeId").getAsInt() == 1024);
		int code = TestApplication.server().orders.order("D-1002").get("DeviationEdifactCode").getAsInt();
		assertEquals(chosen, dk.albedex.order.DeviationCode.DeviationMapWithEdifactKey.get(code).toString());
	}

	@Test
	public void eachPageFollowsTheOrdersOnceUntilTheScreenCloses() throws Exception {
		// The baseline is taken before the screen exists, so the final assert can show that
		// destroying it removes every listener its pages added.
		int before = OrderMediatorTest.orderListeners(OrderTestSupport.orders());
		ActivityController<CustomOrderListActivity> list = Robolectric.buildActivity(CustomOrderListActivity.class,
				new Intent().putExtra("userId", 5)).setup();
		TestApplication.await("the delivery and pick-up pages", () -> count(list.get(), 2) == 2 && count(list.get(), 1) == 1);
		int shown = OrderMediatorTest.orderListeners(OrderTestSupport.orders());
		// Deleting D-1002 makes the delivery page reload to one row. The listener count must stay
		// where it was while the page was shown, so a reload adds no listener of its own.
		OrderTestSupport.orders().deleteOrder(OrderTestSupport.order("D-1002").getId());
		TestApplication.await("the pages reloaded", () -> count(list.get(), 2) == 1
				&& OrderMediatorTest.orderListeners(OrderTestSupport.orders()) == shown);
		list.pause().stop().destroy();
		assertEquals(before, OrderMediatorTest.orderListeners(OrderTestSupport.orders()));
	}
}
