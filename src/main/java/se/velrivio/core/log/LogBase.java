/*
 * Gives every log destination shorthand methods for the four levels, and all of them funnel into
 * the single abstract write. Each of e, w, i and d has a caption-and-description form, a form with
 * an extra dump text, and a form taking a Throwable. In the Throwable form the throwable's simple
 * class name becomes the caption and its stack trace becomes the dump. Subclasses implement write
 * together with the initialize and dispose methods they override.
 */
package se.velrivio.core.log;

import se.velrivio.core.CoreBase;

public abstract class LogBase extends CoreBase {
	public void e(String source, String id, String caption, String description) {
		write(new LogItem(source, LogLevel.ERROR, id, caption, description));
	}

	public void e(String source, String id, String caption, String description, String dump) {
		write(new LogItem(source, LogLevel.ERROR, id, caption, description, dump));
	}

	public void e(String source, String id, String description, Throwable throwable) {
		log(source, LogLevel.ERROR, id, description, throwable);
	}

	public void w(String source, String id, String caption, String description) {
		write(new LogItem(source, LogLevel.WARNING, id, caption, description));
	}

	public void w(String source, String id, String caption, String description, String dump) {
		write(new LogItem(source, LogLevel.WARNING, id, caption, description, dump));
	}

	public void w(String source, String id, String description, Throwable throwable) {
		log(source, LogLevel.WARNING, id, description, throwable);
	}

	public void i(String source, String id, String caption, String description) {
		write(new LogItem(source, LogLevel.INFORMATION, id, caption, description));
	}

	public void i(String source, String id, String caption, String description, String dump) {
		write(new LogItem(source, LogLevel.INFORMATION, id, caption, description, dump));
	}

	public void i(String source, String id, String description, Throwable throwable) {
		log(source, LogLevel.INFORMATION, id, description, throwable);
	}

	public void d(String source, String id, String caption, String description) {
		write(new LogItem(source, LogLevel.DEBUG, id, caption, description));
	}

	public void d(String source, String id, String caption, String description, String dump) {
		write(new LogItem(source, LogLevel.DEBUG, id, caption, description, dump));
	}

	public void d(String source, String id, String description, Throwable throwable) {
		log(source, LogLevel.DEBUG, id, description, throwable);
	}

	/**
	 * An IOException yields the caption "IOException"; the throwable must be non-null because
	 * getClass is called on it.
	 */
	private void log(String source, LogLevel logLevel, String id, String description, Throwable throwable) {
		String caption = throwable.getClass().getSimpleName();
		write(new LogItem(source, logLevel, id, caption, description, throwable));
	}

	/**
	 * Each destination decides how to persist an item, and LogDifferential's write forwards to the
	 * destinations configured for the item's level.
	 */
	public abstract void write(LogItem logItem);
}
