/*
 * Holds delivery state for one queued data message: path, attempts, status, timestamp, queue
 * position, priority and persistence, the last two derivable from the deprecated SendPriority.
 */
package se.velrivio.core.communication;

import java.util.Date;

/**
 * Base class for data messages
 *
 */
class DataMessageBase {
    enum DataMessageStatus {
        /**
         * The data message has been queued for delivery
         */
        QUEUED,

        /**
         * The message has been sent.
         */
        SENT,

        /**
         * The message is marked poisoned since it cannot be sent
         */
        POISONED
    }

    String path;
    int attempts;
    DataMessageStatus status;

    Date timestamp;

    int queueId;
    int sequenceNumber;
    QueuePriority queuePriority;
    Persistence persistence;

    /**
     * Queue id and sequence number start at -1; priority and persistence stay null.
     */
    DataMessageBase() {
        queueId = -1;
        sequenceNumber = -1;
    }

    DataMessageBase(SendPriority sendPriority) {
        queuePriority = toQueuePriority(sendPriority);
        // SYS and IF_POSSIBLE last only for the connection session and the others persist until
        // delivered, so ASAP gives HIGH plus UNTIL_DELIVERED.
        persistence = (sendPriority == SendPriority.SYS || sendPriority == SendPriority.IF_POSSIBLE) ? Persistence.CONNECTION_SESSION : Persistence.UNTIL_DELIVERED;
    }

    /**
     * Covers all four SendPriority values and never produces LOW; a null argument throws
     * NullPointerException at the switch.
     */
    private static QueuePriority toQueuePriority(SendPriority sendPriority) {
        QueuePriority queuePriority = null;

        switch (sendPriority) {
            case IF_POSSIBLE:
                queuePriority = QueuePriority.LOWEST;
                break;
            case WHEN_POSSIBLE:
                queuePriority = QueuePriority.NORMAL;
                break;
            case ASAP:
                queuePriority = QueuePriority.HIGH;
                break;
            case SYS:
                queuePriority = QueuePriority.HIGHEST;
                break;
        }
        return queuePriority;
    }

}
