package se.velrivio.directoryservices.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Provides basis for any class that can be saved to storage.
 *
 */
public abstract class DirectoryEntity extends DirectoryEntityBase
{
    /**
     * Reads a directory entity of the specified type and with the specified
     * guid.
     *
     * @param guid The unique id of the directory entity
     * @param type Type of the directory entity
     * @return An entity of the specified type whose guid equals the specified guid
     */
    public static <T extends DirectoryEntityBase> T Read(UUID guid, Class<T> type)
    {
        // Every static helper delegates to the one shared repository instance.
        DirectoryEntityRepository entityRepository = DirectoryEntityRepository.sharedInstance;
        return entityRepository.getEntity(guid, type);
    }

    /**
     * Reads all directory entity for the supplied list of guid:s
     *
     * @param guids Guids to get
     * @return A list of found directory entities based on guid.
     */
    public static <T extends DirectoryEntityBase> List<T> Read(List<UUID> guids, Class<T> type)
    {
        DirectoryEntityRepository entityRepository = DirectoryEntityRepository.sharedInstance;
        return entityRepository.getEntities(guids, type);
    }

    /**
     * Returns the number of directory entities of the given type
     *
     * @param type Type of the directory entity
     * @return The number of directory entities of the given type
     */
    public static <T extends DirectoryEntityBase> int Count(Class<T> type)
    {
        DirectoryEntityRepository entityRepository = DirectoryEntityRepository.sharedInstance;
        return entityRepository.getCount(type);
    }

    /**
     * Read all directory entity of the specified type.
     *
     * @return All directory entities of the specified type
     */
    public static <T extends DirectoryEntityBase> List<T> Read(Class<T> type)
    {
        DirectoryEntityRepository entityRepository = DirectoryEntityRepository.sharedInstance;
        return entityRepository.getAll(type);
    }

    /**
     * Delete the directory entity with the specified guid.
     *
     * @param guid The unique id of the directory entity to delete
     */
    public static <T extends DirectoryEntityBase> void Delete(UUID guid, Class<T> type)
    {
        DirectoryEntityRepository entityRepository = DirectoryEntityRepository.sharedInstance;
        entityRepository.delete(guid, type);
    }

    /**
     * Delete all directory entities of the specified type.
     *
     * @param type Type of the entities to delete
     */
    public static <T extends DirectoryEntityBase> void DeleteAll(Class<T> type)
    {
        DirectoryEntityRepository entityRepository = DirectoryEntityRepository.sharedInstance;
        entityRepository.removeAll(type);

    }

    /**
     * Adds the directory entity to storage.
     */
    @Override
    public void Create()
    {
        // No guid is assigned here. It must be set beforehand, since Update and the Read helpers
        // look entities up by guid.
        DirectoryEntityRepository entityRepository = DirectoryEntityRepository.sharedInstance;
        entityRepository.add(this);
    }

    /**
     * Updates the directory entity in storage.
     *
     * <p>If the entity doesn't exist an exception will be thrown saying so.
     *
     * @throws IllegalStateException if the directory object doesn't exist
     */
    @Override
    public void Update()
    {
        DirectoryEntityRepository entityRepository = DirectoryEntityRepository.sharedInstance;
        DirectoryEntityBase existingEntity = entityRepository.getEntity(this.getGuid(), this.getClass());

        // Only the very instance held in storage passes; a separate object with the same guid is
        // rejected. Because the stored object is this one, field changes are already in place and
        // only the update time is stamped.
        if ((existingEntity == null) || (existingEntity != this))
        {
            throw new IllegalStateException("Entity doesn't exist. You must first call Create() on the entity.");
        }
        this.setLastUpdateDateUtc(new Date());
    }


    /**
     * Deletes the directory object from storage.
     *
     * <p>The directory object will also be removed from any child lists.
     */
    @Override
    public void Delete()
    {
        // All relation reads and writes lock entitiesByType, so this one monitor guards both
        // relatedEntities and entitiesByType.
        synchronized (DirectoryEntityStorage.entitiesByType)
        {
            try
            {
                // Order: first drop this entity from other entities' child lists, then its own
                // child list, then its type list. Any exception ends the removal quietly, and the
                // steps already done stay done.
                removeFromChildLists();
                DirectoryEntityStorage.relatedEntities.remove(this);
                DirectoryEntityStorage.entitiesByType.get(this.getClass().getName()).remove(this);

            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Adds a directory object as a child to this object.
     *
     * @param child The child to add
     */
    @Override
    public <U extends DirectoryEntityBase> void AddChild(U child)
    {
        synchronized (DirectoryEntityStorage.entitiesByType)
        {
            // This entity must already have an entry in relatedEntities; no list is created here.
            DirectoryEntityStorage.relatedEntities.get(this).add(child);
        }
    }

    /**
     * Removes the directory object child from this object.
     *
     * @param child The child to be removed
     */
    @Override
    public <U extends DirectoryEntityBase> void RemoveChild(U child)
    {
        synchronized (DirectoryEntityStorage.entitiesByType)
        {
            try
            {
                // Removes one occurrence. If this entity has no entry, nothing happens.
                DirectoryEntityStorage.relatedEntities.get(this).remove(child);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Reads the child directory objects of this object.
     *
     * @param type Type of child entities to read
     * @return A list of the children this object has
     */
    @Override
    public <U extends DirectoryEntityBase> List<U> ReadChildren(Class<U> type)
    {
        synchronized (DirectoryEntityStorage.entitiesByType)
        {
            List<U> children = new ArrayList<U>();

            List<DirectoryEntityBase> childEntities = DirectoryEntityStorage.relatedEntities.get(this);
            if (childEntities != null)
            {
                for (DirectoryEntityBase childEntity : childEntities)
                {
                    // Exact class match, so subclasses of type are left out. The returned list is
                    // new, so changing it does not touch storage.
                    if (childEntity.getClass() == type)
                    {
                        children.add(type.cast(childEntity));
                    }
                }
            }

            return children;
        }
    }

    /**
     * Reads the "parent" directory objects of this object. This is done
     * by looking for objects in all other lists that have this object as a child.
     *
     * @param type Class type to look for
     * @return A list of the parent entities directly related to this one
     */
    @Override
    public <U extends DirectoryEntityBase> List<U> ReadParents(Class<U> type)
    {
        synchronized (DirectoryEntityStorage.entitiesByType)
        {
            List<U> parents = new ArrayList<U>();
            // Scans every stored entity of exactly this type, keyed by class name. Each of them
            // must have an entry in relatedEntities.
            List<DirectoryEntityBase> entities = DirectoryEntityStorage.entitiesByType.get(type.getName());
            if (entities != null)
            {
                for (DirectoryEntityBase entity : entities)
                {
                    List<DirectoryEntityBase> childEntities = DirectoryEntityStorage.relatedEntities.get(entity);

                    if (childEntities.contains(this))
                    {
                        parents.add(type.cast(entity));
                    }
                }
            }

            return parents;
        }
    }

    private void removeFromChildLists()
    {
        // Called from Delete while it holds the entitiesByType lock. Removing through the iterator
        // lets entries drop while the lists are being walked.
        Iterator<Map.Entry<DirectoryEntityBase, List<DirectoryEntityBase>>> relatedEntities = DirectoryEntityStorage.relatedEntities.entrySet().iterator();

        while (relatedEntities.hasNext())
        {
            Map.Entry<DirectoryEntityBase, List<DirectoryEntityBase>> pairs = relatedEntities.next();

            Iterator<DirectoryEntityBase> childEntity = pairs.getValue().iterator();

            while (childEntity.hasNext())
            {
                DirectoryEntityBase entity = childEntity.next();

                if (entity.getGuid() == this.getGuid() || (entity.getGuid() != null && entity.getGuid().equals(this.getGuid())))
                {
                    childEntity.remove();
                }
            }
        }
    }

}
