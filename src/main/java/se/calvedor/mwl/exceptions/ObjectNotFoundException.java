package se.calvedor.mwl.exceptions;

/**
 * Thrown when the object asked for is not stored.
 */
public class ObjectNotFoundException extends MwlException {

	private static final long serialVersionUID = 1L;

	public ObjectNotFoundException(String message) {
		super(message);
	}

	public ObjectNotFoundException(Exception exception) {
		super(exception);
	}
}
