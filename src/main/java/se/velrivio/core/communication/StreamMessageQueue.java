/*
 * Keeps pending stream transfers in an in-memory priority queue mirrored by rows in a database
 * table, so they survive restarts. enqueue writes both and undoes the memory entry if the insert
 * fails, while loadForCredential rebuilds memory entries from rows through parseMessage. The
 * delete, remove, reset and session-cleanup paths empty the memory queue and close each message's
 * stream before the base class deletes rows. The shown methods touch the queue only while holding
 * lock, because PriorityQueue is not thread-safe.
 */
package se.velrivio.core.communication;

import android.content.ContentValues;
import android.database.Cursor;

import java.text.ParseException;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.PriorityQueue;

import se.velrivio.core.log.LogBase;
import se.velrivio.core.storage.ObjectType;
import se.velrivio.core.storage.StorageBase;

class StreamMessageQueue extends MessageStorageBase {

	private static String tableName2 = "PMC_Stream_Communication_Queue";

	private static String resourceIdColumn = "ResourceId";
	private static String filePathColumn = "FilePath";
	private static String retryCountColumn = "RetryCount";

	/**
	 * Guards queue and keeps it consistent with the table; findQueued and drainQueue rely on their
	 * callers holding it.
	 */
	private Object lock = new Object();
	private LogBase log;
	private CommunicationBase communication;
	private PriorityQueue<StreamDataMessage> queue;

	StreamMessageQueue(StorageBase storage, CommunicationBase communication, LogBase log) {
		super(storage);

		this.log = log;
		this.communication = communication;

		queue = new PriorityQueue<StreamDataMessage>(11, new Comparator<StreamDataMessage>() {
			public int compare(StreamDataMessage lhs, StreamDataMessage rhs) {
				return compareMessages(lhs, rhs);
			}

			// Higher priority values sort first: for values 3 and 1 the result is 1 - 3 = -2, so
			// the value-3 message is at the head. Equal priorities fall back to oldest timestamp
			// first. If either timestamp is null, the result is 0 and their order is arbitrary.
			public int compareMessages(StreamDataMessage lhs, StreamDataMessage rhs) {
				int result = 0;

				if (lhs.queuePriority == rhs.queuePriority) {
					if (lhs.timestamp != null && rhs.timestamp != null) {
						result = lhs.timestamp.compareTo(rhs.timestamp);
					} else {
						StreamMessageQueue.this.log.d(StreamMessageQueue.this.communication.getName(), "PF_COM", "SORTING", "Could not sort by queue time since at least one of the queue time values was null.");
					}
		        } else {
					result = rhs.queuePriority.getValue() - lhs.queuePriority.getValue();
				}

				return result;
			}
		});

		// loadForCredential queries through the inherited tableName, so it must point at this
		// table before any load.
		tableName = tableName2;

		// The table is created only when missing. Its columns must match what enqueue writes and
		// parseMessage reads.
		if (!this.storage.objectExists(tableName2, ObjectType.Table)) {
			String createSql = "CREATE TABLE " + tableName2 + " (";
			createSql += idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT,";
			createSql += credentialIdColumn + " INTEGER NOT NULL,";
			createSql += pathColumn + " TEXT,";
			createSql += queryParametersColumn + " TEXT,";
			createSql += resourceIdColumn + " TEXT,";
			createSql += filePathColumn + " TEXT,";
			createSql += priorityColumn + " INTEGER NOT NULL DEFAULT(0),";
			createSql += errorCountColumn + " INTEGER NOT NULL DEFAULT(0),";
			createSql += retryCountColumn + " INTEGER NOT NULL DEFAULT(0),";
			createSql += statusColumn + " INTEGER NOT NULL DEFAULT(0),";
			createSql += persistenceColumn + " INTEGER NOT NULL DEFAULT(0),";
			createSql += queueTimeColumn + " DATETIME)";

			this.storage.execSQL(createSql);
		}
	}

	/**
	 * The message is added to memory first, and the row id returned by the insert becomes its
	 * queueId. Any runtime failure, including a zero credential id or a null streamPath, removes
	 * it from memory again and rethrows, so memory never holds a message without a row.
	 */
	int enqueue(StreamDataMessage message) {
		synchronized (lock) {
			message.timestamp = new Date();
			queue.add(message);

			try {
				ContentValues values = new ContentValues();
				if (message.sequenceNumber == 0) throw new IllegalArgumentException("DataMessage.credentialId cannot be zero");
				values.put(credentialIdColumn, message.sequenceNumber);

				if (message.streamPath == null) throw new NullPointerException("StreamDataMessage.path cannot be null");
				values.put(pathColumn, message.streamPath);
				// The path field goes into the query parameters column. streamPath is stored as the
				// path.
				values.put(queryParametersColumn, message.path);

				values.put(resourceIdColumn, message.resourceId);

				if (message.filePath != null) {
					values.put(filePathColumn, message.filePath);
				}

				values.put(priorityColumn, message.queuePriority.getValue());
				// Status is stored by ordinal, and parseMessage indexes DataMessageStatus.values()
				// with it, so reordering that enum breaks stored rows.
				values.put(statusColumn, message.status.ordinal());
				values.put(persistenceColumn, message.persistence.getValue());

				values.put(queueTimeColumn, dateFormat.format(message.timestamp));

				int id = (int) storage.insert(tableName2, values);
				message.queueId = id;

				return id;
			} catch (RuntimeException e) {
				message.timestamp = null;
				queue.remove(message);
				throw e;
			}
		}
	}
	
	/**
	 * Updates the stored counter and then the in-memory copy, if the message is still queued, so
	 * both stay equal.
	 */
	void incrementRetryCount(int messageId) {
		synchronized (lock) {
			incrementColumn(messageId, retryCountColumn);
			
			StreamDataMessage message = findQueued(messageId);
			if (message != null) message.retryCount++;
		}
	}

	@Override
	void incrementErrorCount(int messageId) {
		synchronized (lock) {
			super.incrementErrorCount(messageId);
			
			StreamDataMessage message = findQueued(messageId);
			if (message != null) message.attempts++;
		}
	}

	/**
	 * Returns the highest-priority, oldest message without removing it; ordering comes from the
	 * comparator, not from ids.
	 */
	StreamDataMessage peekHead(int messageId) {
		synchronized (lock) {
			return queue.peek();
		}
	}

	/**
	 * Searches the queued messages for the specified message using an iterator.
	 * 
	 * @param queueId the id of the message that we want to locate.
	 * @return the message object; null if the specified message was not found.
	 */
	StreamDataMessage findQueued(int queueId) {
		// Linear scan, because PriorityQueue has no lookup by field; it matches on queueId, which
		// is only set after a successful insert.
		Iterator<StreamDataMessage> iterator = queue.iterator();
		while (iterator.hasNext()) {
			StreamDataMessage message = iterator.next();
			if (message.queueId == queueId) {
				return message;
			}
		}
		return null;
	}

	protected StreamDataMessage parseMessage(Cursor cursor) {
		StreamDataMessage message = new StreamDataMessage();
		message.queueId = cursor.getInt(cursor.getColumnIndex(idColumn));
		message.sequenceNumber = cursor.getInt(cursor.getColumnIndex(credentialIdColumn));
		message.filePath = cursor.getString(cursor.getColumnIndex(filePathColumn));
		message.attempts = cursor.getInt(cursor.getColumnIndex(errorCountColumn));
		message.retryCount = cursor.getInt(cursor.getColumnIndex(retryCountColumn));
		message.streamPath = cursor.getString(cursor.getColumnIndex(pathColumn));
		
		int persistence = cursor.getInt(cursor.getColumnIndex(persistenceColumn));
		// A stored 0 is the column default, so it maps to UNTIL_DELIVERED instead of going through
		// findByValue; priority 0 likewise maps to LOWEST.
		if (persistence == 0) {
			message.persistence = Persistence.UNTIL_DELIVERED;
		} else {
			message.persistence = Persistence.findByValue(persistence);
		}

		int priority = cursor.getInt(cursor.getColumnIndex(priorityColumn));
		if (priority == 0) {
			message.queuePriority = QueuePriority.LOWEST;
		} else {
			message.queuePriority = QueuePriority.findByValue(priority);
		}

		message.path = cursor.getString(cursor.getColumnIndex(queryParametersColumn));
		message.resourceId = cursor.getString(cursor.getColumnIndex(resourceIdColumn));

		String dateString = null;
		try {
			dateString = cursor.getString(cursor.getColumnIndex(queueTimeColumn));
			// A parse failure is logged and leaves timestamp null, which the comparator treats as
			// a tie within the same priority.
			message.timestamp = dateFormat.parse(dateString);
		} catch (ParseException e) {
			String msg = String.format("Exception when parsing stream message queue time. Message id: %1$s, date string: %2$s", message.queueId, dateString);
			log.d(communication.getName(), "PF_COM", msg, e);
			message.timestamp = null;
		}

		message.status = DataMessageBase.DataMessageStatus.values()[cursor.getInt(cursor.getColumnIndex(statusColumn))];
		return message;
	}

	@Override
	void deleteAll() {
		synchronized(lock) {
			// Each polled message has its stream closed before the base class deletes the stored
			// rows.
			while (queue.size() > 0) {
				closeStream(queue.poll());
			}
			super.deleteAll();
		}
	}

	/**
	 * Removes the message from memory and from the table under lock. A failure is logged, not
	 * rethrown, and the finally block closes the stream in every case.
	 */
	void removeMessage(StreamDataMessage message) {
		try {
			synchronized(lock) {
				StreamDataMessage poll = findQueued(message.queueId);
				if (poll != null) queue.remove(poll);
				super.deleteMessage(message.queueId);
			}
		} catch (RuntimeException e) {
			String msg = String.format("Failed to delete stream message from communication queue. Resource id: %1$s, path: %2$s, id: %3$s, file path: %4$s",
				message.resourceId, message.streamPath, message.queueId, message.filePath);
			
			log.e(communication.getName(), "PF_COM", msg, e);
		} finally {
			closeStream(message);
		}
	}

	/**
	 * Close failures are logged and swallowed, so draining loops continue past a broken stream.
	 */
	void closeStream(StreamDataMessage message) {
		try {
			if (message.stream != null) {
				message.stream.close();
			}
		} catch (Exception e) {
			String msg = String.format("Failed to close stream file. Resource id: %1$s, path: %2$s, id: %3$s, file path: %4$s",
				message.resourceId, message.streamPath, message.queueId, message.filePath);
			
			log.e(communication.getName(), "PF_COM", msg, e);
		}
	}

	@Override
	void deleteConnectionSessionMessages() {
		synchronized (lock) {
			drainQueue();

			super.deleteConnectionSessionMessages();
		}
	}

	@Override
	void onReset() {
		synchronized (lock) {
			drainQueue();

			super.onReset();
		}
	}
	
	/**
	 * Polls instead of iterating so that each message leaves the queue as its stream is closed;
	 * callers must hold lock.
	 */
	void drainQueue() {
		while(queue.size() > 0) {
			closeStream(queue.poll());
		}
	}

	/**
	 * Adds every stored row for the credential to the memory queue, where the comparator orders
	 * them by priority and queue time. The cursor is closed in finally even if parsing throws.
	 */
	void loadForCredential(int credentialId) {
		synchronized (lock) {
			Cursor cursor = null;
			try {
				String selection = credentialIdColumn + "=" + credentialId;

				cursor = storage.query(false, tableName, null, selection, null, null, null, null, null);
				if (cursor.moveToFirst()) {
					do {
						StreamDataMessage message = parseMessage(cursor);
						queue.add(message);
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}
	
	@Override
	protected DataMessageBase readMessage(Cursor cursor) {
		return parseMessage(cursor);
	}
	
	@Override
	DataMessageBase findMessageById(int messageId) {
		synchronized (lock) {
			return findQueued(messageId);
		}
	}
	
	@Override
	DataMessageBase getNextMessage(int messageId) {
		return peekHead(messageId);
	}
}
