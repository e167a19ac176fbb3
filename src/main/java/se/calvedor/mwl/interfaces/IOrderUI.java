package se.calvedor.mwl.interfaces;

import android.app.Fragment;
import android.content.Context;

import java.util.List;

import se.calvedor.mwl.common.ObjectStore;
import se.calvedor.mwl.exceptions.ActivityNotFoundException;
import se.calvedor.mwl.util.EventArgs;
import se.velrivio.core.settings.SettingsBase;
import se.velrivio.core.util.Predicate;

/**
 * Opens order screens. User ids are ints and order ids are Strings, matching IOrder. Each show
 * method declares ActivityNotFoundException, so starting a screen can fail when the target
 * activity is not available. getOrderStatusAssigned reads a settings value and can throw
 * SettingsBase.ReadException.
 */
public interface IOrderUI {

	/**
	 * Get the id of the order to assign a logged in user when the order is
	 * created.
	 * 
	 * @return The order status id to assign a logged in user when the order is
	 *         created.
	 * @throws SettingsBase.ReadException
	 * @ensures result == orderStatusAssigned
	 */
	int getOrderStatusAssigned() throws SettingsBase.ReadException;

	/**
	 * Starts the OrderListActivity
	 * 
	 * @param context
	 *            The application's environment.
	 * @param userId
	 *            The id of the user to get orders with.
	 * @throws ActivityNotFoundException
	 * @requires context != null && userId != null
	 */
	void showOrderList(Context context, int userId)
			throws ActivityNotFoundException;

	/**
	 * Starts the OrderCreateActivity
	 * 
	 * @param context
	 *            The application's environment.
	 * @param userId
	 *            The id of the user to create an order for.
	 * @throws ActivityNotFoundException
	 * @requires context != null && userId != null
	 */
	void showCreateOrder(Context context, int userId)
			throws ActivityNotFoundException;

	/**
	 * Starts the OrderEditActivity
	 * 
	 * @param context
	 *            The application's environment.
	 * @param orderId
	 *            The id of the order to edit.
	 * @throws ActivityNotFoundException
	 * @requires context != null && orderId != null
	 */
	void showEditOrder(Context context, String orderId)
			throws ActivityNotFoundException;

	/**
	 * Starts the OrderDetailsActivity
	 * 
	 * @param context
	 *            The application's environment.
	 * @param orderId
	 *            The id of the order to show details for.
	 * @throws ActivityNotFoundException
	 * @requires context != null && orderId != null
	 */
	void showOrderDetails(Context context, String orderId)
			throws ActivityNotFoundException;

	/**
	 * The members marked deprecated from here on produce compiler warnings where they are used.
	 * The show methods above reach the list, create, edit and details views by starting
	 * activities, without handing a Fragment to the caller.
	 */
	@Deprecated
	ObjectStore getObjectStore();

	/**
	 * Overloaded with a Predicate version below; the filter keeps an order when it returns true.
	 */
	@Deprecated
	Fragment getOrderListFragment(int userId);

	@Deprecated
	Fragment getOrderListFragment(int userId, Predicate<IOrder> filter);

	@Deprecated
	Fragment getOrderCreateFragment(int userId);

	@Deprecated
	Fragment getOrderEditFragment(String orderId);

	@Deprecated
	Fragment getOrderDetailsFragment(String orderId);

	/**
	 * Interface for a class which listens for events from an OrderListFragment.
	 */
	interface OrderListListener {
		/**
		 * Called when an order is clicked in the list.
		 * 
		 * @param order
		 *            The order that was clicked.
		 * @param eventArgs
		 *            EventArgs for the click.
		 */
		void onOrderClicked(IOrder order, EventArgs eventArgs);

		/**
		 * Called when the create-order button is clicked.
		 * 
		 * @param eventArgs
		 *            EventArgs for the click.
		 */
		void onOrderCreate(EventArgs eventArgs);

		/**
		 * Called when an "Show All on Map" context menu item is clicked.
		 * 
		 * @param orders
		 *            The list of orders to show.
		 */
		void onShowOrdersOnMap(List<IOrder> orders);
	}

	/**
	 * Interface for a class which listens for events from an OrderDetailsFragment.
	 */
	interface OrderDetailsListener {
		/**
		 * Called when the edit-order button is clicked.
		 * 
		 * @param order
		 *            The order to be edited.
		 * @param eventArgs
		 *            EventArgs for the click.
		 */
		void onOrderEdit(IOrder order, EventArgs eventArgs);

		/**
		 * Called when the delete-order button is clicked.
		 * 
		 * @param eventArgs
		 *            EventArgs for the click.
		 */
		void onOrderDelete(EventArgs eventArgs);
	}

	/**
	 * Interface for a class which listens for events from an
	 * OrderCreateEditFragment.
	 */
	interface OrderCreateEditListener {
		/**
		 * Called when the order was created or updated.
		 * 
		 * @param order
		 *            The saved order.
		 * @param eventArgs
		 *            EventArgs for the click.
		 */
		void onOrderSaved(IOrder order, EventArgs eventArgs);
	}
}
