/*
 * Push reply packet listing accepted objects as metadata and resolved objects in full. Both lists
 * start empty and are returned live by their getters, and the debug string adds their sizes.
 */
package se.velrivio.synchronization;

import java.util.ArrayList;
import java.util.List;

public class PushResponse extends SynchronizationPacket
{
    private List<SyncMetaObject> AcceptedObjects = new ArrayList<SyncMetaObject>();
    private List<SyncObject> ResolvedObjects = new ArrayList<SyncObject>();

    public List<SyncMetaObject> getAcceptedObjects()
    {
        return this.AcceptedObjects;
    }

    public List<SyncObject> getResolvedObjects()
    {
        return this.ResolvedObjects;
    }

    @Override
    public String getDebugString()
    {
        // "0" appears only when a list is null.
        return super.getDebugString() + String.format(", AcceptedObjects(Count): %s, ResolvedObjects(Count): %s", (this.getAcceptedObjects() != null) ? this.getAcceptedObjects().size() : "0",
                (this.getResolvedObjects() != null) ? this.getResolvedObjects().size() : "0");
    }

}
