/*
 * Update exception that also carries a map from string keys to the failure recorded for each key.
 * The one-argument constructor leaves an empty map.
 */
package se.calvedor.mwl.exceptions;

import java.util.HashMap;
import java.util.Map;

public class ObjectsCouldNotBeUpdatedException extends ObjectCouldNotBeUpdatedException {

	private static final long serialVersionUID = 1L;
	
	Map<String,Throwable> _failedUpdates = new HashMap<String,Throwable>();

	public ObjectsCouldNotBeUpdatedException(Exception exception) {
		super(exception);
	}

	/**
	 * Stores the given map as passed, so a null map makes getFailedUpdates return null.
	 */
	public ObjectsCouldNotBeUpdatedException(Map<String,Throwable> failedUpdates, Exception exception) {
		super(exception);
		setFailedUpdates(failedUpdates);
	}

	/**
	 * Returns the stored map itself, so changes made by the caller show in this exception.
	 */
	public Map<String,Throwable> getFailedUpdates() {
		return _failedUpdates;
	}

	protected void setFailedUpdates(Map<String,Throwable> failedUpdates) {
		_failedUpdates = failedUpdates;
	}
}
