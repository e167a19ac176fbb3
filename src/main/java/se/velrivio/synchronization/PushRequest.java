/*
 * Push request packet holding the objects to synchronize. The list starts empty, and its getter
 * returns the live list.
 */
package se.velrivio.synchronization;

import java.util.ArrayList;

public class PushRequest extends SynchronizationPacket
{
    private ArrayList<SyncObject> SynchronizedObjects = new ArrayList<SyncObject>();

    public ArrayList<SyncObject> getSynchronizedObjects()
    {
        return this.SynchronizedObjects;
    }

    @Override
    public String getDebugString()
    {
        // Adds only the object count to the debug string.
        return super.getDebugString() + String.format(", SynchronizedObjects(Count): %s", (this.getSynchronizedObjects() != null) ? this.getSynchronizedObjects().size() : "0");

    }
}
