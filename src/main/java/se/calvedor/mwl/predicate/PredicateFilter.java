package se.calvedor.mwl.predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import se.velrivio.core.util.Predicate;

/**
 * Predicate filter that applies predicates to collections to filter them.
 */
public class PredicateFilter {

    /**
     * Filter a collection to extract all items that match the specified predicate
     *
     * @param coll The collection of Objects to be filtered
     * @param pred Predicate to be applied
     * @return List of Objects matching the predicate
     */
    public static <T> List<T> match(Collection<T> coll, Predicate<T> pred) {
        // Returns a new list in the collection's iteration order and calls the predicate once per
        // item. The source is left unchanged, and empty input gives an empty list.
        Iterator<T> it = coll.iterator();
        List<T> matchList = new ArrayList<T>();

        while (it.hasNext()) {
            T obj  = it.next();
            if (pred.evaluate(obj)) {
                matchList.add(obj);
            }
        }
        return matchList;
    }
}
