/*
 * Result of a push: the sync session id, which only code in the package can set, and the ids of
 * the pushed entities in a live list that starts empty.
 */
package se.velrivio.synchronization;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PushResult
{
    private UUID syncSessionId;
    private List<UUID> pushedEntityIds = new ArrayList<UUID>();

    public UUID getSyncSessionId()
    {
        return this.syncSessionId;
    }

    void setSyncSessionId(UUID syncSessionId)
    {
        this.syncSessionId = syncSessionId;
    }

    public List<UUID> getPushedEntityIds()
    {
        return this.pushedEntityIds;
    }
}
