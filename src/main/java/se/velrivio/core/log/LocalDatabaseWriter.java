/*
 * Stores each log item as a row of the PMC_Log table through the shared storage layer, one column
 * per field. initialize must run before write: it creates the table when it is absent and
 * otherwise deletes rows older than the retention period read from settings. write reports any
 * failure to logcat and swallows it, so a storage error never reaches the caller.
 */
package se.velrivio.core.log;

import android.content.ContentValues;
import android.util.Log;

import java.util.Date;

import se.velrivio.core.settings.SettingsBase;
import se.velrivio.core.storage.ObjectType;
import se.velrivio.core.storage.StorageBase;

class LocalDatabaseWriter extends LogBase {
	private static String TABLE_NAME = "PMC_Log";
	private static String ROW_ID_COLUMN = "_id";
	private static String TIME_COLUMN = "LogTime";
	private static String LEVEL_COLUMN = "LogLevel";
	private static String CUSTOM_LEVEL_COLUMN = "LogCustomLevel";
	private static String ITEM_ID_COLUMN = "LogID";
	private static String SOURCE_COLUMN = "LogSource";
	private static String HEADER_COLUMN = "LogCaption";
	private static String BODY_COLUMN = "LogDescription";
	private static String DUMP_COLUMN = "LogDump";

	private StorageBase storage;
	private SettingsBase settings;

	LocalDatabaseWriter(SettingsBase settings, StorageBase storage) {
		this.storage = storage;
		this.settings = settings;
	}

	@Override
	public String getName() {
		return "LogLocalDatabase";
	}
	
	@Override
	public void write(LogItem logItem) {
		try {
			ContentValues values = new ContentValues();
			// The row id is left null so that SQLite's AUTOINCREMENT primary key assigns it.
			values.putNull(ROW_ID_COLUMN);
			// Time is stored as "yyyy-MM-dd HH:mm:ss" text, the same format that the cleanup in
			// initialize compares against.
			values.put(TIME_COLUMN, LogItem.getDateFormat().format(logItem.getTime()));
			// The level column receives the level's settings name, such as "Error".
			values.put(LEVEL_COLUMN, logItem.getLogLevel().settingsName());
			values.put(CUSTOM_LEVEL_COLUMN, logItem.getCustomLevel());
			values.put(ITEM_ID_COLUMN, logItem.getId());
			values.put(SOURCE_COLUMN, logItem.getSource());
			values.put(HEADER_COLUMN, logItem.getHeader());
			values.put(BODY_COLUMN, logItem.getBody());
			values.put(DUMP_COLUMN, logItem.getDump());
			storage.insert(TABLE_NAME, values);
		} catch (Exception e) {
			Log.e(getName(), e.toString());
		}
	}
	
	@Override
	public void initialize() throws Exception {
		// Retention is read under this writer's name and defaults to seven days.
		final int maxLogHistoryInDays = settings.read(
				getName(), "MaxLogHistoryInDays", 7, true);
		
		if (!storage.objectExists(TABLE_NAME, ObjectType.Table)) {
			String sql = "CREATE TABLE " + TABLE_NAME + " (";
			sql += ROW_ID_COLUMN+ " integer PRIMARY KEY AUTOINCREMENT,";
			sql += TIME_COLUMN + " DATETIME NOT NULL,";
			sql += LEVEL_COLUMN + " INT NOT NULL,";
			sql += CUSTOM_LEVEL_COLUMN + " INT NOT NULL,";
			sql += ITEM_ID_COLUMN + " TEXT NOT NULL,";
			sql += SOURCE_COLUMN + " TEXT,";
			sql += HEADER_COLUMN + " TEXT,";
			sql += BODY_COLUMN + " TEXT,";
			sql += DUMP_COLUMN + " TEXT)";
			storage.execSQL(sql);
		} else {
			Date deadline = new Date();
			// With 7 days the cutoff is now minus 604,800,000 ms; the 24L literal makes the
			// product long so large day counts do not overflow int.
			deadline.setTime(deadline.getTime() - (maxLogHistoryInDays * 24L * 60 * 60 * 1000));
			
			Log.d(getName(), "DELETE FROM " + TABLE_NAME + " WHERE " + TIME_COLUMN + " <'" + LogItem.getDateFormat().format(deadline) + "'");
			
			// Rows whose time text sorts before the cutoff string are deleted; the zero-padded
			// year-to-second format makes text order match time order.
			String where = TIME_COLUMN + " <'" + LogItem.getDateFormat().format(deadline) + "'";
			storage.delete(TABLE_NAME, where, null);
		}
		
		// Readiness is set only after table creation or pruning succeeded, because an exception
		// from either skips this line.
		setInitialized(true);
	}

	@Override
	public void dispose() {
		setInitialized(false);
	}
}
