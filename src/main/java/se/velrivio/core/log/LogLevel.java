/*
 * Log levels, each with the name used as a settings key and stored text, and a numeric value that
 * RemoteWriter sends.
 */
package se.velrivio.core.log;

public enum LogLevel {
	INFORMATION("Information", 0), WARNING("Warning", 1), ERROR("Error", 2), DEBUG(
			"Debug", 3);

	private final String _settingsName;
	private final int _value;

	LogLevel(String settingsName, int value) {
		_settingsName = settingsName;
		_value = value;
	}

	String settingsName() {
		return _settingsName;
	}

	int getValue() {
		return _value;
	}
}
