/*
 * Screen hosting the order details fragment for an order passed as a parcelable extra, finishing
 * at once when none is given. As the details listener it asks OrderModule to open the edit screen,
 * and closes itself after a delete or when that edit screen returns RESULT_OK for the create/edit
 * request code.
 */
package se.calvedor.mwl.order;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import se.calvedor.mwl.exceptions.ActivityNotFoundException;
import se.calvedor.mwl.interfaces.IOrder;
import se.calvedor.mwl.interfaces.IOrderUI;
import se.calvedor.mwl.util.EventArgs;
import se.calvedor.mwl.util.Log;
import se.velrivio.core.Application;
import se.velrivio.ui.ActivityBase;

public class OrderDetailsActivity extends ActivityBase implements IOrderUI.OrderDetailsListener {

	public static final String PARAM_ORDER = "order";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_details_activity);

		IOrder order = (IOrder) getIntent().getParcelableExtra(PARAM_ORDER);

		if (order == null) {
			Log.information("OrderDetailsActivity started without an order");
			finish();
			return;
		}

		// replace rather than add, so the container holds only this details fragment.
		Fragment orderDetailsFragment = OrderDetailsFragment.newInstance(order);

		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.order_details_container, orderDetailsFragment);
		fragmentTransaction.commit();
	}

	@Override
	public void onOrderEdit(IOrder order, EventArgs args) {
		try {
			Application.getInstance().getModules().get(OrderModule.class).showEditOrder(this, order.getId());
		} catch (ActivityNotFoundException ex) {
			Log.error("Cannot open the order to edit on the screen.", ex);
			Toast.makeText(this, getString(R.string.order_msg_activitynotfoundexception_showeditorder), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a successful result from the create/edit screen closes this screen; cancelling it
		// leaves the details shown.
		if(requestCode == OrderModule.ORDER_CREATE_EDIT_REQUEST_CODE && resultCode  == RESULT_OK)
		{
			finish();
		}
	}

	@Override
	public void onOrderDelete(EventArgs args) {
		finish();
	}
}
