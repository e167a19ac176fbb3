/*
 * Launches the camera capture screen for one order item at a time. When the screen returns, it
 * either moves on to the next item in the list or, after the last item, hands the results to a
 * listener. startCapture packs the status, deviation code, current external id and the item list
 * into the launch intent. receiveOrders must be called from the hosting activity's result callback
 * with the returned intent. getNextOrderId picks the item after the current one, so items are
 * visited in list order, and the chain ends at the last item or when the id is not found.
 */
package dk.albedex.mwl.order.ppod;

import android.app.Activity;
import android.content.Intent;

import dk.albedex.mwl.order.CustomOrderDetailsActivity;
import dk.albedex.mwl.order.CustomOrderItem;
import dk.albedex.order.DeviationCode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import se.calvedor.mwl.common.Type;

public class CameraCaptureReceiver {
    /**
     * Passed to startActivityForResult; receiveOrders ignores any result that carries a different
     * code.
     */
    public static final int REQUEST_CODE = 100;

    private Activity activity;
    private OnCaptureHandlerListener listener;

    /**
     * Fired once, after the last item: first the status and deviation, then the picture ids.
     */
    public interface OnCaptureHandlerListener {
        void onSendOrderStatusAndDeviation(DeviationCode deviationCode, Type orderStatus, List<CustomOrderItem> orderItems);

        void onSendPictures(final List<UUID> orderItems);
    }

    public CameraCaptureReceiver(Activity activity, OnCaptureHandlerListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * All four arguments are required; a null one throws NullPointerException before anything is
     * launched.
     */
    public void startCapture(Type orderStatus, DeviationCode mDeviationcode, String externalOrderId, List<CustomOrderItem> orderItems) {
        if (orderStatus == null)
            throw new NullPointerException("status");
        if (mDeviationcode == null)
            throw new NullPointerException("deviationCode");
        if (orderItems == null)
            throw new NullPointerException("orders");
        if (externalOrderId == null)
            throw new NullPointerException("externalId");

        Intent intent = new Intent(activity, CameraCaptureActivity.class);
        intent.putExtra("deviation", mDeviationcode);
        intent.putExtra("order", orderStatus);
        intent.putExtra("externalId", externalOrderId);
        intent.putExtra("orderlist", new ArrayList<CustomOrderItem>(orderItems));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void receiveOrders(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed capture returns here with no callback, which silently ends the
        // chain.
        if (resultCode != Activity.RESULT_OK || requestCode != REQUEST_CODE)
            return;

        DeviationCode deviationCode = (DeviationCode) data.getSerializableExtra("deviation");
        Type orderStatus = data.getParcelableExtra("order");
        List<CustomOrderItem> orderItems = data.getParcelableArrayListExtra("orderlist");
        String externalOrderId = data.getStringExtra("externalId");

        // The returned intent must carry all four extras; a missing one throws
        // NullPointerException.
        if (deviationCode == null)
            throw new NullPointerException("deviationCode");
        if (orderStatus == null)
            throw new NullPointerException("status");
        if (orderItems == null)
            throw new NullPointerException("orderItems");
        if (externalOrderId == null)
            throw new NullPointerException("externalId");

        // Example: items with ids A, B, C and current id B gives C, so capture restarts for C;
        // current id C gives null, so the listener is called.
        String nextOrderId = getNextOrderId(orderItems, externalOrderId);
        if (nextOrderId == null) {
            listener.onSendOrderStatusAndDeviation(deviationCode, orderStatus, orderItems);
            // The picture ids come from a static list on CustomOrderDetailsActivity, not from the
            // returned intent.
            listener.onSendPictures(CustomOrderDetailsActivity.pictureList);
        } else {
            startCapture(orderStatus, deviationCode, nextOrderId, orderItems);
        }
    }

    /**
     * Returns the external id of the item right after the one whose id equals orderid, or null
     * when orderid belongs to the last item or is absent; if ids repeat, the first match wins.
     */
    private String getNextOrderId(final List<CustomOrderItem> orderItems, final String orderid) {
        int nextIndex = -1;
        for (int i = 0; i < orderItems.size(); i++) {
            CustomOrderItem orderItem = orderItems.get(i);
            if (orderItem.getExternalId().equals(orderid)) {
                nextIndex = i + 1;
                break;
            }
        }
        // nextIndex stays -1 only when nothing matched; otherwise it is at least 1 and must still
        // fall inside the list.
        if (nextIndex != -1 && nextIndex <= orderItems.size() - 1) {
            return orderItems.get(nextIndex).getExternalId();
        } else {
            return null;
        }
    }

}
