/*
 * Answers status questions about order lists: whether one has a final status and whether to show
 * EPOD.
 */
package dk.albedex.mwl.order;

import java.util.List;

import se.calvedor.mwl.common.Type;

public interface IOrderStatusesHandler
{
    boolean hasOrderStatusFinal(List<CustomOrderItem> orders);
    boolean shouldShowEPOD(List<CustomOrderItem> orders, Type selectedItem);
}
