/*
 * Message entity describing one packet of a synchronization session: the session it belongs to,
 * its position among the session's packets, the object type carried and whether the content was
 * split. getDebugString renders all five values on one line for logging.
 */
package se.velrivio.synchronization;

import java.util.UUID;

import se.velrivio.core.communication.EntityBase;

public class SynchronizationPacket extends EntityBase implements DebugStringProvider {

    private UUID SessionGuid;
    private int TotalNumberOfPackets;
    private int PacketNumber;
    private String ObjectType;
    /**
     * A wrapper Boolean, so it is null until setIsSplit is called, and isSplit can then return
     * null.
     */
    private Boolean IsSplit;

    public UUID getSessionGuid() {
        return this.SessionGuid;
    }

    public void setSessionGuid(UUID sessionGuid) {
        this.SessionGuid = sessionGuid;
    }

    public String getObjectType() {
        return this.ObjectType;
    }

    public void setObjectType(String objectType) {
        this.ObjectType = objectType;
    }

    public int getTotalNumberOfPackets() {
        return this.TotalNumberOfPackets;
    }

    public void setTotalNumberOfPackets(int totalNumberOfPackets) {
        this.TotalNumberOfPackets = totalNumberOfPackets;
    }

    public int getPacketNumber() {
        return this.PacketNumber;
    }

    public void setPacketNumber(int packetNumber) {
        this.PacketNumber = packetNumber;
    }

    public Boolean isSplit() {
        return IsSplit;
    }

    public void setIsSplit(Boolean isSplit) {
        this.IsSplit = isSplit;
    }

    @Override
    public String getDebugString() {
        // Values print through %s, so an unset session or split flag appears as the text null,
        // e.g. "SessionGuid: null, ... IsSplit: null".
        return String.format("SessionGuid: %s, TotalNumberOfPackets: %s, PacketNumber: %s, ObjectType: %s, IsSplit: %s",
                this.getSessionGuid(),
                this.getTotalNumberOfPackets(),
                this.getPacketNumber(),
                this.getObjectType(),
                this.isSplit());
    }
}
