/*
 * Keeps time-material items with an equal order id; the given id must be non-null, while an item's
 * null order id just fails.
 */
package se.calvedor.mwl.predicate;

import se.calvedor.mwl.interfaces.ITimeMaterialItem;
import se.velrivio.core.util.Predicate;

public class TimeMaterialItemOrderIdPredicate implements Predicate<ITimeMaterialItem> {

    private final String _orderId;

    public TimeMaterialItemOrderIdPredicate(String orderId) {
        _orderId = orderId;
    }

    @Override
    public boolean evaluate(ITimeMaterialItem item) {
        return _orderId.equals(item.getOrderId());
    }
}
