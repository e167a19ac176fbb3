package se.calvedor.mwl.interfaces;

import java.util.List;

import se.calvedor.mwl.common.OrderCategory;
import se.calvedor.mwl.common.Priority;
import se.calvedor.mwl.exceptions.MwlListenerException;
import se.calvedor.mwl.exceptions.ObjectAlreadyExistsException;
import se.calvedor.mwl.exceptions.ObjectCouldNotBeCreatedException;
import se.calvedor.mwl.exceptions.ObjectCouldNotBeDeletedException;
import se.calvedor.mwl.exceptions.ObjectCouldNotBeUpdatedException;
import se.calvedor.mwl.exceptions.ObjectNotFoundException;
import se.velrivio.core.util.Predicate;

/**
 * Storage access for orders. createOrder returns the new id as a String. deleteOrder and
 * updateOrder signal failure in two ways: by returning false and by throwing. Callers must handle
 * both. getOrders(int) and getOrders(int, Predicate) return one user's orders.
 * getOrders(Predicate) searches all orders, and the filter keeps an order when it returns true.
 * getOrder throws when the id is unknown. getOrderPriority and getOrderCategory look up by int id
 * and declare no exception, so their result for an unknown id depends on the implementation.
 * OrderListener receives the affected order for each add, update and remove.
 */
public interface IOrderMediator {

	/**
	 * Add an OrderListener.
	 * 
	 * @param listener
	 *            The listener to add.
	 * @throws MwlListenerException
	 * @requires listener != null
	 */
	void addOrderListener(OrderListener listener) throws MwlListenerException;

	/**
	 * Remove an OrderListener.
	 * 
	 * @param listener
	 *            The listener to remove.
	 * @throws MwlListenerException
	 * @requires listener != null
	 */
	void removeOrderListener(OrderListener listener)
			throws MwlListenerException;

	/**
	 * Create a new order.
	 * 
	 * @param order
	 *            The order to add to storage.
	 * @return The id of the new order.
	 * @throws ObjectAlreadyExistsException
	 *             If the order is already in storage.
	 * @throws ObjectCouldNotBeCreatedException
	 *             If the order could not be created.
	 * @requires order != null
	 */
	String createOrder(IOrder order) throws ObjectAlreadyExistsException,
			ObjectCouldNotBeCreatedException;

	/**
	 * Delete an order.
	 * 
	 * @param orderId
	 *            The id of the order to delete.
	 * @return True if the delete succeeded, false otherwise.
	 * @throws ObjectNotFoundException
	 *             If the order object does not exist.
	 * @throws ObjectCouldNotBeDeletedException
	 *             If the order could not be deleted.
	 * @requires orderId != null
	 */
	boolean deleteOrder(String orderId) throws ObjectNotFoundException,
			ObjectCouldNotBeDeletedException;

	/**
	 * Update an order.
	 * 
	 * @param order
	 *            The order to update in storage.
	 * @return True if the update succeeded, false otherwise.
	 * @throws ObjectNotFoundException
	 *             If the order object does not exist.
	 * @throws ObjectCouldNotBeUpdatedException
	 *             IF the order could not be updated.
	 * @requires order != null
	 */
	boolean updateOrder(IOrder order) throws ObjectNotFoundException,
			ObjectCouldNotBeUpdatedException;

	/**
	 * Get all orders for a user.
	 * 
	 * @param userId
	 *            The user id.
	 * @return The orders for a user.
	 * @ensures Result == new List<IOrder>();
	 */
	List<IOrder> getOrders(int userId);

	/**
	 * Get all orders for a user.
	 * 
	 * @param userId
	 *            The user id.
	 * @param filter
	 *            The predicate used to decide whether an order should be
	 *            included in the list or not. This object should return true to
	 *            include an order.
	 * @return The orders for a user.
	 * @ensures Result == new List<IOrder>();
	 */
	List<IOrder> getOrders(int userId, Predicate<IOrder> filter);

	/**
	 * Get all orders.
	 * 
	 * @return The orders.
	 * @ensures Result == new List<IOrder>();
	 */
	List<IOrder> getOrders(Predicate<IOrder> filter);

	/**
	 * Get an order by id.
	 * 
	 * @param id
	 *            The order id.
	 * @return The order with the specified id.
	 * @throws ObjectNotFoundException
	 *             If the order was not found.
	 * @requires id != null
	 */
	IOrder getOrder(String id) throws ObjectNotFoundException;

	/**
	 * Get all order priorities.
	 * 
	 * @return The order priorities.
	 * @ensures Result == new List<Priority>();
	 */
	List<Priority> getOrderPriorities();

	/**
	 * Get order priority.
	 * 
	 * @param priorityId
	 *            The id of the order priority to get.
	 * @return The order priority with the specified id.
	 */
	Priority getOrderPriority(int priorityId);

	/**
	 * Get all order categories.
	 * 
	 * @return The order categories.
	 * @ensures Result == new List<OrderCategory>();
	 */
	List<OrderCategory> getOrderCategories();

	/**
	 * Get an order category.
	 * 
	 * @param orderCategoryId
	 * @return The order category.
	 */
	OrderCategory getOrderCategory(int orderCategoryId);

	/**
	 * Interface to get notified of events on the order collection.
	 */
	public interface OrderListener {

		/**
		 * Called when an order is added.
		 * 
		 * @param order
		 *            The order that was added.
		 */
		void onOrderAdded(IOrder order);

		/**
		 * Called when an order is updated.
		 * 
		 * @param order
		 *            The order that was updated.
		 */
		void onOrderUpdated(IOrder order);

		/**
		 * Called when an order is removed.
		 * 
		 * @param order
		 *            The order that was removed.
		 */
		void onOrderRemoved(IOrder order);
	}

}
