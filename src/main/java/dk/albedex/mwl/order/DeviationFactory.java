/*
 * Chooses the deviation codes for a batch of orders from the status about to be saved and the
 * category of the first order. It returns a new mutable list, which stays empty when no set
 * matches.
 */
package dk.albedex.mwl.order;

import dk.albedex.order.DeviationCode;
import dk.albedex.order.DeviationCodeSet;
import dk.albedex.order.OrderCategories;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.calvedor.mwl.common.OrderCategory;

public class DeviationFactory implements IDeviationFactory
{

	@Override
	public List<DeviationCode> getDeviations(List<CustomOrderItem> orders, int statusId) 
	{
		List<DeviationCode> orderDeviationList = new ArrayList<DeviationCode>();
		DeviationCode[] deviationArray = null;
		
		// Get order status for saved order status
		OrderStatuses orderStatusIfSaved = OrderStatuses.OrderStatusMapWithIdKey.get(statusId);
		
		// Null or empty input returns the empty list before any category is read.
		if (orders == null || orders.size() <= 0)
			return orderDeviationList;
		
		// Only the first order's category chooses the set; the categories of the other orders are
		// not read.
		OrderCategory orderCategory = (orders.get(0)).getCategory();
		
		// A rejected status maps to the cancelled set for the matching category.
		if(orderStatusIfSaved.getId() == OrderStatuses.REJECTED.getId())
		{
			if (orderCategory.getId() == OrderCategories.COLLECTION.id)
				deviationArray = DeviationCodeSet.CANCELLED_COLLECTION.toArray(new DeviationCode[DeviationCodeSet.CANCELLED_COLLECTION.size()]);
			else if (orderCategory.getId() == OrderCategories.DELIVERY.id)
				deviationArray = DeviationCodeSet.CANCELLED_DELIVERY.toArray(new DeviationCode[DeviationCodeSet.CANCELLED_DELIVERY.size()]);
		}
		else if (orderStatusIfSaved.getId() == OrderStatuses.COMPLETED.getId() || orderStatusIfSaved.getId() == OrderStatuses.COMPLETED_EPOD.getId() || orderStatusIfSaved.getId() == OrderStatuses.COMPLETED_PPOD.getId() )
		{
			// All three completed variants share the collected or delivered set. For example,
			// COMPLETED_EPOD with a collection first order yields the COLLECTED codes.
			if (orderCategory.getId() == OrderCategories.COLLECTION.id)
				deviationArray = DeviationCodeSet.COLLECTED.toArray(new DeviationCode[DeviationCodeSet.COLLECTED.size()]);
			else if (orderCategory.getId() == OrderCategories.DELIVERY.id)
				deviationArray = DeviationCodeSet.DELIVERED.toArray(new DeviationCode[DeviationCodeSet.DELIVERED.size()]);
		}
		else if (orderStatusIfSaved.getId() == OrderStatuses.NOT_COMPLETED.getId())
		{
			// A not-completed status maps to the not-collected or not-delivered set.
			if (orderCategory.getId() == OrderCategories.COLLECTION.id)
				deviationArray = DeviationCodeSet.NOT_COLLECTED.toArray(new DeviationCode[DeviationCodeSet.NOT_COLLECTED.size()]);
			else if (orderCategory.getId() == OrderCategories.DELIVERY.id)
				deviationArray = DeviationCodeSet.NOT_DELIVERED.toArray(new DeviationCode[DeviationCodeSet.NOT_DELIVERED.size()]);
		}
		
		// No deviation set matches other statuses or categories
		if (deviationArray != null)
			Collections.addAll(orderDeviationList, deviationArray);
		// The codes keep the iteration order of the chosen set.
		return orderDeviationList;
	}
}
