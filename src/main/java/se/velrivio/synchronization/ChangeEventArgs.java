/*
 * Mutable record of one entity change: an id, the Operation performed, the entity type name, the
 * entity before and after the change, and the originator type name. No field is required, so any
 * getter may return null.
 */
package se.velrivio.synchronization;

import java.util.UUID;

public class ChangeEventArgs
{
    private UUID id;
    /**
     * Holds an Operation. NONE is a real value here and is distinct from null, which means the
     * field was never set.
     */
    private Operation entityChange;
    private String entityType;
    private ISynchronizable oldEntity;
    private ISynchronizable newEntity;
    private String originatorType;
    
    public UUID getId()
    {
        return this.id;
    }

    public void setId(UUID iD)
    {
        this.id = iD;
    }

    public Operation getEntityChange()
    {
        return this.entityChange;
    }

    public void setEntityChange(Operation change)
    {
        this.entityChange = change;
    }

    public String getEntityType()
    {
        return this.entityType;
    }

    public void setEntityType(String entityType)
    {
        this.entityType = entityType;
    }

    public ISynchronizable getOldEntity()
    {
        return this.oldEntity;
    }

    public void setOldEntity(ISynchronizable oldEntity)
    {
        this.oldEntity = oldEntity;
    }

    public ISynchronizable getNewEntity()
    {
        return this.newEntity;
    }

    public void setNewEntity(ISynchronizable newEntity)
    {
        this.newEntity = newEntity;
    }

    public Object getOriginatorType()
    {
        return originatorType;
    }

    public void setOriginatorType(String originatorType)
    {
        this.originatorType = originatorType;
    }
}
