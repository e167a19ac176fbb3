/*
 * Mirrors log items to Android logcat, using the source as the tag and the item's level to pick
 * the logcat priority.
 */
package se.velrivio.core.log;

import android.util.Log;

class LogcatWriter extends LogBase {
	private static String SEPARATOR = ",";
	@Override
	public void write(LogItem logItem) {
		switch (logItem.getLogLevel()) {
		case DEBUG:
			Log.d(logItem.getSource(), format(logItem));
			break;
		case ERROR:
			Log.e(logItem.getSource(), format(logItem));
			break;
		case INFORMATION:
			Log.i(logItem.getSource(), format(logItem));
			break;
		case WARNING:
			Log.w(logItem.getSource(), format(logItem));
			break;
		}
	}
	
	private String format(LogItem logItem) {
		// Joins custom level, id, header, body and dump with commas; an item with custom level 0,
		// id "PF_Log", header "Caption", body "Body" and an empty dump gives
		// "0,PF_Log,Caption,Body,".
		return String.valueOf(logItem.getCustomLevel()) + SEPARATOR + logItem.getId() + SEPARATOR + logItem.getHeader() + SEPARATOR +
				logItem.getBody() + SEPARATOR + logItem.getDump();
	}

	@Override
	public void initialize() throws Exception {
		setInitialized(true);
	}

	@Override
	public void dispose() {
		setInitialized(false);
	}

}
