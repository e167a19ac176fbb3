/*
 * Keeps tasks whose order id equals the one given; that id must be non-null, since equals is
 * called on it.
 */
package se.calvedor.mwl.predicate;

import se.calvedor.mwl.interfaces.ITask;
import se.velrivio.core.util.Predicate;

public class TaskItemOrderIdPredicate implements Predicate<ITask> {

    private final String _orderId;

    public TaskItemOrderIdPredicate(String orderId) {
        _orderId = orderId;
    }

    @Override
    public boolean evaluate(ITask item) {
        return _orderId.equals(item.getOrderId());
    }
}
