/*
 * Abstract contract for named settings grouped by module, built on CoreBase. Each value type has a
 * write overload and a matching read overload. readAll returns one module's settings as
 * name-to-text pairs. Implementations wrap underlying failures in ReadException or WriteException.
 */
package se.velrivio.core.settings;

import java.util.Date;
import java.util.Map;

import se.velrivio.core.CoreBase;

public abstract class SettingsBase extends CoreBase {

	public abstract void write(String moduleName, String name, String value) throws WriteException;

	public abstract void write(String moduleName, String name, int value) throws WriteException;

	public abstract void write(String moduleName, String name, boolean value) throws WriteException;

	public abstract void write(String moduleName, String name, double value) throws WriteException;

	public abstract void write(String moduleName, String name, Date value) throws WriteException;

	public abstract void write(String moduleName, String name, Object value) throws WriteException;

	/**
	 * Returns the stored value, or defaultValue when none exists; addIfNotExist asks the
	 * implementation to also store that default.
	 */
	public abstract String read(String moduleName, String name, String defaultValue, boolean addIfNotExist) throws ReadException;

	public abstract int read(String moduleName, String name, int defaultValue, boolean addIfNotExist) throws ReadException;

	public abstract boolean read(String moduleName, String name, boolean defaultValue, boolean addIfNotExist) throws ReadException;

	public abstract double read(String moduleName, String name, double defaultValue, boolean addIfNotExist) throws ReadException;

	public abstract Date read(String moduleName, String name, Date defaultValue, boolean addIfNotExist) throws ReadException;

	public abstract Object read(String moduleName, String name, Object defaultValue, boolean addIfNotExist) throws ReadException;

	public abstract Map<String, String> readAll(String moduleName);

	/**
	 * Declared as an inner, non-static class, so an instance can only be created with an enclosing
	 * SettingsBase instance, such as from inside an implementation.
	 */
	@SuppressWarnings("serial")
	public class ReadException extends Exception {
		public ReadException(Exception e) {
			super(e);
		}
	}

	@SuppressWarnings("serial")
	public class WriteException extends Exception {
		public WriteException(Exception e) {
			super(e);
		}
	}
}
