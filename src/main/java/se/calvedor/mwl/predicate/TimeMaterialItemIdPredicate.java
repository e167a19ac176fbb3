/*
 * Keeps time-material items whose id equals the given id, which must be non-null since equals is
 * called on it.
 */
package se.calvedor.mwl.predicate;

import se.calvedor.mwl.interfaces.ITimeMaterialItem;
import se.velrivio.core.util.Predicate;

public class TimeMaterialItemIdPredicate implements Predicate<ITimeMaterialItem> {

    private final String _id;

    public TimeMaterialItemIdPredicate(String id) {
        _id = id;
    }

    @Override
    public boolean evaluate(ITimeMaterialItem item) {
        return _id.equals(item.getId());
    }
}
