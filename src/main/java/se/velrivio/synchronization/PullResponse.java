/*
 * Pull reply packet carrying synchronized objects, metadata for deleted objects, entity counts and
 * the sync event type. Both lists are created with the object and are final, so their getters
 * return live lists that callers add to.
 */
package se.velrivio.synchronization;

import java.util.ArrayList;

public class PullResponse extends SynchronizationPacket
{
    private final ArrayList<SyncObject> SynchronizedObjects = new ArrayList<SyncObject>();
    private int SyncType;
    private final ArrayList<SyncMetaObject> DeletedObjects = new ArrayList<SyncMetaObject>();
    /**
     * This class has no setters for the two counts, so a new object reports 0 for both.
     */
    private int TotalEntityCount;
    private int CurrentEntityCount;

    public ArrayList<SyncObject> getSynchronizedObjects()
    {
        return this.SynchronizedObjects;
    }

    public SyncEventType getSyncEventType()
    {
        return SyncEventType.fromInt(SyncType);
    }

    public void setSyncEventType(SyncEventType syncEventType)
    {
        SyncType = syncEventType.getValue();
    }

    public ArrayList<SyncMetaObject> getDeletedObjects()
    {
        return this.DeletedObjects;
    }

    public int getTotalEntityCount()
    {
        return this.TotalEntityCount;
    }

    public int getCurrentEntityCount()
    {
        return this.CurrentEntityCount;
    }

    @Override
    public String getDebugString()
    {
        // The two list counts use %s because their fallback is the string "0". The two entity
        // counts are plain ints and use %d.
        return super.getDebugString() + String.format(", SynchronizedObjects(Count): %s, DeletedObjects(Count): %s, TotalEntityCount: %d, CurrentEntityCount: %d, SyncType: %s",
                (this.getSynchronizedObjects() != null) ? this.getSynchronizedObjects().size() : "0",
                (this.getDeletedObjects() != null) ? this.getDeletedObjects().size() : "0",
                this.getTotalEntityCount(),
                this.getCurrentEntityCount(),
                this.getSyncEventType());
    }
}
