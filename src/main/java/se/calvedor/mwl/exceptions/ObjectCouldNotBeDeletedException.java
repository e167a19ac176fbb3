/*
 * Checked exception based on MwlException, built from either a message or a wrapped exception
 * whose message it reuses.
 */
package se.calvedor.mwl.exceptions;

public class ObjectCouldNotBeDeletedException extends MwlException {

	private static final long serialVersionUID = 1L;

	public ObjectCouldNotBeDeletedException(String message) {
		super(message);
	}
	
	public ObjectCouldNotBeDeletedException(Exception exception) {
		super(exception);
	}
}
