package se.velrivio.core.communication;

import android.content.ContentValues;
import android.database.Cursor;

import java.text.ParseException;
import java.util.Date;

import se.velrivio.core.log.LogBase;
import se.velrivio.core.storage.ObjectType;
import se.velrivio.core.storage.StorageBase;

/**
 * SQLite implementation for a message storage. Uses the StorageBase class. 
 */
class SqlMessageStorage extends MessageStorageBase {
	
	// Message queue table
	private static String queueTableName = "PMC_Communication_Queue";
	
	
	// Prevents message size to be over the max value allowed
	private final int maxMessageSize;
	
	// Additional columns in queue table
	private static String dataColumn = "Data";
	
	private LogBase log;
	private CommunicationBase communicationBase;
	
	SqlMessageStorage(StorageBase storage, CommunicationBase communicationBase, LogBase log, int maxMessageSize) {
		super(storage);
		this.maxMessageSize = maxMessageSize;
		
		// The base class builds all its queries from tableName, so it must be set before any
		// inherited method is called.
		tableName = queueTableName;
		
		this.log = log;
		this.communicationBase = communicationBase;
		
		// Create the queue table if it does not already exists
		if (!storage.objectExists(queueTableName, ObjectType.Table))
		{
			// The table is only created when absent, so column changes here never alter a table
			// that already exists.
			StringBuilder query = new StringBuilder();
			query.append("CREATE TABLE ");
			query.append(queueTableName);
			query.append(" (");
			query.append(idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT,");
			query.append(credentialIdColumn + " INTEGER NOT NULL,");
			query.append(pathColumn + " TEXT,");
			query.append(queryParametersColumn + " TEXT,");
			query.append(dataColumn + " TEXT,");
			query.append(priorityColumn + " INTEGER NOT NULL DEFAULT(0),");
			query.append(errorCountColumn + " INTEGER NOT NULL DEFAULT(0),");
			query.append(statusColumn + " INTEGER NOT NULL DEFAULT(0),");
			query.append(persistenceColumn + " INTEGER NOT NULL DEFAULT(0),");
			// QueueTime is stored as text in the base class dateFormat, and cursorToMessage parses
			// it back with the same format.
			query.append(queueTimeColumn + " DATETIME)");
			
			storage.execSQL(query.toString());
		}
	}
	
	/**
	 * Inserts a message into the database.
	 * @param message
	 * @return The id of the inserted message.
	 * @throws MaxMessageSizeException: If the message body exceeds the maximum allowed message size.
	 */
	int insertMessage(DataMessage message) throws MaxMessageSizeException{
		
		if (message.data != null)
		{
			// The limit counts String characters, not encoded bytes, and a length equal to
			// maxMessageSize is still accepted.
			if (message.data.length() > maxMessageSize)
			{
				throw new MaxMessageSizeException(String.format("Data size of message is %1s. Maximum supported is %2s.", 
						message.data.length(), maxMessageSize));
			}
		}
		
		int lastId;
		
		// Prepare values for insert into database
		ContentValues values = new ContentValues();
		
		// sequenceNumber carries the credential id and is stored in the CredentialId column; zero
		// is rejected.
		if (message.sequenceNumber == 0) {
			throw new IllegalArgumentException("DataMessage.credentialId cannot be zero");
		}
		values.put(credentialIdColumn, message.sequenceNumber);
		
		// requestPath goes to the Path column and path to the QueryParameters column; only
		// requestPath is required.
		if (message.requestPath == null) {
			throw new NullPointerException("DataMessage.path cannot be null");
		}
		values.put(pathColumn, message.requestPath);
		values.put(queryParametersColumn, message.path);
		values.put(dataColumn, message.data);
		values.put(priorityColumn, message.queuePriority.getValue());
		// Status is stored by enum ordinal and read back with values()[...], so reordering
		// DataMessageStatus changes what stored rows mean.
		values.put(statusColumn, message.status.ordinal());
		values.put(persistenceColumn, message.persistence.getValue());
		// The queue time is the time of insertion, not a time carried by the message.
		values.put(queueTimeColumn,  dateFormat.format(new Date()));
		// The long row id from insert is narrowed to int, which is the type used for queue ids
		// everywhere else.
		lastId = (int) storage.insert(queueTableName, values);
		
		// The caller's message object is updated with its new queue id as a side effect.
		message.queueId = lastId;
		
		return lastId;
	}
	
	@Override
	DataMessageBase getNextMessage(int credentialId) {
		return getNextMessageByCredentialId(credentialId);
	}
	
	/* (non-Javadoc)
	 * @see se.velrivio.core.communication.MessageStorageBase#getNextMessage(int)
	 */
	DataMessage getNextMessageByCredentialId(int credentialId) {
		// This must call super: calling getNextMessage here would re-enter the override above and
		// recurse without end.
		return (DataMessage)super.getNextMessage(credentialId);
	}

	/**
	 * Removes the message with the specified id.
	 * @param queueId The message id
	 */
	void removeMessage(int queueId) {
		deleteMessage(queueId);
	}
	
	@Override
	DataMessageBase findMessageById(int queueId) {
		return queryMessageById(queueId);
	}
	
	/**
	 * Queries the database for a message with the specified id.
	 * @param queueId The message id
	 * @return The DataMessage or null if not found.
	 */
	DataMessage queryMessageById(int queueId) {
    	DataMessage message = null;
		Cursor cursor = null;
		try {	
			cursor = storage.query(false, tableName, null, idColumn + "=" + queueId, null, null, null, null, null);
			
			// Returns null when no row has this id.
			if (cursor.moveToFirst()) {
				message = cursorToMessage(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return message;
	}
	
	@Override
	protected DataMessageBase readMessage(Cursor cursor) {
		return cursorToMessage(cursor);
	}
	
	/* (non-Javadoc)
	 * @see se.velrivio.core.communication.MessageStorageBase#readMessage(android.database.Cursor)
	 */
	protected DataMessage cursorToMessage(Cursor cursor) {
		DataMessage message = new DataMessage();
		
		message.queueId = cursor.getInt(cursor.getColumnIndex(idColumn));
		message.sequenceNumber = cursor.getInt(cursor.getColumnIndex(credentialIdColumn));
		message.data = cursor.getString(cursor.getColumnIndex(dataColumn));
		message.attempts = cursor.getInt(cursor.getColumnIndex(errorCountColumn));
		
		message.requestPath = cursor.getString(cursor.getColumnIndex(pathColumn));
		
		int persistence = cursor.getInt(cursor.getColumnIndex(persistenceColumn));
		// 0 is the column default, so rows inserted without a persistence value read as
		// UNTIL_DELIVERED.
		if (persistence == 0) {
			// A stored persistence value of 0 is read as UNTIL_DELIVERED
			message.persistence = Persistence.UNTIL_DELIVERED;
		}
		else{
			message.persistence = Persistence.findByValue(persistence);
		}		

		int queuePriority = cursor.getInt(cursor.getColumnIndex(priorityColumn));
		// 0 is the column default, so rows inserted without a priority read as LOWEST.
		if (queuePriority == 0)
		{
			// A stored priority value of 0 is read as LOWEST
			message.queuePriority = QueuePriority.LOWEST;
		}
		else
		{
			message.queuePriority = QueuePriority.findByValue(queuePriority);
		}
		
		message.path = cursor.getString(cursor.getColumnIndex(queryParametersColumn));
		
		String dateString = null;
		try {
			dateString = cursor.getString(cursor.getColumnIndex(queueTimeColumn));           
			// A parse failure is only logged and leaves timestamp null; the rest of the message is
			// still returned.
			message.timestamp = dateFormat.parse(dateString);
		}
		catch (ParseException e) {
			String logText = String.format("Exception when parsing message queue time. Message id: %1$s, date string: %2$s", message.queueId, dateString);
			log.d(communicationBase.getName(), "PF_COM", logText, e);
			message.timestamp = null;
		}
		
		// A stored status outside the enum's ordinal range throws ArrayIndexOutOfBoundsException.
		message.status = DataMessage.DataMessageStatus.values()[cursor.getInt(cursor.getColumnIndex(statusColumn))];
		
		return message;
	}
}
