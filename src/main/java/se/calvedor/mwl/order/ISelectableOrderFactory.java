/*
 * Wraps an IOrder in a SelectableOrder, or refreshes an existing wrapper from an order.
 */
package se.calvedor.mwl.order;

import se.calvedor.mwl.interfaces.IOrder;

public interface ISelectableOrderFactory
{
    public SelectableOrder createSelectableOrder(IOrder order);
    public void updateSelectableOrder(IOrder order, SelectableOrder selectableOrder);
}
