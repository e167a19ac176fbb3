package se.velrivio.core.communication;

/**
 * @deprecated Use {@link QueuePriority} and {@link Persistence} instead
 */
@Deprecated
public enum SendPriority {
    /**
     * Message will be put in the queue where messages that can wait longer for
     * sending are placed. No attempt will be made to resend this message if
     * the sending fails.
     */
    IF_POSSIBLE(1),

    /**
     * Message will be put in queue if no message is being sent, else it will
     * be placed a bit ahead in the queue.
     */
    WHEN_POSSIBLE(2),

    /**
     * Will be put on top of the queue if no high priority messages are already
     * queued.
     */
    ASAP(3),

    /**
     * Will be placed first in the queue.
     */
    SYS(4);


    /**
     * The values 1 to 4 follow declaration order. Unlike QueuePriority and Persistence, there is
     * no findByValue.
     */
    SendPriority(int value) {
        _value = value;
    }


    public int getValue() {
        return _value;
    }

    private int _value;
}
