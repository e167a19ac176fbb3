package se.velrivio.core.communication;

/**
 * Thrown when an operation needs a connection to the server and the transport is not connected.
 */
class NotConnectedException extends Exception {

	/**
	 * A fixed serialVersionUID keeps the serialized form compatible across recompilation.
	 */
	private static final long serialVersionUID = 5791550310362067013L;

	public NotConnectedException(String detailMessage) {
		super(detailMessage);
	}

	public NotConnectedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
