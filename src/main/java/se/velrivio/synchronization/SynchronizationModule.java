/*
 * Entry point of the synchronization client: it validates caller arguments and routes each
 * operation to one of four handlers that share one TypeRegistry, one GsonSerializer and one packet
 * size. initialize must run first, since it creates the registry, the metadata tables and the
 * handlers; registerStorage then ties a storage to a per-type lock and change handler. Registry
 * entries, locks and listeners are keyed by the class's simple name, and dispose detaches the
 * handlers' listeners.
 */
package se.velrivio.synchronization;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import se.velrivio.core.Application;
import se.velrivio.core.communication.MaxMessageSizeException;
import se.velrivio.core.communication.NotLoggedInException;

public class SynchronizationModule extends SynchronizationClientBase {

    /**
     * The handlers are null until initialize builds them; each receives this module, the registry,
     * the serializer and the packet size in bytes.
     */
    PullHandler pullHandler;
    SyncPushHandler pushHandler;
    EntityChangeSynchronizer localChangeHandler;
    ServerErrorManager serverErrorManager;

    private TypeRegistry typeManager;
    /**
     * Packet limits in kilobytes; the setting is clamped into the inclusive range 10 to 700, and
     * the default sits at the upper bound.
     */
    private final int defaultPacketSizeKb = 700;
    private final int maxPacketSizeKb = 700;
    private final int minPacketSizeKb = 10;
    /**
     * Overwritten from the EnablePerformanceLogs setting during initialize.
     */
    boolean performanceLogsEnabled = false;
    boolean initialEnabled = true;

    @Override
    public void initialize() throws Exception {
        typeManager = new TypeRegistry();
        // If table creation or a settings read throws, initialize fails before any handler is
        // built and the module is never marked initialized.
        new SyncMetadataStore().createTables();
        GsonSerializer jsonSerializer = new GsonSerializer();
        int packetSizeKb = Application.getInstance().getSettings().read("Synchronization", "MaximumSyncPacketSizeInKb", defaultPacketSizeKb, false);
        performanceLogsEnabled = Application.getInstance().getSettings().read("Synchronization", "EnablePerformanceLogs", false, false);
        // Clamp the setting to an acceptable value, then compute packet size in bytes
        int packetSize = clampPacketSizeKb(packetSizeKb) * 1024;

        // Worked example: a setting of 1000 clamps to 700, giving 700 * 1024 = 716800 bytes, and a
        // setting of 4 becomes 10, giving 10240 bytes. All four handlers get the same byte limit.
        pushHandler = new SyncPushHandler(typeManager, jsonSerializer, this, packetSize);
        pullHandler = new PullHandler(typeManager, jsonSerializer, this, packetSize);
        localChangeHandler = new EntityChangeSynchronizer(typeManager, jsonSerializer, this, packetSize);
        // ServerErrorManager subscribes to incoming error messages in its constructor, so server
        // errors are reported from this point on.
        serverErrorManager = new ServerErrorManager(typeManager, jsonSerializer, this, packetSize);

        // Set only after every handler exists.
        setInitialized(true);
    }

    @Override
    public void dispose() {
        pushHandler.unregisterReceiveListener();
        pullHandler.unregisterListeners();
        localChangeHandler.unregisterListeners();
        serverErrorManager.unregisterListener();
        setInitialized(false);
    }

    @Override
    public String getVersion() {
        return "3.10.2.21";
    }

    /**
     * Returns the value unchanged when it lies within 10..700; otherwise it logs an error naming
     * the bad value and returns the nearer bound, so 0 becomes 10 and 2048 becomes 700.
     */
    private int clampPacketSizeKb(int packetSizeKb){
        if(packetSizeKb > maxPacketSizeKb) {
            SyncLogger.logError(getName(), LogId.SYNC_E_1, "MaximumSyncPacketSizeInKb setting is out of range",
                    "The value of the setting \"MaximumSyncPacketSizeInKb\" is (" + packetSizeKb + "), Maximum supported value " + maxPacketSizeKb + " will be used");

            packetSizeKb = maxPacketSizeKb;
        } else if(packetSizeKb < minPacketSizeKb ) {
            SyncLogger.logError(getName(), LogId.SYNC_E_1, "MaximumSyncPacketSizeInKb setting is out of range",
                    "The value of the setting \"MaximumSyncPacketSizeInKb\" is (" + packetSizeKb + "), Minimum supported value " + minPacketSizeKb + " will be used");

            packetSizeKb = minPacketSizeKb;
        }
        return packetSizeKb;
    }

    @Override
    public <T extends ISynchronizable> void registerStorage(Class<T> objectType, SynchronizedStorageBase<T> storage) {
        checkObjectType(objectType);

        if (storage == null) {
            throw new IllegalArgumentException("storage cannot be null");
        }

        if (typeManager.isRegistered(objectType)) {
            throw new IllegalArgumentException(objectType.getSimpleName() + " entity is already registered");
        }

        this.typeManager.registerEntity(objectType, storage);
        // The lock must be reentrant, because the storage's update and delete call read, which
        // takes the lock again while it is already held.
        this.typeManager.setLock(objectType.getSimpleName(), new ReentrantLock());
        storage.setLock(getLock(objectType));
        localChangeHandler.registerListener(objectType, storage);
    }

    @Override
    public <T extends ISynchronizable> void addOnSyncEventListener(Class<T> objectType, OnSyncEventListener onSyncEventListener) {
        checkObjectType(objectType);

        if (onSyncEventListener == null) {
            throw new IllegalArgumentException("onSyncEventListener cannot be null");
        }

        // Stored under the simple class name, the same key used for the type's lock, operations
        // and conflict listener.
        typeManager.addSyncEventListener(objectType.getSimpleName(), onSyncEventListener);
    }

    @Override
    public <T extends ISynchronizable> void removeOnSyncEventListener(Class<T> objectType, OnSyncEventListener onSyncEventListener) {
        checkObjectType(objectType);

        if (onSyncEventListener == null) {
            throw new IllegalArgumentException("onSyncEventListener cannot be null");
        }

        typeManager.removeSyncEventListener(objectType.getSimpleName(), onSyncEventListener);
    }

    @Override
    public <T extends ISynchronizable> void registerAutomaticPush(Class<T> objectType, EnumSet<Operation> entityChange) {
        checkObjectType(objectType);

        if (entityChange == null) {
            throw new IllegalArgumentException("entityChange cannot be null");
        }

        // An empty EnumSet passes validation; only null is rejected.
        typeManager.setOperations(objectType.getSimpleName(), entityChange);
    }

    @Override
    public <T extends ISynchronizable> void setOnConflictListener(Class<T> objectType, OnConflictListener onConflictListener) {
        checkObjectType(objectType);

        if (onConflictListener == null) {
            throw new IllegalArgumentException("onConflictListener cannot be null");
        }

        typeManager.setConflictListener(objectType.getSimpleName(), onConflictListener);
    }

    @Override
    public <T extends ISynchronizable> PushResult push(Class<T> objectType) throws NotLoggedInException, MaxMessageSizeException, SynchronizedStorageException {
        checkObjectType(objectType);

        // Pushes every object of the type, so unlike the other overload it needs no id list.
        return pushHandler.pushAllObjects(objectType);
    }

    @Override
    public <T extends ISynchronizable> PushResult push(Class<T> objectType, PushArgs pushArgs) throws NotLoggedInException, MaxMessageSizeException, SynchronizedStorageException {
        checkObjectType(objectType);

        // A null argument or an empty id list is rejected before any handler work starts.
        if (pushArgs == null || pushArgs.getEntityIdList().size() == 0) {
            throw new IllegalArgumentException("entityIds cannot be null or empty");
        }

        return pushHandler.pushObjects(objectType, pushArgs.getEntityIdList());
    }

    @Override
    public <T extends ISynchronizable> PullResult pull(Class<T> objectType, PullArgs pullArgs) throws NotLoggedInException, MaxMessageSizeException, SynchronizedStorageException {
        checkObjectType(objectType);

        if (pullArgs == null) {
            throw new IllegalArgumentException("pullArgs cannot be null");
        }

        if (pullArgs.getFilter() == null) {
            throw new IllegalArgumentException("filter cannot be null");
        }

        String genericEntityType = objectType.getSimpleName();
        // Calls through this public method are always tagged CLIENT_PULL, and the handler receives
        // the simple type name rather than the class.
        return pullHandler.pull(genericEntityType, pullArgs, SyncEventType.CLIENT_PULL);
    }

    @Override
    public <T extends ISynchronizable> void deleteLocally(Class<T> objectType, List<UUID> entityIds) throws SynchronizedStorageException {
        checkObjectType(objectType);

        if (entityIds == null || entityIds.size() == 0) {
            throw new IllegalArgumentException("entityIds cannot be null or empty");
        }

        String genericEntityType = objectType.getSimpleName();
        // Removal goes to the change handler by simple type name, after a null or empty id list
        // has been rejected.
        localChangeHandler.deleteEntities(genericEntityType, entityIds);
    }

    <T extends ISynchronizable> Lock getLock(Class<T> objectType) {
        checkObjectType(objectType);

        // Returns whatever lock the registry holds for the simple name; registerStorage stores one
        // just before reading it back here.
        return typeManager.getLock(objectType.getSimpleName());
    }

    /**
     * Shared null check at the start of every method that takes an object type; it throws
     * IllegalArgumentException rather than letting a NullPointerException surface later.
     */
    private static <T extends ISynchronizable> void checkObjectType(Class<T> objectType) {
        if (objectType == null) {
            throw new IllegalArgumentException("objectType cannot be null");
        }
    }
}
