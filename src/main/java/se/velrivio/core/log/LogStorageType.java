/*
 * Destinations a level can route to, matched by settings name; "Ignore" has no writer assigned, so
 * it is skipped.
 */
package se.velrivio.core.log;

enum LogStorageType {
	LOCALFILE("LocalFile"), LOCALDB("LocalDb"), REMOTE("Remote"), IGNORE(
			"Ignore"), LOGCAT("LogCat");

	private final String _settingsName;

	LogStorageType(String settingsName) {
		_settingsName = settingsName;
	}

	String settingsName() {
		return _settingsName;
	}

}
