/*
 * Direction of a sync operation, with fixed integer codes and a lookup that maps a code back to
 * its constant.
 */
package se.velrivio.synchronization;

public enum SyncEventType {
    CLIENT_PULL(0),
    CLIENT_PUSH(1),
    SERVER_PUSH(2);

    private final int _value;

    SyncEventType(int value) {
        _value = value;
    }

    int getValue() {
        return _value;
    }

    /**
     * Scans every constant for a matching code; an unknown code such as 3 throws
     * IllegalArgumentException instead of returning null.
     */
    static SyncEventType fromInt(int syncType) {
        for (SyncEventType type : SyncEventType.values()) {
            if (syncType == type.getValue()) {
                return type;
            }
        }
        throw new IllegalArgumentException("Invalid SyncEventType");
    }
}
