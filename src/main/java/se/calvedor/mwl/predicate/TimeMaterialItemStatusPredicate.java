/*
 * Keeps time-material items whose status type equals the given Type, calling that Type's equals
 * with the item's status, so the given Type must be non-null.
 */
package se.calvedor.mwl.predicate;

import se.calvedor.mwl.common.Type;
import se.calvedor.mwl.interfaces.ITimeMaterialItem;
import se.velrivio.core.util.Predicate;

public class TimeMaterialItemStatusPredicate implements Predicate<ITimeMaterialItem> {

    private final Type _statusType;

    public TimeMaterialItemStatusPredicate(Type statusType) {
        _statusType = statusType;
    }

    @Override
    public boolean evaluate(ITimeMaterialItem item) {
        return _statusType.equals(item.getStatusType());
    }
}
