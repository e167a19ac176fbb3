package se.calvedor.mwl.interfaces;

import android.app.Fragment;
import android.content.Context;

import se.calvedor.mwl.common.ObjectStore;
import se.calvedor.mwl.exceptions.ActivityNotFoundException;
import se.calvedor.mwl.util.EventArgs;
import se.velrivio.core.util.Predicate;

/**
 * Opens task screens, either as activities started from a Context or as Fragments handed to the
 * caller. Task lists are scoped to an order by String id or to a user by int id, and each scope
 * has an overload that takes a filter Predicate. Each show method declares
 * ActivityNotFoundException.
 */
public interface ITaskUI {

	/**
	 * Starts the TaskListActivity
	 * 
	 * @param context
	 *            The application's environment.
	 * @param orderId
	 *            The id of the order to get tasks for.
	 * @throws ActivityNotFoundException
	 * @requires context != null && orderId != null
	 */
	void showTaskListForOrder(Context context, String orderId)
			throws ActivityNotFoundException;

	/**
	 * Starts the TaskListActivity for a user
	 * 
	 * @param context
	 *            The application's environment.
	 * @param userId
	 *            The id of the used to get tasks for.
	 * @throws ActivityNotFoundException
	 * @requires context != null
	 */
	void showTaskListForUser(Context context, int userId)
			throws ActivityNotFoundException;

	/**
	 * Starts the TaskCreateActivity
	 * 
	 * @param context
	 *            The application's environment.
	 * @param orderId
	 *            The id of the order to create a task for.
	 * @throws ActivityNotFoundException
	 * @requires context != null && orderId != null
	 */
	void showCreateTask(Context context, String orderId)
			throws ActivityNotFoundException;

	/**
	 * Starts the TaskEditActivity
	 * 
	 * @param context
	 *            The application's environment.
	 * @param taskId
	 *            The id of the task to edit.
	 * @throws ActivityNotFoundException
	 * @requires context != null && taskId != null
	 */
	void showEditTask(Context context, String taskId)
			throws ActivityNotFoundException;

	/**
	 * Starts the TaskDetailsActivity
	 * 
	 * @param context
	 *            The application's environment.
	 * @param taskId
	 *            The id of the task to show details for.
	 * @throws ActivityNotFoundException
	 * @requires context != null && taskId != null
	 */
	void showTaskDetails(Context context, String taskId)
			throws ActivityNotFoundException;

	/**
	 * Get the ObjectStore used.
	 * 
	 * @return The ObjectStore used.
	 */
	ObjectStore getObjectStore();

	/**
	 * Get a TaskListFragment that shows a list of task for a user.
	 * 
	 * @param userId
	 *            The id of the user to get tasks for.
	 */
	Fragment getTaskListFragmentForUser(int userId);

	/**
	 * Get a TaskListFragment that shows a list of task for a user.
	 * 
	 * @param userId
	 *            The id of the user to get tasks for.
	 * @param filter
	 *            The predicate used to decide whether a task should be
	 *            included in the list or not. This object should return true to
	 *            include a task.
	 */
	Fragment getTaskListFragmentForUser(int userId, Predicate<ITask> filter);

	/**
	 * Get a TaskListFragment that shows a list of task for an order.
	 * 
	 * @param orderId
	 *            The id of the order to get tasks for.
	 * @requires orderId != null
	 */
	Fragment getTaskListFragmentForOrder(String orderId);

	/**
	 * Get a TaskListFragment that shows a list of task for an order.
	 * 
	 * @param orderId
	 *            The id of the order to get tasks for.
	 * @param filter
	 *            The predicate used to decide whether a task should be
	 *            included in the list or not. This object should return true to
	 *            include a task.
	 * @requires orderId != null
	 */
	Fragment getTaskListFragmentForOrder(String orderId, Predicate<ITask> filter);

	/**
	 * Get a TaskDetailsFragment that shows the details of a task.
	 * 
	 * @param taskId
	 *            The id of the task to show details for.
	 * @requires taskId != null
	 */
	Fragment getTaskDetailsFragment(String taskId);

	/**
	 * Get a TaskCreateFragment that shows the activity to create a task.
	 * 
	 * @param orderId
	 *            The id of the order to create a task for.
	 * @requires orderId != null
	 */
	Fragment getTaskCreateFragment(String orderId);

	/**
	 * Get a TaskEditFragment that shows the activity to edit a task.
	 * 
	 * @param taskId
	 *            The id of the task to edit.
	 * @requires taskId != null
	 */
	Fragment getTaskEditFragment(String taskId);

	/**
	 * Events from the task details view. onTaskDelete receives only EventArgs, so the listener
	 * must already know which task is shown.
	 */
	interface TaskDetailsListener {
		/**
		 * Called when the edit-task button is clicked.
		 * 
		 * @param task
		 *            The task to be edited.
		 * @param eventArgs
		 *            EventArgs for the click.
		 */
		void onTaskEdit(ITask task, EventArgs eventArgs);

		/**
		 * Called when the delete-task button is clicked.
		 *
		 * @param eventArgs
		 *            EventArgs for the click.
		 */
		void onTaskDelete(EventArgs eventArgs);
	}

	/**
	 * Events from a task list.
	 */
	interface TaskListListener {

		/**
		 * The clicked task is passed together with the click's EventArgs.
		 */
		void onTaskClicked(ITask task, EventArgs eventArgs);

		/**
		 * Receives only EventArgs, so no task exists yet when this is called.
		 */
		void onTaskCreate(EventArgs eventArgs);

		/**
		 * Unlike onTaskCreate, this receives a task, so the task is created and started in one
		 * step.
		 */
		void onTaskCreateAndBegin(ITask task, EventArgs eventArgs);
	}

	/**
	 * Events from the task create and edit view.
	 */
	interface TaskCreateEditListener {

		/**
		 * One callback serves both create and edit, so the listener cannot tell from the call
		 * alone which of the two happened.
		 */
		void onTaskSaved(ITask task, EventArgs eventArgs);
	}
}
