/*
 * Base for entity storages used by synchronization: the public create, read, update and delete
 * methods wrap abstract on* hooks in an optional lock and, for writes, emit change events
 * afterwards. Package-internal listeners run synchronously on the caller's thread inside the lock,
 * while public listeners receive the same event later on a new thread. The lock is null until the
 * module's registerStorage supplies one, and without it every method runs unsynchronized.
 */
package se.velrivio.synchronization;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

/**
 * Abstract class containing methods for implementing a storage used by the synchronization service.
 *
 * @param <T> the type of the entities of the services (Must implement {@link ISynchronizable})
 */
public abstract class SynchronizedStorageBase<T extends ISynchronizable> {
    /**
     * Shared with the registry under the type's simple name; while it is null, every guarded
     * method skips locking.
     */
    private Lock lock;

    public interface OnEntityChangedListener {
        void onEntityChanged(ChangeEventArgs changeEventArgs);
    }

    Lock getLock() {
        return this.lock;
    }

    /**
     * Package-private, so only the synchronization package installs the lock; each method reads it
     * afresh, so a lock set later applies from the next call.
     */
    void setLock(Lock lock) {
        this.lock = lock;
    }

    /**
     * Adding and removing listeners takes the same lock as writes, so the list does not change
     * while a notification copies it.
     */
    public void addOnEntityChangedListener(OnEntityChangedListener onEntityChangedListener) {
        Lock lock = getLock();
        if(lock != null)
            lock.lock();
        try {
            this.listeners.add(onEntityChangedListener);
        } finally {
            if(lock != null)
                lock.unlock();
        }
    }

    public void removeOnEntityChangedListener(OnEntityChangedListener onEntityChangedListener) {
        Lock lock = getLock();
        if (lock != null)
            lock.lock();
        try {
            this.listeners.remove(onEntityChangedListener);
        } finally {
            if (lock != null)
                lock.unlock();
        }
    }

    /**
     * Internal listeners are called before the public ones, on the writer's thread.
     */
    void addInternalListener(OnEntityChangedListener listener) {
        Lock lock = getLock();
        if(lock != null)
            lock.lock();
        try {
            internalListeners.add(listener);
        } finally {
            if(lock != null)
                lock.unlock();
        }
    }

    void removeInternalListener(OnEntityChangedListener listener) {
        Lock lock = getLock();
        if (lock != null) {
            lock.lock();
        }
        try {
            internalListeners.remove(listener);
        } finally {
            if(lock != null)
                lock.unlock();
        }
    }

    /**
     * The hook stores the whole list first, and only after it returns does each entity produce one
     * CREATED event with no old entity, so a failing onCreate emits nothing. An empty list still
     * calls onCreate and emits no events.
     */
    public void create(List<ISynchronizable> entities, CreateArgs createArgs) throws SynchronizedStorageException {
        Lock lock = getLock();
        if(lock != null) {
            lock.lock();
        }

        try {
            onCreate(entities, createArgs);
            for (ISynchronizable entity : entities) {
                notifyEntityChanged(Operation.CREATED, createArgs.getOriginatorType(), null, entity);
            }
        } finally {
            if(lock != null) {
                lock.unlock();
            }
        }
    }

    /**
     * Wraps the entity in a one-element list and delegates, so locking and events match the list
     * version.
     */
    public void create(ISynchronizable entity, CreateArgs createArgs) throws SynchronizedStorageException {
        List<ISynchronizable> entities = new ArrayList<ISynchronizable>();
        entities.add(entity);
        create(entities, createArgs);
    }

    public List<ISynchronizable> read(List<UUID> ids) throws SynchronizedStorageException {
        Lock lock = getLock();
        if(lock != null) {
            lock.lock();
        }

        try {
            // update and delete reach this through readEntity while already holding the lock,
            // which works only because the lock is reentrant.
            return onRead(ids);
        } finally {
            if(lock != null) {
                lock.unlock();
            }
        }
    }

    public List<ISynchronizable> read(EntityFilter filter) throws SynchronizedStorageException {
        Lock lock = getLock();
        if (lock != null) {
            lock.lock();
        }
        try {
            return onRead(filter);
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
    }

    public List<UUID> readIds(EntityFilter filter) throws SynchronizedStorageException {
        Lock lock = getLock();
        if (lock != null) {
            lock.lock();
        }
        try {
            return onReadIds(filter);
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
    }

    /**
     * Reads the stored entity first, so an id that is not stored exactly once throws before
     * onUpdate runs. The event then carries both the old and the new entity.
     */
    public void update(ISynchronizable entity, UpdateArgs updateArgs) throws SynchronizedStorageException {
        Lock lock = getLock();
        if (lock != null) {
            lock.lock();
        }
        try {
            ISynchronizable oldEntity = readEntity(entity.getGuid());
            onUpdate(entity, updateArgs);
            notifyEntityChanged(Operation.UPDATED, updateArgs.getOriginatorType(), oldEntity, entity);
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
    }

    /**
     * Same pattern as update: the old entity is read first and an unknown id fails before
     * onDelete. The DELETED event carries the old entity and a null new entity.
     */
    public void delete(UUID guid, DeleteArgs deleteArgs) throws SynchronizedStorageException {
        Lock lock = getLock();
        if(lock != null) {
            lock.lock();
        }
        try {
            ISynchronizable oldEntity = readEntity(guid);
            onDelete(guid, deleteArgs);
            notifyEntityChanged(Operation.DELETED, deleteArgs.getOriginatorType(), oldEntity, null);
        } finally {
            if(lock != null) {
                lock.unlock();
            }
        }
    }

    /**
     * Hooks for concrete storages; the public methods call them with the lock already held when
     * one is set.
     */
    protected abstract void onCreate(List<ISynchronizable> entities, CreateArgs createArgs) throws SynchronizedStorageException;

    protected abstract List<ISynchronizable> onRead(List<UUID> ids) throws SynchronizedStorageException;

    protected abstract List<ISynchronizable> onRead(EntityFilter filter) throws SynchronizedStorageException;

    protected abstract List<UUID> onReadIds(EntityFilter filter) throws SynchronizedStorageException;

    protected abstract void onUpdate(ISynchronizable entity, UpdateArgs updateArgs) throws SynchronizedStorageException;

    protected abstract void onDelete(UUID guid, DeleteArgs deleteArgs) throws SynchronizedStorageException;

    /**
     * Changed through the public add and remove methods and copied before each asynchronous
     * dispatch.
     */
    private List<OnEntityChangedListener> listeners = new ArrayList<OnEntityChangedListener>();

    private List<OnEntityChangedListener> internalListeners = new ArrayList<OnEntityChangedListener>();

    private void notifyEntityChanged(Operation operation, String originator, ISynchronizable oldEntity, ISynchronizable newEntity) {
        // Metadata comes from the new entity for create and update and from the old one for
        // delete, so id and type are always taken from a non-null entity on these paths.
        ISynchronizable entityMetaData = newEntity != null ? newEntity : oldEntity;
        final ChangeEventArgs args = new ChangeEventArgs();
        args.setEntityChange(operation);
        args.setId(entityMetaData.getGuid());
        // Uses the runtime class's simple name, so an instance of a subclass reports the subclass
        // name.
        args.setEntityType(entityMetaData.getClass().getSimpleName());
        args.setOriginatorType(originator);
        args.setOldEntity(oldEntity);
        args.setNewEntity(newEntity);

        // Internal listeners run here, synchronously and under the caller's lock. An exception
        // from one leaves create, update or delete after the hook has already stored the change,
        // and the remaining listeners for that event are skipped.
        if(internalListeners != null) {
            for (OnEntityChangedListener listener : internalListeners) {
                listener.onEntityChanged(args);
            }
        }

        // The snapshot is taken on the calling thread, so listeners added or removed later do not
        // see this event. A new thread starts for each event, so creating three entities starts
        // three threads, and public listeners may run after the lock is released, in any order
        // relative to other events.
        final List<OnEntityChangedListener> listenersSnapshot = listeners != null ? new ArrayList<OnEntityChangedListener>(listeners) : null;
        new Thread() {
            @Override
            public void run() {
                if (listenersSnapshot != null)
                    for (OnEntityChangedListener listener : listenersSnapshot) {
                        listener.onEntityChanged(args);
                    }
            }
        }.start();
    }

    /**
     * Looks up one id through the public read, which takes the lock again. A null or empty result
     * throws, and so do several matches; two matches give "2 objects with id ... was found,
     * expecting one object".
     */
    private ISynchronizable readEntity(UUID guid) throws SynchronizedStorageException {
        List<UUID> sendList = new ArrayList<UUID>();
        sendList.add(guid);
        List<ISynchronizable> foundObjects = read(sendList);

        if (foundObjects == null || foundObjects.size() == 0)
            throw new SynchronizedStorageException(String.format("No object with id %s was found", guid));

        if (foundObjects.size() != 1)
            throw new SynchronizedStorageException(String.format("%s objects with id %s was found, expecting one object", Integer.toString(foundObjects.size()), guid));

        return foundObjects.get(0);
    }

}
