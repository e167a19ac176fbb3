package se.velrivio.core.communication;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Map;

/** 
 * @hide
 * Internal interface for all CommunicationClients
 *
 */
abstract class CommunicationClient implements Closeable {

	/**
	 * Status fields below are volatile, so the getters return the latest written value without
	 * locking.
	 */
	interface ConnectionListener {
		/**
		 * Called when connection status changes.
		 * @param status the new connection status.
		 * @param notifyUi indicates whether the UI should be notified
		 */
		void onConnectionStatusChanged(ConnectionStatus status, boolean notifyUi);
	}

	interface LoginListener {
		/**
		 * Called when login status changes.
		 * @param status the new login status.
		 */
		void onLoginStatusChanged(LoginStatusDetails status);

	}

	interface MessageListener {
		/**
		 * Called when a message has been received from the server.
		 * @param topic the resource identifier
		 * @param json the message content in JSON format, usually in the form of an {@see EntityBase} object.
		 */
		void onMessage(String topic, String json);
	}
	
	interface SendProgressListener {
		/**
		 * Called when a message is sent to the server.
		 * @param messageId the id of the message to the server.
		 * @param status the send status
		 */
		void onSendStatusChanged(int messageId, SendStatus status);
	}
	
	/**
	 * Implementations may throw IOException while reading the stream.
	 */
	interface StreamDataListener {
		/**
		 * Called the stream data from the server.
		 * @param message the message that the data concerns.
		 * @param stream the stream containing data from the server.
		 * @param response the response info
		 * @throws an IOException if handling the stream creates an error.
		 */
		void onStreamDataReceived(StreamDataMessage message, InputStream stream, ResponseInfo response) throws IOException;
	}
	
	/**
	 * Receives the stream message together with its new transfer status.
	 */
	interface StreamStatusListener {
		void onStreamStatusChanged(StreamDataMessage dataMessage, StreamTransferStatus status);
	}

	protected volatile LoginStatus loginStatus;
	protected volatile ConnectionStatus connectionStatus;
	protected volatile SendStatus sendStatus;
	protected volatile StreamTransferStatus streamTransferStatus;
	protected volatile SessionInfo session;
	protected volatile int queueLength;
	protected volatile int transferCount;

	CommunicationClient() {
		// A new client starts logged out, disconnected and idle, with no session.
		loginStatus = LoginStatus.LOGGED_OUT;
		connectionStatus = ConnectionStatus.DISCONNECTED;
		sendStatus = SendStatus.IDLE;
		streamTransferStatus = StreamTransferStatus.IDLE;
	}

	/**
	 * Gets the current login status.
	 * @return the current login status.
	 */
	LoginStatus getLoginStatus() {
		return loginStatus;
	}

	/**
	 * Gets the current connection status.
	 * @return the current connection status.
	 */
	ConnectionStatus getConnectionStatus() {
		return connectionStatus;
	}

	/**
	 * Gets the current sending status.
	 * @return the current sending status.
	 */
	SendStatus getSendStatus() {
		return sendStatus;
	}
	
	/**
	 * Gets the current stream transfer status.
	 * @return the current stream transfer status.
	 */
	StreamTransferStatus getStreamTransferStatus() {
		return streamTransferStatus;
	}

	/**
	 * Gets the session token representing a logged in user. It has an expiration time before it has to be renewed.
	 * @return the session token or null if not logged in.
	 */
	String getSessionToken() {
		// The token is only returned while logged in. A session kept in another login state yields
		// null.
		return session != null && loginStatus == LoginStatus.LOGGED_IN ? session.getToken() : null;
	}

	/**
	 * The number of messages waiting to be sent.
	 * @return the number of messages waiting to be sent.
	 */
	int getQueueLength() {
		return queueLength;
	}

	/**
	 * The number of messages waiting to be sent.
	 * @return the number of messages waiting to be sent.
	 */
	int getTransferCount() {
		// This returns transferCount, a value distinct from queueLength.
		return transferCount;
	}

	abstract void addLoginListener(LoginListener listener);
	abstract void addMessageListener(MessageListener listener);
	abstract void addConnectionListener(ConnectionListener listener);
	abstract void addSendProgressListener(SendProgressListener listener);
	abstract void addStreamStatusListener(StreamStatusListener listener);
	abstract void addStreamDataListener(StreamDataListener listener);
	abstract void removeLoginListener(LoginListener listener);
	abstract void removeMessageListener(MessageListener listener);
	abstract void removeConnectionListener(ConnectionListener listener);
	abstract void removeSendProgressListener(SendProgressListener listener);
	abstract void removeStreamStatusListener(StreamStatusListener listener);
	abstract void removeStreamDataListener(StreamDataListener listener);

	abstract int countQueued();

	/**
	 * Clears all pending operations and queues. The session is left untouched including the login status.
	 */
	abstract void reset();
	
	/**
	 * Unlike the other operations, login, disconnect, sendMessage and queueStreamMessage declare
	 * the checked NotConnectedException.
	 */
	abstract void login(String username, String password, boolean store, Map<String, String> params) throws NotConnectedException;
	abstract void connect(URI url);
	abstract void disconnect(boolean message) throws NotLoggedInException, NotConnectedException;
	abstract void sendMessage(DataMessage message) throws UnsupportedEncodingException, NotConnectedException, NotLoggedInException;
	abstract void queueStreamMessage(StreamDataMessage message) throws NotConnectedException, NotLoggedInException;
	/**
	 * uploadStream declares no checked exceptions.
	 */
	abstract void uploadStream(StreamDataMessage message);
}
