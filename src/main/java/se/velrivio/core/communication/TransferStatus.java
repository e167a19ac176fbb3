package se.velrivio.core.communication;

/**
 * Passed to onStatusChanged; POISONED is the only outcome other than completion.
 */
public enum TransferStatus {
    /**
     * The transfer has completed
     */
    TRANSFER_COMPLETED,

    /**
     * The transfer is marked poisoned since it cannot be transferred
     */
    POISONED
}
