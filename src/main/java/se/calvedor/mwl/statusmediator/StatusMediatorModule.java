/*
 * Implements the status mediator module. initialize builds a StatusStorage over the application's
 * storage, sets the entity class and a StatusHelper, then marks the module initialized. Each
 * status operation forwards to that storage, and createStatusEntity turns an IStatus into a
 * StatusEntity before create and update. Listeners sit in a list that also serves as the lock for
 * adding, removing and notifying them. initialize must run before any storage-backed call, because
 * _entityStorage stays null until registerStorage sets it.
 */
package se.calvedor.mwl.statusmediator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import se.calvedor.mwl.common.Type;
import se.calvedor.mwl.exceptions.MwlListenerException;
import se.calvedor.mwl.exceptions.ObjectAlreadyExistsException;
import se.calvedor.mwl.exceptions.ObjectCouldNotBeCreatedException;
import se.calvedor.mwl.exceptions.ObjectCouldNotBeDeletedException;
import se.calvedor.mwl.exceptions.ObjectCouldNotBeUpdatedException;
import se.calvedor.mwl.exceptions.ObjectNotFoundException;
import se.calvedor.mwl.interfaces.IStatus;
import se.calvedor.mwl.interfaces.IStatusHelper;
import se.calvedor.mwl.interfaces.IStatusMediator;
import se.calvedor.mwl.util.Log;
import se.calvedor.mwl.util.StatusHelper;
import se.velrivio.core.Application;
import se.velrivio.core.ModuleBase;
import se.velrivio.core.storage.StorageBase;
import se.velrivio.synchronization.ISynchronizable;

public class StatusMediatorModule extends ModuleBase implements IStatusMediator {
	/**
	 * This list object is the monitor for addStatusListener, removeStatusListener and
	 * notifyStatusListener. If setStatusListeners replaces it, later calls lock the new list.
	 */
	private List<StatusListener> _statusListeners;

	private Class<? extends StatusEntity> _entityClass;

	private IStatusHelper _statusHelper;

	private StatusStorage<? extends StatusEntity> _entityStorage;

	public StatusMediatorModule()
	{
		_statusListeners = new ArrayList<StatusListener>();
	}

	@Override
	public void initialize() throws Exception {
		Log.debug("Initializing Status Mediator");
		boolean initState = true;
		// Storage is set up first, so the setEntityChangedOperation hook that follows can already
		// reach getEntityStorage. The initialized flag is set last.
		registerStorage(Application.getInstance().getStorage());
		setEntityChangedOperation();
		setStatusHelper(new StatusHelper());
		setInitialized(initState);
	}

	// Hook for subclasses; does nothing by default.
	protected void setEntityChangedOperation() {
	}
	protected void registerStorage(StorageBase storage) {
		// The module passes itself to the storage along with the backing store.
		StatusStorage<StatusEntity> timeMaterialStorage = new StatusStorage<StatusEntity>(storage,this);
		setEntityStorage(timeMaterialStorage);
		setEntityClass(StatusEntity.class);
	}

	@Override
	public String getVersion() {
		return "2.0";
	}

	@Override
	public String getDescription() {
		return "Status Mediator Module";
	}

	protected List<StatusListener> getStatusListeners() {
		return _statusListeners;
	}

	protected void setStatusListeners(List<StatusListener> statusListeners) {
		_statusListeners = statusListeners;
	}

	@Override
	public void dispose() {
		setInitialized(false);
	}    

	@Override
	public IStatus getStatus(String id) throws ObjectNotFoundException {
		return getEntityStorage().read(id);
	}

	@Override
	public List<IStatus> getStatusHistory(String id) {
		return getEntityStorage().getStatusHistory(id);
	}

	@Override
	public List<Type> getPossibleNextStatusTypes(Type currentStatusType) {
		return getEntityStorage().getPossibleNextStatusTypes(currentStatusType);
	}

	@Override
	public String createStatus(IStatus status) throws ObjectAlreadyExistsException, ObjectCouldNotBeCreatedException {
		String result = null;
		String RandomUUIDValue;
		if (status != null)
		{
			// A null or empty id is replaced by a random UUID, written into the caller's object.
			// Such ids also parse in StatusEntity.getGuid.
			if(status.getId() == null || status.getId().isEmpty()) {
				RandomUUIDValue = UUID.randomUUID().toString();
				status.setId(RandomUUIDValue);
				Log.debug("Creating new status with new Id = " + RandomUUIDValue);
			}
			else {
				// Only caller-supplied ids are checked against storage; a freshly generated id
				// goes straight to creation.
				if (getEntityStorage().contains(status)) {
					throw new ObjectAlreadyExistsException("Can not create the status : " + status.getId() + ". The status is already in the table.");
				}
			}

			// Returns whatever createWithReturn yields. For a null status nothing is stored, an
			// error is logged and null is returned without an exception.
			result = getEntityStorage().createWithReturn(this, getEntityStorage().createStatusEntity(status));
		}
		else
		{
			Log.error("Creating status failed due to recieving null object as create item");
		}
		return result;
	}

	@Override
	public Type getType(int id) {
		return getEntityStorage().getType(id);	

	}


	@Override
	public void updateStatus(IStatus status) throws ObjectNotFoundException, ObjectCouldNotBeUpdatedException {

		// The stored status is read first and wrapped as the old entity, so an unknown id throws
		// ObjectNotFoundException before any update. Both the old and the new entity are then
		// handed to the storage.
		ISynchronizable oldEntity = getEntityStorage().createStatusEntity(getEntityStorage().read(status.getId().toString()));

		getEntityStorage().updateWithReturn(this,getEntityStorage().createStatusEntity(status),
				oldEntity);
	}

	@Override
	public void deleteStatus(String id) throws ObjectNotFoundException, ObjectCouldNotBeDeletedException {
		// The id must be a UUID string; otherwise UUID.fromString throws IllegalArgumentException
		// before storage is touched.
		getEntityStorage().deleteWithReturn(this, UUID.fromString(id));

	}

	@Override
	public void deleteObjectStatuses(String objectId){
		getEntityStorage().deleteObjectStatusesWithReturn(objectId);
	}

	@Override
	public void addStatusListener(StatusListener listener)throws MwlListenerException {
		synchronized (getStatusListeners()) {
			try {
				getStatusListeners().add(listener);
			} catch (Exception e) {
				// Any exception from the list operation is rethrown wrapped in
				// MwlListenerException.
				throw new MwlListenerException(e);
			}
		}
	}

	@Override
	public void removeStatusListener(StatusListener listener)throws MwlListenerException {
		synchronized (getStatusListeners()) {
			try {
				getStatusListeners().remove(listener);
			} catch (Exception e) {
				throw new MwlListenerException(e);
			}
		}
	}

	protected void notifyStatusListener(IStatus status, StatusEvent eventType)
	{
		Log.debug("Notifying StatusListeners for:" + status.getId() + ", Event:" + eventType.name());

		synchronized (getStatusListeners()) 
		{
			for(StatusListener listener : getStatusListeners()) 
			{
				// Each listener call has its own try block, so an exception from one listener is
				// logged and the remaining listeners are still notified.
				try {
					switch (eventType) {
					case ADDED:
						listener.onStatusAdded(status);
						break;
					case UPDATED:
						listener.onStatusUpdated(status);
						break;
					case REMOVED:
						listener.onStatusRemoved(status);
						break;
					}
				}
				catch (Exception e) {
					Log.error("Exception calling StatusListener", e);
				}
			}
		}

	}

	/**
	 * Selects which listener callback notifyStatusListener invokes: onStatusAdded, onStatusUpdated
	 * or onStatusRemoved.
	 */
	protected enum StatusEvent
	{
		ADDED,
		UPDATED,
		REMOVED
	}



	public StatusStorage<? extends StatusEntity> getEntityStorage() {
		return _entityStorage;
	}

	public void setEntityStorage(StatusStorage<? extends StatusEntity> entityStorage) {
		_entityStorage = entityStorage;
	}

	public Class<? extends StatusEntity> getEntityClass() {
		return _entityClass;
	}

	public void setEntityClass(Class<? extends StatusEntity> entityClass) {
		_entityClass = entityClass;
	}

	@Override
	public IStatusHelper getStatusHelper() {
		return _statusHelper;
	}

	@Override
	public void setStatusHelper(IStatusHelper statusHelper) {
		_statusHelper = statusHelper;
	}	

}
