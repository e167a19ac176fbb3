/*
 * Keeps items whose lower-cased toString() text contains the search string; the search string
 * itself is not lower-cased.
 */
package se.calvedor.mwl.predicate;

import se.velrivio.core.util.Predicate;

public class StringSearchPredicate<T> implements Predicate<T> {

    String _searchString;

    public StringSearchPredicate(String searchString) {
        _searchString = searchString;

    }

    @Override
    public boolean evaluate(T t) {
        return t.toString().toLowerCase().contains(_searchString);
    }

}
