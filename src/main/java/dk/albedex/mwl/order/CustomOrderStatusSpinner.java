/*
 * Fills an order status spinner with a CustomStatusAdapter built from all order statuses,
 * optionally led by a default item. Later invalidation and handler changes are forwarded to that
 * adapter. Those forwarding calls do nothing until one of the populate methods has run.
 */
package dk.albedex.mwl.order;

import android.content.Context;
import android.widget.Spinner;

import java.util.List;

import se.calvedor.mwl.common.Type;
import se.calvedor.mwl.interfaces.IStatusMediator;
import se.calvedor.mwl.order.OrderStatusSpinner;
import se.velrivio.core.Application;

public class CustomOrderStatusSpinner extends OrderStatusSpinner implements ICustomOrderStatusSpinner {
	protected CustomStatusAdapter _spinnerAdapter;
	protected boolean _isInitialized = false;

	@Override
	public void populateOrderStatusSpinnerWithItems(Context context, Spinner statusSpinner, IStatusMediator statusMediator, Type defaultItem) {
		populateOrderStatusSpinnerWithItems(context, statusSpinner, statusMediator, defaultItem, null);
	}

	@Override
	public void populateOrderStatusSpinnerWithItems(Context context, Spinner statusSpinner, Type defaultItem, ICustomOrderCollectionHandler orderCollectionHandler) {
		IStatusMediator statusMediator = Application.getInstance().getModules().get(IStatusMediator.class);
		// Replaces the helper on the shared mediator, so every other user of IStatusMediator also
		// gets the custom helper from then on.
		statusMediator.setStatusHelper(new CustomStatusHelper()); // Using custom status helper

		populateOrderStatusSpinnerWithItems(context, statusSpinner, statusMediator, defaultItem, orderCollectionHandler);
	}

	public void populateOrderStatusSpinnerWithItems(Context context, Spinner statusSpinner, IStatusMediator statusMediator, Type defaultItem, ICustomOrderCollectionHandler orderCollectionHandler) {
		List<Type> statusList = OrderStatuses.getStatusListAsTypeList(OrderStatuses.AllOrderStatus);
		if (defaultItem != null) {
			// Put at index 0 so the default item is the spinner's first entry; this requires the
			// returned status list to accept additions.
			statusList.add(0, defaultItem);
		}
		_spinnerAdapter = new CustomStatusAdapter(context, statusList, orderCollectionHandler, statusMediator.getStatusHelper());
		statusSpinner.setAdapter(_spinnerAdapter);

		// Set only after the adapter is attached to the spinner, which the guards below rely on.
		_isInitialized = true;
	}

	@Override
	public void invalidateAllSpinnerItems() {
		if (_isInitialized) {
			_spinnerAdapter.invalidateAllSpinnerItems();
		}
	}

	@Override
	public void setOrderCollectionHandler(ICustomOrderCollectionHandler orderCollectionHandler) {
		// A handler passed before populating is dropped rather than stored, so it has to be given
		// again to a populate method.
		if (_isInitialized) {
			_spinnerAdapter.setOrderCollectionHandler(orderCollectionHandler);
		}
	}

}
