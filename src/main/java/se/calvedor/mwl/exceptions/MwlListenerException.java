/*
 * Checked exception based on MwlException, made from a message or from a wrapped exception.
 */
package se.calvedor.mwl.exceptions;

public class MwlListenerException extends MwlException {

	private static final long serialVersionUID = 1L;

	public MwlListenerException(String message) {
		super(message);
	}

	public MwlListenerException(Exception exception) {
		super(exception);
	}
}
