package se.velrivio.core.communication;

/**
 * Representing a data message that could be sent or was received from the server.
 */
class DataMessage extends DataMessageBase {
	
	/**
	 * Message body as JSON text, limited in length by SqlMessageStorage.
	 */
	String data;
	String requestPath;
	
	DataMessage() {}
	
	/**
	 * Creates a new data message from the supplied values.
	 * @param credentialId The id of the credential related to the message.
	 * @param data The message data as a json encoded object.
	 * @param requestArgs The path and query parameters of the message.
	 * @param status The status of the message.
	 * @param priority The priority of the message.
	 */
	DataMessage(int credentialId, String data, RequestArgs requestArgs, 
			DataMessageBase.DataMessageStatus status, SendPriority priority) {
		super(priority);
		// The credential id is kept in sequenceNumber, which is how storage reads and writes it.
		sequenceNumber = credentialId;
		this.data = data;
		this.requestPath = requestArgs.getPath();
		// requestPath holds the request path and path holds the query string.
		path = requestArgs.getQueryParameters().toQueryString();
		this.status = status;
	
		attempts = 0;
	}

	/**
	 * Creates a new data message from the supplied values.
	 * @param credentialId The id of the credential related to the message.
	 * @param data The message data as a json encoded object.
	 * @param requestArgs The path, query parameters, queue priority and persistence of the message.
	 * @param status The status of the message.
	 */
	DataMessage(int credentialId, String data, RequestArgs requestArgs, 
			DataMessageBase.DataMessageStatus status) {
		// Unlike the constructor above, the queue priority and persistence come from requestArgs.
		sequenceNumber = credentialId;
		this.data = data;
		this.requestPath = requestArgs.getPath();
		path = requestArgs.getQueryParameters().toQueryString();
		this.status = status;
	
		attempts = 0;
		queuePriority = requestArgs.getQueuePriority();
		persistence = requestArgs.getPersistence();
	}
	
	/**
	 * Describes the message by its URI and credential id.
	 */
	String describe()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("Message: ");
		// requestPath and the slash are always appended, so a null requestPath prints as "null/".
		sb.append("URI (" + requestPath + "/");
		
		if (path != null) {
			sb.append(path);
		}
		
		sb.append("), credentialId (" + sequenceNumber + ")");
		String result = sb.toString();
		
		return result;
	}



}
