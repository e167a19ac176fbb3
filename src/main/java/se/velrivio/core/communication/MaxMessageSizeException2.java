package se.velrivio.core.communication;

/**
 * Checked exception carrying a detail message and an optional cause.
 */
class MaxMessageSizeException2 extends Exception {

	/**
	 * A fixed serialVersionUID keeps the serialized form compatible across recompilation.
	 */
	private static final long serialVersionUID = 5791550310362067013L;

	public MaxMessageSizeException2(String detailMessage) {
		super(detailMessage);
	}

	public MaxMessageSizeException2(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
