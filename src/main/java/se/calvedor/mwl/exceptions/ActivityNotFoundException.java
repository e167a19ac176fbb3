/*
 * Checked exception based on MwlException, built from either a message or a wrapped exception
 * whose message it reuses.
 */
package se.calvedor.mwl.exceptions;

public class ActivityNotFoundException extends MwlException {

	private static final long serialVersionUID = 1L;

	public ActivityNotFoundException(String message) {
		super(message);
	}

	public ActivityNotFoundException(Exception exception) {
		super(exception);
	}
}
