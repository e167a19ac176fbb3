/*
 * Writes error and debug entries to the application log, with each call building one LogItem from
 * the module name, the LogId's string form, a header and body text. logException turns a null
 * exception or null message into empty strings and adds the stack trace as detail.
 * logDebugWithDetail passes a separate detail string.
 */
package se.velrivio.synchronization;

import android.util.Log;

import se.velrivio.core.Application;
import se.velrivio.core.log.LogItem;
import se.velrivio.core.log.LogLevel;

class SyncLogger {

	static void logException(String moduleName, LogId logId, String header, Exception ex)
	{
		Application.getInstance().getLog().write(
				new LogItem(
						moduleName, 
						LogLevel.ERROR, 
						logId.toString(), 
						header, 
						(ex == null || ex.getMessage() == null ? "" : ex.getMessage()),
						(ex == null ? "" : Log.getStackTraceString(ex))));
	}
	
	/**
	 * The error text is passed through unchanged, with no detail field.
	 */
	static void logError(String moduleName, LogId logId, String header, String ex)
	{
		Application.getInstance().getLog().write(
				new LogItem(
						moduleName, 
						LogLevel.ERROR, 
						logId.toString(), 
						header, 
						ex));
	}
	static void logDebug(String moduleName, LogId logId, String header, String body)
	{		
		Application.getInstance().getLog().write(
				new LogItem(
						moduleName, 
						LogLevel.DEBUG, 
						logId.toString(), 
						header, 
						body));
	}

	static void logDebugWithDetail(String moduleName, LogId logId, String header, String body, String bodyDetail) 
	{	
		Application.getInstance().getLog().write(
				new LogItem(
						moduleName, 
						LogLevel.DEBUG, 
						logId.toString(), 
						header, 
						body, 
						bodyDetail));
	}

}
