/*
 * Holds one log entry's fields and stamps it with its creation time. Each shorter constructor
 * delegates to the seven-argument one, defaulting missing texts to "" and the custom level to 0.
 * The Throwable form stores the stack trace as the dump. toString joins the fields in the order of
 * the file header line, and getDateFormat supplies the timestamp format that every writer uses.
 */
package se.velrivio.core.log;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogItem {
	private String body;
	private int customLevel;
	private String dump;
	private String header;
	private String id;
	private LogLevel level;
	private String source;
	private Date time;

	public LogItem() {
		// The default item is an ERROR with empty texts.
		this("", LogLevel.ERROR, "", "", "", "", 0);
	}
	
	public LogItem(String source, LogLevel level, String id,
			String header) {
		this(source, level, id, header, "", "", 0);
	}
	
	public LogItem(String source, LogLevel level, String id,
			String header, String body) {
		this(source, level, id, header, body, "", 0);
	}

	public LogItem(String source, LogLevel level, String id,
			String header, String body, int customLevel) {
		this(source, level, id, header, body, "", customLevel);
	}

	public LogItem(String source, LogLevel level, String id,
			String header, String body, String dump) {
		this(source, level, id, header, body, dump, 0);
	}

	public LogItem(String source, LogLevel level, String id,
			String header, String body, Throwable throwable) {
		this(source, level, id, header, body,
				Log.getStackTraceString(throwable), 0);
	}

	public LogItem(String source, LogLevel level, String id,
			String header, String body, String dump, int customLevel) {
		setSource(source);
		setLogLevel(level);
		setId(id);
		setHeader(header);
		setBody(body);
		setDump(dump);
		setCustomLevel(customLevel);
		// Time is taken at construction, not from any argument; setTime can replace it.
		setTime(new Date());
	}

	public String toString() {
		return toString("\r\n");
	}

	/**
	 * For an ERROR item with custom level 0 and a null source, the separator ";" gives
	 * "<time>;Error;0;Undefined;..." followed by id, header, body and dump.
	 */
	public String toString(String fieldSeparator) {
		return getDateFormat().format(getTime()) + fieldSeparator
				+ getLogLevel().settingsName() + fieldSeparator + getCustomLevel()
				+ fieldSeparator + getSource() + fieldSeparator + getId()
				+ fieldSeparator + getHeader() + fieldSeparator + getBody()
				+ fieldSeparator + getDump();
	}

	public static SimpleDateFormat getDateFormat() {
		// A new formatter is created on each call, so callers never share one mutable
		// SimpleDateFormat; it uses the default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	// Log level
	public void setLogLevel(LogLevel value) {
		level = value;
	}

	public LogLevel getLogLevel() {
		return level;
	}

	// Source module
	public void setSource(String value) {
		source = value;
	}

	public String getSource() {
		// A null or empty source reads back as "Undefined", so logcat tags and stored rows always
		// carry a source name.
		return source != null && !source.isEmpty() ? source : "Undefined";
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String getHeader() {
		return header;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getBody() {
		return body;
	}

	public void setDump(String dump) {
		this.dump = dump;
	}

	public String getDump() {
		return dump;
	}

	public void setCustomLevel(int value) {
		customLevel = value;
	}

	public int getCustomLevel() {
		return customLevel;
	}

	public void setTime(Date value) {
		time = value;
	}

	public Date getTime() {
		return time;
	}
}
