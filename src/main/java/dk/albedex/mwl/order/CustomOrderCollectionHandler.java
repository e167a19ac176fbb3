/*
 * Applies one value (orderUpdatedAt, printedName, signature or deviation) to every order in the
 * handler's collection and persists each changed order through the order mediator. The four
 * setters share one pattern: skip orders that already hold the value, set the field, call
 * updateOrder, and on either failure exception restore the previous value and record the exception
 * under the order's id. A failure does not stop the loop; after all orders are handled, a single
 * ObjectsCouldNotBeUpdatedException carrying the id-to-exception map is thrown. With a null
 * collection nothing is changed and nothing is thrown.
 */
package dk.albedex.mwl.order;

import dk.albedex.order.DeviationCode;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import se.calvedor.mwl.exceptions.ObjectCouldNotBeUpdatedException;
import se.calvedor.mwl.exceptions.ObjectNotFoundException;
import se.calvedor.mwl.exceptions.ObjectsCouldNotBeUpdatedException;
import se.calvedor.mwl.order.OrderCollectionHandler;
import se.calvedor.mwl.util.Log;

public class CustomOrderCollectionHandler extends OrderCollectionHandler<CustomOrderItem>
        implements ICustomOrderCollectionHandler
{

    /**
     * An order is updated when either date is null or the two differ by equals, so two nulls still
     * cause an update; e.g. an old value equal to the new one is skipped with no mediator call.
     */
    @Override
    public void setOrderUpdatedAt(Date newOrderUpdatedAt) throws ObjectsCouldNotBeUpdatedException {
        // Keyed by order id, so two failing orders with the same id keep only the later exception.
        Map<String, Throwable> failedUpdates = new HashMap<>();
        if (getOrderCollection() != null) {
            // For every order, save the new orderUpdatedAt
            for (int i = 0; i < getOrderCollection().size(); i++) {
                Date oldOrderUpdatedAt = getOrderCollection().get(i).getOrderUpdatedAt();
                // Only update, if Dates are not equal or does not exist
                if (oldOrderUpdatedAt == null || newOrderUpdatedAt == null
                        || !newOrderUpdatedAt.equals(oldOrderUpdatedAt))
                {
                    getOrderCollection().get(i).setOrderUpdatedAt(newOrderUpdatedAt);
                    try {
                        // The field is set before persisting so the mediator stores the new value;
                        // the catch blocks put the old value back so the in-memory order keeps its
                        // prior state after a failed update.
                        getOrderMediator().updateOrder(getOrderCollection().get(i));
                    } catch (ObjectNotFoundException e) {
                        // Rollback the change in the orderUpdatedAt field
                        getOrderCollection().get(i).setOrderUpdatedAt(oldOrderUpdatedAt);
                        failedUpdates.put(getOrderCollection().get(i).getId(), e);
                        // Only the not-found case is written to Log; both cases print the stack
                        // trace.
                        Log.error("Could not find OrderItem", e);
                        e.printStackTrace();
                    } catch (ObjectCouldNotBeUpdatedException e) {
                        // Rollback the change in the orderUpdatedAt field
                        getOrderCollection().get(i).setOrderUpdatedAt(oldOrderUpdatedAt);
                        failedUpdates.put(getOrderCollection().get(i).getId(), e);
                        e.printStackTrace();
                    }
                }
            }

            if (failedUpdates.size() > 0) {
                // Thrown only after the loop, so orders that were updated successfully keep their
                // new value even when this is thrown.
                throw new ObjectsCouldNotBeUpdatedException(failedUpdates, null);
            }
        }

    }

    /**
     * Same pattern as setOrderUpdatedAt, compared with String.equals; a null on either side always
     * counts as a change.
     */
    @Override
    public void setPrintedName(String newPrintedName) throws ObjectsCouldNotBeUpdatedException {
        Map<String, Throwable> failedUpdates = new HashMap<>();
        if (getOrderCollection() != null) {
            // For every order, save the new printedName
            for (int i = 0; i < getOrderCollection().size(); i++) {
                String oldPrintedName = getOrderCollection().get(i).getPrintedName();
                // Only update, if printedNames are not equal or does not exist
                if (oldPrintedName == null || newPrintedName == null
                        || !newPrintedName.equals(oldPrintedName))
                {
                    getOrderCollection().get(i).setPrintedName(newPrintedName);
                    try {
                        getOrderMediator().updateOrder(getOrderCollection().get(i));
                    } catch (ObjectNotFoundException e) {
                        // Rollback the change in the printedName field
                        getOrderCollection().get(i).setPrintedName(oldPrintedName);
                        failedUpdates.put(getOrderCollection().get(i).getId(), e);
                        Log.error("Could not find OrderItem", e);
                        e.printStackTrace();
                    } catch (ObjectCouldNotBeUpdatedException e) {
                        // Rollback the change in the printedName field
                        getOrderCollection().get(i).setPrintedName(oldPrintedName);
                        failedUpdates.put(getOrderCollection().get(i).getId(), e);
                        e.printStackTrace();
                    }
                }
            }

            if (failedUpdates.size() > 0) {
                throw new ObjectsCouldNotBeUpdatedException(failedUpdates, null);
            }
        }

    }
    
    /**
     * Same pattern again for the signature string, with the same null rule.
     */
    @Override
    public void setSignature(String newSignature) throws ObjectsCouldNotBeUpdatedException {
        Map<String, Throwable> failedUpdates = new HashMap<>();
        if (getOrderCollection() != null) {
            // For every order, save the new signature
            for (int i = 0; i < getOrderCollection().size(); i++) {
                String oldSignature = getOrderCollection().get(i).getSignature();
                // Only update, if signature is not equal or does not exist
                if (oldSignature == null || newSignature == null
                        || !newSignature.equals(oldSignature))
                {
                	getOrderCollection().get(i).setSignature(newSignature);
                    try {
                        getOrderMediator().updateOrder(getOrderCollection().get(i));
                    } catch (ObjectNotFoundException e) {
                        // Rollback the change in the signature field
                    	getOrderCollection().get(i).setSignature(oldSignature);
                        failedUpdates.put(getOrderCollection().get(i).getId(), e);
                        Log.error("Could not find OrderItem", e);
                        e.printStackTrace();
                    } catch (ObjectCouldNotBeUpdatedException e) {
                        // Rollback the change in the signature field
                    	getOrderCollection().get(i).setSignature(oldSignature);
                        failedUpdates.put(getOrderCollection().get(i).getId(), e);
                        e.printStackTrace();
                    }
                }
            }

            if (failedUpdates.size() > 0) {
                throw new ObjectsCouldNotBeUpdatedException(failedUpdates, null);
            }
        }
    }

	/**
	 * Unlike the other setters, deviations are compared by their ediFact field with != rather than
	 * by equals on the codes.
	 */
	@Override
	public void setDeviation(DeviationCode newDeviation) throws ObjectsCouldNotBeUpdatedException {
		Map<String, Throwable> failedUpdates = new HashMap<>();
        if (getOrderCollection() != null) {
            // For every order, save the new deviation
            for (int i = 0; i < getOrderCollection().size(); i++) {
            	DeviationCode oldDeviation = getOrderCollection().get(i).getDeviation();
                // Only update, if deviation is not equal or does not exist
                if (oldDeviation == null || newDeviation == null
                        || newDeviation.ediFact != oldDeviation.ediFact) 
                {
                	getOrderCollection().get(i).setDeviation(newDeviation);
                    try {
                        getOrderMediator().updateOrder(getOrderCollection().get(i));
                    } catch (ObjectNotFoundException e) {
                        // Rollback the change in the deviation field
                    	getOrderCollection().get(i).setDeviation(oldDeviation);
                        failedUpdates.put(getOrderCollection().get(i).getId(), e);
                        Log.error("Could not find OrderItem", e);
                        e.printStackTrace();
                    } catch (ObjectCouldNotBeUpdatedException e) {
                        // Rollback the change in the deviation field
                    	getOrderCollection().get(i).setDeviation(oldDeviation);
                        failedUpdates.put(getOrderCollection().get(i).getId(), e);
                        e.printStackTrace();
                    }
                }
            }

            // As in the other setters, one exception reports every order that failed, after all
            // orders were tried.
            if (failedUpdates.size() > 0) {
                throw new ObjectsCouldNotBeUpdatedException(failedUpdates, null);
            }
        }
		
	}

}
