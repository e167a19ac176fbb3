/*
 * Kinds of object objectExists checks; None always yields false in StorageSqlite.
 */
package se.velrivio.core.storage;

public enum ObjectType {
	Table,
	Column,
	None
}
