/*
 * Background task that stamps a status, signature, printed name or deviation on a list of orders
 * and then posts the list to the server through the custom order module. doInBackground first maps
 * EPOD and PPOD completion to plain COMPLETED on the orders. It hands the list to a
 * CustomOrderCollectionHandler, applies whichever optional values the chosen constructor set, and
 * then posts. The listener is called on the UI thread once the work ends, whether it succeeded or
 * not.
 */
package dk.albedex.mwl.order;

import android.os.AsyncTask;
import android.util.Log;

import dk.albedex.order.DeviationCode;

import java.util.List;

import se.calvedor.mwl.common.Type;
import se.calvedor.mwl.exceptions.ObjectsCouldNotBeUpdatedException;
import se.calvedor.mwl.widget.Signature;
import se.velrivio.core.Application;

public class SendTask extends AsyncTask<Void, Void, Boolean> {
	
	private List<CustomOrderItem> _orderList;
	private DeviationCode _deviationCode = null;
    private OnSendTaskFinishedListener _listener;
    private Signature _signature = null;
    private String _printedName = null;
    private Type _status = null;

	/**
	 * Each constructor leaves the fields it does not take at null, which doInBackground reads as
	 * "not given".
	 */
	public SendTask(Type status, DeviationCode deviationCode, List<CustomOrderItem> orders, OnSendTaskFinishedListener listener) {
		_deviationCode = deviationCode;
		_orderList = orders;
        _status = status;
        _listener = listener;
	}
	
	public SendTask(Type status, List<CustomOrderItem> orders, OnSendTaskFinishedListener listener) {
		_orderList = orders;
        _status = status;
        _listener = listener;
	}

    public SendTask(Type status, Signature signature, String printedName, List<CustomOrderItem> orders, OnSendTaskFinishedListener listener) {
        _orderList = orders;
        _status = status;
        _listener = listener;
        _signature = signature;
        _printedName = printedName;
    }
	
	@Override
	protected Boolean doInBackground(Void... params) {
		ICustomOrderCollectionHandler handler = new CustomOrderCollectionHandler();

        // Orders with an EPOD/PPOD completion status are sent as plain "COMPLETED"
        List<CustomOrderItem> newOrderList = _orderList;
        for (CustomOrderItem order : newOrderList) {
            if (order.getStatusType().getId() == OrderStatuses.COMPLETED_EPOD.getId() || order.getStatusType().getId() == OrderStatuses.COMPLETED_PPOD.getId()) {
                order.setStatusType(OrderStatuses.COMPLETED);
            }
        }

        handler.setOrderCollection(newOrderList);
		// If a setter throws ObjectsCouldNotBeUpdatedException the task returns false and nothing
		// is posted.
		try {
            if (_signature != null) {
                Log.v("ACME-339", "OrderProofOfDeliveryFragment -> Signature: " + _signature);
                handler.setSignature(_signature.getDataURI());
            }

            if (_printedName != null) {
                handler.setPrintedName(_printedName);
            }

            if (_deviationCode != null) {
                handler.setDeviation(_deviationCode);
            }
            
            if (_status != null)
            {
            	// A requested EPOD or PPOD status is sent as COMPLETED, matching the rewrite
            	// already applied to the orders.
            	if (_status.getId() == OrderStatuses.COMPLETED_EPOD.getId() || _status.getId() == OrderStatuses.COMPLETED_PPOD.getId()) {
            		_status = OrderStatuses.COMPLETED;
            	}
            	
	            handler.setStatus(_status);
            }
		} catch (ObjectsCouldNotBeUpdatedException e) {
			se.calvedor.mwl.util.Log.error("Some order objects could not be updated.",e);
			return false;
		}

        ICustomOrderUI module = Application.getInstance().getModules().get(ICustomOrderUI.class);
        // A missing module is only logged; the task still returns true.
        if (module != null) {
			module.postOrderListToServer(newOrderList);
		} else {
			se.calvedor.mwl.util.Log.error("Order module was null! How did this happen?");
		}

        return true;
	}
    
    @Override
    protected void onPostExecute(Boolean result) {
    	super.onPostExecute(result);
    	_listener.onSendTaskFinished();
    }
    
    /**
     * Callback invoked once per executed task after doInBackground finishes.
     */
    public interface OnSendTaskFinishedListener {
        public void onSendTaskFinished();
    }
}
