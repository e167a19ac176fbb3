/*
 * Joins the base status-spinner contract with the spinner-adapter contract, and adds a call that
 * fills a spinner from a selected item and an order collection handler.
 */
package dk.albedex.mwl.order;

import android.content.Context;
import android.widget.Spinner;

import se.calvedor.mwl.common.Type;
import se.calvedor.mwl.order.IOrderStatusSpinner;

public interface ICustomOrderStatusSpinner extends IOrderStatusSpinner, ICustomSpinnerAdapter
{
    void populateOrderStatusSpinnerWithItems(Context context, Spinner orderStatusSpinner, Type selectedItem, ICustomOrderCollectionHandler orderCollectionHandler);
}
