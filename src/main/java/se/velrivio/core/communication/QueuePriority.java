package se.velrivio.core.communication;

/**
 * Used to tell at which priority level. Higher priority messages are sent first.
 */
public enum QueuePriority {

    /**
     * Message will be put in the queue where messages that can wait longer for sending are placed.
     */
    LOWEST(1),

    /**
     * No SendPriority maps to LOW; it is reached only when set directly or through findByValue(2).
     */
    LOW(2),

    NORMAL(3),

    HIGH(4),

    /**
     * Put on top of the queue and will be sent next message.
     */
    HIGHEST(5);


    private int _value;

    private QueuePriority(int value) {
        this._value = value;
    }

    public int getValue() {
        return _value;
    }

    /**
     * Accepts 1 to 5, and other values throw IllegalArgumentException.
     */
    public static QueuePriority findByValue(int value) {

        for (QueuePriority queuePriority : QueuePriority.values()) {
            if (value == queuePriority.getValue()) {
                return queuePriority;
            }
        }
        throw new IllegalArgumentException("Invalid QueuePriority Value: " + value);
    }
}
