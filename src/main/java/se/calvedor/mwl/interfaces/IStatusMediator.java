package se.calvedor.mwl.interfaces;

import java.util.List;

import se.calvedor.mwl.common.Type;
import se.calvedor.mwl.exceptions.MwlListenerException;
import se.calvedor.mwl.exceptions.ObjectAlreadyExistsException;
import se.calvedor.mwl.exceptions.ObjectCouldNotBeCreatedException;
import se.calvedor.mwl.exceptions.ObjectCouldNotBeDeletedException;
import se.calvedor.mwl.exceptions.ObjectCouldNotBeUpdatedException;
import se.calvedor.mwl.exceptions.ObjectNotFoundException;

/**
 * Storage access for statuses. Unlike the order and task mediators, deleteStatus and updateStatus
 * return void, so failure shows only as a thrown exception. deleteObjectStatuses removes every
 * status of one object and declares no exception. getStatusHistory returns an object's statuses
 * ordered by creation date. getPossibleNextStatusTypes gives the types allowed to follow a given
 * type. getType maps an int type id to its Type. StatusListener receives the affected status for
 * each add, update and remove.
 */
public interface IStatusMediator {

	/**
	 * Add an StatusListener.
	 * 
	 * @param listener
	 *            The listener to add.
	 * @throws MwlListenerException
	 * @requires listener != null
	 */
	void addStatusListener(StatusListener listener) throws MwlListenerException;

	/**
	 * Remove an StatusListener.
	 * 
	 * @param listener
	 *            The listener to remove.
	 * @throws MwlListenerException
	 * @requires listener != null
	 */
	void removeStatusListener(StatusListener listener)
			throws MwlListenerException;

	/**
	 * Create a new status.
	 * 
	 * @param status
	 *            The status to add to storage.
	 * @return The id of the new status.
	 * @throws ObjectAlreadyExistsException
	 *             If the status is already in storage.
	 * @throws ObjectCouldNotBeCreatedException
	 *             If the status could not be created.
	 * @requires status != null
	 */
	String createStatus(IStatus status) throws ObjectAlreadyExistsException,
			ObjectCouldNotBeCreatedException;

	/**
	 * Delete a status.
	 * 
	 * @param statusId
	 *            The id of the status to delete.
	 * @throws ObjectNotFoundException
	 *             If the status object does not exist.
	 * @throws ObjectCouldNotBeDeletedException
	 *             If the status could not be deleted.
	 * @requires statusId != null
	 */
	void deleteStatus(String statusId) throws ObjectNotFoundException,
			ObjectCouldNotBeDeletedException;

	/**
	 * Update a status.
	 * 
	 * @param status
	 *            The status to update in storage.
	 * @throws ObjectNotFoundException
	 *             If the status object does not exist.
	 * @throws ObjectCouldNotBeUpdatedException
	 *             IF the status could not be updated.
	 * @requires status != null
	 */
	void updateStatus(IStatus status) throws ObjectNotFoundException,
			ObjectCouldNotBeUpdatedException;

	/**
	 * Get all statuses for an mwlobject.
	 * 
	 * @param mwlObjectId
	 *            The mwlObject id.
	 * @return All the statuses for an mwlobject order by date created.
	 * @ensures Result == new List<IStatus>();
	 */
	List<IStatus> getStatusHistory(String mwlObjectId);

	/**
	 * Get a status by id.
	 * 
	 * @param id
	 *            The status id.
	 * @return The status with the specified id.
	 * @throws ObjectNotFoundException
	 *             If the status was not found.
	 * @requires id != null
	 */
	IStatus getStatus(String id) throws ObjectNotFoundException;

	/**
	 * Get all possible status types to follow the specified status type.
	 * 
	 * @param statusType
	 *            Get the status types that follow this type.
	 * @return The status types that may follow the specified status type.
	 * @ensures Result == new List<StatusType>();
	 */
	List<Type> getPossibleNextStatusTypes(Type statusType);

	/**
	 * Delete a statuses connected to an mwlobject.
	 * 
	 * @param mwlObjectId
	 *            The id of the mwl object to delete statuses for
	 */
	void deleteObjectStatuses(String mwlObjectId);

	/**
	 * Set the IStatusHelper implementation to get visual representations of the
	 * statuses.
	 * 
	 * @param helper
	 *            The IStatusHelper implementation used to get visual
	 *            representations of the statuses.
	 * @ensures this.statusHelper == helper
	 */
	void setStatusHelper(IStatusHelper helper);

	/**
	 * Get the IStatusHelper implementation used to get visual representations
	 * of the statuses.
	 * 
	 * @return The IStatusHelper implementation used to get visual
	 *         representations of the statuses.
	 * @ensures result == StatusHelper
	 */
	IStatusHelper getStatusHelper();

	/**
	 * Get the type from an id.
	 * 
	 * @param typeId
	 *            The id of the type.
	 * @return The type with the specified id.
	 * @ensures result == status would have typeId == typeId
	 */
	Type getType(int typeId);

	/**
	 * Interface to get notified of events on the status collection.
	 */
	public interface StatusListener {

		/**
		 * Called when a status is added.
		 * 
		 * @param status
		 *            The status that was added.
		 * @ensures called whenever a status is added.
		 */
		void onStatusAdded(IStatus status);

		/**
		 * Called when a status is updated.
		 * 
		 * @param status
		 *            The status that was updated.
		 * @ensures called whenever a status is updated.
		 */
		void onStatusUpdated(IStatus status);

		/**
		 * Called when a status is removed.
		 * 
		 * @param status
		 *            The status that was removed.
		 * @ensures called whenever a status is removed.
		 */
		void onStatusRemoved(IStatus status);
	}
}
