/*
 * Shows a small screen for one order id taken from the starting Intent, with the id as title and
 * as text, and a button that opens that order's details. If the details cannot be opened, the
 * error is logged and a toast is shown, and the dialog stays open.
 */
package se.calvedor.mwl.order;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import se.calvedor.mwl.exceptions.ActivityNotFoundException;
import se.calvedor.mwl.interfaces.IOrderUI;
import se.calvedor.mwl.util.Log;
import se.velrivio.core.Application;

public class OrderOverviewDialogActivity extends Activity {

    public static final String PARAM_ORDER_ID = "orderId";
    /**
     * Static, so every instance of this dialog shares it. The click handler uses the value
     * captured when its own dialog was created.
     */
    public static String _orderId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_list_dialog);
        // The PARAM_ORDER_ID extra must be present, because getExtras() is dereferenced directly
        // and a launch without extras fails here.
        _orderId = getIntent().getExtras().getString(PARAM_ORDER_ID);
        final String orderId = _orderId;

        setTitle(_orderId);

        TextView txtOrderId = (TextView) findViewById(R.id.order_list_txt_orderid);
        txtOrderId.setText("Order Id: " + _orderId);
        Button btnOpenOrder = (Button) findViewById(R.id.order_list_btn_open_order);
        btnOpenOrder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The details screen is opened through whatever module is registered for IOrderUI,
                // not by starting an activity directly from here.
                IOrderUI orderDetails = Application.getInstance().getModules().get(IOrderUI.class);

                try {
                    orderDetails.showOrderDetails(OrderOverviewDialogActivity.this, orderId);
                } catch(ActivityNotFoundException e) {
                    Log.error("Cannot start the OrderDetails Activity. OrderID:" + orderId, e);
                    Toast.makeText(OrderOverviewDialogActivity.this, getString(
                            R.string.order_msg_activitynotfoundexception_showdetailorder), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
