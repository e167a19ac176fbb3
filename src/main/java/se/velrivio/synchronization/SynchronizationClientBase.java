package se.velrivio.synchronization;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import se.velrivio.core.ModuleBase;
import se.velrivio.core.communication.MaxMessageSizeException;
import se.velrivio.core.communication.NotLoggedInException;

/**
 * Public entry point of the synchronization module. Per-type settings are keyed by entity class.
 */
public abstract class SynchronizationClientBase extends ModuleBase {
    public interface OnConflictListener {
        void onConflict(ConflictNotificationInfo args);
    }

    public interface OnSyncEventListener {
        void onSyncEvent(UUID entityId, SyncInfo syncInfo);
    }

    /**
     * Pushes only the entities listed in pushArgs. SynchronizationModule rejects a null pushArgs
     * or an empty id list with IllegalArgumentException.
     */
    public abstract <T extends ISynchronizable> PushResult push(Class<T> objectType, PushArgs pushArgs) throws NotLoggedInException, MaxMessageSizeException, SynchronizedStorageException;

    /**
     * Pushes every object of the given type. No id list is needed.
     */
    public abstract <T extends ISynchronizable> PushResult push(Class<T> objectType) throws NotLoggedInException, MaxMessageSizeException, SynchronizedStorageException;

    public abstract <T extends ISynchronizable> PullResult pull(Class<T> objectType, PullArgs pullArgs) throws NotLoggedInException, MaxMessageSizeException, SynchronizedStorageException;

    /**
     * SynchronizationModule accepts one storage per type. Registering the same type again throws
     * IllegalArgumentException.
     */
    public abstract <T extends ISynchronizable> void registerStorage(Class<T> objectType, SynchronizedStorageBase<T> storage);

    public abstract <T extends ISynchronizable> void deleteLocally(Class<T> objectType, List<UUID> entityIds) throws SynchronizedStorageException;

    /**
     * Add a listener to listen on synchronization events.
     * @param objectType - the type of the objects that the listener will receive events for
     * @param onSyncEventListener implementation of the OnSyncEventListener interface
     */
    public abstract <T extends ISynchronizable> void addOnSyncEventListener(Class<T> objectType, OnSyncEventListener onSyncEventListener);

    /**
     * Remove the given listener
     * @param objectType - the entity type to remove the onSyncEventListener from.
     * @param onSyncEventListener - the listener instance to remove.
     */
    public abstract <T extends ISynchronizable> void removeOnSyncEventListener(Class<T> objectType, OnSyncEventListener onSyncEventListener);

    /**
     * Register automatic push of operations
     * @param objectType type of object to automatically synchronize
     * @param entityChange the operations to automatically synchronize
     */
    public abstract <T extends ISynchronizable> void registerAutomaticPush(Class<T> objectType, EnumSet<Operation> entityChange);

    /**
     * SynchronizationModule rejects a null listener or objectType with IllegalArgumentException
     * instead of clearing the listener.
     */
    public abstract <T extends ISynchronizable> void setOnConflictListener(Class<T> objectType, OnConflictListener onConflictListener);
}
