package se.velrivio.core.communication;

import android.database.Cursor;

import java.text.SimpleDateFormat;

import se.velrivio.core.storage.StorageBase;

/**
 * Base class for message storages.
 * Contains common functions which all storages can share.
 * 
 */
abstract class MessageStorageBase {
	
	// Common columns in queue table
	protected static String credentialIdColumn = "CredentialId";
	protected static String idColumn = "_id";
	protected static String queryParametersColumn = "QueryParameters";
	protected static String priorityColumn = "Priority";
	protected static String errorCountColumn = "ErrorCount";
	protected static String statusColumn = "Status";
	/**
	 * This spelling is the actual column name in existing tables, so changing it would break
	 * queries on stored data.
	 */
	protected static String persistenceColumn = "Persistance";
	protected static String pathColumn = "Path";
	protected static String queueTimeColumn = "QueueTime";

	
	// The table name used within a storage
	protected String tableName;
	
	// The storage base used
	protected StorageBase storage;

	/**
	 * SimpleDateFormat is not thread safe, and this single instance is shared by every call on
	 * this storage.
	 */
	protected SimpleDateFormat dateFormat;
		
	MessageStorageBase(StorageBase storage){
		
		this.storage = storage;
		
		// Format used for the queue time column
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	}
	
	/**
	 * Gets the next available message for a credential.
	 * Messages are returned based on credential Id and priority.
	 * @param credentialId The id of the credential to get messages for.
	 * @return The message.
	 */
	DataMessageBase getNextMessage(int credentialId) {
		
		// Build SQL query to use
		DataMessageBase message = null;
		String where = credentialIdColumn + "=" + credentialId;
		// Highest priority first; within one priority, the lowest id, that is the earliest
		// inserted, comes first.
		String orderBy = priorityColumn + " DESC," + idColumn + " ASC";
		
		// Run the query
		Cursor cursor = null;
		try {
			cursor = storage.query(false, tableName, null, where, null, null, null, orderBy, null);
			
			// Returns null when the credential has no queued messages.
			if (cursor.moveToFirst()) {
				message = readMessage(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return message;
	}
	
	/**
	 * Reads message from a cursor. To be implemented in all derived classes.
	 * @param cursor
	 * @return A message.
	 */
	protected DataMessageBase readMessage(Cursor cursor) {
		// Derived classes must override this, or getNextMessage throws as soon as a row is found.
		throw new java.lang.UnsupportedOperationException();
	}
	
	/**
	 * Deletes all messages in the storage.
	 */
	void deleteAll() {
		// A null where clause deletes every row in the table.
		storage.delete(tableName, null, null);
	}
	
	/**
	 * Deletes a message in the storage.
	 * @param queueId The message id
	 */
	protected void deleteMessage(int queueId) {
		storage.delete(tableName, idColumn + "=" + queueId, null);
	}
	
	/**
	 * Deletes ConnectionSession messages.
	 */
	void deleteConnectionSessionMessages() {
		// Only rows whose stored persistence equals CONNECTION_SESSION are removed; other
		// persistence values stay queued.
		storage.delete(tableName, persistenceColumn + "=" + Persistence.CONNECTION_SESSION.getValue(), null);
	}
	
	/**
	 * Prepares storage for a reset. Does nothing in this base class.
	 */
	void onReset() {
	}
	
	/**
	 * Increments the error count value for a message.
	 * @param queueId The message id
	 */
	void incrementErrorCount(int queueId) {
		incrementColumn(queueId, errorCountColumn);
	}
	
	/**
	 * Increments the value of the column by 1. 
	 * @param queueId
	 * @param columnName
	 */
	protected void incrementColumn(int queueId, String columnName) {
		// The increment happens inside SQL, so no stale read-modify-write is possible; an unknown
		// id updates nothing.
		storage.execSQL("UPDATE " + tableName + " SET " + columnName + " = " + columnName + "+1" + " WHERE " + idColumn + "=" + queueId);
	}
	
	/**
	 * Counts the number of messages in the queue for a specific CredentialId.
	 * @param credentialId
	 * @return Number of messages
	 */
	int countByCredentialId(int credentialId) {
		Cursor cursor = null;
		try {
			cursor = storage.query(false, tableName, null, credentialIdColumn + " = " + credentialId, null, null, null, null, null);
			// The count comes from fetching every matching row rather than from a COUNT query.
			return cursor.getCount();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Find a message by id.
	 * @param queueId
	 * @return the message or null if none found.
	 */
	abstract DataMessageBase findMessageById(int queueId);

	
}
