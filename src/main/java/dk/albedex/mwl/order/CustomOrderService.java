/*
 * Handles order update requests on the service's worker thread. An ACTION_UPDATE intent carries a
 * list of CustomOrderItem under PARAM_ORDER_LIST. Each order is passed to the order mediator, and
 * then the whole list is posted to the server through the ICustomOrderUI module.
 */
package dk.albedex.mwl.order;

import android.app.IntentService;
import android.content.Intent;

import java.util.List;

import se.calvedor.mwl.interfaces.IOrderMediator;
import se.calvedor.mwl.util.Log;
import se.velrivio.core.Application;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class CustomOrderService extends IntentService {

    public static final String ACTION_UPDATE = "dk.albedex.mwl.order.action.UPDATE";
    public static final String PARAM_ORDER_LIST = "orderList";
    private IOrderMediator _orderMediator;
    private ICustomOrderUI _orderModule;

    public CustomOrderService() {
        super("CustomOrderService");

        // Both modules are looked up once, at construction, so they must already be registered
        // with the Application when the system creates the service.
        _orderMediator = Application.getInstance().getModules().get(IOrderMediator.class);

        _orderModule = Application.getInstance().getModules().get(ICustomOrderUI.class);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are ignored.
        if (ACTION_UPDATE.equals(intent.getAction())) {

            List<CustomOrderItem> myOrderList = intent.getParcelableArrayListExtra(PARAM_ORDER_LIST);

            updateOrders(myOrderList);

        }
    }

    /**
     * A failed update of one order is only logged, so the loop continues and the full list, failed
     * orders included, is still posted.
     */
    private void updateOrders(List<CustomOrderItem> orderList) {
        for (CustomOrderItem order : orderList) {
            updateOrder(order);
        }

        _orderModule.postOrderListToServer(orderList);
    }

    private void updateOrder(CustomOrderItem order) {
        try {
            _orderMediator.updateOrder(order);
        } catch (Exception e) {
            Log.error("CustomOrderService could not update", e);
        }
    }
}
