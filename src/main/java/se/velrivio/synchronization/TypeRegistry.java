/*
 * Maps an entity's simple class name to its registration, which holds the entity class, storage,
 * conflict listener, sync-event listeners, allowed operations and optional lock. Entries are
 * created lazily by getEntry. Registration-style calls may create an entry, while lookups require
 * it to exist and throw IllegalArgumentException otherwise. The entries map is guarded by
 * synchronizing on it, but the entries themselves are not. The reflection helpers walk a class and
 * its superclasses up to Object, to locate a field or to list the property names that
 * synchronization tracks.
 */
package se.velrivio.synchronization;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

class TypeRegistry {
    private Map<String, EntityRegistration> entries = new HashMap<String, EntityRegistration>();

    /**
     * When entryMustExist is false, a missing name gets a new empty entry stored under the map's
     * monitor, so two concurrent callers end up with the same entry.
     */
    private EntityRegistration getEntry(String className, boolean entryMustExist) {
        EntityRegistration entry;
        synchronized (entries) {
            entry = entries.get(className);
            if (entry == null) {
                if (entryMustExist) {
                    throw new IllegalArgumentException("Please register the entity : " + className);
                }
                entry = new EntityRegistration();
                entries.put(className, entry);
            }
        }
        return entry;

    }

    <T extends ISynchronizable> boolean isRegistered(Class<T> classReference) {
        // Calls getEntry with entryMustExist false, so asking about an unknown class leaves an
        // empty entry behind; the answer depends only on whether a class was set.
        EntityRegistration entry = getEntry(classReference.getSimpleName(), false);
        if (entry.getEntityClass() == null) {
            return false;
        } else {
            return true;
        }
    }

    <T extends ISynchronizable> Class<T> getEntityClass(String className) {
        EntityRegistration entry = getEntry(className, true);
        return (Class<T>) entry.getEntityClass();
    }

    void addSyncEventListener(String entityType, SynchronizationClientBase.OnSyncEventListener listener) {
        EntityRegistration entry = getEntry(entityType, true);
        // Duplicate listeners are ignored, so each one fires once per event even if it was added
        // twice.
        if (!entry.getSyncEventListeners().contains(listener)) {
            entry.getSyncEventListeners().add(listener);
        }
    }

    void removeSyncEventListener(String entityType, SynchronizationClientBase.OnSyncEventListener listener) {
        EntityRegistration entry = getEntry(entityType, true);
        if (entry.getSyncEventListeners().contains(listener)) {
            entry.getSyncEventListeners().remove(listener);
        }
    }

    List<SynchronizationClientBase.OnSyncEventListener> getSyncEventListeners(String entityType) {
        EntityRegistration entry = getEntry(entityType, true);
        // Returns the live list, so changes made by callers affect later notifications.
        return entry.getSyncEventListeners();
    }

    <T extends ISynchronizable> void registerEntity(Class<T> classReference, SynchronizedStorageBase<T> storage) {
        // Keyed by simple name, so classes with the same simple name in different packages share
        // one entry. The first class and storage registered are kept, and later calls leave them
        // unchanged.
        EntityRegistration entry = getEntry(classReference.getSimpleName(), false);
        if (entry.getEntityClass() == null) {
            entry.setEntityClass(classReference);
        }
        if (entry.getStorage() == null) {
            entry.setStorage((SynchronizedStorageBase<ISynchronizable>) storage);
        }
    }

    SynchronizedStorageBase<ISynchronizable> getStorage(String entityType) {
        EntityRegistration entry = getEntry(entityType, true);
        return entry.getStorage();
    }

    void setConflictListener(String entityType, SynchronizationClientBase.OnConflictListener listener) {
        EntityRegistration entry = getEntry(entityType, true);
        // Only the first conflict listener is kept; later calls are ignored.
        if (entry.getConflictListener() == null) {
            entry.setConflictListener(listener);
        }
    }

    SynchronizationClientBase.OnConflictListener getConflictListener(String entityType) {
        EntityRegistration entry = getEntry(entityType, true);
        return entry.getConflictListener();
    }

    void setOperations(String entityType, EnumSet<Operation> operations) {
        EntityRegistration entry = getEntry(entityType, true);
        // The first call stores the passed set itself, so later additions modify the caller's set.
        if (entry.getOperations() == null) {
            entry.setOperations(operations);
        } else if (!entry.getOperations().contains(operations)) {
            entry.getOperations().addAll(operations);
        }
    }

    EnumSet<Operation> getOperations(String entityType) {
        EntityRegistration entry = getEntry(entityType, true);
        return entry.getOperations();
    }

    /**
     * Unlike the other lookups, this reads the map directly, so an unknown type returns false
     * without creating an entry or throwing.
     */
    boolean hasOperations(String entityType) {
        EntityRegistration entry;
        synchronized (entries) {
            entry = entries.get(entityType);
        }
        if (entry == null) {
            return false;
        } else {
            return entry.getOperations() != null;
        }
    }

    void setLock(String entityType, Lock lock) {
        EntityRegistration entry = getEntry(entityType, true);
        entry.setLock(lock);
    }

    Lock getLock(String entityType) {
        EntityRegistration entry = getEntry(entityType, true);
        return entry.getLock();
    }

    Field findField(Class entityClass, String fieldName) {
        Field field = null;
        Class tempClass = entityClass;
        // Searches declared fields of any visibility, starting at the given class and moving up.
        // The first match wins, so a subclass field shadows one with the same name higher up.
        // Returns null when no class below Object declares the name.
        do {
            Field[] fields = tempClass.getDeclaredFields();
            for (Field memberField : fields) {
                if (memberField.getName().equals(fieldName)) {
                    field = memberField;
                    break;
                }
            }

            if (field != null) {
                break;
            }
            tempClass = tempClass.getSuperclass();
        } while (!tempClass.getName().equals(Object.class.getName()));

        return field;
    }

    List<String> getSynchronizedPropertyNames(String className) {
        List<String> result = null;
        boolean isFirstTime = true;

        List<String> allMembers = new ArrayList<String>();
        List<String> annotatedMembers = new ArrayList<String>();

        Class tempClass = getEntityClass(className);
        do {
            Field[] fields = tempClass.getDeclaredFields();

            for (Field memberField : fields) {
                // If any class in the hierarchy has a field annotated @Synchronizable, only
                // annotated names are returned. Otherwise every declared field name is returned.
                // Example: fields a (annotated) and b give [a]; with neither annotated, [a, b].
                if (memberField.isAnnotationPresent(Synchronizable.class)) {
                    annotatedMembers.add(memberField.getName());
                    isFirstTime = false;
                }
                allMembers.add(memberField.getName());
            }
            tempClass = tempClass.getSuperclass();

        } while (!tempClass.getName().equals(Object.class.getName()));

        if (isFirstTime) {
            result = allMembers;
        } else {
            result = annotatedMembers;
        }
        return result;
    }

    class EntityRegistration {
        /**
         * Each field stays null until set, except the listener list, which starts empty so callers
         * can add to it at once.
         */
        private Class<? extends ISynchronizable> entityClass;
        private SynchronizedStorageBase<ISynchronizable> storage;
        private SynchronizationClientBase.OnConflictListener conflictListener;

        private EnumSet<Operation> operations;
        private Lock lock;
        private List<SynchronizationClientBase.OnSyncEventListener> syncEventListeners = new ArrayList<SynchronizationClientBase.OnSyncEventListener>();

        void setEntityClass(Class<? extends ISynchronizable> entityClass) {
            this.entityClass = entityClass;
        }

        Class<? extends ISynchronizable> getEntityClass() {
            return entityClass;
        }

        List<SynchronizationClientBase.OnSyncEventListener> getSyncEventListeners() {
            return syncEventListeners;
        }

        void setStorage(SynchronizedStorageBase<ISynchronizable> storage) {
            this.storage = storage;
        }

        SynchronizedStorageBase<ISynchronizable> getStorage() {
            return storage;
        }

        void setConflictListener(SynchronizationClientBase.OnConflictListener conflictListener) {
            this.conflictListener = conflictListener;
        }

        SynchronizationClientBase.OnConflictListener getConflictListener() {
            return conflictListener;
        }

        void setOperations(EnumSet<Operation> operations) {
            this.operations = operations;
        }

        EnumSet<Operation> getOperations() {
            return operations;
        }

        public Lock getLock() {
            return lock;
        }

        public void setLock(Lock lock) {
            this.lock = lock;
        }
    }
}
