package se.calvedor.mwl.exceptions;

/**
 * Base class to all MWL exceptions
 *
 */
class MwlException extends Exception {
	
	private static final long serialVersionUID = 1L;
		
	private String _message = null;
	private Exception _exception = null;
	
	/**
	 * With no arguments, getMessage returns null.
	 */
	protected MwlException() {
		super();
	}
	
	protected MwlException(Exception exception) {
		super(exception);
		
		_exception = exception;
		// getMessage returns the cause's message, which may be null, not its toString. Without a
		// cause there is no message.
		_message = exception == null ? null : exception.getMessage();
	}
	
	protected MwlException(String message) {
		super(message);
		
		_message = message;
	}

	@Override
	public String toString() {
		return super.toString();
	}

	@Override
	public String getMessage() {
		return _message;
	}

	public Exception getException() {
		return _exception;
	}
}
