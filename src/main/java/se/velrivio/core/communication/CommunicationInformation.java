/*
 * Keeps package-visible counts of queued messages and queued transfers; only the transfer count
 * has a setter, so the message count changes only through incrementCounters.
 */
package se.velrivio.core.communication;

public class CommunicationInformation {

    private int queuedMessageCount;
    private int queuedTransferCount;

    int getQueuedMessageCount() {
        return queuedMessageCount;
    }

    int getQueuedTransferCount() {
        return queuedTransferCount;
    }

    void setQueuedTransferCount(int queuedTransferCount) {
        this.queuedTransferCount = queuedTransferCount;
    }

    /**
     * Raises both counters together, each by one.
     */
    void incrementCounters() {
        queuedTransferCount++;
        queuedMessageCount++;
    }

    public int getNumberOfQueueMessages(int credId) {
        return -1;
    }

    public int getNumberOfQueueTransferMessages(int credId) {
        return -1;
    }


}
