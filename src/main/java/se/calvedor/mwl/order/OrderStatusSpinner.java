/*
 * Fills a status Spinner through a StatusAdapter and selects entries in it by status id.
 * populateOrderStatusSpinnerWithItems has to run first, since both selection methods only walk
 * items already in the spinner, and they leave the selection unchanged when no id matches.
 */
package se.calvedor.mwl.order;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

import se.calvedor.mwl.common.Type;
import se.calvedor.mwl.interfaces.IOrder;
import se.calvedor.mwl.interfaces.IStatusMediator;
import se.calvedor.mwl.util.Log;
import se.calvedor.mwl.widget.StatusAdapter;

public class OrderStatusSpinner implements IOrderStatusSpinner {

    @Override
    public void populateOrderStatusSpinnerWithItems(Context context, Spinner statusSpinner, IStatusMediator statusMediator, Type defaultItem) {
        // The mediator's list is changed in place, so it must be mutable. The given status goes to
        // position 0 as the first choice, followed by the statuses the mediator returns for it.
        List<Type> statusList = statusMediator.getPossibleNextStatusTypes(defaultItem);
        if(defaultItem != null) {
            statusList.add(0, defaultItem);
        }

        ArrayAdapter<Type> adapter = new StatusAdapter(context, statusList);

        statusSpinner.setAdapter(adapter);
    }

    /**
     * Set spinner selection by the status of the given order
     */
    @Override
    public void setStatusSpinnerSelectionByOrder(Spinner statusSelected, IOrder order) {
        if (order != null && order.getStatusType() != null) {
            setStatusSpinnerById(statusSelected, order.getStatusType().getId());
        }
    }

    /**
     * Set spinner selection by the given spinner and the given id
     */
    @Override
    public void setStatusSpinnerById(Spinner statusSelected, int id) {
        // Linear scan that selects the first item whose id matches, then stops. If reading an item
        // throws, that position is selected, the error is logged and the scan goes on, so a later
        // match still wins.
        for (int i = 0; i < statusSelected.getCount(); i++) {
            Type status = (Type)statusSelected.getItemAtPosition(i);
            try {
                if (status.getId() == id) {
                    statusSelected.setSelection(i);
                    return;
                }
            } catch (Exception ex) {
                statusSelected.setSelection(i);
                Log.error("Downloaded order status spinner load Exception.", ex);
            }
        }
    }

}
