package se.velrivio.core.communication;

/**
 * The exception that is thrown either when the connection is in the wrong state for a given operation or when
 * a notification about a state change fails.
 *
 */
class CommunicationStateException extends IllegalStateException {
	/**
	 * Changing this value makes instances serialized with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 5390234220718600642L;

	CommunicationStateException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * This exception is unchecked, being an IllegalStateException, so callers need not declare it.
	 */
	CommunicationStateException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
