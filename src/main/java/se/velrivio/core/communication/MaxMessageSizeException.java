package se.velrivio.core.communication;

/**
 * Exception thrown when trying to send messages larger than the maximum
 * allowed message size
 * 
 */
public class MaxMessageSizeException extends Exception {

    /**
     * The serialization version id.
     */
    private static final long serialVersionUID = -4812458493735189206L;

    /**
     * Checked exception, so every caller of send must catch or declare it.
     */
    public MaxMessageSizeException(String message) {
        super(message);
    }

    public MaxMessageSizeException(Throwable cause) {
        super(cause);
    }

    public MaxMessageSizeException(String message, Throwable cause) {
        super(message, cause);
    }
}
