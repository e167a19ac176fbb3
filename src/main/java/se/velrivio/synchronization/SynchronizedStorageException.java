/*
 * Checked exception for storage failures, thrown for example by SynchronizedStorageBase when an id
 * matches no entity or more than one. Its four constructors mirror those of Exception.
 */
package se.velrivio.synchronization;

public class SynchronizedStorageException extends Exception {
    private static final long serialVersionUID = 3758574621838659838L;

    public SynchronizedStorageException() {
    }

    public SynchronizedStorageException(String detailMessage) {
        super(detailMessage);
    }

    public SynchronizedStorageException(Throwable throwable) {
        super(throwable);
    }

    public SynchronizedStorageException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
