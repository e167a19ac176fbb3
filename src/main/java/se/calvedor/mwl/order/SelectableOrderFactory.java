package se.calvedor.mwl.order;

import android.content.Context;

import java.util.Date;

import se.calvedor.mwl.interfaces.IOrder;
import se.calvedor.mwl.interfaces.IStatusHelper;
import se.calvedor.mwl.util.DateFormatter;

/**
 * Used to get a selectable order based on an order item.
 */
public class SelectableOrderFactory implements ISelectableOrderFactory {

    Context _context;
    private IStatusHelper _statusHelper;
    private DateFormatter _dateFormatter;

    /**
     * The context is kept only to resolve status colours. Both factory methods need a non-null
     * status type and priority on the order, or they throw NullPointerException.
     */
    public SelectableOrderFactory(Context context, IStatusHelper statusHelper) {
        _context = context;
        _statusHelper = statusHelper;
        _dateFormatter = new DateFormatter();
    }

    /**
     * Convert date to string format
     */
    private String getDate(Date date) {
        return _dateFormatter.getFormattedDate(date);
    }

    /**
     * Map an order item to a selectable order item
     */
    @Override
    public SelectableOrder createSelectableOrder(IOrder order) {
        // get status color
        int statusColor = _statusHelper.getStatusColor(order.getStatusType(), _context);
        // get status text color
        int statusTextColor = _statusHelper.getStatusTextColor(order.getStatusType(), _context);
        // create the date of the order
        String date = getDate(order.getCreated());
        // get the status text of the order
        String statusText = order.getStatusType().getName();
        // get the priority description
        String priorityDescription = order.getPriority().getDescription();

        // finally Create the selectable order
        return new SelectableOrder(order, order.getId(), order.getExternalId(), order.getDescription(),
                date, statusText, statusColor, priorityDescription, statusTextColor);
    }

    /**
     * Update the order status, priority details and color to the selectable order
     */
    @Override
    public void updateSelectableOrder(IOrder order, SelectableOrder selectableOrder) {
        // Refreshes display data in place. The row's id and title stay as they were when created.
        // The status text here is taken from the status type's description, whereas
        // createSelectableOrder uses its name.
        selectableOrder.setDate(getDate(order.getCreated()));
        selectableOrder.setDescription(order.getDescription());
        selectableOrder.setOrder(order);
        selectableOrder.setPriorityDescription(order.getPriority().getDescription());
        selectableOrder.setStatusText(order.getStatusType().getDescription());
        selectableOrder.setStatusColor(_statusHelper.getStatusColor(order.getStatusType(), _context));
        selectableOrder.setStatusTextColor(_statusHelper.getStatusTextColor(order.getStatusType(), _context));
    }

}
