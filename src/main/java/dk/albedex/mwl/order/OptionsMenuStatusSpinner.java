/*
 * Builds a status spinner for an options menu and turns a user's choice into a status change for
 * the checked orders. In single-order mode the spinner mirrors the first checked order's status.
 * In multi-order mode it starts on a header item with a negative id and goes back there after each
 * change. Selection callbacks also fire when the code itself moves the spinner, so
 * _nextSelectionIsJustAnUpdateForTheSpinner and _statusIdSetFromOrder decide which callbacks are
 * real choices. A final status goes to the proof-of-delivery flow of ISelectedOrders, and any
 * other positive status is set on the collection handler and sent with a SendTask.
 */
package dk.albedex.mwl.order;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import se.calvedor.mwl.common.Type;
import se.calvedor.mwl.interfaces.IOrder;
import se.calvedor.mwl.util.Log;

public class OptionsMenuStatusSpinner<T extends IOrder> implements AdapterView.OnItemSelectedListener, SendTask.OnSendTaskFinishedListener {

    protected Spinner _orderMenuStatusSpinner;
    protected View _spinnerView;
    protected ICustomOrderStatusSpinner _orderStatusSpinner;
    protected ISelectedOrders<T> _selectedOrders;
    protected ICustomOrderCollectionHandler _orderCollectionHandler;
    protected Activity _activity;
    protected Boolean _isMultiOrderSpinner;
    /**
     * When true, the next selection callback with a positive id is absorbed as a refresh instead
     * of being acted on.
     */
    protected boolean _nextSelectionIsJustAnUpdateForTheSpinner;
    /**
     * The status id that the spinner was last set to from the order in single-order mode. The
     * selection callback comes later and may be merged with others, so a selection of this id is
     * taken as that update, not as the user's choice.
     */
    private Integer _statusIdSetFromOrder;

    /**
     * Collaborators are stored before the view is built, since populating and presetting the
     * spinner need them; a null collaborator is replaced lazily by its getter.
     */
    public OptionsMenuStatusSpinner(MenuInflater inflater, Activity activity, ICustomOrderStatusSpinner customOrderStatusSpinner, ICustomOrderCollectionHandler orderHandler, ISelectedOrders<T> selectedOrders,  boolean isMultiOrderSpinner) {
        _isMultiOrderSpinner = isMultiOrderSpinner;
        setSelectedOrders(selectedOrders);
        setOrderStatusSpinner(customOrderStatusSpinner);
        setOrderCollectionHandler(orderHandler);
        // Starts true so that the callback caused by presetting the order's status below is not
        // taken as a user choice.
        _nextSelectionIsJustAnUpdateForTheSpinner = true;
        _activity = activity;
        LayoutInflater actionViewInflater = (LayoutInflater) activity.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        _spinnerView =  actionViewInflater.inflate(R.layout.order_action_menu_status_spinner, null);
        _orderMenuStatusSpinner = (Spinner)_spinnerView.findViewById(R.id.order_spinner_order_status);

        Type upperStatusItem = null;


        // Only multi-order mode adds the header item; its id of -10 fails the positive-id test in
        // onItemSelected, so selecting it never changes a status.
        if (_isMultiOrderSpinner) {
            upperStatusItem = new Type();
            upperStatusItem.setId(OrderStatuses.DEFAULT_UPPER_ITEM.getId());
            upperStatusItem.setName("Order status");
        }

        getOrderStatusSpinner().populateOrderStatusSpinnerWithItems(activity.getBaseContext(), _orderMenuStatusSpinner, upperStatusItem, getOrderCollectionHandler());
        if (!_isMultiOrderSpinner) {
            List<T> orderList = getSelectedOrders().getCheckedCustomOrders();

            if (!orderList.isEmpty()) {
                selectStatusOf(orderList.get(0));
            }
        } else {
            _nextSelectionIsJustAnUpdateForTheSpinner = false;
        }
        // The listener is attached after the spinner is filled and preset; the flag covers the
        // selection callback that may still arrive for that preset.
        _orderMenuStatusSpinner.setOnItemSelectedListener(this);
    }

    public ICustomOrderStatusSpinner getOrderStatusSpinner() {
        if (_orderStatusSpinner == null) {
            _orderStatusSpinner = new CustomOrderStatusSpinner();
        }
        return _orderStatusSpinner;
    }
    public void setOrderStatusSpinner(ICustomOrderStatusSpinner customOrderStatusSpinner) {
        _orderStatusSpinner = customOrderStatusSpinner;
    }

    /**
     * Without an injected handler, a default is created once whose collection is the checked
     * orders, cast to CustomOrderItem without any check of the elements.
     */
    public ICustomOrderCollectionHandler getOrderCollectionHandler() {
        if (_orderCollectionHandler == null) {
            _orderCollectionHandler =  new CustomOrderCollectionHandler() {
                @Override
                public List<CustomOrderItem> getOrderCollection() {
                    return (List<CustomOrderItem>)(List<?>) getSelectedOrders().getCheckedCustomOrders();
                }
            };
        }
        return _orderCollectionHandler;
    }

    public void setOrderCollectionHandler(ICustomOrderCollectionHandler handler) {
        _orderCollectionHandler = handler;
    }

    /**
     * Falls back to an instance with no checked orders and a no-op proof-of-delivery request, so
     * the spinner still works when nothing is selected.
     */
    public ISelectedOrders<T> getSelectedOrders() {
        if (_selectedOrders == null) {
            _selectedOrders = new ISelectedOrders<T>() {
                @Override
                public List<T> getCheckedCustomOrders() {
                    return new ArrayList<T>(0);
                }

                @Override
                public void showOrderProofOfDelivery(Type status){
                    // Do nothing.
                }
            };
        }
        return _selectedOrders;
    }
    public void setSelectedOrders(ISelectedOrders<T> selectedOrders) {
        _selectedOrders = selectedOrders;
    }

    /**
     * Re-binds the handler to the status spinner and moves the selection to match the current
     * state: the first checked order's status in single mode, or the header item in multi mode. In
     * single mode with no checked order, the selection is left as it is.
     */
    public void updateSpinner() {
        getOrderStatusSpinner().setOrderCollectionHandler(getOrderCollectionHandler());
        if (!_isMultiOrderSpinner) {
            List<T> orderList = getSelectedOrders().getCheckedCustomOrders();
            if (!orderList.isEmpty()) {
                selectStatusOf(orderList.get(0));
            }
        } else {
            getOrderStatusSpinner().setStatusSpinnerById(_orderMenuStatusSpinner, OrderStatuses.DEFAULT_UPPER_ITEM.getId());
        }
    }

    /**
     * Remembers the status id only when the order has a status type; otherwise the previously
     * remembered id stays.
     */
    private void selectStatusOf(T order) {
        getOrderStatusSpinner().setStatusSpinnerSelectionByOrder(_orderMenuStatusSpinner, order);
        if (order.getStatusType() != null) {
            _statusIdSetFromOrder = order.getStatusType().getId();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only positive ids from this spinner count as choices; the header item (-10) and other
        // views fall to the last else, which only clears the flag.
        if (parent == _orderMenuStatusSpinner && ((Type)_orderMenuStatusSpinner.getSelectedItem()).getId() > 0) {
            // A pending refresh, or a selection equal to the id last taken from the order, is
            // absorbed here. Example: the order is ACCEPTED (4) and the spinner is preset to it,
            // so the callback for id 4 only clears the flag.
            if (_nextSelectionIsJustAnUpdateForTheSpinner
                    || Integer.valueOf(((Type) _orderMenuStatusSpinner.getSelectedItem()).getId()).equals(_statusIdSetFromOrder)) {
                _nextSelectionIsJustAnUpdateForTheSpinner = false;
            } else {
                // Set back to true, so after a final status the next selection with a positive id
                // is treated as a spinner refresh and ignored.
                _nextSelectionIsJustAnUpdateForTheSpinner = true;
                Type selectedStatus = (Type)_orderMenuStatusSpinner.getSelectedItem();
                OrderStatuses selectedOrderStatus = OrderStatuses.OrderStatusMapWithIdKey.get(selectedStatus.getId());

                // A final status is not sent directly: proof of delivery is requested only when
                // none of the checked orders is already final, and the method returns with the
                // flag still true.
                if (selectedOrderStatus.isFinal) {

                    //Find out if any of the changed orders have a final status already
                    boolean hasFinalStatusAlreadySet = false;
                    for (T order:getSelectedOrders().getCheckedCustomOrders()) {

                        OrderStatuses currentOrderStatus = OrderStatuses.OrderStatusMapWithIdKey.get(order.getStatusType().getId());
                        if (currentOrderStatus.isFinal) {
                            hasFinalStatusAlreadySet = true;
                            break;
                        }
                    }

                    if (!hasFinalStatusAlreadySet) {
                        getSelectedOrders().showOrderProofOfDelivery((Type)_orderMenuStatusSpinner.getSelectedItem());
                    }
                    return;
                }

                _nextSelectionIsJustAnUpdateForTheSpinner = false;
                try {
                    getOrderCollectionHandler().setStatus(selectedStatus);
                    new SendTask(selectedStatus, getOrderCollectionHandler().getOrderCollection(), this).execute();
                } catch (Exception e) {
                    Log.error("Some order objects could not be updated.",e);
                    Toast.makeText(_activity, _activity.getString(R.string.order_msg_objectcouldnotbeupdateexception), Toast.LENGTH_LONG).show();
                }
                // Going back to position 0 brings back the header item for the next choice; its
                // callback has a negative id and only clears the flag.
                if (_isMultiOrderSpinner) {
                    getOrderStatusSpinner().setStatusSpinnerById(_orderMenuStatusSpinner, ((Type) _orderMenuStatusSpinner.getItemAtPosition(0)).getId());
                }
            }
        } else {
            _nextSelectionIsJustAnUpdateForTheSpinner = false;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        //Do NOTHING
    }

    @Override
    public void onSendTaskFinished() {
    }

    /**
     * Returns the inflated layout that holds the spinner, built once in the constructor.
     */
    public View getActionView() {
        return _spinnerView;
    }
}
