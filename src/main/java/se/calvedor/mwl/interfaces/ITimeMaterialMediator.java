package se.calvedor.mwl.interfaces;

import java.util.List;

import se.calvedor.mwl.common.TimeMaterialArticle;
import se.calvedor.mwl.common.TimeMaterialCategory;
import se.calvedor.mwl.common.Type;
import se.calvedor.mwl.exceptions.MwlListenerException;
import se.calvedor.mwl.exceptions.ObjectAlreadyExistsException;
import se.calvedor.mwl.exceptions.ObjectCouldNotBeCreatedException;
import se.calvedor.mwl.exceptions.ObjectCouldNotBeDeletedException;
import se.calvedor.mwl.exceptions.ObjectCouldNotBeUpdatedException;
import se.calvedor.mwl.exceptions.ObjectNotFoundException;
import se.velrivio.core.util.Predicate;

/**
 * Storage access for time, material and expense items. createTimeMaterialItem returns the new id.
 * Delete and update both return false on failure and throw, so callers must handle both outcomes.
 * Items can be listed only through a Predicate, which keeps an item when it returns true. The
 * reference data forms a chain of int ids: a type has categories, and a category has articles.
 * Each level has a list call and a single lookup. The single lookups declare no exception, unlike
 * getTimeMaterialItem, which throws for an unknown id. TimeMaterialItemListener receives the
 * affected item for each add, update and remove.
 */
public interface ITimeMaterialMediator {

	/**
	 * Add an TimeMaterialItemListener.
	 * 
	 * @param listener
	 *            The listener to add.
	 * @throws MwlListenerException
	 * @requires listener != null
	 */
	void addTimeMaterialItemListener(TimeMaterialItemListener listener)
			throws MwlListenerException;

	/**
	 * Remove an TimeMaterialItemListener.
	 * 
	 * @param listener
	 *            The listener to remove.
	 * @throws MwlListenerException
	 * @requires listener != null
	 */
	void removeTimeMaterialItemListener(TimeMaterialItemListener listener)
			throws MwlListenerException;

	/**
	 * Create a new time, material or expense item.
	 * 
	 * @param timeMaterialItem
	 *            The time, material or expense item to add to storage.
	 * @return The id of the new time, material or expense item.
	 * @throws ObjectAlreadyExistsException
	 *             If the time, material or expense item is already in storage.
	 * @throws ObjectCouldNotBeCreatedException
	 *             If the time, material or expense item could not be created.
	 * @requires timeMaterialItem != null
	 */
	String createTimeMaterialItem(ITimeMaterialItem timeMaterialItem)
			throws ObjectAlreadyExistsException,
			ObjectCouldNotBeCreatedException;

	/**
	 * Delete a time, material or expense item.
	 * 
	 * @param timeMaterialItemId
	 *            The id of the time, material or expense item to delete.
	 * @return True if the delete succeeded, false otherwise.
	 * @throws ObjectNotFoundException
	 *             If the time, material or expense item object does not exist.
	 * @throws ObjectCouldNotBeDeletedException
	 *             If the time, material or expense item could not be deleted.
	 * @requires timeMaterialItemId != null
	 */
	boolean deleteTimeMaterialItem(String timeMaterialItemId)
			throws ObjectNotFoundException, ObjectCouldNotBeDeletedException;

	/**
	 * Update a time, material or expense item.
	 * 
	 * @param timeMaterialItem
	 *            The time, material or expense item to update in storage.
	 * @return True if the update succeeded, false otherwise.
	 * @throws ObjectNotFoundException
	 *             If the time, material or expense item object does not exist.
	 * @throws ObjectCouldNotBeUpdatedException
	 *             IF the time, material or expense item could not be updated.
	 * @requires timeMaterialItem != null
	 */
	boolean updateTimeMaterialItem(ITimeMaterialItem timeMaterialItem)
			throws ObjectNotFoundException, ObjectCouldNotBeUpdatedException;

	/**
	 * Get a time, material or expense item by id.
	 * 
	 * @param id
	 *            The time, material or expense item id.
	 * @return The time, material or expense item with the specified id.
	 * @throws ObjectNotFoundException
	 *             If the time, material or expense item was not found.
	 * @requires id != null
	 */
	ITimeMaterialItem getTimeMaterialItem(String id)
			throws ObjectNotFoundException;

	/**
	 * Get all time, material or expense items.
	 * 
	 * @param filter
	 *            The predicate used to decide whether a time material item
	 *            should be included in the list or not. This object should
	 *            return true to include an item.
	 * @return The time, material or expense items.
	 * @ensures Result == new List<ITimeMaterialItem>();
	 */
	List<ITimeMaterialItem> getTimeMaterialItems(
			Predicate<ITimeMaterialItem> filter);

	/**
	 * Get all time, material and expense types.
	 * 
	 * @return The time, material and expense types.
	 * @ensures Result == new List<Type>();
	 */
	List<Type> getTimeMaterialTypes();

	/**
	 * Get time, material or expense type.
	 * 
	 * @param timeMaterialTypeId
	 *            The id of the time, material or expense type to get.
	 * @return The time, material or expense type with the specified id.
	 */
	Type getTimeMaterialType(int timeMaterialTypeId);

	/**
	 * Get time, material or expense categories.
	 * 
	 * @param timeMaterialTypeId
	 *            The id of the time, material or expense type.
	 * @return The time, material or expense categories of the specified
	 *         timeMaterialTypeId.
	 * @ensures Result == new List TimeMaterialCategory();
	 */
	List<TimeMaterialCategory> getTimeMaterialCategories(int timeMaterialTypeId);

	/**
	 * Get time, material or expense category.
	 * 
	 * @param timeMaterialCategoryId
	 *            The id of the time, material or expense category to get.
	 * @return The time, material or expense category with the specified id.
	 */
	TimeMaterialCategory getTimeMaterialCategory(int timeMaterialCategoryId);

	/**
	 * Get time, material or expense articles.
	 * 
	 * @param timeMaterialCategoryId
	 *            The id of the time, material or expense category.
	 * @return The time, material or expense articles of the specified
	 *         timeMaterialCategoryId.
	 * @ensures Result == new List TimeMaterialArticles();
	 */
	List<TimeMaterialArticle> getTimeMaterialArticles(
			int timeMaterialCategoryId);

	/**
	 * Get time, material or expense article.
	 * 
	 * @param timeMaterialArticleId
	 *            The id of the time, material or expense article to get.
	 * @return The time, material or expense article with the specified id.
	 */
	TimeMaterialArticle getTimeMaterialArticle(int timeMaterialArticleId);

	/**
	 * Interface to get notified of events on the time, material and expense
	 * item collection.
	 */
	public interface TimeMaterialItemListener {

		/**
		 * Called when a time, material or expense item is added.
		 * 
		 * @param timeMaterialItem
		 *            The time, material or expense item that was added.
		 * @ensures called whenever a time, material or expense item is added.
		 */
		void onTimeMaterialItemAdded(ITimeMaterialItem timeMaterialItem);

		/**
		 * Called when a time, material or expense item is updated.
		 * 
		 * @param timeMaterialItem
		 *            The time, material or expense item that was updated.
		 * @ensures called whenever a time, material or expense item is updated.
		 */
		void onTimeMaterialItemUpdated(ITimeMaterialItem timeMaterialItem);

		/**
		 * Called when a time, material or expense item is removed.
		 * 
		 * @param timeMaterialItem
		 *            The time, material or expense item that was removed.
		 * @ensures called whenever a time, material or expense item is removed.
		 */
		void onTimeMaterialItemRemoved(ITimeMaterialItem timeMaterialItem);
	}
}
