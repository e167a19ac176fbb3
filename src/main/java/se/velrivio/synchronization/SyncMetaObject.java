package se.velrivio.synchronization;

import java.util.UUID;

/**
 * The synchronization metadata of one entity: its id, the version it has on the server, its sync
 * status and the id of its latest local change.
 */
public class SyncMetaObject {

    private UUID Guid;
    private int Version;
    private int Status;
    private UUID ChangeId;

    public SyncMetaObject(UUID guid, int version) {
        this.Guid = guid;
        this.Version = version;
    }

    public UUID getGuid() {
        return this.Guid;
    }

    public int getVersion() {
        return this.Version;
    }

    public void setVersion(int version) {
        this.Version = version;
    }

    public int getStatus() {
        return this.Status;
    }

    public void setStatus(int status) {
        this.Status = status;
    }

    public UUID getChangeId() {
        return this.ChangeId;
    }

    public void setChangeId(UUID changeId) {
        this.ChangeId = changeId;
    }
}
