/*
 * Abstract storage contract on CoreBase, with operations shaped after Android's SQLiteDatabase. It
 * covers existence checks for tables or columns, queries returning Cursors, row inserts, replaces,
 * updates and deletes, raw SQL and caller-driven transactions.
 */
package se.velrivio.core.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import se.velrivio.core.CoreBase;

public abstract class StorageBase extends CoreBase {

	/**
	 * Takes a StorageQueryParameter when a column check needs its table as the parent name.
	 */
	public abstract boolean objectExists(StorageQueryParameter parameter);

	public abstract boolean objectExists(String objectName, ObjectType objectType);

	public abstract Cursor rawQuery(String sql, String[] selectionArgs);

	public abstract Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit);

	public abstract int delete(String table, String whereClause, String[] whereArgs);

	public abstract long insert(String table, ContentValues values);

	public abstract long replace(String table, ContentValues initialValues);

	public abstract int update(String table, ContentValues values, String whereClause, String[] whereArgs);

	public abstract void endTransaction();

	public abstract boolean inTransaction();

	public abstract void setTransactionSuccessful();

	/**
	 * The caller drives transactions: begin, mark successful, then end.
	 */
	public abstract void beginTransaction();

	public abstract void execSQL(String sql) throws SQLException;
}
