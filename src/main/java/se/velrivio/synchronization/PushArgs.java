/*
 * The ids of the entities to push.
 */
package se.velrivio.synchronization;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PushArgs
{
    private List<UUID> entityIdList;
    
    public PushArgs()
    {
        this.entityIdList = new ArrayList<UUID>();
    }

    public PushArgs(List<UUID> entityIds)
    {
        // Keeps the caller's list itself, not a copy, so later changes to that list show here.
        this.entityIdList = entityIds;
    }

    public List<UUID> getEntityIdList()
    {
        return this.entityIdList;
    }
}
