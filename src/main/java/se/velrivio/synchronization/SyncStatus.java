/*
 * Per-entity sync states with fixed integer codes 0, 1, 2 and 4.
 */
package se.velrivio.synchronization;

enum SyncStatus {
    SYNCHRONIZED(0),
    CREATED(1),
    UPDATED(2),
    DELETED(4);

    private int _value;

    SyncStatus(int value) {
        _value = value;
    }

    int getValue() {
        return _value;
    }
}
