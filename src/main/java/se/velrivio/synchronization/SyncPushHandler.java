/*
 * Pushes locally changed synchronizable entities of one type to the server and applies the
 * server's answers. pushObjects and pushAllObjects read entity metadata and the custom storage,
 * serialize each entity's changed properties into SyncObjects and drop entities missing from
 * storage unless they are deletions. sendInBatches then records the session id on every object and
 * packs the objects into PushRequests, splitting any that are too large. Responses arrive through
 * the listener registered in the constructor and run on their own thread in processPushResponse,
 * which checks each entity's stored session id, reassembles split packets and resolves or marks
 * metadata. When the type manager returns a lock for the type, every path holds it; the calls
 * nest, so that lock must allow one thread to take it again.
 */
package se.velrivio.synchronization;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

import se.velrivio.core.Application;
import se.velrivio.core.communication.CommunicationBase;
import se.velrivio.core.communication.EntityBase;
import se.velrivio.core.communication.MaxMessageSizeException;
import se.velrivio.core.communication.NotLoggedInException;
import se.velrivio.core.communication.RequestArgs;
import se.velrivio.core.communication.TypeReference;

class SyncPushHandler extends SynchronizationHandler {

    /**
     * Subtracted, together with the escape allowance, from the maximum transfer size to give the
     * per-request budget for serialized objects.
     */
    final int packetOverhead = 152;
    /**
     * One instance is kept so that the exact object passed to addOnReceiveListener can later be
     * passed to removeOnReceiveListener.
     */
    private final CommunicationBase.OnReceiveListener<PushResponse> pushResponseListener
            = new CommunicationBase.OnReceiveListener() {

        @Override
        public void receive(EntityBase entity) {
            // The listener is registered only for the PushResponse type reference, which is what
            // makes this cast expected to hold.
            forwardPushResponse((PushResponse) entity);
        }

        public void forwardPushResponse(PushResponse pushResponse) {
            // Hands off at once so the communication thread never waits for the per-type lock
            // taken in processPushResponse.
            handlePushResponseAsync(pushResponse);
        }
    };

    /**
     * Registration happens during construction, so responses can be delivered as soon as the
     * object exists; unregisterReceiveListener undoes it.
     */
    SyncPushHandler(TypeRegistry typeRegistry, GsonSerializer jsonSerializer, SynchronizationModule module, int moduleId) {
        super(typeRegistry, jsonSerializer, module, moduleId);

        Application.getInstance().getCommunication().addOnReceiveListener(new TypeReference<PushResponse>(){} ,
                pushResponseListener);
    }

    /**
     * Each response gets a new thread, so responses may be processed in any order relative to one
     * another.
     */
    private void handlePushResponseAsync(final PushResponse pushResponse) {
        Thread pushResponseThread = new Thread() {
            @Override
            public void run() {
                // processPushResponse catches Exception inside its locked section, so these
                // handlers see only failures raised before that point, such as in reading the
                // response or getting the lock.
                try {
                    processPushResponse(pushResponse);
                } catch (IllegalArgumentException e) {
                    SyncLogger.logDebug(getModuleName(), LogId.SYNC_PUSH_E_2, "IllegalArgumentException when processing pull invoke message", e.getMessage());
                }
                catch (final Exception e) {
                    SyncLogger.logException(getModuleName(), LogId.SYNC_PUSH_E_2, "Exception when processing pull invoke message", e);
                }
            }
        };
        pushResponseThread.start();
    }

    void unregisterReceiveListener() {
        Application.getInstance().getCommunication().removeOnReceiveListener(new TypeReference<PushResponse>(){} , pushResponseListener);
    }

    <T extends ISynchronizable> PushResult pushObjects(Class<T> objectType, List<UUID> entityIds)
            throws NotLoggedInException, MaxMessageSizeException, SynchronizedStorageException {

        // Pushes the listed entities of the given type; an empty id list falls through to
        // pushAllObjects, which takes the same lock again on this thread.
        String objectTypeName = objectType.getSimpleName();
        Lock objectSynchronizationLock = getTypeManager().getLock(objectTypeName);
        if (objectSynchronizationLock != null) {
            objectSynchronizationLock.lock();
        }
        PushResult pushResult;

        try {
            if (entityIds.size() < 1) {
                pushResult = pushAllObjects(objectType);
            } else {
                pushResult = new PushResult();
                // A fresh session id per push lets responses be matched to the objects this push
                // stamped in sendInBatches.
                UUID syncSessionId = UUID.randomUUID();

                if (isEnablePerformanceLogs()) {
                    SyncLogger.logDebugWithDetail(getModuleName(), LogId.SYNC_PUSH_D_1, "Performance Logs", "Push request initiated",
                            "Object Type: " + objectTypeName + ", Sync Session Id: " +  syncSessionId);
                    SyncLogger.logDebugWithDetail(getModuleName(), LogId.SYNC_PUSH_D_2, "Performance Logs", "Calling custom storage",
                            "Method: Read(entityIds), Object Type: " + objectTypeName + ", Sync Session Id: " + syncSessionId);
                }

                // Storage is read once for every id; the objects are matched back by guid in the
                // nested loop below, so the order of the returned list does not matter.
                List<ISynchronizable> objectList = getTypeManager().getStorage(objectTypeName).read(entityIds);

                if (isEnablePerformanceLogs()) {
                    SyncLogger.logDebugWithDetail(getModuleName(), LogId.SYNC_PUSH_D_3, "Performance Logs", "Custom storage responded",
                            "Object Type: " + objectTypeName + ", Sync Session Id: " + syncSessionId);
                }

                List<SyncObject> syncObjects = new ArrayList<SyncObject>();
                List<UUID> syncObjectsToRemove = new ArrayList<UUID>();
                for (UUID entityId : entityIds) {
                    // Metadata is fetched per id, one DAO call each.
                    SyncMetaObject metaObject = getSynchronizationDao().getMetaObject(objectTypeName, entityId);

                    // Entities whose metadata has status -1 or 0, or version -1, are skipped
                    // entirely: they are neither sent nor reported in pushedEntityIds.
                    if (metaObject.getStatus() != -1 && metaObject.getVersion() != -1 && metaObject.getStatus() != 0) {
                        SyncObject syncObject = new SyncObject(metaObject);
                        // The change id is copied onto the SyncObject separately from the metadata
                        // constructor.
                        syncObject.setChangeId(metaObject.getChangeId());

                        boolean found = false;
                        for (ISynchronizable localObject : objectList) {
                            // Null entries in the storage result are tolerated and simply never
                            // match.
                            if (localObject != null && metaObject.getGuid().equals(localObject.getGuid())) {
                                List<String> changedPropertyNames;

                                // With property synchronization on, only the names the DAO
                                // recorded as changed for this entity are sent; otherwise every
                                // synchronized property name of the type is sent.
                                if (isEnablePropertySynchronization()) {
                                    changedPropertyNames = getSynchronizationDao().getChangedPropertyNames(
                                            localObject.getGuid());
                                } else {
                                    changedPropertyNames = getTypeManager()
                                            .getSynchronizedPropertyNames(objectType.getSimpleName());
                                }

                                for (String string : changedPropertyNames) {
                                    syncObject.getChangedPropertyNames().add(string);
                                }

                                // The same name list is recorded in changedPropertyNames and
                                // passed to the serializer, so both describe the same properties.
                                syncObject.setObject(getJsonSerializer()
                                        .toJsonWithExclusions(localObject, changedPropertyNames));

                                found = true;
                                break;
                            }
                        }

                        syncObjects.add(syncObject);
                        // The id is recorded before the not-found check, so an entity dropped
                        // below still appears in the result.
                        pushResult.getPushedEntityIds().add(syncObject.getGuid());

                        // If the object was not found in the custom storage and it was not
                        // because of a delete operation, then the operation is ignored.
                        if (!found && syncObject.getStatus() != SyncStatus.DELETED.getValue()) {
                            syncObjectsToRemove.add(entityId);
                            logObjectNotFound(entityId);
                        }
                    }
                }

                // Removal happens after the loop and deletes one matching SyncObject per collected
                // id.
                for (UUID syncObjectToRemove : syncObjectsToRemove) {
                    removeObjectByGuid(syncObjectToRemove, syncObjects);
                }

                // When nothing remains, no request is sent and the result carries no session id.
                if (syncObjects.size() > 0) {
                    pushResult.setSyncSessionId(syncSessionId);

                    sendInBatches(objectTypeName, syncObjects, syncSessionId);
                    if (isEnablePerformanceLogs()) {
                        SyncLogger.logDebugWithDetail(getModuleName(), LogId.SYNC_PUSH_D_4, "Performance Logs", "Push requests sent",
                                "Object Type: " + objectTypeName + ", Sync Session Id: " +  syncSessionId);
                    }
                }
            }
        } finally {
            // Releasing in finally keeps the type lock from staying held when storage, DAO or
            // sending throws.
            if (objectSynchronizationLock != null) {
                objectSynchronizationLock.unlock();
            }
        }

        return pushResult;
    }

    <T extends ISynchronizable> PushResult pushAllObjects(Class<T> objectType)
            throws NotLoggedInException, MaxMessageSizeException, SynchronizedStorageException {

        // Pushes every object the DAO reports as unsynchronized for the type, following the same
        // steps as pushObjects without the metadata status filter.
        String objectTypeName = objectType.getSimpleName();

        Lock objectSynchronizationLock = getTypeManager().getLock(objectTypeName);
        if (objectSynchronizationLock != null) {
            objectSynchronizationLock.lock();
        }

        try {
            UUID syncSessionId = UUID.randomUUID();
            if (isEnablePerformanceLogs()) {
                SyncLogger.logDebugWithDetail(getModuleName(), LogId.SYNC_PUSH_D_1, "Performance Logs", "Push request initiated",
                        "Object Type: " + objectTypeName + ", Sync Session Id: " +  syncSessionId);
            }

            List<SyncObject> synchronizedObjects = getSynchronizationDao().getUnsynchronizedObjects(objectTypeName);

            // Returns an empty result, with no session id, before storage is read.
            if (synchronizedObjects == null || synchronizedObjects.size() == 0) {
                return new PushResult();
            }

            PushResult result = new PushResult();
            // The session id is set even if every object is later removed; sendInBatches then
            // sends nothing.
            result.setSyncSessionId(syncSessionId);

            // Get all changed objects from the user's data storage.
            List<UUID> objectIds = new ArrayList<UUID>();
            for (SyncObject syncObject : synchronizedObjects) {
                objectIds.add(syncObject.getGuid());
            }

            if (isEnablePerformanceLogs()) {
                SyncLogger.logDebugWithDetail(getModuleName(), LogId.SYNC_PUSH_D_2, "Performance Logs", "Calling custom storage",
                        "Method: Read(entityIds), Object Type: " + objectTypeName + ", Sync Session Id: " + syncSessionId);
            }

            // One storage read for all unsynchronized ids; the results are matched back by guid
            // below.
            List<ISynchronizable> objectList = getTypeManager().getStorage(objectTypeName).read(objectIds);

            if (isEnablePerformanceLogs()) {
                SyncLogger.logDebugWithDetail(getModuleName(), LogId.SYNC_PUSH_D_3, "Performance Logs", "Custom storage responded",
                        "Object Type: " + objectTypeName + ", Sync Session Id: " + syncSessionId);
            }

            List<UUID> syncObjectsToRemove = new ArrayList<UUID>();
            for (SyncObject syncObject : synchronizedObjects) {
                boolean found = false;

                for (ISynchronizable changedObject : objectList) {
                    if (syncObject.getGuid().equals(changedObject.getGuid())) {
                        List<String> changedPropertyNames;
                        // Same choice as in pushObjects: recorded changed names with property
                        // synchronization on, all synchronized names of the type otherwise.
                        if (isEnablePropertySynchronization()) {
                            changedPropertyNames = getSynchronizationDao().getChangedPropertyNames(changedObject.getGuid());
                        } else {
                            changedPropertyNames = getTypeManager()
                                    .getSynchronizedPropertyNames(objectType.getSimpleName());
                        }

                        for (String string : changedPropertyNames) {
                            syncObject.getChangedPropertyNames().add(string);
                        }

                        syncObject.setObject(
                                getJsonSerializer().toJsonWithExclusions(changedObject, changedPropertyNames));

                        found = true;
                        break;
                    }
                }

                // Every unsynchronized object is reported as pushed, including ones removed below
                // for not being found.
                result.getPushedEntityIds().add(syncObject.getGuid());

                // If the object was not found in the custom storage and it was not because
                // of a delete operation, then the operation is ignored.
                if (!found && syncObject.getStatus() != SyncStatus.DELETED.getValue()) {
                    syncObjectsToRemove.add(syncObject.getGuid());
                    logObjectNotFound(syncObject.getGuid());
                }
            }

            // Removal is deferred because removing from synchronizedObjects while the loop above
            // iterates it would throw ConcurrentModificationException.
            for (UUID syncObjectToRemove : syncObjectsToRemove) {
                removeObjectByGuid(syncObjectToRemove, synchronizedObjects);
            }

            sendInBatches(objectTypeName, synchronizedObjects, syncSessionId);
            if (isEnablePerformanceLogs()) {
                SyncLogger.logDebugWithDetail(getModuleName(), LogId.SYNC_PUSH_D_4, "Performance Logs", "Push requests sent",
                        "Object Type: " + objectTypeName + ", Sync Session Id: " +  syncSessionId);
            }

            return result;
        } finally {
            if (objectSynchronizationLock != null) {
                objectSynchronizationLock.unlock();
            }
        }
    }

    /**
     * Sends the objects in as few requests as the size budget allows, splitting any single object
     * whose serialization exceeds it.
     */
    private void sendInBatches(String objectTypeName, List<SyncObject> syncObjects, UUID syncSessionId)
            throws NotLoggedInException, MaxMessageSizeException {
        // An empty list sends nothing and stores no session id.
        if (syncObjects.size() > 0) {
            // The callers already hold this lock, so taking it here is a nested acquisition on the
            // same thread.
            Lock objectSynchronizationLock = getTypeManager().getLock(objectTypeName);
            if (objectSynchronizationLock != null) {
                objectSynchronizationLock.lock();
            }

            try {
                ArrayList<SyncObject> objectsToSend = new ArrayList<SyncObject>();
                List<UUID> idList = new ArrayList<UUID>();
                int currentSize = 0;
                for (SyncObject syncObject : syncObjects) {
                    idList.add(syncObject.getGuid());
                }
                // The session id is stored before any request goes out, so a response that
                // arrives quickly always finds it, whether or not a lock exists.
                getSynchronizationDao().updateSessionId(idList, syncSessionId);
                for (SyncObject syncObject : syncObjects) {

                    // The STARTED event fires for each object as it is reached, even if that
                    // object goes out in a later batch.
                    notifyOnSyncEventListeners(objectTypeName, syncObject.getGuid(), SyncEventReason.STARTED, SyncEventType.CLIENT_PUSH, syncSessionId);

                    // The whole SyncObject, metadata included, is serialized to measure its length
                    // in characters.
                    String objectSerialized = getJsonSerializer().toJson(syncObject);
                    int objectSerializedLength = objectSerialized.length();
                    // Room reserved for escaping the serialized object.
                    int escapeLength = getCharacterOccurences(objectSerialized) * 2 + 2;
                    // The budget is computed per object; for example, a maximum of 4000 with 50
                    // counted characters gives an escape allowance of 102 and a budget of 4000 -
                    // 152 - 102 = 3746.
                    int splitMessagePacketSize = getMaximumSizeForTransferObject() - packetOverhead - escapeLength;

                    // Only the entity's object JSON is split; each piece goes out alone with
                    // isSplit true, the piece count and its index from 0. The pending batch is not
                    // flushed first, so pieces can leave before smaller objects queued earlier.
                    if (objectSerializedLength > splitMessagePacketSize) {
                        String[] splitObjects = splitSerializedEntity(syncObject.getObject(), splitMessagePacketSize);
                        for (int i = 0; i < splitObjects.length; i++) {
                            SyncObject splitObject = new SyncObject(syncObject.getGuid(), syncObject.getVersion(), splitObjects[i]);
                            // Each piece carries the full metadata so the receiver can handle
                            // every piece on its own.
                            splitObject.setStatus(syncObject.getStatus());
                            splitObject.setChangeId(syncObject.getChangeId());
                            for (String string : syncObject.getChangedPropertyNames()) {
                                splitObject.getChangedPropertyNames().add(string);
                            }

                            ArrayList<SyncObject> objectToSend = new ArrayList<SyncObject>();
                            objectToSend.add(splitObject);
                            sendPushRequest(objectToSend, syncSessionId, objectTypeName, true, splitObjects.length, i);
                        }
                    } else if (currentSize + objectSerializedLength > splitMessagePacketSize) {
                        sendPushRequest(objectsToSend, syncSessionId, objectTypeName, false, 0, 0);
                        objectsToSend.clear();
                        objectsToSend.add(syncObject);
                        currentSize = objectSerializedLength;
                    } else {
                        objectsToSend.add(syncObject);
                        currentSize += objectSerializedLength;
                    }
                }

                // Sends whatever remains in the last batch.
                if (objectsToSend.size() > 0) {
                    sendPushRequest(objectsToSend, syncSessionId, objectTypeName, false, 0, 0);
                }
            } finally {
                if (objectSynchronizationLock != null) {
                    objectSynchronizationLock.unlock();
                }
            }
        }
    }

    /**
     * Unsplit requests pass 0 for both packet count and packet number.
     */
    void sendPushRequest(ArrayList<SyncObject> syncObjects, UUID syncSessionId, String objectTypeName,
                         Boolean isSplit, int numberOfPackets, int packetNumber) throws NotLoggedInException, MaxMessageSizeException {
        PushRequest pushRequest = new PushRequest();
        pushRequest.setObjectType(objectTypeName);
        pushRequest.setSessionGuid(syncSessionId);
        pushRequest.setIsSplit(isSplit);
        pushRequest.setPacketNumber(packetNumber);
        pushRequest.setTotalNumberOfPackets(numberOfPackets);

        for (SyncObject syncObject : syncObjects) {
            pushRequest.getSynchronizedObjects().add(syncObject);
        }

        // An exception here propagates out of sendInBatches, leaving later objects unsent although
        // their session id was already stored.
        sendRequest(pushRequest, new RequestArgs(new TypeReference<PushRequest>(){}));
    }

    /**
     * Applies one server response under the type lock, accepting only entities whose stored
     * session id matches the response's session.
     */
    private void processPushResponse(PushResponse pushResponse) {
        String objectType = pushResponse.getObjectType();
        UUID syncSessionId = pushResponse.getSessionGuid();

        if (isEnablePerformanceLogs()) {
            SyncLogger.logDebugWithDetail(getModuleName(), LogId.SYNC_PUSH_D_5, "Performance Logs", "PushResponse received",
                    pushResponse.getDebugString());
        }

        Lock objectSynchronizationLock = getTypeManager().getLock(objectType);
        if (objectSynchronizationLock != null) {
            objectSynchronizationLock.lock();
        }

        try {
            if (pushResponse.isSplit()) {
                // A split response is expected to hold exactly one piece; only the first resolved
                // object is read.
                SyncObject syncObject = pushResponse.getResolvedObjects().get(0);
                UUID objectGuid = syncObject.getGuid();

                // A null stored id logs an error and stops. Unlike the unsplit path, an empty
                // stored id is accepted here as well as an exact match.
                String syncSessionIdForEntity = getSynchronizationDao().getSyncSessionId(objectGuid);
                if (syncSessionIdForEntity == null) {
                    logSessionNotFound(syncSessionId, objectGuid);
                    return;
                } else if (!syncSessionIdForEntity.equals(syncSessionId.toString()) && !syncSessionIdForEntity.equals("")) {
                    // If the above statements are not true then the object is from another session and should be ignored.
                    return;
                }

                // Each piece is stored under guid, session and packet number, then the stored
                // pieces are counted. For example, with a total of 3 arriving as 2, 0, 1, the
                // count reaches 3 after the last insert, and only then are the pieces combined.
                getSynchronizationDao().insertPartialItem(objectGuid, syncSessionId, pushResponse.getPacketNumber(), syncObject.getObject());
                int numberCompletedPackets = getSynchronizationDao().getPartialItemCount(objectGuid, syncSessionId);
                if (numberCompletedPackets == pushResponse.getTotalNumberOfPackets()) {
                    String completedObject = combinePartialItems(getSynchronizationDao().getPartialItems(objectGuid, syncSessionId));
                    syncObject.setObject(completedObject);
                    // resolveEntityConflict declares Exception but only
                    // SynchronizedStorageException is caught here; anything else reaches the outer
                    // catch after the finally below has run.
                    try {
                        resolveEntityConflict(objectGuid, objectType, syncObject);

                        notifyOnSyncEventListeners(objectType, syncObject.getGuid(), SyncEventReason.SYNCHRONIZED, SyncEventType.CLIENT_PUSH, syncSessionId);
                    } catch (SynchronizedStorageException e) {
                        notifyOnSyncEventListeners(objectType, syncObject.getGuid(), SyncEventReason.ERROR, SyncEventType.CLIENT_PUSH, syncSessionId);

                        SyncLogger.logException(getModuleName(), LogId.SYNC_PUSH_E_1, "SynchronizedStorageException when push response received, sessionId: " +  syncSessionId.toString(), e);
                    } finally {
                        // All partial objects should be removed in order to start fresh on the next push operation.
                        getSynchronizationDao().deletePartialItems(objectGuid, syncSessionId);
                    }
                    // Completion is logged here only for the final piece, which is why the log
                    // below excludes split responses.
                    if (isEnablePerformanceLogs()) {
                        SyncLogger.logDebugWithDetail(getModuleName(), LogId.SYNC_PUSH_D_6, "Performance Logs", "Push response completed",
                                "Object Type: " + objectType + ", Sync Session Id: " +  syncSessionId);
                    }
                }
            } else {
                // Resolved objects carry entity data; non-deleted ones go through conflict
                // resolution, while deleted ones remove both the custom entity and its metadata.
                for (SyncObject resolvedObject : pushResponse.getResolvedObjects()) {
                    UUID objectGuid = resolvedObject.getGuid();

                    // Unsplit responses require the stored id to equal the response session
                    // exactly; other entities are skipped silently.
                    String syncSessionIdForEntity = getSynchronizationDao().getSyncSessionId(objectGuid);
                    if (syncSessionIdForEntity == null) {
                        logSessionNotFound(syncSessionId, objectGuid);
                        continue;
                    } else if (!syncSessionIdForEntity.equals(syncSessionId.toString())) {
                        // If the above statements are not true then the entity is from another session and should be ignored.
                        continue;
                    }

                    // The catch is per object, so a storage failure on one entity still lets the
                    // rest be processed; other exception types abort the remaining objects through
                    // the outer catch.
                    try {
                        if (resolvedObject.getStatus() != SyncStatus.DELETED.getValue()) {
                            resolveEntityConflict(objectGuid, objectType, resolvedObject);
                        } else {
                            deleteCustomEntity(objectType, objectGuid);
                            deleteMetadata(objectType, objectGuid);
                        }

                        notifyOnSyncEventListeners(objectType, objectGuid, SyncEventReason.SYNCHRONIZED, SyncEventType.CLIENT_PUSH, syncSessionId);
                    } catch (SynchronizedStorageException e) {
                        notifyOnSyncEventListeners(objectType, objectGuid, SyncEventReason.ERROR, SyncEventType.CLIENT_PUSH, syncSessionId);

                        SyncLogger.logException(getModuleName(), LogId.SYNC_PUSH_E_1, "SynchronizedStorageException when push response received, sessionId: " +  syncSessionId.toString(), e);
                    }
                }

                // Accepted objects carry metadata only: non-deleted ones are marked synchronized,
                // deleted ones have their metadata removed, and both report SYNCHRONIZED.
                for (SyncMetaObject acceptedObject : pushResponse.getAcceptedObjects()) {
                    UUID objectGuid = acceptedObject.getGuid();

                    String syncSessionIdForEntity = getSynchronizationDao().getSyncSessionId(objectGuid);
                    if (syncSessionIdForEntity == null) {
                        logSessionNotFound(syncSessionId, objectGuid);
                        continue;
                    } else if (!syncSessionIdForEntity.equals(syncSessionId.toString())) {
                        // If the above statements are not true then the entity is from another session and should be ignored.
                        continue;
                    }

                    if (acceptedObject.getStatus() != SyncStatus.DELETED.getValue()) {
                        updateMetadataAsSynchronized(objectType, acceptedObject, false);
                        notifyOnSyncEventListeners(objectType, objectGuid, SyncEventReason.SYNCHRONIZED, SyncEventType.CLIENT_PUSH, syncSessionId);
                    } else {
                        deleteMetadata(objectType, objectGuid);
                        notifyOnSyncEventListeners(objectType, objectGuid, SyncEventReason.SYNCHRONIZED, SyncEventType.CLIENT_PUSH, syncSessionId);
                    }
                }
            }
            if (isEnablePerformanceLogs() && !pushResponse.isSplit()) {
                SyncLogger.logDebugWithDetail(getModuleName(), LogId.SYNC_PUSH_D_6, "Performance Logs", "Push response completed",
                        "Object Type: " + objectType + ", Sync Session Id: " +  syncSessionId);
            }
        } catch (final Exception e) {
            SyncLogger.logException(getModuleName(), LogId.SYNC_PUSH_E_2, "Exception when push response is received, sessionId: " +  syncSessionId.toString(), e);
        }
        finally {
            if (objectSynchronizationLock != null) {
                objectSynchronizationLock.unlock();
            }
        }
    }

    private void logSessionNotFound(UUID syncSessionId, UUID entityGuid) {
        SyncLogger.logError(getModuleName(), LogId.SYNC_PUSH_E_4, "No sync session id found", "No sync session id found " +
                "for entity " + entityGuid + " when processing push response with session " + syncSessionId + ".");
    }

    private void logObjectNotFound(UUID entityId) {
        SyncLogger.logError(getModuleName(), LogId.SYNC_PUSH_E_3, "Object not found when " +
                        "pushing", String.format("Object with Guid %s was not found in storage", entityId.toString()));
    }

    /**
     * Scans the whole list and removes at most one element: the last one whose guid compares
     * equal.
     */
    private static void removeObjectByGuid(UUID guid, List<SyncObject> syncObjects)
    {
        SyncObject objectToRemove = null;

        for (SyncObject syncObject : syncObjects)
        {
            objectToRemove = syncObject.getGuid().compareTo(guid) == 0 ? syncObject : objectToRemove;
        }

        if (objectToRemove != null)
        {
            syncObjects.remove(objectToRemove);
        }
    }

    /**
     * A received object for an entity that is not locally deleted is merged, and the conflicting
     * properties found are passed to the conflict listeners. If the entity is locally deleted, the
     * delete is rolled back using the received object.
     */
    private void resolveEntityConflict(UUID entityGuid, String objectTypeName,  SyncObject syncObject)
            throws Exception {
        if (getSynchronizationDao().getEntityStatus(entityGuid) != SyncStatus.DELETED.getValue()) {
            List<ConflictedPropertyInfo> newerVersion = resolveReceivedEntity(objectTypeName, syncObject, false);

            notifyOnConflictListeners(objectTypeName, entityGuid, newerVersion);
        } else {
            rollBackDeleteOperation(objectTypeName, syncObject);
        }
    }
}
