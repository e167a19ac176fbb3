package se.calvedor.mwl.interfaces;

import android.app.Fragment;
import android.content.Context;

import se.calvedor.mwl.common.ObjectStore;
import se.calvedor.mwl.exceptions.ActivityNotFoundException;
import se.calvedor.mwl.util.EventArgs;
import se.velrivio.core.util.Predicate;

/**
 * Opens time, material and expense screens. showTimeMaterialList takes a start tab index along
 * with task, order, resource and user ids. Creating an item needs the task, order and resource ids
 * it will belong to, while edit and details need only the item id. The two
 * getTimeMaterialCreateEditFragment overloads differ by parameters: three arguments open a new
 * item, and a single String id edits an existing one. Each show method declares
 * ActivityNotFoundException.
 */
public interface ITimeMaterialUI {

	/**
	 * Get the ObjectStore used.
	 * 
	 * @return The ObjectStore used.
	 */
	ObjectStore getObjectStore();

	/**
	 * Starts the TimeMaterialListActivity
	 * 
	 * @param context
	 *            The application's environment.
	 * @param startTabIndex
	 *            The index of the tab that should be started.
	 * @param taskId
	 *            The id of the task whose time, material or expense items
	 *            should be displayed.
	 * @param orderId
	 *            The id of the order whose time, material or expense items
	 *            should be displayed.
	 * @param resourceId
	 *            The id of the resource.
	 * @param userId
	 *            The id of the user.
	 * @throws ActivityNotFoundException
	 * @requires context != null
	 */
	void showTimeMaterialList(Context context, int startTabIndex,
			String taskId, String orderId, int resourceId, int userId)
			throws ActivityNotFoundException;

	/**
	 * Starts the TimeMaterialCreateEditActivity
	 * 
	 * @param context
	 *            The application's environment.
	 * @param timeMaterialItemId
	 *            The id of the time, material or expense item to edit.
	 * @throws ActivityNotFoundException
	 * @requires context != null && timeMaterialItemId != null
	 */
	void showEditTimeMaterialItem(Context context, String timeMaterialItemId)
			throws ActivityNotFoundException;

	/**
	 * Starts the TimeMaterialCreateEditActivity
	 * 
	 * @param context
	 *            The application's environment.
	 * @param taskId
	 *            The id of the task to which the time, material or expense item
	 *            belongs to.
	 * @param orderId
	 *            The id of the order to which the time, material or expense
	 *            item belongs to.
	 * @param resourceId
	 *            The id of the resource to which the time, material or expense
	 *            item belongs to.
	 * @throws ActivityNotFoundException
	 * @requires context != null !taskId.isEmpty() !orderId.isEmpty()
	 *           resourceId.isEmpty()
	 */
	void showCreateTimeMaterialItem(Context context, String taskId,
			String orderId, int resourceId) throws ActivityNotFoundException;

	/**
	 * Starts the TimeMaterialDetailsActivity
	 * 
	 * @param context
	 *            The application's environment.
	 * @param timeMaterialItemId
	 *            The id of the time, material or expense item to show details
	 *            for.
	 * @throws ActivityNotFoundException
	 * @requires context != null && timeMaterialItemId != null
	 */
	void showTimeMaterialItemDetails(Context context, String timeMaterialItemId)
			throws ActivityNotFoundException;

	/**
	 * Get a TimeMaterialListFragment that displays a list of time, material and
	 * expense items.
	 * 
	 * @param mwlObjectId
	 *            The id of the object whose time, material or expense items
	 *            should be displayed.
	 * @param filter
	 *            The predicate used to decide whether an item should be
	 *            included in the list or not.
	 * @requires mwlObjectId != null
	 */
	Fragment getTimeMaterialListFragment(String mwlObjectId, Predicate<ITimeMaterialItem> filter);

	/**
	 * Get a TimeMaterialDetailsFragment that shows the activity to show the
	 * details of a time, material or expense item.
	 * 
	 * @param timeMaterialItemId
	 *            The id of the time, material or expense item to show details
	 *            for.
	 * @requires timeMaterialItemId != null
	 */
	Fragment getTimeMaterialDetailsFragment(String timeMaterialItemId);

	/**
	 * Get a TimeMaterialCreateEditFragment that shows the activity to create a
	 * time, material or expense item.
	 * 
	 * @param orderId
	 *            The id of the order to create a time, material or expense item
	 *            for.
	 * @requires orderId != null
	 */
	Fragment getTimeMaterialCreateEditFragment(String taskId, String orderId,
			int resourceId);

	/**
	 * Get a TimeMaterialCreateEditFragment that shows the activity to edit a
	 * time, material or expense item.
	 * 
	 * @param timeMaterialItemId
	 *            The id of the time, material or expense item to edit.
	 * @requires timeMaterialItemId != null
	 */
	Fragment getTimeMaterialCreateEditFragment(String timeMaterialItemId);

	/**
	 * Events from the item list. onTimeMaterialItemCreate takes no EventArgs, unlike the create
	 * callbacks in the order and task UIs.
	 */
	interface TimeMaterialListListener {
		/**
		 * Called when a time, material or expense item is clicked.
		 * 
		 * @param timeMaterialItem
		 *            The clicked time, material or expense item.
		 * @param eventArgs
		 *            EventArgs for the event.
		 */
		void onTimeMaterialItemClicked(ITimeMaterialItem timeMaterialItem,
				EventArgs eventArgs);

		/**
		 * Called when the create-button is clicked.
		 */
		void onTimeMaterialItemCreate();
	}

	/**
	 * Events from the item details view. Unlike the order and task delete callbacks, the delete
	 * callback here receives the item itself.
	 */
	interface TimeMaterialItemDetailsListener {
		/**
		 * Called when the delete-time, material or expense item button is
		 * clicked.
		 * 
		 * @param timeMaterialItem
		 *            The deleted time, material or expense item.
		 * @param eventArgs
		 *            EventArgs for the click.
		 */
		void onTimeMaterialItemDelete(ITimeMaterialItem timeMaterialItem,
				EventArgs eventArgs);

		/**
		 * Called when the edit-time, material or expense item button is
		 * clicked.
		 * 
		 * @param timeMaterialItem
		 *            The time, material or expense item to be edited.
		 * @param eventArgs
		 *            EventArgs for the click.
		 */
		void onTimeMaterialItemEdit(ITimeMaterialItem timeMaterialItem,
				EventArgs eventArgs);
	}

	/**
	 * A single callback covers both create and edit saves.
	 */
	interface TimeMaterialItemCreateEditListener {
		/**
		 * Called when a time, material or expense item was saved.
		 * 
		 * @param timeMaterialItem
		 *            The saved time, material or expense item.
		 * @param eventArgs
		 *            EventArgs for the click.
		 */
		void onTimeMaterialItemSaved(ITimeMaterialItem timeMaterialItem,
				EventArgs eventArgs);
	}
}
