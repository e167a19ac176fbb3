/*
 * Checked exception based on MwlException, built from a message or from a wrapped exception whose
 * message it takes.
 */
package se.calvedor.mwl.exceptions;

public class BarcodeScannerException extends MwlException {

	private static final long serialVersionUID = 1L;

	public BarcodeScannerException(String message) {
		super(message);
	}

	public BarcodeScannerException(Exception exception) {
		super(exception);
	}
}
