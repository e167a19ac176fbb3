/*
 * Builds and refreshes the list rows (CustomSelectableOrder) that show CustomOrderItem orders.
 * Each private helper derives one display field from the order's category or status; collection
 * orders show the sender, and every other order, including one with a null category, shows the
 * receiver. Status ids are resolved through OrderStatuses.OrderStatusMapWithIdKey, and colors come
 * from the injected IStatusHelper, with -1 meaning no color. Both public methods cast their
 * arguments to the custom types, so any other IOrder or SelectableOrder throws ClassCastException.
 */
package dk.albedex.mwl.order;

import android.content.Context;

import dk.albedex.order.OrderCategories;

import java.text.SimpleDateFormat;
import java.util.Locale;

import se.calvedor.mwl.interfaces.IOrder;
import se.calvedor.mwl.interfaces.IStatusHelper;
import se.calvedor.mwl.order.ISelectableOrderFactory;
import se.calvedor.mwl.order.SelectableOrder;
import se.calvedor.mwl.util.Log;

public class CustomSelectableOrderFactory implements ISelectableOrderFactory
{
	/**
	 * Supplies the localized "none" fallback text and is handed to the status helper for its color
	 * lookups.
	 */
	private Context _context;
	/**
	 * Formats as abbreviated month, two-digit day and 24-hour time, in the device's default locale
	 * as it was when the factory was built.
	 */
	private final SimpleDateFormat _shortDateTimeFormat			= new SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault());
    /**
     * May be null; both color helpers then return -1 for every order.
     */
    private IStatusHelper _statusHelper;
	
	public CustomSelectableOrderFactory(Context context, IStatusHelper statusHelper)
	{
		_context = context;
        _statusHelper = statusHelper;
    }
	
	/**
	 * Falls back to the "none" string both when the order has no status type and when its id has
	 * no entry in the status map; otherwise it returns the mapped status name.
	 */
	private String getStatusText(CustomOrderItem orderItem)
	{
		OrderStatuses status = orderItem.getStatusType() == null ? null : OrderStatuses.OrderStatusMapWithIdKey.get(orderItem.getStatusType().getId());
		return status == null ? _context.getString(R.string.none) : status.getName();
	}

	/**
	 * A collection order gets the collection icon and a delivery order the delivery icon; a null
	 * or any other category yields -1, so the row must treat -1 as no icon.
	 */
	private int getPriorityDrawable(CustomOrderItem order)
	{
		int priorityDrawable;

		if(order.getCategory() != null && order.getCategory().getId() == OrderCategories.COLLECTION.id)
		{
			priorityDrawable = R.drawable.ic_custom_collection;
		}
		else if(order.getCategory() != null && order.getCategory().getId() == OrderCategories.DELIVERY.id)
		{
			priorityDrawable = R.drawable.ic_custom_delivery;
		}
		else
		{
			priorityDrawable = -1;		
		}
		
		return priorityDrawable;
	}

    /**
     * Returns -1 in three cases: no status type, an id missing from the map (which is also
     * logged), or no status helper; only a known status with a helper gets a real color.
     */
    private int getStatusColor(CustomOrderItem order)
    {
        int statusColor = -1;
        if(order.getStatusType() == null)
        {
            statusColor = -1;
        }
        else
        {
            // Get the status for the current order
            OrderStatuses currentOrderStatus = OrderStatuses.OrderStatusMapWithIdKey.get(order.getStatusType().getId());

            if(currentOrderStatus == null)
            {
                Log.error("An unsupported order status was found. StatusId = " + order.getStatusType().getId());
            }
            else
            {
                // Invoke the status helper implemented in application
                if(_statusHelper != null)
                {
                    statusColor = _statusHelper.getStatusColor(currentOrderStatus, _context);
                }
            }
        }

        return statusColor;
    }

	/**
	 * Follows the same lookup as getStatusColor but asks the helper for the text color, and
	 * returns -1 in the same three cases.
	 */
	private int getStatusTextColor(CustomOrderItem order) {
		int statusColor = -1;
        if(order.getStatusType() == null)
        {
            statusColor = -1;
        }
        else
        {
            // Get the status for the current order
            OrderStatuses currentOrderStatus = OrderStatuses.OrderStatusMapWithIdKey.get(order.getStatusType().getId());

            if(currentOrderStatus == null)
            {
                Log.error("An unsupported order status was found. StatusId = " + order.getStatusType().getId());
            }
            else
            {
                // Invoke the status helper implemented in application
                if(_statusHelper != null)
                {
                    statusColor = _statusHelper.getStatusTextColor(currentOrderStatus, _context);
                }
            }
        }

        return statusColor;
	}
		

	/**
	 * Builds "company, city" from the sender for collection orders and from the receiver
	 * otherwise, so company X in city Y gives "X, Y"; the chosen party must be non-null.
	 */
	private String getDescription(CustomOrderItem customOrder)
	{
		return customOrder.getCategory() != null && customOrder.getCategory().getId() == OrderCategories.COLLECTION.id ? (customOrder.getSender().getCompanyName() + ", " + customOrder.getSender().getCity()) : (customOrder.getReceiver().getCompanyName() + ", " + customOrder.getReceiver().getCity());
	}
	
	/**
	 * Delivery and collection map to their tab labels; a null or any other category shows "none".
	 */
	private String getPriorityDescription(CustomOrderItem customOrder)
	{
		return customOrder.getCategory() != null && OrderCategories.DELIVERY.id == customOrder.getCategory().getId() ? _context.getString(R.string.custom_tab_delivery) :
				customOrder.getCategory() != null && OrderCategories.COLLECTION.id == customOrder.getCategory().getId() ? _context.getString(R.string.custom_tab_pickup) : _context.getString(R.string.none);
	}
	
	/**
	 * A null category shows "none"; any category formats the earliest time, even for delivery
	 * orders, which CustomSelectableOrder.compareTo sorts by their latest time instead.
	 */
	private String getDate(CustomOrderItem order)
	{
		return order.getCategory() == null ? _context.getString(R.string.none) : 
			_shortDateTimeFormat.format(order.getEarliestPerformedAt());
	}
	
	/**
	 * The row title is the sender's address for collection orders and the receiver's address for
	 * every other order.
	 */
	private String getTitle(CustomOrderItem order)
	{
		return order.getCategory() != null && order.getCategory().getId() == OrderCategories.COLLECTION.id ? order.getSender().getAddress() : order.getReceiver().getAddress();
	}
			
	/**
	 * isFinal starts as true and takes the mapped status's flag only when the status type is
	 * present and its id is known, so an order with no status, or an unknown one, is treated as
	 * final.
	 */
	@Override
	public SelectableOrder createSelectableOrder(IOrder order) 
	{
		CustomSelectableOrder customSelectable;
		CustomOrderItem customOrder = (CustomOrderItem)order;
		boolean isFinal = true;
		
		if(customOrder.getStatusType() != null)
		{
			OrderStatuses orderStatus = OrderStatuses.OrderStatusMapWithIdKey.get(order.getStatusType().getId());
			if(orderStatus != null)
			{
				isFinal = orderStatus.isFinal;
		    }
		}
		
		customSelectable = new CustomSelectableOrder(order,getTitle(customOrder),getPriorityDrawable(customOrder),
				order.getId(),order.getExternalId(), getDescription(customOrder),getDate(customOrder),
				getStatusText(customOrder), getStatusColor(customOrder),getPriorityDescription(customOrder), 
				isFinal,getStatusTextColor(customOrder));
		return customSelectable;
	}

	/**
	 * Refreshes only the fields that follow the order's status, date and parties; the title,
	 * priority drawable and final flag keep the values set at creation.
	 */
	@Override
	public void updateSelectableOrder(IOrder order, SelectableOrder selectableOrder) 
	{
		CustomSelectableOrder customSelectable = (CustomSelectableOrder)selectableOrder;
		CustomOrderItem customOrder = (CustomOrderItem)order;
		customSelectable.setDate(getDate(customOrder));
		customSelectable.setDescription(getDescription(customOrder));
		// compareTo reads the wrapped order, so from the next sort on the new order's times decide
		// this row's place.
		customSelectable.setOrder(order);
		customSelectable.setPriorityDescription(getPriorityDescription(customOrder));
		customSelectable.setStatusColor(getStatusColor(customOrder));
		customSelectable.setStatusText(getStatusText(customOrder));
        customSelectable.setStatusTextColor(getStatusTextColor(customOrder));
    }


}
