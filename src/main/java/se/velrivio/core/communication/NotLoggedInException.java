package se.velrivio.core.communication;

/**
 * Exception thrown when an operation needs a logged in user and none is
 * logged in.
 */
public class NotLoggedInException extends Exception {

	private static final long serialVersionUID = 3358741215063204017L;

	public NotLoggedInException(String message) {
		super(message);
	}
}
