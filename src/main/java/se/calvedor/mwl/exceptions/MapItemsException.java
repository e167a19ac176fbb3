/*
 * Checked exception based on MwlException, made from a message or from a wrapped exception.
 */
package se.calvedor.mwl.exceptions;

public class MapItemsException extends MwlException {

	private static final long serialVersionUID = 1L;

	public MapItemsException(String message) {
		super(message);
	}

	public MapItemsException(Exception exception) {
		super(exception);
	}
}
