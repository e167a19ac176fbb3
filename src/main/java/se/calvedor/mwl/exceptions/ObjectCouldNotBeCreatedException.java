/*
 * Checked exception based on MwlException, built from either a message or a wrapped exception
 * whose message it reuses.
 */
package se.calvedor.mwl.exceptions;

public class ObjectCouldNotBeCreatedException extends MwlException {

	private static final long serialVersionUID = 1L;

	public ObjectCouldNotBeCreatedException(String message) {
		super(message);
	}
	
	public ObjectCouldNotBeCreatedException(Exception exception) {
		super(exception);
	}
}
