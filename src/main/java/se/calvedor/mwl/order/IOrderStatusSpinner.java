/*
 * Fills an Android Spinner with statuses of a given Type fetched through a status mediator, then
 * selects an entry from an order's status or from a bare status id.
 */
package se.calvedor.mwl.order;

import android.content.Context;
import android.widget.Spinner;

import se.calvedor.mwl.common.Type;
import se.calvedor.mwl.interfaces.IOrder;
import se.calvedor.mwl.interfaces.IStatusMediator;

public interface IOrderStatusSpinner
{
    public void populateOrderStatusSpinnerWithItems(Context context, Spinner orderstatusSpinner, IStatusMediator mediator, Type type);
    public void setStatusSpinnerSelectionByOrder(Spinner statusSpinner, IOrder order);
    public void setStatusSpinnerById(Spinner statusSpinner, int statusId);
}
