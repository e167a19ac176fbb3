/*
 * Checked exception based on MwlException, made from a message or from a wrapped exception.
 */
package se.calvedor.mwl.exceptions;

public class UserNotFoundException extends MwlException {

	private static final long serialVersionUID = 1L;

	public UserNotFoundException(String message) {
		super(message);
	}

	public UserNotFoundException(Exception exception) {
		super(exception);
	}
}
