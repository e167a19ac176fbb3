package se.velrivio.core.communication;

/**
 * Class representing an exception when Gson serialization fails
 * 
 */
public class SerializationException extends RuntimeException {

    private static final long serialVersionUID = 4019737312655004589L;

    /**
     * Only this package can construct it; it is unchecked, so callers need not declare it.
     */
    SerializationException(String message) {
        super(message);
    }

    SerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
