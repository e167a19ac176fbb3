/*
 * Returns the deviation codes for a batch of orders and a status id.
 */
package dk.albedex.mwl.order;

import dk.albedex.order.DeviationCode;

import java.util.List;

public interface IDeviationFactory 
{
	public List<DeviationCode> getDeviations(List<CustomOrderItem> orders, int statusId);
}
