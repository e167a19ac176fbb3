/*
 * Read-only description of one sync event as handed to OnSyncEventListener.onSyncEvent: why it
 * fired, the sync direction, the session, free-text information and entity counts. The constructor
 * is package-private, so only the synchronization package builds these, and with no setters the
 * values stay as constructed.
 */
package se.velrivio.synchronization;

import java.util.UUID;

public class SyncInfo {

    private SyncEventReason reason;
    private SyncEventType syncEventType;
    private UUID sessionId;
    private String information;
    /**
     * Both counts are stored as given; nothing here checks that the synchronized count stays
     * within the total.
     */
    private int totalEntityCount;
    private int synchronizedEntityCount;

    SyncInfo(SyncEventReason reason, SyncEventType syncEventType, UUID sessionId, String information, int totalEntityCount, int synchronizedEntityCount) {
        this.reason = reason;
        this.syncEventType = syncEventType;
        this.sessionId = sessionId;
        this.information = information;
        this.totalEntityCount = totalEntityCount;
        this.synchronizedEntityCount = synchronizedEntityCount;
    }

    public SyncEventReason getReason() {
        return this.reason;
    }

    public SyncEventType getSyncEventType() {
        return this.syncEventType;
    }

    public UUID getSessionId() {
        return this.sessionId;
    }

    public String getInformation() {
        return this.information;
    }

    public int getTotalEntityCount() {
        return this.totalEntityCount;
    }

    public int getSynchronizedEntityCount() {
        return this.synchronizedEntityCount;
    }
}
