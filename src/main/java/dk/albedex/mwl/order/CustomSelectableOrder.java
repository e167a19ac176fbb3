package dk.albedex.mwl.order;

import dk.albedex.order.OrderCategories;

import se.calvedor.mwl.interfaces.IOrder;
import se.calvedor.mwl.order.SelectableOrder;

/**
 * Selectable order that adds a title, a priority drawable id and a final flag to the base display
 * fields.
 */
public class CustomSelectableOrder extends SelectableOrder{

	private String _title;
	private int _priorityDrawable;
	private boolean _isFinal;
	
	public CustomSelectableOrder(IOrder order, String title,int priorityDrawable, String id, String externalId,
			String description, String date, String statusText, int statusColor, String priorityDescription, boolean isFinal ,int statusTextColor) 
	{
		super(order, id,externalId, description, date, statusText, statusColor, priorityDescription, statusTextColor);
		_title = title;
		_priorityDrawable = priorityDrawable;
		_isFinal = isFinal;
	}

	public int getPriorityDrawable() {
		return _priorityDrawable;
	}

	@Override
	public String getTitle() {
		return _title;
	}
	
	public boolean isFinal() {
		return _isFinal;
	}
	
	/**
	 * Orders by time. Each order's own category picks which of its times is compared.
	 * Both orders must wrap a CustomOrderItem or the casts throw
	 * ClassCastException.
	 */
	@Override
	public int compareTo(SelectableOrder another) 
	{
		
		CustomOrderItem thisOrderItem = (CustomOrderItem)this.getOrder();
		CustomOrderItem anotherOrderItem = (CustomOrderItem)another.getOrder();
		
		// sort by time
		// for collection orders we must compare the early-time
		// for delivery orders and all other order types we compare the latest time
		return (thisOrderItem.getCategory().getId() == OrderCategories.COLLECTION.id ? 
			thisOrderItem.getEarliestPerformedAt() : thisOrderItem.getLatestPerformedAt()).compareTo(
				anotherOrderItem.getCategory().getId() == OrderCategories.COLLECTION.id ?
					anotherOrderItem.getEarliestPerformedAt() : anotherOrderItem.getLatestPerformedAt());
	}
}
