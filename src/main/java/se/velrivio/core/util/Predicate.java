package se.velrivio.core.util;

/**
 * Interface for implementing a boolean criteria
 * @param <T>
 */
public interface Predicate<T> {
    /**
     * Returns true if the specified object satisfies the criteria specified by this predicate
     */
    boolean evaluate(T t);
}
