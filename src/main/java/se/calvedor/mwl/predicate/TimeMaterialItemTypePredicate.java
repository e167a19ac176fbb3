/*
 * Keeps time-material items whose type equals the given Type, calling equals on the stored Type,
 * so it must be non-null when evaluate runs.
 */
package se.calvedor.mwl.predicate;

import se.calvedor.mwl.common.Type;
import se.calvedor.mwl.interfaces.ITimeMaterialItem;
import se.velrivio.core.util.Predicate;

public class TimeMaterialItemTypePredicate implements Predicate<ITimeMaterialItem> {

    private final Type _type;

    public TimeMaterialItemTypePredicate(Type type) {
        _type = type;
    }

    @Override
    public boolean evaluate(ITimeMaterialItem item) {
        return _type.equals(item.getType());
    }
}
