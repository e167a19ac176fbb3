/*
 * Checked exception based on MwlException, built from a message or from a wrapped exception whose
 * message it reuses.
 */
package se.calvedor.mwl.exceptions;

public class ObjectAlreadyExistsException extends MwlException {

	private static final long serialVersionUID = 1L;
	
	public ObjectAlreadyExistsException(String message) {
		super(message);
	}
	
	public ObjectAlreadyExistsException(Exception exception) {
		super(exception);
	}
}
