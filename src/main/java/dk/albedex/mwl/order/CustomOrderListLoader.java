/*
 * Builds, on a background thread, the sorted list of selectable orders that match one of four
 * filters, and reloads it whenever the order mediator reports a change. loadInBackground asks the
 * mediator for orders matching the predicate chosen from _filter, wraps each one through the
 * factory, sorts them, and then registers the loader as the mediator's order listener. The
 * listener callbacks call forceLoad, so every added, updated or removed order triggers a fresh
 * load until onReset removes the registration.
 */
package dk.albedex.mwl.order;

import android.app.Activity;
import android.content.AsyncTaskLoader;
import android.util.Log;

import dk.albedex.order.OrderCategories;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.calvedor.mwl.exceptions.MwlListenerException;
import se.calvedor.mwl.interfaces.IOrder;
import se.calvedor.mwl.interfaces.IOrderMediator;
import se.calvedor.mwl.interfaces.IStatusHelper;
import se.calvedor.mwl.order.ISelectableOrderFactory;
import se.calvedor.mwl.order.SelectableOrder;
import se.calvedor.mwl.predicate.AllItemsPredicate;
import se.velrivio.core.util.Predicate;

/**
 * Loads a list of SelectableOrders from the order mediator.
 */
public class CustomOrderListLoader extends AsyncTaskLoader<List<SelectableOrder>> implements
        IOrderMediator.OrderListener {
    private static final String TAG = "CustomOrderListLoader";

    /**
     * Values for the filter constructor argument; getOrderPredicate maps any other value to the
     * match-all predicate, exactly like FILTER_ALL.
     */
    public static final int FILTER_ALL = 0;
    public static final int FILTER_PICKUP = 1;
    public static final int FILTER_DELIVERY = 2;
    public static final int FILTER_COMPLETED = 3;

    private int _filter;

    private final IStatusHelper _statusHelper;

    private final ISelectableOrderFactory _selectableOrderFactory;

    private IOrderMediator _orderMediator;

    public CustomOrderListLoader(Activity activity, int filter, IOrderMediator orderMediator) {
        super(activity);
        _filter = filter;
        _statusHelper = new CustomStatusHelper();
        _selectableOrderFactory = new CustomSelectableOrderFactory(getContext(), _statusHelper);
        _orderMediator = orderMediator;
    }

    /**
     * Turns _filter into the predicate the mediator applies. Pickup and delivery keep orders of
     * that category whose status is not final, and completed keeps orders with a final status
     * regardless of category. An order with no category or no status type fails the pickup and
     * delivery filters, and one with no status type also fails completed.
     */
    protected Predicate<IOrder> getOrderPredicate() {
        Predicate<IOrder> predicate;
        switch (_filter) {
            case FILTER_PICKUP:
                predicate = new Predicate<IOrder>() {
                    @Override
                    public boolean evaluate(IOrder t) {
                        // Whether a status is final is found by looking the status type id up in
                        // OrderStatuses.OrderStatusMapWithIdKey; the category is compared by id
                        // against OrderCategories.
                        return t.getCategory() != null && t.getCategory().getId() == OrderCategories.COLLECTION.id &&
                                t.getStatusType() != null && 
                                !OrderStatuses.OrderStatusMapWithIdKey.get(t.getStatusType().getId()).isFinal;
                    }
                };
                break;
            case FILTER_DELIVERY:
                predicate = new Predicate<IOrder>() {
                    @Override
                    public boolean evaluate(IOrder t) {
                        return t.getCategory() != null && t.getCategory().getId() == OrderCategories.DELIVERY.id &&
                                t.getStatusType() != null && 
                                !OrderStatuses.OrderStatusMapWithIdKey.get(t.getStatusType().getId()).isFinal;
                    }
                };
                break;
            case FILTER_COMPLETED:
                predicate = new Predicate<IOrder>() {
                    @Override
                    public boolean evaluate(IOrder t) {
                        return t.getStatusType() != null &&
                                OrderStatuses.OrderStatusMapWithIdKey.get(t.getStatusType().getId()).isFinal;
                    }
                };
                break;
            case FILTER_ALL:
            default:
                predicate = new AllItemsPredicate<IOrder>();
        }
        return predicate;
    }

    @Override
    public List<SelectableOrder> loadInBackground() {
        List<SelectableOrder> orders = new ArrayList<SelectableOrder>();
        List<IOrder> fetchedOrders = _orderMediator.getOrders(getOrderPredicate());
        for (IOrder order : fetchedOrders) {
            // Wrapping goes through the CustomSelectableOrderFactory built in the constructor with
            // this loader's context and its CustomStatusHelper.
            orders.add(_selectableOrderFactory.createSelectableOrder(order));
        }
        // The order follows SelectableOrder's own natural ordering.
        Collections.sort(orders);
        try {
            // Removed first, so that each reload keeps one registration.
            _orderMediator.removeOrderListener(this);
            // Registration happens after the data is read, so the callbacks below start forcing
            // reloads only once a first load has run.
            _orderMediator.addOrderListener(this);
        } catch (MwlListenerException e) {
            Log.e(TAG, "Can't add order listener to order mediator", e);
        }
        return orders;
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override protected void onStartLoading() {
        // No result is cached between starts, so each start runs a full load.
        forceLoad();
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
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
     * Any change, whichever order it concerns, reloads the whole filtered list instead of patching
     * the current one.
     */
    @Override
    public void onOrderUpdated(IOrder order) {
        forceLoad();
    }

    @Override
    public void onOrderAdded(IOrder order) {
        forceLoad();
    }

    @Override
    public void onOrderRemoved(IOrder order) {
        forceLoad();
    }
}
