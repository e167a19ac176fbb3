package se.velrivio.core.communication;

import java.io.InputStream;

/**
 * sequenceNumber carries the credential id, streamPath the request path, and path the query string.
 */
class StreamDataMessage extends DataMessageBase {
	InputStream stream;
	String filePath;
	String streamPath;
	String resourceId;
	int retryCount;
	long bytesSent;
	long totalBytes;
	
	StreamDataMessage() {
	}

	StreamDataMessage(int credentialId, String filePath, TransferRequestArgs request, DataMessageStatus status) {
		sequenceNumber = credentialId;
		this.filePath = filePath;

		streamPath = request.getPath();
		resourceId = request.getResourceId();
		path = request.getQueryParameters().toQueryString();
		this.status = status;
		queuePriority = request.getQueuePriority();
		persistence = request.getPersistence();

		// All transfer counters start at zero for a new request.
		attempts = 0;
		retryCount = 0;
		bytesSent = 0;
		totalBytes = 0;
	}

	/**
	 * Generates a string that describes this message.
	 * @return the description.
	 */
	String describe() {
		// The file path is only included when one is set.
		if (filePath == null) {
			return String.format("Resource id: %1$s, path: %2$s, message id: %3$s", resourceId, streamPath, queueId);

		} else {
			return String.format("Resource id: %1$s, path: %2$s, message id: %3$s, file path: %4$s", resourceId, streamPath, queueId, filePath);
		}
	}
}
