/*
 * Writes messages at error, debug, information or warning level to the application log as a
 * LogItem carrying fixed "MWL" values and a tag naming the calling class. Every public method
 * forwards to one of the two private log overloads. These take the tag from a freshly built stack
 * trace and, when an exception is given, attach its stack trace as text.
 */
package se.calvedor.mwl.util;

import se.velrivio.core.Application;
import se.velrivio.core.log.LogItem;
import se.velrivio.core.log.LogLevel;

/**
 * Log class that writes to the VelriVio application log.
 * The calling class name is used as tag.
 * 
 */
public class Log {

	public static void error(final String msg) {
		log(msg, LogLevel.ERROR);
	}

    public static void error(final String msg, final Exception exception) {
    	log(msg, LogLevel.ERROR, exception);
	}

    public static void debug(final String msg) {
    	log(msg, LogLevel.DEBUG);
	}
    
    public static void debug(final String msg, final Exception exception) {
    	log(msg, LogLevel.DEBUG, exception);
	}    	

    public static void information(final String msg) {
    	log(msg, LogLevel.INFORMATION);
	}
    
    public static void information(final String msg, final Exception exception) {
    	log(msg, LogLevel.INFORMATION, exception);
	}

    public static void warning(final String msg) {
    	log(msg, LogLevel.WARNING);
	}

    public static void warning(final String msg, final Exception exception) {
    	log(msg, LogLevel.WARNING, exception);
	}
    
    private static String getClassName(Throwable t) {
		StackTraceElement[] stackTraceElements = t.getStackTrace();
		// Frame 0 is log, where the Throwable was built, frame 1 is the public level method and
		// frame 2 is its caller, so the tag is right only while callers reach log through exactly
		// one wrapper.
		return stackTraceElements[2].getClassName();
    }
    
    private static void log(final String msg, LogLevel logLevel) {
		Throwable t = new Throwable();
		String tag = getClassName(t);
		Application.getInstance().getLog().write(new LogItem("MWL", logLevel, "MWL", tag, msg));			
    }

    private static void log(final String msg, LogLevel logLevel, final Exception e) {
		Throwable t = new Throwable();
		String tag = getClassName(t);
		Application.getInstance().getLog().write(new LogItem("MWL", logLevel, "MWL", tag, msg, android.util.Log.getStackTraceString(e)));		
    }
}
