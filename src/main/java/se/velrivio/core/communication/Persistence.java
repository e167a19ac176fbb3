package se.velrivio.core.communication;

public enum Persistence {
    /**
     * Message will be sent in the current connection session. If no connect is present or a disconnect is done and the message
     * is initially sent as offline, the message will be dropped.
     */
    CONNECTION_SESSION(1),

    /**
     * Message will be sent until delivered. If no connection is present, sending will be initialized when connectivity is present.
     */
    UNTIL_DELIVERED(2);


    private int _value;

    private Persistence(int value) {
        this._value = value;
    }

    public int getValue() {
        return _value;
    }

    /**
     * Accepts only 1 and 2. Any other value throws IllegalArgumentException rather than returning
     * null.
     */
    public static Persistence findByValue(int value) {

        for (Persistence persistence : Persistence.values()) {
            if (value == persistence.getValue()) {
                return persistence;
            }
        }
        throw new IllegalArgumentException("Invalid Persistence Value: " + value);
    }
}
