/*
 * Checked exception based on MwlException, built from a message or a wrapped exception, and the
 * parent of ObjectsCouldNotBeUpdatedException.
 */
package se.calvedor.mwl.exceptions;

public class ObjectCouldNotBeUpdatedException extends MwlException {

	private static final long serialVersionUID = 1L;

	public ObjectCouldNotBeUpdatedException(String message) {
		super(message);
	}
	
	public ObjectCouldNotBeUpdatedException(Exception exception) {
		super(exception);
	}
}
