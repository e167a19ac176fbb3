/*
 * Keeps time-material items whose task id equals the given one; a null given id throws on
 * evaluate, and a null item id fails.
 */
package se.calvedor.mwl.predicate;

import se.calvedor.mwl.interfaces.ITimeMaterialItem;
import se.velrivio.core.util.Predicate;

public class TimeMaterialItemTaskIdPredicate implements Predicate<ITimeMaterialItem> {

    private final String _taskId;

    public TimeMaterialItemTaskIdPredicate(String taskId) {
        _taskId = taskId;
    }

    @Override
    public boolean evaluate(ITimeMaterialItem item) {
        return _taskId.equals(item.getTaskId());
    }
}
