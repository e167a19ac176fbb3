/*
 * Implements the storage contract on an Android SQLite database file. initialize resolves the
 * file, seeds it from an asset or a default file when it is missing, and opens it. Every other
 * operation except objectExists passes straight to that database, so none may run before
 * initialize. objectExists probes for a table or column by running a query and treats any
 * exception as absence.
 */
package se.velrivio.core.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import se.velrivio.core.Application;
import se.velrivio.core.settings.SettingsBase;
import se.velrivio.core.util.AssetHelper;
import se.velrivio.core.util.FileHelper;

public class StorageSqlite extends StorageBase {

	private File storageFile;
	private File defaultFile;
	private final Context context;
	private SettingsBase settings;
	/**
	 * When true, initialize takes the database name from the settings and may copy a matching
	 * asset. The constructors that set it are the ones that receive settings, and they leave
	 * defaultFile null.
	 */
	private boolean useSettings;
	private SQLiteDatabase database;

	public StorageSqlite(Context context, File storageFile, File defaultFile) {
		this.context = context;
		this.defaultFile = defaultFile;
		this.storageFile = storageFile;
		useSettings = false;
	}

	@Deprecated
	public StorageSqlite(File storageFile, File defaultFile) {
		this.defaultFile = defaultFile;
		this.storageFile = storageFile;
		this.context = Application.getInstance().getContext();
		useSettings = false;
	}

	public StorageSqlite(Context context, SettingsBase settings) {
		this.settings = settings;
		this.context = context;
		useSettings = true;
	}

	@Deprecated
	public StorageSqlite(File storageFile, SettingsBase settings) {
		this.settings = settings;
		this.storageFile = storageFile;
		this.context = Application.getInstance().getContext();
		useSettings = true;
	}

	public StorageSqlite(Context context, File storageFile, SettingsBase settings) {
		this.settings = settings;
		this.storageFile = storageFile;
		this.context = context;
		useSettings = true;
	}

	@Override
	public void initialize() throws Exception {
		String databaseName = "VelriVio" + ".data";

		if (useSettings)
			databaseName = settings.read("StorageSqlite", "Name", databaseName, true);

		// The name only shapes the file path when no storageFile was given. An explicit file keeps
		// its own name, while the asset lookup below still uses databaseName.
		if (storageFile == null) {
			storageFile = new File(context.getFilesDir(), databaseName);
		}

		if (!storageFile.exists()) {
			if (useSettings && AssetHelper.assetExist(context, databaseName)) {
				AssetHelper.copyAsset(context, databaseName, storageFile);
			} else if (defaultFile != null && defaultFile.exists()) {
				FileHelper.copyFile(defaultFile, storageFile);
			}
		}
		// openOrCreateDatabase creates an empty database when no seed was copied.
		database = SQLiteDatabase.openOrCreateDatabase(storageFile, null);
		setInitialized(true);
	}

	@Override
	public void dispose() {
		// Closes the database opened by initialize, so the pass-through methods can't be used
		// until initialize runs again.
		database.close();

		setInitialized(false);
	}

	@Override
	public boolean objectExists(StorageQueryParameter parameter) {
		Cursor cursor;
		boolean result;
		cursor = null;

		result = false;
		switch (parameter.getObjectType()) {
			case Table:
				try {
					// A plain select on the table throws if the table doesn't exist. The cursor is
					// closed without reading rows, so an empty table still counts as existing.
					cursor = query(true, parameter.getObjectName(), null, null, null, null, null, null, null);
					cursor.close();
					result = true;
				} catch (Exception e) {
					if (cursor != null)
						cursor.close();
					result = false;
				}
				break;
			case Column:
				// A column check needs parentName as its table. The String overload leaves it at
				// "", so a Column check through that overload returns false.
				if (!parameter.getParentName().isEmpty()) {
					try {
						String[] columns = { parameter.getObjectName() };
						cursor = query(true, parameter.getParentName(), columns, null, null, null, null, null, null);
						cursor.close();
						result = true;
					} catch (Exception e) {
						if (cursor != null)
							cursor.close();
						result = false;
					}
				}
				break;
			case None:
				break;
			default:
				break;
		}

		return result;
	}

	@Override
	public boolean objectExists(String objectName, ObjectType objectType) {
		StorageQueryParameter parameter;
		parameter = new StorageQueryParameter();
		parameter.setObjectName(objectName);
		parameter.setObjectType(objectType);
		return objectExists(parameter);
	}

	@Override
	public int delete(String table, String whereClause, String[] whereArgs) {
		return database.delete(table, whereClause, whereArgs);
	}

	@Override
	public void execSQL(String sql) throws SQLException {
		database.execSQL(sql);
	}

	@Override
	public long insert(String table, ContentValues values) {
		// With a null nullColumnHack, an empty ContentValues inserts no row; SQLiteDatabase
		// returns the new row ID, or -1 on error.
		return database.insert(table, null, values);
	}

	@Override
	public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		return database.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	@Override
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return database.rawQuery(sql, selectionArgs);
	}

	@Override
	public long replace(String table, ContentValues initialValues) {
		return database.replace(table, null, initialValues);
	}

	@Override
	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return database.update(table, values, whereClause, whereArgs);
	}

	@Override
	public void endTransaction() {
		// Pairs with beginTransaction; the changes commit only if setTransactionSuccessful was
		// called before this.
		database.endTransaction();
	}

	@Override
	public boolean inTransaction() {
		return database.inTransaction();
	}

	@Override
	public void setTransactionSuccessful() {
		database.setTransactionSuccessful();
	}

	@Override
	public void beginTransaction() {
		database.beginTransaction();
	}
}
