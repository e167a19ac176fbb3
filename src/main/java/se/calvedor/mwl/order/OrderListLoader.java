/*
 * Loads the orders that pass getOrderPredicate from the order mediator on a background thread,
 * wraps them as selectable orders, sorts them and keeps them as a cache. Once loaded, it registers
 * itself as the mediator's order listener. It then patches the cache on each add, update or remove
 * callback and delivers a fresh copy on the UI thread. All cache patches and copies take the
 * loader's lock, and callers only ever receive copies.
 */
package se.calvedor.mwl.order;

import android.app.Activity;
import android.content.AsyncTaskLoader;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.calvedor.mwl.exceptions.MwlListenerException;
import se.calvedor.mwl.interfaces.IOrder;
import se.calvedor.mwl.interfaces.IOrderMediator;
import se.calvedor.mwl.interfaces.IStatusHelper;
import se.calvedor.mwl.interfaces.IStatusMediator;
import se.calvedor.mwl.predicate.AllItemsPredicate;
import se.velrivio.core.Application;
import se.velrivio.core.util.Predicate;

public class OrderListLoader extends AsyncTaskLoader<List<SelectableOrder>>
		implements IOrderMediator.OrderListener {

    private final static String TAG = "OrderListLoader";
	/**
	 * Sorted cache of wrapped orders. The patch and copy methods use it under the loader's lock,
	 * and it is only handed out as a copy.
	 */
	private List<SelectableOrder> _cachedOrders = new ArrayList<SelectableOrder>();
	private ISelectableOrderFactory _selectableOrderFactory;
	/**
	 * False until the first background load finishes. Until then, add and remove callbacks leave
	 * the cache alone, and update callbacks force a load instead.
	 */
	private boolean _cachedOrdersExists = false;
	private IOrderMediator _orderMediator;
	private Activity _activity;

	public OrderListLoader(Activity activity) {
		super(activity);
		_activity = activity;
		_selectableOrderFactory = createSelectableOrderFactory();

		_orderMediator = Application.getInstance().getModules()
				.get(IOrderMediator.class);
	}

	protected ISelectableOrderFactory createSelectableOrderFactory() {
		IStatusHelper statusHelper = Application.getInstance().getModules()
			.get(IStatusMediator.class).getStatusHelper();
		return new SelectableOrderFactory(getContext(), statusHelper);
	}
	
	/**
	 * Chooses which orders are loaded and kept; the default accepts every order. The change
	 * callbacks apply the same test.
	 */
	protected Predicate<IOrder> getOrderPredicate() {
		return new AllItemsPredicate<IOrder>();
	}

	@Override
	public List<SelectableOrder> loadInBackground() {
		Log.i(TAG, "loading orders");
		List<SelectableOrder> orders = new ArrayList<SelectableOrder>();
		
		List<IOrder> fetchedOrders = _orderMediator.getOrders(getOrderPredicate());
		
		for (IOrder order : fetchedOrders) {
			orders.add(_selectableOrderFactory.createSelectableOrder(order));
		}

		// Sorted by SelectableOrder's natural ordering; addOrderToCache re-sorts the same way.
		Collections.sort(orders);
		_cachedOrders = orders;
		_cachedOrdersExists = true;
		
		try {
			// Registered only after the cache is filled, so change callbacks always find a cache
			// to patch. Removed first, so that a repeated load keeps one registration.
			_orderMediator.removeOrderListener(this);
			_orderMediator.addOrderListener(this);
		} catch (MwlListenerException e) {
			Log.e(TAG, "Can't add order listener to order mediator", e);
		}
		
		// create a new list to make sure the listeners gets a new ref
		return new ArrayList<SelectableOrder>(orders);
	}

	/**
	 * Handles a request to start the Loader.
	 */
	@Override
	protected void onStartLoading() {
        Log.v(TAG, "start loading");
		// With a cache present, a copy is delivered at once and no load starts. Otherwise a
		// background load is forced.
		if (isStarted() && _cachedOrdersExists) {
            Log.v("orderLoader", "delivering cached data");
			deliverResult(copyCache());
		} else if (takeContentChanged() || !_cachedOrdersExists) {
            Log.v("orderLoader", "force load new data");
			forceLoad();
		}
	}

	/**
	 * Handles a request to stop the Loader.
	 */
	@Override
	protected void onStopLoading() {
		// Cancels a running load; the cache and the listener registration stay in place.
		cancelLoad();
	}

	/**
	 * Handles a request to completely reset the Loader: it stops following the order mediator.
	 */
	@Override
	protected void onReset() {
		try {
			_orderMediator.removeOrderListener(this);
		} catch (MwlListenerException e) {
			Log.e(TAG, "Can't remove order listener from order mediator", e);
		}
	}

	/**
	 * Copies under the lock, so a delivered list never changes while its receiver reads it.
	 */
	private synchronized List<SelectableOrder> copyCache() {
		return new ArrayList<SelectableOrder>(_cachedOrders);
	}

	/**
	 * Re-sorts after every add so the cache stays in order.
	 */
	protected synchronized void addOrderToCache(IOrder order) {		
		_cachedOrders.add(_selectableOrderFactory.createSelectableOrder(order));				
		Collections.sort(_cachedOrders);
	}

	protected synchronized int removeOrderFromCache(IOrder order) {
		SelectableOrder selOrder;
		int removed = 0;
		// Walks backwards so removing index i doesn't shift entries not yet visited, and removes
		// every equal entry. Example: for cache [A, B, A], removing A deletes index 2, then index
		// 0, and returns 2.
		for (int i = _cachedOrders.size() - 1; i >= 0; i--) {

			selOrder = _cachedOrders.get(i);
			if (selOrder.getOrder().equals(order)) {
                Log.v(TAG, "removing order " + order.getId() + " from cache");
				_cachedOrders.remove(i);
				removed++;
			}
		}
		return removed;
	}

	protected synchronized int updateOrderInCache(IOrder order) {
		int updated = 0;
		for (SelectableOrder selOrder : _cachedOrders) {
			if (selOrder.getOrder().equals(order)) {
                Log.v(TAG, "replacing order " + order.getId() + " in cache with new order.");
				// The existing wrapper is updated in place, so its identity and its position in
				// the list stay the same.
				_selectableOrderFactory.updateSelectableOrder(order, selOrder);
				updated++;
			}
		}
		return updated;
	}

	// The data changed, make sure the delivery of the result is in the main
	// thread of the activity.
	private void deliverCacheOnMainThread() {
		// Change callbacks may arrive on any thread, while deliverResult must run on the main
		// thread.
		_activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				deliverResult(copyCache());
			}

		});
	}

	@Override
	public void onOrderUpdated(IOrder order) {
        Log.v("orderLoader", "onOrderUpdate in loader with order " + order.toString());
		if (_cachedOrdersExists) {
            Log.v(TAG, "evaluating order " + order.toString());
			// An update can move an order into or out of the predicate. Matching orders are
			// updated, or added when absent; non-matching ones are removed.
			if (getOrderPredicate().evaluate(order)) {
				int updated = updateOrderInCache(order);
				if (updated == 0) {
					addOrderToCache(order);
					Log.v(TAG, order.toString()
							+ " didn't exist in cache so it was added");
				} else {
					Log.v(TAG, order.toString() + " caused " + updated
							+ " caused selectabeOrders to update");
				}
			} else {
				removeOrderFromCache(order);
				Log.v(TAG, 
						order.toString()
								+ " removed from cache cause it doesn't match the predicate");
			}
			deliverCacheOnMainThread();
		} else {
			// With no cache yet, a full load is started instead of a patch.
			forceLoad();
		}
	}

	@Override
	public void onOrderAdded(IOrder order) {
		Log.v(TAG, "onOrderAdded in loader with order " + order.toString());
		// Ignored before the first load and for orders that fail the predicate.
		if (_cachedOrdersExists && getOrderPredicate().evaluate(order)) {
			addOrderToCache(order);

            Log.v(TAG, order.toString() + " added to cache");
			deliverCacheOnMainThread();
		}
	}

	@Override
	public void onOrderRemoved(IOrder order) {
		Log.v(TAG, "onOrderRemove in loader with order " + order.toString());
		if (_cachedOrdersExists) {
			removeOrderFromCache(order);
			Log.v(TAG, order.toString() + " removed from cache");
			deliverCacheOnMainThread();
		}
	}

}
