package se.velrivio.directoryservices.entity;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import se.velrivio.core.communication.EntityBase;

/**
 * Provides basis for any class that can be saved to storage.
 *
 */
public abstract class DirectoryEntityBase extends EntityBase
{
    @SuppressWarnings("unused")
    private UUID Guid;

    @SuppressWarnings("unused")
    private Date CreationDateUtc;

    @SuppressWarnings("unused")
    private Date LastUpdateDateUtc;

    /**
     * Protected: only subclasses create instances.
     */
    protected DirectoryEntityBase()
    {
        // Both dates start at the epoch rather than null. Update later stamps the current time
        // into LastUpdateDateUtc.
        setCreationDateUtc(new Date(0));
        setLastUpdateDateUtc(new Date(0));
    }

    /**
     * Returns the unique id of the entity. An UUID that is
     * unique in time and space.
     *
     * @return Id of the entity
     */
    public UUID getGuid()
    {
        // Null until setGuid is called; nothing in these classes assigns one.
        return Guid;
    }

    /**
     * Sets the unique id of the entity. An UUID that is
     * unique in time and space.
     *
     * @param guid Id of the directory entity
     */
    public void setGuid(UUID guid)
    {
        this.Guid = guid;
    }

    public Date getCreationDateUtc()
    {
        // Returns the stored Date itself, so changing the returned object changes the entity.
        return CreationDateUtc;
    }

    public void setCreationDateUtc(Date creationDateUtc)
    {
        this.CreationDateUtc = creationDateUtc;
    }

    public Date getLastUpdateDateUtc()
    {
        return LastUpdateDateUtc;
    }

    public void setLastUpdateDateUtc(Date lastUpdateDateUtc)
    {
        this.LastUpdateDateUtc = lastUpdateDateUtc;
    }

    /**
     * Adds this directory entity to storage.
     */
    public abstract void Create();

    /**
     * Updates this directory entity in storage.
     *
     * <p>If the entity doesn't exist an exception will be thrown saying so.
     *
     * @throws IllegalStateException if the directory object doesn't exist
     */
    public abstract void Update();

    /**
     * Deletes this directory entity from storage.
     *
     * <p>The directory entity will also be removed as a child of all parents.
     */
    public abstract void Delete();

    /**
     * Adds a directory entity as a child of this entity.
     *
     * @param child The child to add
     */
    public abstract <U extends DirectoryEntityBase> void AddChild(U child);

    /**
     * Removes the directory entity as a child of this entity.
     *
     * @param child The child to be removed
     */
    public abstract <U extends DirectoryEntityBase> void RemoveChild(U child);

    /**
     * Reads the child directory entities of this entity of the specified class type.
     *
     * @param type Type of child entities to read
     * @return A list of the children this entity has
     */
    public abstract <U extends DirectoryEntityBase> List<U> ReadChildren(Class<U> type);

    /**
     * Reads the "parent" directory entities of the specified type of this entity.
     *
     * @param type Class type to look for
     * @return A list of the parent entities of the specified type directly related to this entity
     */
    public abstract <U extends DirectoryEntityBase> List<U> ReadParents(Class<U> type);
}
