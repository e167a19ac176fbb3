/*
 * Anything identified by a GUID that can be read and replaced.
 */
package se.velrivio.synchronization;

import java.util.UUID;

public interface ISynchronizable {

    public UUID getGuid();

    void setGuid(UUID guid);
}
