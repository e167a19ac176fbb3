/*
 * Drives the pull side of synchronization, one object type at a time: it sends the server pull
 * requests that describe which entities the client holds and at what version, and it applies the
 * pull responses and pull-invoke messages the server sends back. A pull creates a fresh session
 * id, tags each entity involved with that session through the synchronization DAO, and sends their
 * metadata as JSON, split into numbered packets when it exceeds the transfer size limit. Incoming
 * messages arrive through two listeners registered in the constructor, and each is handled on its
 * own thread under the per-type lock from the type manager. Processed items are counted per
 * session in a shared table, and a Completed event fires once the count equals the total the
 * server announced.
 */
package se.velrivio.synchronization;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Hashtable;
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

class PullHandler extends SynchronizationHandler {
    /**
     * Nil UUID used as the entity id on session-wide events (STARTED, Completed and a failed batch
     * insert) that concern no single entity.
     */
    private final String nilUuid = "00000000-0000-0000-0000-000000000000";
    /**
     * Characters reserved per message for everything besides the knowledge string;
     * sendSerializedEntities subtracts it from the transfer size limit before deciding whether to
     * split.
     */
    final int packetOverhead = 300;
    /**
     * Number of items processed so far per sync session. The first response of a session seeds it
     * at 0, and the entry is removed when it reaches the announced total. Response threads share
     * it, so compound read-modify-write steps are wrapped in synchronized blocks on the table.
     */
    private final Hashtable<UUID, Integer> sessionCounts = new Hashtable<UUID, Integer>();
    /**
     * Kept in a field so unregisterListeners can remove the same instance that was registered.
     */
    private final CommunicationBase.OnReceiveListener<PullResponse> pullResponseListener;
    private final CommunicationBase.OnReceiveListener<PullInvokeMessage> pullInvokeListener;

    PullHandler(TypeRegistry typeRegistry, GsonSerializer jsonSerializer, SynchronizationModule synchronizationModule, int maximumSizeForTransferObject) {
        super(typeRegistry, jsonSerializer, synchronizationModule, maximumSizeForTransferObject);

        // Raw listener: receive casts the incoming entity, so it must only be registered for
        // PullResponse messages, as it is below.
        pullResponseListener = new CommunicationBase.OnReceiveListener() {
            @Override
            public void receive(EntityBase data) {
                dispatch((PullResponse) data);
            }
            public void dispatch(PullResponse item) {
                processPullResponse(item);
            }
        };

        // Registering in the constructor means responses can arrive as soon as the handler exists;
        // processPullResponse hands them off the receiving thread.
        Application.getInstance().getCommunication().addOnReceiveListener(new TypeReference<PullResponse>() {}, pullResponseListener);

        pullInvokeListener = new CommunicationBase.OnReceiveListener() {
            @Override
            public void receive(EntityBase data) {
                dispatch((PullInvokeMessage) data);
            }
            public void dispatch(PullInvokeMessage item) {
                processPullInvoke(item);
            }
        };

        Application.getInstance().getCommunication().addOnReceiveListener(new TypeReference<PullInvokeMessage>() {}, pullInvokeListener);
    }

    /**
     * Each response gets its own thread, so responses of one session may be processed
     * concurrently; only the per-type lock taken in handlePullResponse orders them.
     * IllegalArgumentException is logged at debug level with just its message, and anything else
     * is logged with the full exception, so no failure escapes the thread.
     */
    private void processPullResponse(final PullResponse response) {
        (new Thread() {
            @Override
            public void run()  {
                try {
                    handlePullResponse(response);
                } catch (IllegalArgumentException ex) {
                    SyncLogger.logDebug(getModuleName(),LogId.SYNC_PULL_E_2, "IllegalArgumentException when processing pull response", ex.getMessage());
                } catch (Exception ex) {
                    SyncLogger.logException(getModuleName(),LogId.SYNC_PULL_E_2, "Exception when processing pull response", ex);
                }
            }
        }).start();
    }

    /**
     * Same threading and logging scheme as processPullResponse, for server messages asking the
     * client to start a pull.
     */
    private void processPullInvoke(final PullInvokeMessage pullInvokeMessage) {
        (new Thread() {
            @Override
            public void run() {
                try {
                    handlePullInvokeMessage(pullInvokeMessage);
                } catch (IllegalArgumentException ex) {
                    SyncLogger.logDebug(getModuleName(),LogId.SYNC_PULL_E_2, "IllegalArgumentException when processing pull invoke message", ex.getMessage());
                } catch (Exception ex) {
                    SyncLogger.logException(getModuleName(),LogId.SYNC_PULL_E_2, "Exception when processing pull invoke message", ex);
                }

            }
        }).start();
    }

    /**
     * Removes the two listeners added in the constructor so the communication layer stops
     * dispatching to this handler.
     */
    void unregisterListeners()
    {
        Application.getInstance().getCommunication().removeOnReceiveListener(new TypeReference<PullResponse>() {}, pullResponseListener);
        Application.getInstance().getCommunication().removeOnReceiveListener(new TypeReference<PullInvokeMessage>() {}, pullInvokeListener);
    }

    /**
     * Pulls every entity matching the filter. Pending deleted objects are sent first under the
     * same new session, then the storage's matching ids with their metadata. The returned result
     * carries only the session id; the data arrives later through handlePullResponse.
     */
    PullResult pull(String objectType, PullArgs pullArguments, SyncEventType syncEventType) throws NotLoggedInException, MaxMessageSizeException, SynchronizedStorageException {
        // getLock may return null, in which case the pull runs unlocked. sendPull and loadMetadata
        // take the same lock again on this thread, which only works if the returned lock is
        // re-entrant.
        Lock myLock = getTypeManager().getLock(objectType);
        if (myLock != null)
            myLock.lock();
        try {
            PullResult result = new PullResult();

            UUID syncSessionGuid = UUID.randomUUID();
            result.setSyncSession(syncSessionGuid);

            // Runs before the filtered read, so objects the DAO lists as deleted are included
            // whatever filter the caller passed.
            pullPendingObjects(objectType, syncSessionGuid, syncEventType);

            if (isEnablePerformanceLogs())
                SyncLogger.logDebugWithDetail(getModuleName(), LogId.SYNC_PULL_D_1, "Performance Logs", "Pull request initiated", "Object Type: " + objectType + ", Sync Session Id: " + syncSessionGuid);

            if (isEnablePerformanceLogs())
                SyncLogger.logDebugWithDetail(getModuleName(), LogId.SYNC_PULL_D_2, "Performance Logs", "Calling custom storage", "Method: readIds(EntityFilter filter), Object Type: " + objectType + ", Sync Session Id: " + syncSessionGuid);

            // A null list from readIds is tolerated: loadMetadata then yields empty metadata, and
            // sendPull sends a request with empty knowledge.
            List<UUID> entityGuids = getTypeManager().getStorage(objectType).readIds(pullArguments.getFilter());

            if (isEnablePerformanceLogs())
                SyncLogger.logDebugWithDetail(getModuleName(), LogId.SYNC_PULL_D_3, "Performance Logs", "Custom storage responded", "Object Type: " + objectType + ", Sync Session Id: " + syncSessionGuid);

            List<UUID> syncedIds = new ArrayList<UUID>();
            // loadMetadata fills syncedIds alongside the metadata; sendPull later tags exactly
            // those ids with this session.
            ArrayList<SyncMetaObject> meta = loadMetadata(entityGuids, objectType, syncedIds);

            sendPull(objectType, meta, syncEventType, syncSessionGuid, pullArguments, syncedIds);

            if (isEnablePerformanceLogs())
                SyncLogger.logDebugWithDetail(getModuleName(), LogId.SYNC_PULL_D_4, "Performance Logs", "Pull requests sent", "Object Type: " + objectType + ", Sync Session Id: " + syncSessionGuid);

            return result;
        } finally {
            if (myLock != null)
                myLock.unlock();
        }
    }

    /**
     * Sends the metadata of the objects returned by getDeletedObjects with a null filter, reusing
     * the caller's session id. Nothing is sent when that list is empty, so a pull with nothing
     * pending produces one request, not two.
     */
    private void pullPendingObjects(String objectType, UUID syncSessionGuid, SyncEventType syncEventType) throws MaxMessageSizeException, NotLoggedInException {
        PullArgs pullArguments = new PullArgs(null);
        ArrayList<SyncMetaObject> meta = new ArrayList<SyncMetaObject>();
        List<UUID> syncedIds = new ArrayList<UUID>();
        List<SyncMetaObject> pendingMetas = getSynchronizationDao().getDeletedObjects(objectType);
        if (pendingMetas.size() > 0) {
            for(SyncMetaObject metaObj : pendingMetas) {
                meta.add(metaObj);
                syncedIds.add(metaObj.getGuid());
            }
            sendPull(objectType, meta, syncEventType, syncSessionGuid, pullArguments, syncedIds);
        }
    }

    /**
     * Pulls an explicit list of ids instead of querying storage; pull invoke messages use this
     * path.
     */
    PullResult pullByIds(String objectType, List<UUID> syncedIds, PullArgs pullArguments, SyncEventType syncEventType) throws MaxMessageSizeException, NotLoggedInException {
        Lock myLock = getTypeManager().getLock(objectType);
        if (myLock != null)
            myLock.lock();
        try {
            PullResult result = new PullResult();

            UUID syncSessionGuid = UUID.randomUUID();
            result.setSyncSession(syncSessionGuid);

            ArrayList<SyncMetaObject> meta = new ArrayList<SyncMetaObject>();

            for (UUID entityGuid : syncedIds) {
                SyncMetaObject metaObj = getSynchronizationDao().getMetaObject(objectType, entityGuid);
                // A stored version of -1 is sent to the server as 0.
                if (metaObj.getVersion() == -1)
                    metaObj.setVersion(0);
                meta.add(metaObj);
            }

            // The caller's syncedIds are passed on unchanged, so each requested id is tagged with
            // the new session.
            sendPull(objectType, meta, syncEventType, syncSessionGuid, pullArguments, syncedIds);

            return result;
        } finally {
            if (myLock != null)
                myLock.unlock();
        }
    }

    /**
     * Sends a possibly split request carrying the metadata, or a single request with empty
     * knowledge when there is none, then records the session on every id in syncedIds.
     */
    private void sendPull(String objectType, ArrayList<SyncMetaObject> meta, SyncEventType syncEventType, UUID syncSessionGuid, PullArgs pullArguments, List<UUID> syncedIds) throws MaxMessageSizeException, NotLoggedInException {
        Lock myLock = getTypeManager().getLock(objectType);
        if (myLock != null)
            myLock.lock();
        try {
            if (meta.size() != 0)
                sendSerializedEntities(objectType, meta, syncEventType, syncSessionGuid, pullArguments);
            else
                sendPullRequest("", syncSessionGuid, pullArguments, objectType, syncEventType);

            // This runs while the type lock is still held. A response for this session, handled on
            // another thread, waits on the same lock and so sees these session ids when it checks
            // which entities belong to it. Without this step, getSyncSessionId would return
            // whatever session or empty value the entity held before.
            getSynchronizationDao().updateSessionId(syncedIds, syncSessionGuid);
        } finally {
            if (myLock != null)
                myLock.unlock();
        }
    }

    /**
     * Serializes the metadata list to JSON and sends it whole or in numbered pieces. Example: with
     * a limit of 10000 and 50 occurrences counted by getCharacterOccurences, 50*2+2 = 102
     * characters are set aside, so maxStringSize is 10000-300-102 = 9598. A 20000-character string
     * is then split, and each piece is sent as its own packet.
     */
    private void sendSerializedEntities(String objectType, ArrayList<SyncMetaObject> meta, SyncEventType syncEventType, UUID syncSessionGuid, PullArgs pullArguments) throws NotLoggedInException, MaxMessageSizeException {
        String serializedString = getJsonSerializer().toJson(meta);
        String[] itemsToPush;
        int stringSizeToRemove = getCharacterOccurences(serializedString) * 2 + 2;
        int maxStringSize = getMaximumSizeForTransferObject() - packetOverhead - stringSizeToRemove;
        if (serializedString.length() > maxStringSize) {
            itemsToPush = splitSerializedEntity(serializedString, maxStringSize);
            // Packet numbers sent are 1-based (lengt + 1) while the array index starts at 0, and
            // every packet carries the total so the receiver can tell when all have arrived.
            int lengt = 0;
            while (lengt < itemsToPush.length) {
                String knowledge = itemsToPush[lengt];
                sendSplitPullRequest(knowledge, syncSessionGuid, pullArguments, itemsToPush.length, lengt + 1, objectType, syncEventType);
                lengt++;
            }
        }
        else {
            sendPullRequest(serializedString, syncSessionGuid, pullArguments, objectType, syncEventType);
        }
    }

    /**
     * Sends one unsplit request and then raises the session's STARTED event. Also used with empty
     * knowledge when there is no metadata to send.
     */
    private void sendPullRequest(String knowledge, UUID syncSessionGuid, PullArgs pullArguments, String objectType, SyncEventType syncEventType) throws NotLoggedInException, MaxMessageSizeException {
        PullRequest request = new PullRequest();
        request.setKnowledge(knowledge);
        request.setObjectType(objectType);
        request.setSessionGuid(syncSessionGuid);
        request.setFilter(pullArguments.getFilter());
        request.setSyncEventType(syncEventType);
        request.setIsSplit(false);
        sendRequest(request, new RequestArgs(new TypeReference<PullRequest>() {}));
        notifyOnSyncEventListeners(objectType, UUID.fromString(nilUuid), SyncEventReason.STARTED, syncEventType, syncSessionGuid);
    }

    /**
     * Sends one piece of a split request; all pieces share the session id so they can be put back
     * together. STARTED is raised only after packet 1, so it fires once per session.
     */
    private void sendSplitPullRequest(String knowledge, UUID syncSessionGuid, PullArgs pullArguments, int totalPackets, int packetNumber, String objectType, SyncEventType syncEventType) throws NotLoggedInException, MaxMessageSizeException {
        PullRequest request = new PullRequest();
        request.setKnowledge(knowledge);
        request.setObjectType(objectType);
        request.setSessionGuid(syncSessionGuid);
        request.setFilter(pullArguments.getFilter());
        request.setTotalNumberOfPackets(totalPackets);
        request.setPacketNumber(packetNumber);
        request.setIsSplit(true);
        request.setSyncEventType(syncEventType);
        sendRequest(request, new RequestArgs(new TypeReference<PullRequest>() {}));
        if (packetNumber == 1) {
            notifyOnSyncEventListeners(objectType, UUID.fromString(nilUuid), SyncEventReason.STARTED, syncEventType, syncSessionGuid);
        }
    }

    /**
     * Reacts to the server asking for a pull. The entity ids come from the knowledge string. Split
     * messages are buffered in the DAO until all packets of the session have arrived, then
     * combined and parsed as a JSON UUID list. An unsplit CLIENT_LOGIN message carries a JSON
     * list, and an unsplit AUTOMATIC_PUSH message a single UUID. The reason then picks pullByIds
     * or a filtered full pull, each reported as SERVER_PUSH.
     */
    private void handlePullInvokeMessage(PullInvokeMessage pullInvokeMessage) {
        String objectType = pullInvokeMessage.getObjectType();

        Lock myLock = getTypeManager().getLock(objectType);
        if (myLock != null)
            myLock.lock();
        try {
            SyncLogger.logDebug(getModuleName(), LogId.SYNC_PULL_D_10, "PullInvokeMessage received", pullInvokeMessage.getDebugString());

            List<UUID> entityGuids = new ArrayList<UUID>();
            if (pullInvokeMessage.isSplit()) {
                getSynchronizationDao().insertPartialPullInvokeMessage(pullInvokeMessage.getSessionGuid(), pullInvokeMessage.getPacketNumber(), pullInvokeMessage.getKnowledge());
                // Returns until the stored packet count equals the announced total; the finally
                // block still releases the lock on this early return. Example: for a total of 3,
                // packets 1 and 2 return here and packet 3 continues.
                if (getSynchronizationDao().getPartialPullInvokeMessageCount(pullInvokeMessage.getSessionGuid()) != pullInvokeMessage.getTotalNumberOfPackets())
                    return;
                String serializedString = combinePartialItems(getSynchronizationDao().getPartialPullInvokeMessages(pullInvokeMessage.getSessionGuid()));
                entityGuids = (List<UUID>) getJsonSerializer().fromJsonType(serializedString, new TypeToken<ArrayList<UUID>>() {}.getType());
                // Runs only after the parse; if parsing throws, the buffered packets stay stored.
                getSynchronizationDao().deletePartialPullInvokeMessages(pullInvokeMessage.getSessionGuid());
            }
            else if (null != pullInvokeMessage.getKnowledge() && !pullInvokeMessage.getKnowledge().isEmpty()) {
                if (pullInvokeMessage.getPullInvokeReason() == PullInvokeReason.CLIENT_LOGIN)
                    entityGuids = (List<UUID>) getJsonSerializer().fromJsonType(pullInvokeMessage.getKnowledge(), new TypeToken<ArrayList<UUID>>() {}.getType());
                else if(pullInvokeMessage.getPullInvokeReason() == PullInvokeReason.AUTOMATIC_PUSH)
                    entityGuids.add(UUID.fromString(pullInvokeMessage.getKnowledge()));
            }

            // On login, the server's list is merged with every id in local storage, skipping
            // duplicates, so entities the client holds but the server did not name are pulled too.
            // Reasons other than the three handled here do nothing.
            if (pullInvokeMessage.getPullInvokeReason() == PullInvokeReason.CLIENT_LOGIN) {
                List<UUID> allEntityGuids = getTypeManager().getStorage(objectType).readIds(new EntityFilter());
                if (allEntityGuids != null)
                for (UUID entityGuid : allEntityGuids) {
                    if (!entityGuids.contains(entityGuid))
                        entityGuids.add(entityGuid);
                }
                // pullByIds and pull take the same type lock again on this thread while it is held
                // here.
                pullByIds(objectType, entityGuids, new PullArgs(null), SyncEventType.SERVER_PUSH);
            }
            else if (pullInvokeMessage.getPullInvokeReason() == PullInvokeReason.AUTOMATIC_PUSH)
                pullByIds(objectType, entityGuids, new PullArgs(null), SyncEventType.SERVER_PUSH);
            else if (pullInvokeMessage.getPullInvokeReason() == PullInvokeReason.MANUAL_PUSH)
                pull(objectType, new PullArgs(pullInvokeMessage.getFilter()), SyncEventType.SERVER_PUSH);

        } catch (SynchronizedStorageException ex) {

            // Only these checked exceptions are caught here; unchecked ones reach the handlers in
            // processPullInvoke.
            SyncLogger.logException(getModuleName(), LogId.SYNC_PULL_E_1, "SynchronizedStorageException when pull invoke message received", ex);

        } catch (NotLoggedInException ex) {

            SyncLogger.logException(getModuleName(), LogId.SYNC_PULL_E_2, "NotLoggedInException when pull invoke message received", ex);

        } catch (MaxMessageSizeException ex) {

            SyncLogger.logException(getModuleName(), LogId.SYNC_PULL_E_2, "MaxMessageSizeException when pull invoke message received", ex);

        } finally {
            if (myLock != null)
                myLock.unlock();
        }
    }

    /**
     * Applies one pull response under the type lock. An item is applied only when its entity's
     * stored session id equals this response's session or is empty; a null id is logged and the
     * item skipped. Each applied item bumps the session count and raises SYNCHRONIZED with that
     * count. When the count equals the announced total, the session is closed with a Completed
     * event.
     */
    private void handlePullResponse(PullResponse pullResponse) {
        UUID syncSessionGuid = pullResponse.getSessionGuid();
        String objectType = pullResponse.getObjectType();

        if (isEnablePerformanceLogs())
            SyncLogger.logDebugWithDetail(getModuleName(), LogId.SYNC_PULL_D_5, "Performance Logs", "Pull response received", pullResponse.getDebugString());

        Lock myLock = getTypeManager().getLock(objectType);
        if (myLock != null)
            myLock.lock();
        try {
            // Check and insert form one atomic step, so two response threads of a new session
            // cannot both seed it; incrementPacketCount needs the entry to exist.
            synchronized (sessionCounts) {
                if (!sessionCounts.containsKey(pullResponse.getSessionGuid()))
                    sessionCounts.put(pullResponse.getSessionGuid(), 0);
            }

            if (!pullResponse.isSplit()) {
                List<SyncObject> receivedSyncObjects = new ArrayList<SyncObject>();
                for(SyncObject item : pullResponse.getSynchronizedObjects()) {
                    UUID guid = item.getGuid();
                    String existingGuid = getSynchronizationDao().getSyncSessionId(guid);
                    if (existingGuid == null) {
                        logMissingSession(syncSessionGuid, guid);
                        continue;
                    }
                    else if(!existingGuid.equals(syncSessionGuid.toString()) && !existingGuid.equals("")) { //Skip entities that belong to another sync session
                        continue;
                    }
                    //Conflicts are handled here and are never added to the list.
                    if (getSynchronizationDao().entityExists(guid)) { //A conflict
                        try {
                            // Each conflicting entity is resolved on its own with
                            // resolveReceivedEntity(..., true) and passed to the conflict
                            // listeners; a failure affects only that item, and the item is not
                            // counted.
                            notifyOnConflictListeners(objectType, guid, resolveReceivedEntity(objectType, item, true));

                            int receivedObjectsCount = incrementPacketCount(syncSessionGuid);

                            notifyOnSyncEventListeners(objectType, item.getGuid(), SyncEventReason.SYNCHRONIZED, pullResponse.getSyncEventType(), syncSessionGuid, "", pullResponse.getTotalEntityCount(), receivedObjectsCount);
                        }
                        catch(SynchronizedStorageException ex) {
                            notifyOnSyncEventListeners(objectType, guid, SyncEventReason.ERROR, pullResponse.getSyncEventType(), syncSessionGuid);
                            SyncLogger.logException(getModuleName(), LogId.SYNC_PULL_E_1, "SynchronizedStorageException when pull response received, sessionId: " + syncSessionGuid.toString(), ex);
                        }
                    }
                    else //Not a conflict
                        receivedSyncObjects.add(item);
                }

                // Non-conflicting items are inserted together in one call. If it throws, a single
                // ERROR event with the nil UUID is raised, and none of the batch is counted toward
                // the session total.
                if (receivedSyncObjects.size() > 0) {
                    try {
                        insertSynchronized(objectType, receivedSyncObjects);

                        for (SyncObject syncObject : receivedSyncObjects) {
                            int receivedObjectsCount = incrementPacketCount(syncSessionGuid);
                            notifyOnSyncEventListeners(objectType, syncObject.getGuid(), SyncEventReason.SYNCHRONIZED, pullResponse.getSyncEventType(), syncSessionGuid, "", pullResponse.getTotalEntityCount(), receivedObjectsCount);
                        }

                    } catch (SynchronizedStorageException ex) {
                        notifyOnSyncEventListeners(objectType, UUID.fromString(nilUuid), SyncEventReason.ERROR, pullResponse.getSyncEventType(), syncSessionGuid);
                        SyncLogger.logException(getModuleName(), LogId.SYNC_PULL_E_1, "SynchronizedStorageException when pull response received, sessionId: " + syncSessionGuid.toString(), ex);
                    }
                }

                // Unlike synchronized objects, a deleted object tied to a different session is
                // still counted and reported as SYNCHRONIZED; only the local delete of entity and
                // metadata is skipped.
                for(SyncMetaObject item : pullResponse.getDeletedObjects()) {
                    UUID guid = item.getGuid();
                    String existingGuid = getSynchronizationDao().getSyncSessionId(guid);
                    if (existingGuid == null) {
                        logMissingSession(syncSessionGuid, guid);
                        continue;
                    }
                    try {
                        if (existingGuid.equals(syncSessionGuid.toString())
                                ||  existingGuid.equals("")) {
                            // The custom entity is deleted before its metadata; if the entity
                            // delete throws, the metadata stays and an ERROR event is raised for
                            // that id.
                            deleteCustomEntity(objectType, guid);
                            deleteMetadata(objectType, guid);
                        }

                        int receivedObjectsCount = incrementPacketCount(syncSessionGuid);

                        notifyOnSyncEventListeners(objectType, guid, SyncEventReason.SYNCHRONIZED, pullResponse.getSyncEventType(), syncSessionGuid, "", pullResponse.getTotalEntityCount(), receivedObjectsCount);

                    } catch(SynchronizedStorageException ex) {
                        notifyOnSyncEventListeners(objectType, guid, SyncEventReason.ERROR, pullResponse.getSyncEventType(), syncSessionGuid);
                        SyncLogger.logException(getModuleName(), LogId.SYNC_PULL_E_1, "SynchronizedStorageException when pull response received, sessionId: " + syncSessionGuid.toString(), ex);
                    }
                }
            } else { //Sessions with splitted entities
                // A split response carries one piece of a single entity in its first synchronized
                // object. The session count is bumped only when getCurrentEntityCount() is 1. The
                // SYNCHRONIZED event raised after reassembly therefore reports 0 unless the final
                // piece is the one that bumped it.
                int receivedObjectsCount = 0;
                if (pullResponse.getCurrentEntityCount() == 1) {
                    receivedObjectsCount = incrementPacketCount(syncSessionGuid);
                }
                SyncObject item = pullResponse.getSynchronizedObjects().get(0);
                UUID guid = item.getGuid();

                String existingGuid = getSynchronizationDao().getSyncSessionId(guid);
                if (existingGuid == null) {
                    logMissingSession(syncSessionGuid, guid);
                }
                else if (existingGuid.equals(syncSessionGuid.toString()) || existingGuid.equals("")) {
                    // Pieces are buffered per entity and session with their packet number and
                    // combined once the stored count equals the total number of packets.
                    getSynchronizationDao().insertPartialItem(guid, syncSessionGuid, pullResponse.getPacketNumber(), item.getObject());
                    int totalPackets = getSynchronizationDao().getPartialItemCount(guid, syncSessionGuid);

                    if (totalPackets == pullResponse.getTotalNumberOfPackets()) {
                        String serializedString = combinePartialItems(getSynchronizationDao().getPartialItems(guid, syncSessionGuid));
                        item.setObject(serializedString);

                        try {
                            // The reassembled entity goes through the same conflict-or-insert
                            // choice as an unsplit item.
                            if (getSynchronizationDao().entityExists(guid))
                                notifyOnConflictListeners(objectType, guid, resolveReceivedEntity(objectType, item, true));
                            else {
                                List<SyncObject> receivedSyncObjects = new ArrayList<SyncObject>();
                                receivedSyncObjects.add(item);

                                insertSynchronized(objectType, receivedSyncObjects);
                            }
                            notifyOnSyncEventListeners(objectType, guid, SyncEventReason.SYNCHRONIZED, pullResponse.getSyncEventType(), syncSessionGuid, "", pullResponse.getTotalEntityCount(), receivedObjectsCount);
                        } catch(SynchronizedStorageException ex) {
                            notifyOnSyncEventListeners(objectType, guid, SyncEventReason.ERROR, pullResponse.getSyncEventType(), syncSessionGuid);
                            SyncLogger.logException(getModuleName(), LogId.SYNC_PULL_E_1, "SynchronizedStorageException when pull response received, sessionId: " + syncSessionGuid.toString(), ex);
                        } finally {
                            // Buffered pieces are removed whether applying succeeded or failed, so
                            // a failed entity cannot be rebuilt from its stored pieces.
                            getSynchronizationDao().deletePartialItems(guid, syncSessionGuid);
                        }
                    }
                }
            }

            // Completion is tested after every response, split or not. Example: with a total of 5
            // and a count of 4, one more counted item makes it 5, the entry is removed and
            // Completed is raised; a later response of that session would seed a new count at 0.
            if (sessionCounts.get(pullResponse.getSessionGuid()).equals(pullResponse.getTotalEntityCount())) {
                int totalReceivedObjectsCount = sessionCounts.remove(syncSessionGuid);
                notifyOnSyncEventListeners(objectType, UUID.fromString(nilUuid), SyncEventReason.Completed, pullResponse.getSyncEventType(), syncSessionGuid, "", pullResponse.getTotalEntityCount(), totalReceivedObjectsCount);

                if (isEnablePerformanceLogs())
                    SyncLogger.logDebugWithDetail(getModuleName(), LogId.SYNC_PULL_D_6, "Performance Logs", "Pull response completed", "Object Type: " + objectType + ", Sync Session Id: " + syncSessionGuid);
            }

        }
        catch(Exception ex) {
            // Any other failure is logged with the session id and swallowed, so the worker thread
            // ends normally and finally releases the lock.
            SyncLogger.logException(getModuleName(), LogId.SYNC_PULL_E_2, "Exception when pull response is received, sessionId: " + syncSessionGuid.toString(), ex);
        }
        finally {
            if (myLock != null)
                myLock.unlock();
        }
    }

    /**
     * Atomically raises a session's count by one and returns the new value; for example, 2 becomes
     * 3. The session must already be seeded by handlePullResponse, because remove returns null for
     * an absent key and unboxing null into an int throws.
     */
    private int incrementPacketCount(UUID syncSessionGuid) {
        synchronized (sessionCounts) {
            int receivedObjectsCount = sessionCounts.remove(syncSessionGuid);
            receivedObjectsCount++;
            sessionCounts.put(syncSessionGuid, receivedObjectsCount);
            return receivedObjectsCount;
        }
    }

    /**
     * Only logs at debug level; callers decide whether to skip the item.
     */
    private void logMissingSession(UUID syncSessionGuid, UUID entityGuid) {
        SyncLogger.logDebug(getModuleName(), LogId.SYNC_PULL_D_9, "No sync session id found", "No sync session id found for entity " + entityGuid + " when processing pull response with session " + syncSessionGuid + ". This can be expected if two consecutive pull requests are sent very quickly");
    }

  /**
   * Writes the custom entities first and then their metadata as SYNCHRONIZED, under the type lock;
   * if insertEntity throws, no metadata is written.
   */
  private void insertSynchronized(String objectType, List<SyncObject> syncObjects) throws SynchronizedStorageException {
    Lock myLock = getTypeManager().getLock(objectType);
    if (myLock != null)
      myLock.lock();
    try {
      insertEntity(objectType, syncObjects);
      insertBulkMetadata(objectType, syncObjects, SyncStatus.SYNCHRONIZED);
    } finally {
      if (myLock != null)
        myLock.unlock();
    }
  }

    /**
     * Looks up the metadata for each id and appends the same ids to the caller's syncedIds, so
     * both lists stay in step. A null id list yields an empty result and leaves syncedIds
     * untouched.
     */
    ArrayList<SyncMetaObject> loadMetadata(List<UUID> entityGuids, String objectType, List<UUID> syncedIds) {
      Lock myLock = getTypeManager().getLock(objectType);
      if (myLock != null)
        myLock.lock();
      try {
        ArrayList<SyncMetaObject> meta = new ArrayList<SyncMetaObject>();
        if (entityGuids != null) {
          for (UUID entityGuid : entityGuids) {
            meta.add(getSynchronizationDao().getMetaObject(objectType, entityGuid));
            syncedIds.add(entityGuid);
          }
        }
        return meta;
      } finally {
        if (myLock != null)
          myLock.unlock();
      }
    }



}
