/*
 * Checked exception based on MwlException, built from a message or from a wrapped exception whose
 * message it reuses.
 */
package se.calvedor.mwl.exceptions;

public class ObjectCouldNotBeSentException extends MwlException {

	private static final long serialVersionUID = 1L;

	public ObjectCouldNotBeSentException(String message) {
		super(message);
	}
	
	public ObjectCouldNotBeSentException(Exception exception) {
		super(exception);
	}
}
