/*
 * Checked, unlike java.lang.IllegalArgumentException, and inside this package it is used in place
 * of that one unless the name is qualified.
 */
package se.calvedor.mwl.exceptions;

public class IllegalArgumentException extends MwlException {

	private static final long serialVersionUID = 1L;

	public IllegalArgumentException(String message) {
		super(message);
	}

	public IllegalArgumentException(Exception exception) {
		super(exception);
	}
}
