package se.calvedor.mwl.predicate;

import se.velrivio.core.util.Predicate;

/**
 * Dummy predicate class implementation to represent as an all items predicate.
 *
 * @param <T> Collection item type.
 */
public class AllItemsPredicate<T> implements Predicate<T> {

    @Override
    public boolean evaluate(T t) {
        // Matches every item, null included, so filtering with it keeps the whole collection.
        return true;
    }
}
