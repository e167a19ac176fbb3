package se.velrivio.core.communication;

/**
 * Used to differentiate the different types of status returned when a
 * file is received/sent.
 */
enum StreamTransferStatus {
    /**
     * Transfer in progress.
     */
    IN_PROGRESS,

    /**
     * Transfer done.
     */
    TRANSFER_DONE,

    /**
     * Transfer idle.
     */
    IDLE,

    /**
     * Transfer failed, update retry count.
     */
    TRANSFER_FAILED_UPDATE_RETRY_COUNT,

    /**
     * Transfer failed.
     */
    TRANSFER_FAILED,

    /**
     * Transfer failed with error.
     */
    TRANSFER_FAILED_WITH_ERROR,

    /**
     * Poisoned transfer.
     */
    POISONED_TRANSFER

}
