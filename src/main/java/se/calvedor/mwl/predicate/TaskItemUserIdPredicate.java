/*
 * Keeps tasks whose resource id equals the user id given at construction, compared as plain int
 * values.
 */
package se.calvedor.mwl.predicate;

import se.calvedor.mwl.interfaces.ITask;
import se.velrivio.core.util.Predicate;

public class TaskItemUserIdPredicate implements Predicate<ITask> {

    private final int _userId;

    public TaskItemUserIdPredicate(int userId) {
        _userId = userId;
    }

    @Override
    public boolean evaluate(ITask item) {
        return _userId == item.getResourceId();
    }
}
