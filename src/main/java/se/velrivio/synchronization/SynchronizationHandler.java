/*
 * Applies synchronization results from the server to local storage and the metadata store, and
 * notifies listeners about the outcome. resolveReceivedEntity is the main path: it reads the
 * stored copy, then creates it, overwrites it or merges it property by property, records
 * conflicts, and updates SyncMetadataStore. Most methods take the per-type lock from TypeRegistry
 * before touching storage or metadata, and several call each other while holding it. The lock set
 * for a type must therefore be re-entrant. The remaining helpers send requests, split and rejoin
 * serialized text, and fire conflict and sync-event callbacks.
 */
package se.velrivio.synchronization;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

import se.velrivio.core.Application;
import se.velrivio.core.ModuleBase;
import se.velrivio.core.communication.EntityBase;
import se.velrivio.core.communication.MaxMessageSizeException;
import se.velrivio.core.communication.NotLoggedInException;
import se.velrivio.core.communication.RequestArgs;
import se.velrivio.core.communication.SendPriority;

/**
 * SynchronizationHandler will do handle the local synchronization logics for
 * SynchronizationModule .
 */
class SynchronizationHandler {
    private final TypeRegistry typeManager;
    private final GsonSerializer jsonSerializer;
    private final SynchronizationModule syncModule;
    private final int maxTransferSize;
    /**
     * One metadata store per handler; every metadata read and write in this class goes through it.
     */
    private final SyncMetadataStore synchronizationDao;

    SynchronizationHandler(TypeRegistry typeManager, GsonSerializer jsonSerializer, SynchronizationModule syncModule,
            int maxTransferSize) {
        this.typeManager = typeManager;
        this.jsonSerializer = jsonSerializer;
        this.syncModule = syncModule;
        this.maxTransferSize = maxTransferSize;
        this.synchronizationDao = new SyncMetadataStore();
    }

    /**
     * Reads the flag straight from the module each time, so a later change to the module field is
     * seen here.
     */
    protected boolean isEnablePerformanceLogs() {
        return syncModule.performanceLogsEnabled;
    }

    /**
     * Forwarded to SyncMetadataStore.insertEntities by insertBulkMetadata.
     */
    protected boolean isEnablePropertySynchronization() {
        return syncModule.initialEnabled;
    }

    protected int getMaximumSizeForTransferObject() {
        return maxTransferSize;
    }

    protected TypeRegistry getTypeManager() {
        return typeManager;
    }

    protected GsonSerializer getJsonSerializer() {
        return jsonSerializer;
    }

    protected String getModuleName() {
        return syncModule.getName();
    }

    protected ModuleBase getSyncModule() {
        return this.syncModule;
    }

    protected SyncMetadataStore getSynchronizationDao() {
        return this.synchronizationDao;
    }

    /**
     * @param className
     *            : Entity class name
     * @param syncObject
     *            :received entity
     * @param resetSyncStatus
     *            : whether the metadata is marked as synchronized regardless
     *            of the change id
     * @return : List of conflicted properties if any
     * @throws Exception
     *             : Exception when Resolving received entities
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected List<ConflictedPropertyInfo> resolveReceivedEntity(String className, SyncObject syncObject,
        boolean resetSyncStatus) throws Exception {
        // The lock is optional per type; when it is set, the same lock is taken again by
        // readStoredEntity and updateMetadataAsSynchronized further down, which requires
        // re-entrancy.
        Lock lock = getTypeManager().getLock(className);
        if (lock != null) {
            lock.lock();
        }
        try {
            SynchronizedStorageBase<ISynchronizable> storage = getTypeManager().getStorage(className);

            List<ConflictedPropertyInfo> conflictedProperties = new ArrayList<ConflictedPropertyInfo>();
            UUID entityId = syncObject.getGuid();
            // The received object is deserialized before the stored copy is read, so a JSON
            // failure throws before any storage access.
            ISynchronizable receivedEntity = getJsonSerializer().fromJson(syncObject.getObject(),
                getTypeManager().getEntityClass(className));
            ISynchronizable storedEntity = readStoredEntity(className, entityId, storage);
            Class entityClass = getTypeManager().getEntityClass(className);

            // Create path: a brand-new entity is stored as received, its metadata gets the
            // received version, and every synchronized property is reported with a null old value.
            if (storedEntity == null) {
                List<ISynchronizable> list = new ArrayList<ISynchronizable>();
                list.add(receivedEntity);
                getTypeManager().getStorage(className).create(list,
                    new CreateArgs(SynchronizationModule.class.getSimpleName()));
                getSynchronizationDao().updateSyncStatus(className, entityId, syncObject.getVersion(),
                    SyncStatus.SYNCHRONIZED);

                List<String> propNames = getTypeManager().getSynchronizedPropertyNames(className);
                for (String memberName : propNames) {
                    Field field = getTypeManager().findField(entityClass, memberName);
                    if (field != null) {
                        field.setAccessible(true);
                        Object newValue = field.get(receivedEntity);
                        // A conflict entry with a null old value; notifyOnConflictListeners later
                        // drops entries whose new value is also null.
                        ConflictedPropertyInfo conflictedInfo = new ConflictedPropertyInfo(memberName, newValue, null);
                        conflictedProperties.add(conflictedInfo);
                    }
                }
                getSynchronizationDao().updatePropertyStatus(syncObject.getGuid(), propNames,
                    PropertySyncStatus.SYNCHRONIZED);
            } else {
                // Entity found in DB need to be updated
                SyncMetaObject syncMeta = getSynchronizationDao().getMetaObject(className, entityId);
                // A metadata version of 0 takes the whole-object path: the received entity
                // replaces the stored one outright.
                if (syncMeta.getVersion() == 0) {
                    // Only when the local status is UPDATED are local edits reported, pairing each
                    // locally changed property's received value with its stored value before the
                    // overwrite discards it.
                    if (syncMeta.getStatus() == SyncStatus.UPDATED.getValue()) {
                        // collect the locally changed properties as
                        // conflicted properties.
                        List<String> changedPropNames = getSynchronizationDao().getChangedPropertyNames(entityId);
                        for (String memberName : changedPropNames) {
                            Field field = getTypeManager().findField(entityClass, memberName);
                            if (field != null) {
                                field.setAccessible(true);
                                Object newValue = field.get(receivedEntity);
                                Object oldValue = field.get(storedEntity);
                                ConflictedPropertyInfo conflictedInfo = new ConflictedPropertyInfo(memberName, newValue,
                                    oldValue);
                                conflictedProperties.add(conflictedInfo);
                            }
                        }
                    }
                    storage.update(receivedEntity, new UpdateArgs(SynchronizationModule.class.getSimpleName()));
                    // Metadata becomes SYNCHRONIZED only if the change id is unchanged or
                    // resetSyncStatus is set; see updateMetadataAsSynchronized.
                    updateMetadataAsSynchronized(className, syncObject, resetSyncStatus);
                } else {
                    // Merge path: only properties the server reports as changed are copied onto
                    // the stored entity. Properties changed both locally and remotely are recorded
                    // as conflicts, with the remote value winning in storage.
                    List<String> changedPropNames = getSynchronizationDao().getChangedPropertyNames(entityId);
                    List<String> secondary = syncObject.getChangedPropertyNames();
                    // A reflection failure is logged and not rethrown; fields copied before it
                    // stay applied, and the storage update below still runs.
                    try {
                        for (String name : secondary) {
                            Field field = getTypeManager().findField(entityClass, name);
                            if (field != null) {
                                field.setAccessible(true);
                                Object newValue = field.get(receivedEntity);
                                Object oldValue = field.get(storedEntity);

                                if (changedPropNames.contains(name)) {
                                    ConflictedPropertyInfo conflictedInfo = new ConflictedPropertyInfo(name, newValue,
                                        oldValue);
                                    conflictedProperties.add(conflictedInfo);
                                }
                                field.set(storedEntity, newValue);// update the
                                                                  // entity
                            }
                        }
                    } catch (Exception e) {
                        SyncLogger.logException(getModuleName(), LogId.SYNC_SM_E_1,
                            "Exception when resolving received entity", e);
                    }

                    // With no remotely changed properties, nothing is written and the metadata is
                    // left untouched.
                    if (secondary.size() > 0) {
                        // Some of the received properties have changed
                        storage.update(storedEntity, new UpdateArgs(SynchronizationModule.class.getSimpleName()));

                        // Equal counts mean every locally changed property was also changed
                        // remotely. Example: local {a,b}, remote {a,b,c} gives two conflicts
                        // against two changes, so the entity is marked synchronized.
                        if (conflictedProperties.size() == changedPropNames.size()) {
                            updateMetadataAsSynchronized(className, syncObject, resetSyncStatus);
                        } else {
                            // Otherwise the status stays UPDATED with the received version. All
                            // property flags are reset, then only the conflicted names are marked
                            // changed again. Example: local {a,b}, remote {b,c} leaves only b
                            // marked changed.
                            List<String> conflictedNames = new ArrayList<String>();
                            for (ConflictedPropertyInfo conflictedInfo : conflictedProperties) {
                                conflictedNames.add(conflictedInfo.getPropertyName());
                            }

                            getSynchronizationDao().updateSyncStatus(className, entityId, syncObject.getVersion(),
                                SyncStatus.UPDATED);
                            getSynchronizationDao().markAllPropertiesSynchronized(entityId);
                            getSynchronizationDao().markPropertiesChanged(entityId, conflictedNames);
                        }
                    }
                }
            }
            // Returned even when empty; callers pass this list to notifyOnConflictListeners.
            return conflictedProperties;
        } finally {
            if (lock != null) {
                lock.unlock();
            }

        }
    }

    /**
     * Notifies to the conflict listeners
     * 
     * @param className
     *            : Entity class name
     * @param entityId
     *            : Entity id
     * @param conflictingList
     *            : List of conflicted properties if any
     */
    protected void notifyOnConflictListeners(String className, UUID entityId,
            List<ConflictedPropertyInfo> conflictingList) {
        // Keeps only entries whose values differ under the null-safe equals below, so a listener
        // is never called for an unchanged value.
        List<ConflictedPropertyInfo> updatedList = new ArrayList<ConflictedPropertyInfo>();

        for (ConflictedPropertyInfo propInfo : conflictingList) {
            if (!equals(propInfo.getNewValue(), propInfo.getOldValue())) {
                updatedList.add(propInfo);
            }
        }

        if (updatedList.size() > 0) {
            ConflictNotificationInfo conflictInfo = new ConflictNotificationInfo(entityId, updatedList);
            SynchronizationClientBase.OnConflictListener conflictListener = getTypeManager()
                .getConflictListener(className);
            // A type has at most one conflict listener, set once in TypeRegistry; a missing
            // listener is skipped silently.
            if (conflictListener != null) {
                try {
                    conflictListener.onConflict(conflictInfo);
                } catch (Exception e) {
                    SyncLogger.logException(getModuleName(), LogId.SYNC_SM_E_1,
                        "Exception when calling conflict listeners", e);
                }
            }
        }
    }

    /**
     * Check two object are equal
     * 
     * @param x
     * @param y
     * @return true if equals
     */
    protected static boolean equals(Object x, Object y) {
        // Null-safe comparison: two nulls are equal, and a null paired with a non-null value is
        // not.
        return (x == null ? y == null : x.equals(y));
    }

    protected void notifyOnSyncEventListeners(String entityType, UUID entityId, SyncEventReason reason,
            SyncEventType type,
            UUID sessionId) {
        // Short form: empty information text and zero total and synchronized counts.
        notifyOnSyncEventListeners(entityType, entityId, reason, type, sessionId, "", 0, 0);
    }

    /**
     * @param className
     *            : Entity Class name.
     * @param entityId
     *            : Entity id.
     * @param reason
     *            : SyncEventReason.
     * @param type
     *            : SyncEventType.
     * @param sessionId
     *            : Session guid.
     */
    protected void notifyOnSyncEventListeners(String className, UUID entityId, SyncEventReason reason,
            SyncEventType type,
            UUID sessionId,
            String information, int totalEntityCount, int synchronizedEntityCount) {
        // getSyncEventListeners throws IllegalArgumentException for an unregistered type, so the
        // null check only guards a null list.
        List<SynchronizationClientBase.OnSyncEventListener> listeners = getTypeManager()
                .getSyncEventListeners(className);
        if (listeners != null) {
            // Each listener gets its own SyncInfo instance, and a failure in one does not stop the
            // remaining listeners.
            for (SynchronizationClientBase.OnSyncEventListener listener : listeners) {
                try {
                    listener.onSyncEvent(entityId,
                            new SyncInfo(reason, type, sessionId, information, totalEntityCount, synchronizedEntityCount));
                } catch (Exception e) {
                    SyncLogger.logException(getModuleName(), LogId.SYNC_SM_E_1,
                            "Exception when calling sync event listeners", e);
                }
            }
        }
    }

    protected void rollBackDeleteOperation(String className, SyncObject syncObject) throws SynchronizedStorageException {
        Lock lock = getTypeManager().getLock(className);
        if (lock != null) {
            lock.lock();
        }
        try {
            // The deleted entity is restored only when its stored change id still equals the one
            // in the SyncObject; any other value leaves storage and metadata unchanged.
            if (syncObject.getChangeId().equals(getSynchronizationDao().getChangeId(syncObject.getGuid()))) {
                List<SyncObject> list = new ArrayList<SyncObject>();
                list.add(syncObject);
                insertEntity(className, list);
                getSynchronizationDao().updateSyncStatus(className, syncObject.getGuid(),
                    syncObject.getVersion(), SyncStatus.SYNCHRONIZED);
            }
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
    }

    /**
     * Insert entity to database
     * 
     * @param className
     * @param syncObjects
     * @throws SynchronizedStorageException
     */
    protected void insertEntity(String className, List<SyncObject> syncObjects)
            throws SynchronizedStorageException {
        // All objects are created with a single storage call under the type lock.
        Lock lock = getTypeManager().getLock(className);
        if (lock != null) {
            lock.lock();
        }
        try {
            List<ISynchronizable> entities = new ArrayList<ISynchronizable>();
            for (SyncObject syncObject : syncObjects) {
                ISynchronizable entity = getJsonSerializer().fromJson(syncObject.getObject(),
                        getTypeManager().getEntityClass(className));
                // The GUID is taken from the SyncObject, replacing whatever the deserialized JSON
                // held.
                entity.setGuid(syncObject.getGuid());
                entities.add(entity);
            }
            getTypeManager().getStorage(className).create(entities,
                    new CreateArgs(SynchronizationModule.class.getSimpleName()));
        } finally {
            if (lock != null) {
                lock.unlock();
            }

        }
    }

    protected void updateMetadataAsSynchronized(String className, SyncMetaObject syncObject,
        boolean resetSyncStatus) {
        Lock lock = getTypeManager().getLock(className);
        if (lock != null) {
            lock.lock();
        }
        try {
            UUID currentChangeId = getSynchronizationDao().getChangeId(syncObject.getGuid());
            // Equal change ids, or a forced reset, mark the entity and all of its properties as
            // synchronized. Otherwise only the version is advanced, so local pending changes keep
            // their status.
            if (syncObject.getChangeId().equals(currentChangeId) || resetSyncStatus) {
                getSynchronizationDao().updateSyncStatus(className, syncObject.getGuid(),
                    syncObject.getVersion(), SyncStatus.SYNCHRONIZED);
                getSynchronizationDao().markAllPropertiesSynchronized(syncObject.getGuid());
            } else {
                getSynchronizationDao().updateVersion(className, syncObject.getGuid(), syncObject.getVersion());
            }
        } finally {
            if (lock != null) {
                lock.unlock();
            }

        }
    }

    protected void deleteMetadata(String className, UUID guid) {
        Lock lock = getTypeManager().getLock(className);
        if (lock != null) {
            lock.lock();
        }
        try {
            // The entity row is removed before its per-property rows, both under the type lock.
            getSynchronizationDao().deleteMetadata(className, guid);
            getSynchronizationDao().deletePropertyMetadata(guid);
        } finally {
            if (lock != null) {
                lock.unlock();
            }

        }
    }

    protected void deleteCustomEntity(String className, UUID guid) throws SynchronizedStorageException {
        Lock lock = getTypeManager().getLock(className);
        if (lock != null) {
            lock.lock();
        }
        try {
            SyncMetaObject syncMeta = getSynchronizationDao().getMetaObject(className, guid);
            // Storage deletion is skipped when the metadata status is DELETED or -1; only other
            // statuses reach storage.delete.
            if (syncMeta.getStatus() != SyncStatus.DELETED.getValue()
                    && syncMeta.getStatus() != -1) {
                getTypeManager().getStorage(className).delete(guid,
                    new DeleteArgs(SynchronizationModule.class.getSimpleName()));
            }
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
    }

    protected void insertMetadata(String className, UUID guid, int version,
        SyncStatus syncStatus) {
        Lock lock = getTypeManager().getLock(className);
        if (lock != null) {
            lock.lock();
        }
        try {
            List<SyncObject> syncObjectList = new ArrayList<SyncObject>();
            // A single entry is wrapped in a one-element list and handed to the bulk insert, which
            // takes the same lock again.
            SyncObject syncObject = new SyncObject(guid, version);
            syncObjectList.add(syncObject);
            insertBulkMetadata(className, syncObjectList, syncStatus);
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
    }

    protected void insertBulkMetadata(String className, List<SyncObject> list, SyncStatus syncStatus) {
        Lock lock = getTypeManager().getLock(className);
        if (lock != null) {
            lock.lock();
        }
        try {
            // Property names come from the entity class's annotations, or from all its fields; see
            // TypeRegistry.getSynchronizedPropertyNames.
            List<String> memberNames = getTypeManager().getSynchronizedPropertyNames(className);
            getSynchronizationDao().insertEntities(className, list, memberNames,
                syncStatus, isEnablePropertySynchronization());
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
    }

    /**
     * @param syncRequest
     *            : request object
     * @param requestArgs
     *            : RequestArgs for velrivio communication
     * @throws NotLoggedInException
     *             : Not login to synchronization server
     * @throws MaxMessageSizeException
     *             : Exceed maximum message size.
     */
    protected void sendRequest(EntityBase syncRequest, RequestArgs requestArgs) throws NotLoggedInException,
            MaxMessageSizeException {
        try {
            // Sent with WHEN_POSSIBLE priority; a NotLoggedInException propagates unlogged.
            Application.getInstance().getCommunication().send(syncRequest, requestArgs,
                SendPriority.WHEN_POSSIBLE);
            // The debug line is written only after send returns without throwing.
            if (syncRequest instanceof DebugStringProvider) {
                SyncLogger.logDebug(getModuleName(), LogId.SYNC_COM_D_1,
                    syncRequest.getClass().getSimpleName() + " Sent",
                    ((DebugStringProvider) syncRequest).getDebugString());
            }
        } catch (MaxMessageSizeException e) {
            SyncLogger.logException(getModuleName(), LogId.SYNC_COM_E_1,
                "Exception when calling Communication.send", e);
            // A size failure is logged here and then rethrown to the caller.
            throw e;
        }
    }

    /**
     * Read entity from storage.
     * 
     * @param className
     * @param entityId
     * @param storage
     * @return the stored entity, or null if it is not present in DB
     */
    private <T extends ISynchronizable> T readStoredEntity(String className, UUID entityId,
        SynchronizedStorageBase<T> storage) throws SynchronizedStorageException {
        Lock lock = getTypeManager().getLock(className);
        if (lock != null) {
            lock.lock();
        }
        try {
            List<UUID> idList = new ArrayList<UUID>();
            idList.add(entityId);
            try {
                // Only the first element of the result is used, since exactly one id is requested.
                List<ISynchronizable> dbList = storage.read(idList);
                // A storage read failure is logged and rethrown, so resolveReceivedEntity does
                // not take the create path for an entity whose read failed.
                if (dbList != null && dbList.size() > 0) {
                    return (T) dbList.get(0);
                }
            } catch (SynchronizedStorageException e) {
                SyncLogger.logException(getModuleName(), LogId.SYNC_SM_E_2,
                    "Exception when reading entity from storage", e);
                throw e;
            }
            // An empty or null read result maps to null, which sends resolveReceivedEntity down
            // its create path.
            return null;
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
    }

    /**
     * Joins the pieces in list order, reversing splitSerializedEntity; an empty list yields an
     * empty string.
     */
    protected static String combinePartialItems(List<String> partialItemList) {
        StringBuilder result = new StringBuilder();
        for (String partialItem : partialItemList) {
            result.append(partialItem);
        }
        return result.toString();
    }

    /**
     * Splits the serialized object into an array of blocks, each no longer
     * than the allowed maximum data packet size
     * 
     * @param serializedObject
     *            : serialized object String
     * @param allowedMaxDataPacketSize
     * @return An array of serialized object with less than maximum size for
     *         packet
     */
    protected String[] splitSerializedEntity(String serializedObject, int allowedMaxDataPacketSize) {
        int objectStringLength = serializedObject.length();
        // Uses ceiling division. Example: length 10 with size 4 gives 10/4=2 plus 1 for the
        // remainder 2, so three blocks: [0,4), [4,8) and [8,10). A size of 0 throws
        // ArithmeticException, and an empty string gives an empty array.
        int arrayLength = objectStringLength / allowedMaxDataPacketSize;
        if (objectStringLength % allowedMaxDataPacketSize > 0) {
            arrayLength += 1;
        }
        String[] result = new String[arrayLength];
        for (int i = 0; i < result.length; i++) {
            int start = i * allowedMaxDataPacketSize;
            int end = (i + 1) * allowedMaxDataPacketSize;
            // Only the last block can be shorter; it takes everything from start to the end of the
            // string.
            if (end < serializedObject.length()) {
                result[i] = serializedObject.substring(start, end);
            } else {
                result[i] = serializedObject.substring(start);
            }
        }
        return result;
    }

    /**
     * this Will count occurrence of character "
     * 
     * @param serializedObject
     * @return : total count of character
     */
    protected int getCharacterOccurences(String serializedObject) {
        // Counts double-quote characters one char at a time; an empty string gives 0.
        int result = 0;
        for (int i = 0; i < serializedObject.length(); i++) {
            if (serializedObject.charAt(i) == '"') {
                result += 1;
            }
        }
        return result;
    }
}
