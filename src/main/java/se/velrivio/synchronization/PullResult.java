/*
 * Result of a pull, exposing the sync session id; only code in the package can set it.
 */
package se.velrivio.synchronization;

import java.util.UUID;

public class PullResult
{
    private UUID syncSession;

    public UUID getSyncSession()
    {
        return this.syncSession;
    }

    void setSyncSession(UUID syncSession)
    {
        this.syncSession = syncSession;
    }
}
