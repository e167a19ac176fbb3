/*
 * Keeps orders whose assigned-to number equals the one given at construction, so that order
 * collections can be filtered or combined with other predicates.
 */
package se.calvedor.mwl.predicate;

import se.calvedor.mwl.interfaces.IOrder;
import se.velrivio.core.util.Predicate;

public class OrderAssignedToPredicate implements Predicate<IOrder> {

    private final int _assignedTo;

    public OrderAssignedToPredicate(int assignedTo)
    {
        _assignedTo = assignedTo;
    }

    @Override
    public boolean evaluate(IOrder order) {
        return _assignedTo == order.getAssignedTo();
    }
}
