package se.velrivio.core.licensing;

/**
 * Two license kinds, each with a readable description and a numeric value: CLIENT is 1 and USER is
 * 2.
 */
public enum LicenseType {
	CLIENT("Client module", 1),
	USER("User module", 2);

	private final String _description;
	private final int _value;

	LicenseType(String description, int value) {
		this._description = description;
		this._value = value;
	}

	public String getDescription() {
		return _description;
	}

	public int getValue() {
		return _value;
	}
}
