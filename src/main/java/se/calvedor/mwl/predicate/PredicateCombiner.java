package se.calvedor.mwl.predicate;

import java.util.Collection;
import java.util.Iterator;

import se.velrivio.core.util.Predicate;

/**
 * Combines multiple {@link Predicate} into one using one of "and" or "or" operations.
 */
public class PredicateCombiner {

    /**
     * Creates new {@link Predicate} combining two predicates using "and" operation.
     *
     * @param pred1 First predicate.
     * @param pred2 Second predicate.
     * @param <T>   Type parameter of the the predicate.
     * @return New combined predicate.
     */
    public static <T> Predicate<T> and(final Predicate<T> pred1,
                                       final Predicate<T> pred2) {
        // pred2 is evaluated only when pred1 returns true.
        return new Predicate<T>() {
            @Override
            public boolean evaluate(T t) {
                return pred1.evaluate(t) && pred2.evaluate(t);
            }
        };
    }

    /**
     * Creates new {@link Predicate} combining multiple predicates using "and" operation.
     *
     * @param coll List of predicates.
     * @param <T>  Type parameter of the the predicate.
     * @return New combined predicate.
     */
    public static <T> Predicate<T> and(final Collection<Predicate<T>> coll) {
        // The collection is held by reference, so later changes to it apply to later evaluations.
        // An empty collection matches everything.
        return new Predicate<T>() {
            @Override
            public boolean evaluate(T t) {
                Iterator<Predicate<T>> it = coll.iterator();
                boolean result = true;
                while (it.hasNext()) {
                    // Always advance the iterator, even once the result is decided
                    Predicate<T> pred = it.next();
                    // Once result is false, the && skips the remaining predicates and result stays
                    // false.
                    if (!(result && pred.evaluate(t))) {
                        result = false;
                    } else {
                        result = true;
                    }
                }
                return result;
            }
        };
    }

    /**
     * Creates new {@link Predicate} combining two predicates using "or" operation.
     *
     * @param pred1 First predicate.
     * @param pred2 Second predicate.
     * @param <T>   Type parameter of the the predicate.
     * @return New combined predicate.
     */
    public static <T> Predicate<T> or(final Predicate<T> pred1,
                                      final Predicate<T> pred2) {
        // pred2 is evaluated only when pred1 returns false.
        return new Predicate<T>() {
            @Override
            public boolean evaluate(T t) {
                return pred1.evaluate(t) || pred2.evaluate(t);
            }
        };
    }

    /**
     * Creates new {@link Predicate} combining multiple predicates using "or" operation.
     *
     * @param coll List of predicates.
     * @param <T>  Type parameter of the the predicate.
     * @return New combined predicate.
     */
    public static <T> Predicate<T> or(final Collection<Predicate<T>> coll) {
        // The collection is held by reference, as in and(). An empty collection matches nothing.
        return new Predicate<T>() {
            @Override
            public boolean evaluate(T t) {
                Iterator<Predicate<T>> it = coll.iterator();
                boolean result = false;
                while (it.hasNext()) {
                    // Always advance the iterator, even once the result is decided
                    Predicate<T> pred = it.next();
                    // Once result is true, the && skips the remaining predicates and result stays
                    // true.
                    if (!(!result && !pred.evaluate(t))) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
                return result;
            }
        };
    }
}
