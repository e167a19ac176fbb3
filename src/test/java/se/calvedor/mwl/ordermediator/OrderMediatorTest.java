/*
 * Exercises the order mediator with the status mediator beneath it. One test creates, reads,
 * queries, updates and deletes an order while a listener records each event. It also reads the
 * MWL_Status_Item table directly to see when a status row is written. orderListeners is also used
 * by the order screen tests to count registered listeners.
 */
package se.calvedor.mwl.ordermediator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import se.calvedor.mwl.common.OrderItem;
import se.calvedor.mwl.exceptions.ObjectAlreadyExistsException;
import se.calvedor.mwl.exceptions.ObjectNotFoundException;
import se.calvedor.mwl.interfaces.IOrder;
import se.calvedor.mwl.interfaces.IOrderMediator;
import se.calvedor.mwl.interfaces.IStatusMediator;
import se.calvedor.mwl.predicate.StringSearchPredicate;
import se.velrivio.core.Application;
import testsupport.TestApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = OrderMediatorTest.App.class)
public class OrderMediatorTest {

	public static class App extends TestApplication {
		@Override
		protected String[] modules() {
			return new String[] { "se.calvedor.mwl.statusmediator.StatusMediatorModule",
					"se.calvedor.mwl.ordermediator.OrderMediatorModule" };
		}
	}

	@After
	public void tearDown() {
		TestApplication.shutDown();
	}

	/** How many listeners follow the mediator's orders. */
	public static int orderListeners(IOrderMediator orders) {
		// The cast means this only works while the registry's IOrderMediator is an
		// OrderMediatorModule.
		return ((OrderMediatorModule) orders).getOrderListeners().size();
	}

	@SuppressWarnings("deprecation")
	private static int statusRows(String orderId) {
		// Counts status rows whose ParentId is the order id, read straight from storage; the
		// cursor is closed before the count is returned.
		Cursor rows = Application.getInstance().getStorage().rawQuery(
				"SELECT TypeId FROM MWL_Status_Item WHERE ParentId = ?", new String[] { orderId });
		int count = rows.getCount();
		rows.close();
		return count;
	}

	@SuppressWarnings("deprecation")
	@Test
	public void ordersAreCreatedReadUpdatedAndDeletedWithTheirStatusRows() throws Exception {
		IOrderMediator orders = Application.getInstance().getModules().get(IOrderMediator.class);
		IStatusMediator statuses = Application.getInstance().getModules().get(IStatusMediator.class);
		final List<String> heard = new ArrayList<String>();
		orders.addOrderListener(new IOrderMediator.OrderListener() {
			@Override
			public void onOrderAdded(IOrder order) {
				heard.add("added " + order.getExternalId());
			}

			@Override
			public void onOrderUpdated(IOrder order) {
				heard.add("updated " + order.getExternalId());
			}

			@Override
			public void onOrderRemoved(IOrder order) {
				heard.add("removed " + order.getExternalId());
			}
		});

		OrderItem order = new OrderItem();
		order.setExternalId("A-100");
		order.setDescription("Pallets for the harbour");
		order.setCreated(new Date());
		order.setCategory(orders.getOrderCategory(2));
		order.setPriority(orders.getOrderPriority(1));
		order.setStatusType(statuses.getType(100));
		// Assigned to user 5, so getOrders(5) finds it and getOrders(7) finds nothing.
		order.setAssignedTo(5);
		String id = orders.createOrder(order);
		// The mediator returns a non-empty id, and creation also writes exactly one status row for
		// it.
		assertFalse(id.isEmpty());
		assertEquals(1, statusRows(id));
		try {
			// Creating the same item object again must throw ObjectAlreadyExistsException and fire
			// no event; heard at the end holds a single "added".
			orders.createOrder(order);
			throw new AssertionError("the id is taken");
		} catch (ObjectAlreadyExistsException expected) {
		}

		IOrder stored = orders.getOrder(id);
		assertEquals("A-100", stored.getExternalId());
		assertEquals("Delivery", stored.getCategory().getName());
		assertEquals("Normal", stored.getPriority().getDescription());
		assertEquals(1, orders.getOrders(5).size());
		assertEquals(0, orders.getOrders(7).size());
		// A StringSearchPredicate built from the id matches exactly this order.
		assertEquals(1, orders.getOrders(new StringSearchPredicate<IOrder>(id)).size());

		stored.setDescription("Pallets for the depot");
		// Changing only the description writes no status row, while changing the type to 110
		// writes one, so the counts go 1, 1, 2.
		orders.updateOrder(stored);
		assertEquals(1, statusRows(id));
		stored.setStatusType(statuses.getType(110));
		orders.updateOrder(stored);
		assertEquals(2, statusRows(id));
		assertEquals(110, orders.getOrder(id).getStatusType().getId());

		orders.deleteOrder(id);
		try {
			orders.getOrder(id);
			throw new AssertionError("the order is deleted");
		} catch (ObjectNotFoundException expected) {
		}
		// Both updates fired onOrderUpdated, the failed second create fired nothing, and delete
		// fired onOrderRemoved with the external id still readable.
		assertEquals(java.util.Arrays.asList("added A-100", "updated A-100", "updated A-100", "removed A-100"), heard);
	}
}
