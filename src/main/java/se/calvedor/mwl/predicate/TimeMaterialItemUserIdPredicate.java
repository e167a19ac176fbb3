/*
 * Keeps time-material items whose resource id equals the user id given at construction, compared
 * as plain int values.
 */
package se.calvedor.mwl.predicate;

import se.calvedor.mwl.interfaces.ITimeMaterialItem;
import se.velrivio.core.util.Predicate;

public class TimeMaterialItemUserIdPredicate implements Predicate<ITimeMaterialItem> {

    private final int _userId;

    public TimeMaterialItemUserIdPredicate(int userId) {
        _userId = userId;
    }

    @Override
    public boolean evaluate(ITimeMaterialItem item) {
        return item.getResourceId() == _userId;
    }
}
