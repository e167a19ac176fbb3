package se.calvedor.mwl.interfaces;

import java.util.List;

import se.calvedor.mwl.common.Type;
import se.calvedor.mwl.exceptions.MwlListenerException;
import se.calvedor.mwl.exceptions.ObjectAlreadyExistsException;
import se.calvedor.mwl.exceptions.ObjectCouldNotBeCreatedException;
import se.calvedor.mwl.exceptions.ObjectCouldNotBeDeletedException;
import se.calvedor.mwl.exceptions.ObjectCouldNotBeUpdatedException;
import se.calvedor.mwl.exceptions.ObjectNotFoundException;
import se.velrivio.core.util.Predicate;

/**
 * Storage access for tasks. createTask returns the new id. deleteTask and updateTask both return
 * false on failure and throw, so callers must handle both. Tasks can be queried by user, by order,
 * or across all tasks, each with an optional Predicate that keeps a task when it returns true.
 * getTask throws for an unknown id. getTaskType looks up by int id and declares no exception.
 * TaskListener receives the affected task for each add, update and remove.
 */
public interface ITaskMediator {

	/**
	 * Add an TaskListener.
	 * 
	 * @param listener
	 *            The listener to add.
	 * @throws MwlListenerException
	 * @requires listener != null
	 */
	void addTaskListener(TaskListener listener) throws MwlListenerException;

	/**
	 * Remove an TaskListener.
	 * 
	 * @param listener
	 *            The listener to remove.
	 * @throws MwlListenerException
	 * @requires listener != null
	 */
	void removeTaskListener(TaskListener listener) throws MwlListenerException;

	/**
	 * Create a new task.
	 * 
	 * @param task
	 *            The task to add to storage.
	 * @return The id of the new task.
	 * @throws ObjectAlreadyExistsException
	 *             If the task is already in storage.
	 * @throws ObjectCouldNotBeCreatedException
	 *             If the task could not be created.
	 * @requires task != null
	 */
	String createTask(ITask task) throws ObjectAlreadyExistsException,
			ObjectCouldNotBeCreatedException;

	/**
	 * Delete a task.
	 * 
	 * @param taskId
	 *            The id of the task to delete.
	 * @return True if the delete succeeded, false otherwise.
	 * @throws ObjectNotFoundException
	 *             If the task object does not exist.
	 * @throws ObjectCouldNotBeDeletedException
	 *             If the task could not be deleted.
	 * @requires taskId != null
	 */
	boolean deleteTask(String taskId) throws ObjectNotFoundException,
			ObjectCouldNotBeDeletedException;

	/**
	 * Update a task.
	 * 
	 * @param task
	 *            The task to update in storage.
	 * @return True if the update succeeded, false otherwise.
	 * @throws ObjectNotFoundException
	 *             If the task object does not exist.
	 * @throws ObjectCouldNotBeUpdatedException
	 *             IF the task could not be updated.
	 * @requires task != null
	 */
	boolean updateTask(ITask task) throws ObjectNotFoundException,
			ObjectCouldNotBeUpdatedException;

	/**
	 * Get all tasks for a user.
	 * 
	 * @param userId
	 *            The user id.
	 * @return The tasks for a user.
	 * @ensures Result == new List<ITask>();
	 */
	List<ITask> getTasksByUserId(int userId);

	/**
	 * Get all tasks for a user.
	 * 
	 * @param userId
	 *            The user id.
	 * @param filter
	 *            The predicate used to decide whether a task should be included
	 *            in the list or not. This object should return true to include
	 *            a task.
	 * @return The tasks for a user.
	 * @ensures Result == new List<ITask>();
	 */
	List<ITask> getTasksByUserId(int userId, Predicate<ITask> filter);

	/**
	 * Get all tasks.
	 * 
	 * @param filter
	 *            The predicate used to decide whether a task should be included
	 *            in the list or not. This object should return true to include
	 *            a task.
	 * @return The tasks.
	 * @ensures Result == new List<ITask>();
	 */
	List<ITask> getTasks(Predicate<ITask> filter);

	/**
	 * Get all tasks for an order.
	 * 
	 * @param orderId
	 *            The order id.
	 * @return The tasks for an order.
	 * @ensures Result == new List<ITask>();
	 */
	List<ITask> getTasksByOrderId(String orderId);

	/**
	 * Get all tasks for an order.
	 * 
	 * @param orderId
	 *            The order id.
	 * @param filter
	 *            The predicate used to decide whether a task should be included
	 *            in the list or not. This object should return true to include
	 *            a task.
	 * @return The tasks for an order.
	 * @ensures Result == new List<ITask>();
	 */
	List<ITask> getTasksByOrderId(String orderId, Predicate<ITask> filter);

	/**
	 * Get a task by id.
	 * 
	 * @param id
	 *            The task id.
	 * @return The task with the specified id.
	 * @throws ObjectNotFoundException
	 *             If the task was not found.
	 * @requires id != null
	 */
	ITask getTask(String id) throws ObjectNotFoundException;

	/**
	 * Get all task types.
	 * 
	 * @return The task types.
	 * @ensures Result == new List<TaskType>();
	 */
	List<Type> getTaskTypes();

	/**
	 * Get task type.
	 * 
	 * @param taskTypeId
	 *            The id of the task type to get.
	 * @return The task type with the specified id.
	 */
	Type getTaskType(int taskTypeId);

	/**
	 * Interface to get notified of events on the task collection.
	 */
	public interface TaskListener {

		/**
		 * Called when a task is added.
		 * 
		 * @param task
		 *            The task that was added.
		 * @ensures called whenever a task is added.
		 */
		void onTaskAdded(ITask task);

		/**
		 * Called when a task is updated.
		 * 
		 * @param task
		 *            The task that was updated.
		 * @ensures called whenever a task is updated.
		 */
		void onTaskUpdated(ITask task);

		/**
		 * Called when a task is removed.
		 * 
		 * @param task
		 *            The task that was removed.
		 * @ensures called whenever a task is removed.
		 */
		void onTaskRemoved(ITask task);
	}
}
