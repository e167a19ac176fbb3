/*
 * Turns local storage change events into sync metadata updates and, for configured change kinds,
 * immediate push requests. registerListener attaches one internal listener per entity class to its
 * storage. Each event then goes through handleEntityChange, which ignores changes whose originator
 * is the synchronization module, updates metadata, and may push. deleteEntities deletes locally
 * under the type's lock and passes the module's simple name in DeleteArgs, which is the same name
 * handleEntityChange compares against. unregisterListeners detaches the listeners recorded by
 * registerListener.
 */
package se.velrivio.synchronization;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

import se.velrivio.core.Application;
import se.velrivio.core.communication.MaxMessageSizeException;
import se.velrivio.core.communication.NotLoggedInException;

class EntityChangeSynchronizer extends SynchronizationHandler {

	/**
	 * Keyed by entity class simple name, which unregisterListeners passes back to getStorage to find the
	 * storage that holds each listener.
	 */
	private final HashMap<String, SynchronizedStorageBase.OnEntityChangedListener> entityListeners = 
			new HashMap<String, SynchronizedStorageBase.OnEntityChangedListener>();
	
	EntityChangeSynchronizer(TypeRegistry typeManager, GsonSerializer gsonSerializer, SynchronizationModule syncEngine, int packetsize) {
		super(typeManager, gsonSerializer, syncEngine, packetsize);
	}

	/**
	 * Each listener is removed from the storage found under its key, then the map is cleared so
	 * later registrations start from an empty map.
	 */
	void unregisterListeners() {
		for (Map.Entry<String, SynchronizedStorageBase.OnEntityChangedListener> entry : entityListeners.entrySet()) {
			getTypeManager().getStorage(entry.getKey()).removeInternalListener(entry.getValue());
		}
		entityListeners.clear();
	}
	
	<T extends ISynchronizable> void registerListener(Class<T> cls, SynchronizedStorageBase<T> storage) 
	{		
		SynchronizedStorageBase.OnEntityChangedListener listener = new SynchronizedStorageBase.OnEntityChangedListener() {
			@Override
			public void onEntityChanged(ChangeEventArgs eventArgs) {
				handleEntityChange(eventArgs);
			}
		};
		storage.addInternalListener(listener);
		// Keyed by simple name, so registering a second class with the same simple name overwrites
		// the earlier entry.
		entityListeners.put(cls.getSimpleName(), listener);
	}
	
	void deleteEntities(String entityTypeName, List<UUID> ids) throws SynchronizedStorageException {
		// The lock is optional: when the type has none, deletion runs unlocked.
		Lock lock = getTypeManager().getLock(entityTypeName);
		
		if (lock != null)
			lock.lock();
		// The finally block releases the lock even if a delete throws, but ids processed before
		// the failure stay deleted.
		try
		{
			for (UUID id : ids) {
				getTypeManager().getStorage(entityTypeName).delete(id, new DeleteArgs(SynchronizationModule.class.getSimpleName()));
				// Each entity's sync metadata is removed right after the entity itself.
				deleteMetadata(entityTypeName, id);
			}
		}
		finally
		{
			if (lock != null)
				lock.unlock();
		}
	}

	private void handleEntityChange(final ChangeEventArgs args) {
		// Changes made by the synchronization module itself produce no metadata update and no
		// push.
		if (!args.getOriginatorType().equals(SynchronizationModule.class.getSimpleName())) {
			String entityTypeName = args.getEntityType();		
			updateSyncMetadata(args, entityTypeName);
			pushEntityChange(args, entityTypeName);
		}
	}

	private void updateSyncMetadata(final ChangeEventArgs args, String entityTypeName) {
		switch (args.getEntityChange()) {
		case CREATED:				
			// New entities start at version 0 with status CREATED.
			insertMetadata(entityTypeName, args.getId(), 0, SyncStatus.CREATED);
			break;				
		case UPDATED:
			// If no synchronized property differs, the update leaves metadata untouched. Otherwise
			// the status change is stored with a fresh random UUID.
			List<String> updatedList = findChangedProperties(args.getEntityType(), args.getNewEntity(), args.getOldEntity());
			if (updatedList.size() > 0) {
				getSynchronizationDao().updateSyncStatus(
						entityTypeName, args.getId(), SyncStatus.UPDATED, UUID.randomUUID());
				if (isEnablePropertySynchronization())
					getSynchronizationDao().markPropertiesChanged(args.getId(), updatedList);
			}
			break;
		case DELETED:
			UUID id = args.getId();
			// A deleted entity at version 0 with no recorded changed properties loses its metadata
			// outright; any other is marked DELETED. getMetaObject's result is dereferenced, so
			// metadata must already exist.
			if (getSynchronizationDao().getMetaObject(entityTypeName, id).getVersion() == 0 && 
					getSynchronizationDao().getChangedPropertyNames(id) == null) {
				deleteMetadata(entityTypeName, id);
			} else {
				getSynchronizationDao().updateSyncStatus(entityTypeName, 
						id, SyncStatus.DELETED, UUID.randomUUID());
			}
			break;
		default:
			Log.d("Sync", "Object " + args.getId().toString() + " " + entityTypeName + ": entity change not specified");
		}
	}

	private void pushEntityChange(final ChangeEventArgs args, String entityTypeName) {		
		// Push right away if the entity type is configured to push this kind of change
		if (getTypeManager().hasOperations(entityTypeName) && 
				getTypeManager().getOperations(entityTypeName).contains(args.getEntityChange())) {
			PushArgs pArgs = new PushArgs();
			pArgs.getEntityIdList().add(args.getId());
			try {
				Application.getInstance().getModules().get(SynchronizationClientBase.class).push(
						getTypeManager().getEntityClass(entityTypeName), pArgs);
			} catch (NotLoggedInException e) {
				String header = "onEntityChanged : NotLoggedInException when sending push request";
				// Push failures are logged, not rethrown, so the listener returns normally.
				// Storage exceptions get SYNC_EU_E_1; the other two get SYNC_EU_E_2.
				SyncLogger.logException(getModuleName(), LogId.SYNC_EU_E_2, header, e);
			} catch (MaxMessageSizeException e) {
				String header = "onEntityChanged : MaxMessageSizeException when sending push request";
				SyncLogger.logException(getModuleName(), LogId.SYNC_EU_E_2, header, e);
			} catch (SynchronizedStorageException e) {
				String header = "onEntityChanged : SynchronizedStorageException when sending push request";
				SyncLogger.logException(getModuleName(), LogId.SYNC_EU_E_1, header, e);
			}
		} 
	}

	/**
	 * Compares each synchronized property's field value in the new and old entity using the
	 * inherited equals helper. A field that fails reflective access is logged and left out of the
	 * result.
	 */
	private List<String> findChangedProperties(String entityTypeName, ISynchronizable newEntity, ISynchronizable oldEntity) {
		List<String> changedProperties = new ArrayList<String>();
		Class<?> cls = getTypeManager().getEntityClass(entityTypeName);
		for (String propertyName : getTypeManager().getSynchronizedPropertyNames(entityTypeName)) {
			try {
				Field f = getTypeManager().findField(cls, propertyName);
				f.setAccessible(true); // To bypass Java security policy
				if (!equals(f.get(newEntity), f.get(oldEntity)))
					changedProperties.add(propertyName);
			} catch (IllegalArgumentException e) {
				SyncLogger.logException(getModuleName(), LogId.SYNC_EU_E_2, "IllegalArgumentException when finding changed properties", e);
			} catch (IllegalAccessException e) {
				SyncLogger.logException(getModuleName(), LogId.SYNC_EU_E_2, "IllegalAccessException when finding changed properties", e);
			}

		}
		return changedProperties;
	}

}
