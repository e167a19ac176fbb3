/*
 * Reasons attached to a sync event, each with a fixed integer code that getValue exposes inside
 * the package.
 */
package se.velrivio.synchronization;

public enum SyncEventReason {
    STARTED(0),
    SYNCHRONIZED(1),
    ABORTED(2),
    ERROR(3),
    SERVER_ERROR(4),
    Completed(5);

    private final int _value;

    SyncEventReason(int value) {
        _value = value;
    }

    int getValue() {
        return _value;
    }
}
