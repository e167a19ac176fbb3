/*
 * Holds the user's additional-login input (selected resource, transport number and runs number)
 * and the server's user settings reply as plain mutable fields. Strings start empty and objects
 * start null, and reset restores exactly these defaults.
 */
package dk.albedex.mwl.login;

import dk.albedex.mwl.login.velrivio.entity.UserSettingsEntity2;

public class UserSettings {
	private DsvResourceEntity _resource = null;
	private UserSettingsEntity2 _receivedUserSettings = null;
	/**
	 * The number strings default to empty, not null, so concatenating them gives just the
	 * transport number until a runs number is set.
	 */
	private String _transportNumber = "";
	private String _transportRunsNumber = "";

	public DsvResourceEntity getResource() {
		return _resource;
	}
	public void setResource(DsvResourceEntity _resource) {
		this._resource = _resource;
	}

	public UserSettingsEntity2 getReceivedUserSettings() {
		return _receivedUserSettings;
	}
	public void setReceivedUserSettings(UserSettingsEntity2 _receivedUserSettings) {
		this._receivedUserSettings = _receivedUserSettings;
	}

	public String getTransportNumber() {
		return _transportNumber;
	}
	/**
	 * Accepts null; callers that concatenate or measure these strings would then see "null" text
	 * or a failure.
	 */
	public void setTransportNumber(String _idNumber) {
		this._transportNumber = _idNumber;
	}
	public String getTransportRunsNumber() {
		return _transportRunsNumber;
	}
	public void setTransportRunsNumber(String _transportRunsNumber) {
		this._transportRunsNumber = _transportRunsNumber;
	}

	/**
	 * Clears the user entered data, including the selected resource and the received user settings.
	 */
	public void reset() {
		_resource = null;
		_receivedUserSettings = null;
		_transportNumber = "";
		_transportRunsNumber = "";
	}
}
