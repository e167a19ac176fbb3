/*
 * Reads the MWL date and time format patterns from the application settings, section "MWL", with
 * one key per getter. The UI keys default to an empty string, which DateFormatter treats like null
 * by falling back to locale defaults. The UTC key defaults to an ISO-like pattern ending in a
 * literal Z. A ReadException is logged and the getter returns null.
 */
package se.calvedor.mwl.util;

import se.velrivio.core.Application;
import se.velrivio.core.settings.SettingsBase;

/**
 * Class to have functionality connecting to settings file.
 */
public class Settings {
	
	final public static int DEFAULT_INT = -1; 

	public static String getUIDateTimeFormat() {
		String uiDateFormat = null;
		try {
			uiDateFormat = Application.getInstance().getSettings().read("MWL", "UIDateTimeFormat", "", false);
		} catch (SettingsBase.ReadException e) {
			Log.error( "Could not read MWL setting for UIDateTimeFormat", e );
		}
		// A null result means the read failed, as distinct from the empty default for an unset
		// key.
		return uiDateFormat;
	}

	public static String getUIDateFormat() {
		String uiDateFormat = null;
		try {
			uiDateFormat = Application.getInstance().getSettings().read("MWL", "UIDateFormat", "", false);
		} catch (SettingsBase.ReadException e) {
			Log.error( "Could not read MWL setting for UIDateFormat");
		}
		return uiDateFormat;
	}

	public static String getUITimeFormat() {
		String uiTimeFormat = null;
		try {
			uiTimeFormat = Application.getInstance().getSettings().read("MWL", "UITimeFormat", "", false);
		} catch (SettingsBase.ReadException e) {
			Log.error( "Could not read MWL setting for UITimeFormat", e );
		}
		return uiTimeFormat;
	}
			
	public static String getUTCDateFormat() {
		String uiDateFormat = null;
		try {
			uiDateFormat = Application.getInstance().getSettings().read("MWL", "UTCDateFormat", "yyyy-MM-dd\'T\'HH:mm:ss.SS\'Z\'", false);
		} catch (SettingsBase.ReadException e) {
			Log.error( "Could not read MWL setting for UTCDateFormat");
		}
		return uiDateFormat;
	}
}
