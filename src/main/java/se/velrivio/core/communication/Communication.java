/*
 * Coordinates an Android client's traffic with a server through a CommunicationClient transport.
 * Entities, queries and file transfers are checked, stored in persistent queues and handed to the
 * transport one at a time. The class reacts to the transport's callbacks for connection, login,
 * send progress, stream status and incoming data. initialize() reads settings, builds the
 * transport, queues, credential cache and connectivity monitor, registers the callbacks and starts
 * a monitor thread that reconnects while a connection is requested; dispose() undoes this.
 * credentialId (-1 when logged out) gates all sending. Two activity flags record whether a
 * queue-draining chain is running, so a new item goes straight to the transport only when its
 * queue was idle.
 */
package se.velrivio.core.communication;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.inject.Inject;

import org.apache.http.client.utils.URIUtils;

import se.velrivio.core.Injector;
import se.velrivio.core.licensing.LicensingBase;
import se.velrivio.core.log.LogBase;
import se.velrivio.core.log.LogItem;
import se.velrivio.core.log.LogLevel;
import se.velrivio.core.settings.SettingsBase;
import se.velrivio.core.storage.StorageBase;

/**
 * Base implementation of the {@link CommunicationBase}
 */
public class Communication extends CommunicationBase {

	/**
	 * Fallback for the HttpRequestTimeout setting, passed unchanged to HttpTransport. The stream
	 * socket default below is derived from it as 30 * 10 = 300.
	 */
	private static final int defaultHttpRequestTimeout = 30;
	private static final int defaultStreamSocketTimeout = defaultHttpRequestTimeout * 10;

	/**
	 * Signalled by the monitor thread after monitorLoop returns; stopMonitor waits on it for up to
	 * 5000 ms.
	 */
	private Object monitorExitLock = new Object();

	private Context context;
	private SettingsBase settings;
	private StorageBase storage;
	private LogBase log;
    /**
     * Built in initialize() only while null, so it is reused across dispose/initialize cycles.
     * isConnected, connect and the other transport-backed methods dereference it, so they need
     * initialize() to have run first.
     */
    private CommunicationClient transport;
	/**
	 * Cache of credentials from successful logins. login() checks it when the server cannot be
	 * reached, and LOGGED_IN handling saves to it.
	 */
	private LoginCredentials loginManager;
	private ConnectivityMonitor networkMonitor;
	private ConnectivityMonitor.ConnectivityListener networkListener;

	private CommunicationInformation communicationInformation;

	private EntityTypeRegistry typeRegistry;
	private EntitySerializer serializer;
	private List<OnLoginStatusListener> loginStatusListeners = new ArrayList<OnLoginStatusListener>();
	private List<OnConnectionStatusListener> connectionStatusListeners = new ArrayList<OnConnectionStatusListener>();

	/**
	 * Maps a request path to every listener for entities of that path. Reads and writes
	 * synchronize on the map itself, and notifyReceiveListeners holds that lock while it calls
	 * listeners.
	 */
	private Map<String, List<OnReceiveListener<EntityBase>>> receiveListeners;
	/**
	 * At most one download listener per path; addOnDownloadListener throws on a second one.
	 */
	private Map<String, OnDownloadListener> downloadListeners;
	private Map<String, OnTransferStatusListener> downloadStatusListeners;
	private Map<String, OnTransferStatusListener> uploadStatusListeners;
	/**
	 * One forwarding holder per path is given to each ProgressInputStream. Swapping the holder's
	 * delegate redirects or silences status reports from streams that already exist.
	 */
	private Map<String, ForwardingTransferStatusListener> downloadListenerHolders;
	private Map<String, ForwardingTransferStatusListener> uploadListenerHolders;

	/**
	 * Persistent queue of data messages, created in initialize(). Messages leave it only when the
	 * transport reports SENT or when they are poisoned.
	 */
	private SqlMessageStorage sendQueue;
	/**
	 * Persistent queue of upload and download requests, created in initialize(). Its head is read
	 * under streamQueueLock in sendNextStream.
	 */
	private StreamMessageQueue streamQueue;
	/**
	 * Single-thread executor that opens upload files and inserts transfer requests into
	 * streamQueue. upload and download block on its Future, and initialize() recreates it if
	 * dispose() shut it down.
	 */
	private ExecutorService executor;
	/**
	 * The callback instances are kept in fields so dispose() can remove exactly the objects that
	 * initialize() registered.
	 */
	private CommunicationClient.MessageListener receiveCallback;
	private CommunicationClient.StreamDataListener downloadCallback;
	private CommunicationClient.SendProgressListener sendStatusCallback;
	private CommunicationClient.StreamStatusListener streamStatusCallback;
	private CommunicationClient.ConnectionListener connectionStatusCallback;
	private CommunicationClient.LoginListener loginStatusCallback;

	/**
	 * Number of cached credentials kept after pruning in initialize() and after each successful
	 * login.
	 */
	private int maxCachedCredentials;

	//settings
	private URI serverUri;
	private boolean longPoll;
	private int queuePollPeriod;
	private int maxResendAttempts;
	private boolean connectAtStartup;
	private int httpRequestTimeout;
	private int streamSocketTimeout;
	private int maxIncorrectLoginAttemptsOffline;
	private int incorrectLoginAttemptsOfflineTimeoutMinutes;
	/**
	 * Held so a LOGGED_IN callback can cache them and a later CONNECTED status can log in again in
	 * the background. They are cleared on logout, on login error and after a failed offline login.
	 */
	private String username;
	private String password;

	/**
	 * Updated from the ConnectivityMonitor listener. The monitor thread reads it to decide whether
	 * trying to reconnect is worthwhile.
	 */
	private volatile boolean networkAvailable;
	/**
	 * -1 means no user is logged in. Send paths copy it into a local once, so the check and the
	 * message they build use the same value.
	 */
	private volatile int credentialId;
	/**
	 * True while a send chain is running. enqueueMessage passes a new message directly to the
	 * transport only when this is false, and sendNextQueued sets it false when the queue for the
	 * credential is empty.
	 */
	private volatile boolean sendingActive;
	/**
	 * Stream counterpart of sendingActive. It is checked and set under streamQueueLock in upload
	 * and download, and cleared under the same lock by sendNextStream.
	 */
	private volatile boolean streamSendingActive;
	private Thread monitorThread;
	/**
	 * The monitor thread waits on this between checks. Connection callbacks that ask for it, and
	 * stopMonitor, notify it to end the wait early.
	 */
	private Object monitorLock;
	private volatile boolean monitoring;
	/**
	 * Whether the monitor thread should keep calling transport.connect while disconnected.
	 * connect() sets it and disconnect() clears it.
	 */
	private volatile boolean connectRequested;
	private Object streamQueueLock;

	/**
	 * Filled in through the Injector cast of the context in initialize(), then passed to
	 * HttpTransport.
	 */
	@Inject
	LicensingBase licensing;

	/**
	 * Creates a new instance of the {@link Communication} class.
	 *
	 * @param context The context to use
	 * @param settings The settings instance to use
	 * @param storage The storage instance to use
	 * @param log The log instance to use
	 */
	public Communication(Context context, SettingsBase settings, StorageBase storage, LogBase log){
		// Only in-memory structures, locks and callbacks are built here; nothing touches the
		// transport, settings or storage until initialize().
		setUp(context, settings, storage, log);
	}

	@Override
	public boolean isConnected() {
        return (transport.getConnectionStatus() == ConnectionStatus.CONNECTED);
	}

	@Override
	public ConnectionStatus getConnectionStatus() {
        return (transport.getConnectionStatus());
	}

	@Override
	public boolean isLoggedIn() {
		// Login state is taken from credentialId, not from the transport, so an offline login that
		// found cached credentials also counts as logged in.
		return (credentialId != -1);
	}

	@Override
	public int getCredentialId() {
		return credentialId;
	}

	@Override
	public String getClientId() {
		// Reads the platform's Settings.Secure "android_id" value. initialize() also passes it to
		// HttpTransport as the client id.
		return Settings.Secure.getString(context.getContentResolver(), "android_id");
	}

	@Override
	public String getSessionGuid() {
        return transport.getSessionToken();
	}

	@Override
	public URI getServerURI() {
		return serverUri;
	}

	@Override
	public void setServerURI(URI uri) {
		// connectRequested is cleared during the change so the monitor thread does not reconnect
		// to the old URI between reset and apply. It is restored in finally. If applyServerUri
		// throws IllegalArgumentException, the exception propagates and no reconnect is made.
		boolean tempConnectRequested = connectRequested;
		try {
			connectRequested = false;
            transport.reset();

			applyServerUri(uri);
			// Persisted only after validation passed. If the write fails it is logged, while the
			// in-memory serverUri has already changed.
			settings.write(getName(), "ServerUri", serverUri.toString());
		} catch (SettingsBase.WriteException e) {
			log.write(new LogItem(getName(), LogLevel.ERROR, "PF_COM",
					"Unable to save server uri", e.getMessage(), e));
		} finally {
			connectRequested = tempConnectRequested;
		}

		if (tempConnectRequested)
			connect();
	}

	private void applyServerUri(URI uri) {
		int port = uri.getPort();
		String scheme = uri.getScheme();
		String requestPath =  uri.getPath();
		String host =  uri.getHost();

		// Scheme matching ignores case, so "HTTP" and "Https" are accepted.
		if (scheme == null
				|| !scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))
			throw new IllegalArgumentException("Illegal schema specified. Only HTTP or HTTPS is supported");

		// java.net.URI reports -1 when no port is given, so -1 is allowed while 0 and other
		// negative values are rejected.
		if (port <= 0 && port != -1)
			throw new IllegalArgumentException("Illegal port specified.");

		if (host == null || host.equals(""))
			throw new IllegalArgumentException("No host specified");

        try {
            serverUri = URIUtils.createURI(scheme, host, port, requestPath, null, null);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

	@Override
	public void dispose() {
		// The executor is shut down first so no further queueing tasks run, and the monitor is
		// stopped before the transport closes so it cannot reconnect. The callbacks are then
		// detached. The transport object is kept, and initialize() re-registers callbacks,
		// recreates the executor and restarts the monitor.
		executor.shutdownNow();
		stopMonitor();
		try {
            transport.close();
		} catch (IOException e) {
			e.printStackTrace();
			log.write(new LogItem(this.getName(), LogLevel.DEBUG, "PF_COM",
					"IOException disposing", e.getMessage(), e));
		}
		transport.removeMessageListener(receiveCallback);
		transport.removeStreamDataListener(downloadCallback);
		transport.removeSendProgressListener(sendStatusCallback);
		transport.removeStreamStatusListener(streamStatusCallback);
		transport.removeConnectionListener(connectionStatusCallback);
		transport.removeLoginListener(loginStatusCallback);
		setInitialized(false);
	} 

	@Override
	public void connect() {
		// Setting the flag lets the monitor thread retry if this attempt fails. The counter
		// increment is the same step monitorLoop takes before its own connect attempts.
		connectRequested = true;
		communicationInformation.incrementCounters();
		transport.connect(serverUri);
	}

	@Override
	public void disconnect() {
		// The flag is cleared before the reset so the monitor thread does not start a new
		// connection right after it.
		connectRequested = false;
        transport.reset();
	}

	@Override
	public void login(final String username, final String password) {
		// A value made only of whitespace is rejected as well as null or empty.
		if (username == null || username.trim().length() == 0)
			throw new IllegalArgumentException("username must contain a value");

		if (password == null || password.trim().length() == 0)
			throw new IllegalArgumentException("password must contain a value");

		// Stored before the transport call so onLoginStatusChanged can save them on LOGGED_IN and
		// onConnectionStatusChanged can reuse them after a reconnect.
		this.username = username;
		this.password = password;
        // The third argument is false here, while the automatic re-login in
        // onConnectionStatusChanged passes true; onLoginStatusChanged reloads the queues only for
        // a login that is not background.
        try {
            // A NotConnectedException here means the login was not sent to the server. It is
            // handled by checking the locally cached credentials instead.
            transport.login(username, password, false, createDeviceInfo());
        } catch (NotConnectedException notConnectedException) {

			//The login could not be sent to the server, try an offline login.
			notifyLoginListeners(new LoginStatusDetails(LoginStatus.LOGGING_IN,
					-1, false, null, false));
			// Listeners first receive LOGGING_IN with credential -1, then the offline result. The
			// returned credential id is adopted directly, so a successful offline login enables
			// queuing without any server round trip.
			LoginStatusDetails details = loginManager.checkLogin(username, password);
			credentialId = details.getCredentialId();
			// On failure the stored credentials are cleared so a later reconnect does not retry
			// them against the server.
			if (details.getStatus() == LoginStatus.LOGIN_ERROR) {
				this.username = null;
				this.password = null;
			}
			notifyLoginListeners(details);
		}
    }

	@Override
	public void logout() {
		// When the transport can disconnect, the state changes arrive later through
		// onLoginStatusChanged. If it reports not logged in or not connected, the logout is done
		// locally instead.
		try {

            transport.disconnect(false);
		} catch (NotLoggedInException e) {
			logoutLocally();
			e.printStackTrace();
		} catch (NotConnectedException e) {
			logoutLocally();
			e.printStackTrace();
		}
	}

	private void logoutLocally(){
		// LOGGING_OUT still carries the old credential id. credentialId is set to -1 before
		// LOGGED_OUT is announced, so listeners already see the logged-out state.
		notifyLoginListeners(new LoginStatusDetails(LoginStatus.LOGGING_OUT, credentialId, false, null, false));
		credentialId = -1;
		this.username = null;
		this.password = null;
		notifyLoginListeners(new LoginStatusDetails(LoginStatus.LOGGED_OUT, -1, false, null, false));
	}
 
	@Override
	public void send(EntityBase entity, RequestArgs requestArgs, SendPriority sendPriority)
			throws NotLoggedInException, MaxMessageSizeException {
		enqueueEntity(entity, requestArgs, sendPriority);
	}


	@Override
	public  void send(EntityBase entity, RequestArgs requestArgs) throws NotLoggedInException, MaxMessageSizeException {
		enqueueEntity(entity, requestArgs, null);
	}

	/**
	 * A caller chooses one of two modes. Either a SendPriority is given and requestArgs carries no
	 * Persistence or QueuePriority, or no SendPriority is given and requestArgs carries both. For
	 * example, a null priority with a null QueuePriority throws, and so does a priority combined
	 * with a set Persistence.
	 */
	private void enqueueEntity(EntityBase entity, RequestArgs requestArgs, SendPriority sendPriority) throws NotLoggedInException, MaxMessageSizeException {
		// Read once so a concurrent logout cannot make the check and the message disagree.
		int credentialId = this.credentialId;
		if (credentialId == -1)
			throw new NotLoggedInException("Must be logged in to send data.");

        if (requestArgs == null)
            throw new IllegalArgumentException("requestArgs cannot be null");

		if(sendPriority == null) {
            if (requestArgs.getPersistence() == null)
                throw new IllegalArgumentException("persistence cannot be null");

            if (requestArgs.getQueuePriority() == null)
                throw new IllegalArgumentException("QueuePriority cannot be null");
        }
        else{
            if(requestArgs.getPersistence() != null || requestArgs.getQueuePriority() != null)
                throw new IllegalArgumentException("Persistence/QueuePriority cannot be used when the SendPriority is specified.");
        }

        // The entity is serialized now, at enqueue time, so later changes to the entity object do
        // not affect the queued message.
        DataMessage message = (sendPriority == null) ?
                new DataMessage(credentialId, serializer.serialize(entity), requestArgs, DataMessageBase.DataMessageStatus.QUEUED) :
                new DataMessage(credentialId, serializer.serialize(entity), requestArgs,
                        DataMessageBase.DataMessageStatus.QUEUED, sendPriority);

		try {
			enqueueMessage(message);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// enqueueMessage has already removed the message from the queue before rethrowing, so
			// nothing stays queued when this is thrown.
			throw new UnsupportedCharsetException("UTF-8");
		} 
	}


	@Override
	public void upload(final String filePath, final TransferRequestArgs transferRequestArgs) throws NotLoggedInException, ExecutionException, InterruptedException {
		int credentialId = this.credentialId;
		if (credentialId == -1)
			throw new NotLoggedInException("Must be logged in to send data.");

        if (transferRequestArgs == null)
            throw new IllegalArgumentException("transferRequestArgs cannot be null");

        if (transferRequestArgs.getPath() == null)
            throw new IllegalArgumentException("path cannot be null");

		if (transferRequestArgs.getResourceId() == null)
			throw new IllegalArgumentException("resource id cannot be null");

		if (filePath == null)
			throw new IllegalArgumentException("filePath cannot be null");

		if (transferRequestArgs.getPersistence() == null)
			throw new IllegalArgumentException("persistence cannot be null");

		if (transferRequestArgs.getQueuePriority() == null)
			throw new IllegalArgumentException("QueuePriority cannot be null");

        final StreamDataMessage streamMessage =
				new StreamDataMessage(credentialId, filePath, transferRequestArgs, DataMessageBase.DataMessageStatus.QUEUED);


		Future<Object> queueing = executor.submit(new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				return queueUpload();
			}

			public Void queueUpload() throws IOException {
				File file = new File(filePath);
				// File.length() is 0 for a missing file, but createFileStream then fails with
				// FileNotFoundException before anything is queued.
				streamMessage.totalBytes = file.length();
				long transferRemain = streamMessage.totalBytes - streamMessage.bytesSent;
				TransferInfo info = new TransferInfo(streamMessage.streamPath, streamMessage.resourceId, streamMessage.bytesSent, transferRemain);
				// The stream is wrapped for progress reporting with the transfer info just built,
				// so upload status listeners for the path see the size from the start.
				streamMessage.stream = createFileStream(file, info);

				try
				{
					streamQueue.enqueue(streamMessage);
				}
				catch(RuntimeException runtimeException)
				{
					// The file stream is closed so a failed enqueue does not leave the handle
					// open, and the exception still surfaces through the Future.
					streamMessage.stream.close();
					throw runtimeException;
				}

				String logmessage = String.format("Upload request has been queued. %1$s", streamMessage.describe());
				log.d(getName(), "PF_COM", "Upload request queued", logmessage);

				return null;
			}
		});

		queueing.get();
		// Shares its lock with sendNextStream, so checking and setting the flag cannot interleave
		// with the queue-empty path clearing it.
		synchronized (streamQueueLock) {
			if (!streamSendingActive) {
				streamSendingActive = true;
				try {
                    transport.queueStreamMessage(streamMessage);
				}catch (NotConnectedException notConnectedException){
					String logmessage = String.format("The upload has been queued and will be transferred the next time the client connects to the server. %1$s", streamMessage.describe());
					log.d(getName(), "PF_COM", logmessage, notConnectedException);
				}
				catch (NotLoggedInException notLoggedInException){
					String logmessage = String.format("The upload has been queued and will be transferred the next time the user logs in. %1$s", streamMessage.describe());
					log.d(getName(), "PF_COM", logmessage, notLoggedInException);
				}
			}
		}
	} 
 


	@Override
	public void query(RequestArgs requestArgs, SendPriority sendPriority) throws NotLoggedInException {
		enqueueQuery(requestArgs, sendPriority);
	}

	@Override
	public void query(RequestArgs requestArgs) throws NotLoggedInException {
		enqueueQuery(requestArgs, null);
	}


	/**
	 * Applies the same SendPriority rules as enqueueEntity, but the message carries no data. A
	 * size error is logged, not thrown, so callers only see NotLoggedInException or argument
	 * errors.
	 */
	private void enqueueQuery(RequestArgs requestArgs, SendPriority sendPriority) throws NotLoggedInException {


		int credentialId = this.credentialId;
		if (credentialId == -1)
			throw new NotLoggedInException("Must be logged in to send data.");

        if (requestArgs == null)
            throw new IllegalArgumentException("requestArgs cannot be null");

        if(sendPriority == null) {
            if (requestArgs.getPersistence() == null)
                throw new IllegalArgumentException("persistence cannot be null");

            if (requestArgs.getQueuePriority() == null)
                throw new IllegalArgumentException("QueuePriority cannot be null");
        }
        else{
            if(requestArgs.getPersistence() != null || requestArgs.getQueuePriority() != null)
                throw new IllegalArgumentException("Persistence/QueuePriority cannot be used when the SendPriority is specified.");
        }

        DataMessage message = (sendPriority == null) ?
                new DataMessage(credentialId, null, requestArgs, DataMessageBase.DataMessageStatus.QUEUED) :
                new DataMessage(credentialId, null, requestArgs, DataMessageBase.DataMessageStatus.QUEUED, sendPriority);

		try {
			enqueueMessage(message);
		} catch (MaxMessageSizeException e) {
			String exceptionName = e.getClass().getSimpleName();
			log.write(new LogItem(this.getName(), LogLevel.ERROR, "PF_COM", "exceptionName", String.format("%1$s when performing query. This should not happen since a query should not contain an entity.", exceptionName), e));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace(); //this should never happen since UTF-8 should be in any JVM
			throw new UnsupportedCharsetException("UTF-8"); 
		} 
	}



    @Override
	public void download(final TransferRequestArgs transferRequestArgs) throws NotLoggedInException, ExecutionException, InterruptedException {
		int credentialId = this.credentialId;
		if (credentialId == -1)
			throw new NotLoggedInException("Must be logged in to send data.");

        if (transferRequestArgs == null)
            throw new IllegalArgumentException("transferRequestArgs cannot be null");

        if (transferRequestArgs.getPath() == null)
            throw new IllegalArgumentException("path cannot be null");

		if (transferRequestArgs.getResourceId() == null)
			throw new IllegalArgumentException("resource id cannot be null");

		if (transferRequestArgs.getPersistence() == null)
			throw new IllegalArgumentException("persistence cannot be null");

		if (transferRequestArgs.getQueuePriority() == null)
			throw new IllegalArgumentException("QueuePriority cannot be null");

        final StreamDataMessage streamMessage =
				new StreamDataMessage(credentialId, null, transferRequestArgs, DataMessageBase.DataMessageStatus.QUEUED);

		// Enqueued on the executor like uploads, so the queue is written on the same single thread
		// for both kinds of transfer.
		Future<Object> queueing = executor.submit(new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				return queueDownload();
			}

			public Void queueDownload() {
				String logmessage = String.format("Queuing download request. %1$s", streamMessage.describe());

				log.d(getName(), "PF_COM", "Queuing download request.", logmessage);
				streamQueue.enqueue(streamMessage);

				logmessage = String.format("Download request has been queued. %1$s", streamMessage.describe());
				log.d(getName(), "PF_COM", "Download request queued", logmessage);

				return null;
			}
		});

		// Blocks until the request is stored; a failure there is rethrown as ExecutionException
		// before any attempt to start the transfer.
		queueing.get();
		synchronized (streamQueueLock) {
			if (!streamSendingActive) {
				streamSendingActive = true;
				try {
                    transport.queueStreamMessage(streamMessage);
				}
				catch (NotConnectedException notConnectedException){
					String logmessage = String.format("The download has been queued and will be transferred the next time the client connects to the server. %1$s", streamMessage.describe());
					log.d(getName(), "PF_COM", logmessage, notConnectedException);
				}
				catch (NotLoggedInException notLoggedInException){
					String logmessage = String.format("The download has been queued and will be transferred the next time the user logs in. %1$s", streamMessage.describe());
					log.d(getName(), "PF_COM", logmessage, notLoggedInException);
				}
			}
		}
	} 


	@Override
	public <T extends EntityBase> void addOnReceiveListener(TypeReference<T> typeReference, OnReceiveListener<T> receiveListener) {
		addOnReceiveListener(UriHelper.javaTypeToPath(typeReference), typeReference, receiveListener);
	}

	@Override
	public <T extends EntityBase> void addOnReceiveListener(String path, TypeReference<T> typeReference, OnReceiveListener<T> receiveListener) {

        // The path-to-type entry lets dispatchReceived deserialize incoming bodies for this path.
        // The listener is then stored under an unchecked cast to the EntityBase list type.
        Type type = typeReference.getTypeToken().getType();
        typeRegistry.registerType(path, type);

		synchronized (receiveListeners) {
			if (receiveListeners.containsKey(path))
				receiveListeners.get(path).add((OnReceiveListener<EntityBase>) receiveListener);
			else {
				List<OnReceiveListener<EntityBase>> listeners = new ArrayList<OnReceiveListener<EntityBase>>();
				listeners.add((OnReceiveListener<EntityBase>) receiveListener);
				receiveListeners.put(path, listeners);
			}
		}
	} 

	@Override
	public void addOnDownloadListener(String path, OnDownloadListener receiveListener) {
		synchronized (downloadListeners) {
			if (downloadListeners.containsKey(path))
				throw new IllegalStateException("There is already a receive listener registered for the " + path + " path. There can be only one.");

			downloadListeners.put(path, receiveListener);
		}
	}

	@Override
	public <T extends EntityBase> void removeOnReceiveListener(TypeReference<T> typeReference, OnReceiveListener<T> receiveListener) {
		this.removeOnReceiveListener(UriHelper.javaTypeToPath(typeReference), receiveListener);
	}

	@Override
	public <T extends EntityBase> void removeOnReceiveListener(String relativeUri, OnReceiveListener<T> receiveListener) {
		// Removing from a path that was never registered does nothing. A list emptied by removals
		// stays in the map.
		synchronized (receiveListeners) {
			if (receiveListeners.containsKey(relativeUri))
				receiveListeners.get(relativeUri).remove(receiveListener);
		}
	} 

	@Override
	public void removeOnDownloadListener(String path) {
		synchronized (downloadListeners) {
			downloadListeners.remove(path);
		}
	}

	@Override
	public void addOnLoginStatusListener(OnLoginStatusListener loginStatusListener) {
		// Lists allow duplicates, so adding the same listener twice makes it receive each status
		// twice.
		synchronized (loginStatusListeners) {
			loginStatusListeners.add(loginStatusListener);
		}
	} 

	@Override
	public void removeOnLoginStatusListener(OnLoginStatusListener listener) {
		synchronized (loginStatusListeners) {
			loginStatusListeners.remove(listener);
		}
	}

	@Override
	public void addOnConnectionStatusListener(OnConnectionStatusListener listener) {
		synchronized (connectionStatusListeners) {
			connectionStatusListeners.add(listener);
		}
	}

	@Override
	public void removeOnConnectionStatusListener(OnConnectionStatusListener listener) {
		synchronized (connectionStatusListeners) {
			connectionStatusListeners.remove(listener);
		}
	}



	@Override
	public void addOnDownloadStatusListener(String path, OnTransferStatusListener downloadStatusListener) {
		synchronized (downloadStatusListeners) {
			if (downloadStatusListeners.containsKey(path))
				throw new IllegalStateException(
						"There is already a download status listener registered for the " + path + " path. There can be only one.");

			downloadStatusListeners.put(path, downloadStatusListener);

			ForwardingTransferStatusListener currentListener = downloadListenerHolders.get(path);
			//If downloadListenerHolders already has a holder for the path we update its delegate...
			if (currentListener != null)
				currentListener.delegate = downloadStatusListener;
		}
	} 

	@Override
	public void addOnUploadStatusListener(String path, OnTransferStatusListener uploadStatusListener) {
		synchronized (uploadStatusListeners) {
			if (uploadStatusListeners.containsKey(path))
				throw new IllegalStateException(
						"There is already an upload status listener registered for the " + path + " path. There can be only one.");

			uploadStatusListeners.put(path, uploadStatusListener);

			ForwardingTransferStatusListener currentListener = uploadListenerHolders.get(path);
			//If uploadListenerHolders already has a holder for the path we update its delegate...
			if (currentListener != null)
				currentListener.delegate = uploadStatusListener;

		}
	} 

	@Override
	public void removeOnDownloadStatusListener(String path) {
		synchronized (downloadStatusListeners) {
			downloadStatusListeners.remove(path);

			ForwardingTransferStatusListener currentListener = downloadListenerHolders.get(path);
			//Clear the delegate of an existing holder for the path
			if (currentListener != null)
				currentListener.delegate = null;

		}
	}

	@Override
	public void removeOnUploadStatusListener(String path) {
		synchronized (uploadStatusListeners) {
			uploadStatusListeners.remove(path);

			ForwardingTransferStatusListener currentListener = uploadListenerHolders.get(path);
			//Clear the delegate of an existing holder for the path
			if (currentListener != null)
				currentListener.delegate = null;

		}
	}

	@Override
	public EntitySerializer getSerializer() {
		return serializer;
	}

	@Override
	public CommunicationInformation getCommunicationInformation() {
		return communicationInformation;
	}

	@Override
	public void initialize() throws SettingsBase.ReadException, SettingsBase.WriteException, IllegalStateException, IllegalAccessException {
		readSettings();

        if(transport == null){
            ((Injector)context).inject(this);

            // Long polling uses the constructor without a poll period; otherwise the
            // QueuePollPeriod setting is passed on.
            if (longPoll)
                transport = new HttpTransport(context, this, licensing, log, getClientId(), httpRequestTimeout,
                        streamSocketTimeout, serializer);
            else
                transport = new HttpTransport(context, this, licensing, log, getClientId(), httpRequestTimeout,
                        streamSocketTimeout, serializer, queuePollPeriod);
        }

        transport.addMessageListener(receiveCallback);
        transport.addStreamDataListener(downloadCallback);
        transport.addSendProgressListener(sendStatusCallback);
        transport.addStreamStatusListener(streamStatusCallback);
		transport.addConnectionListener(connectionStatusCallback);
		transport.addLoginListener(loginStatusCallback);

		//Setup sendQueue
		sendQueue = new SqlMessageStorage(storage, this, log, getMaxMessageSize());
		// Both queues get the same clean-up and reset calls that a foreground LOGGED_IN makes, so
		// no state from an earlier run is reused at startup.
		sendQueue.deleteConnectionSessionMessages();
		sendQueue.onReset();

		streamQueue = new StreamMessageQueue(storage, this, log);
		streamQueue.deleteConnectionSessionMessages();
		streamQueue.onReset();

		//Setup loginManager
		loginManager = new LoginCredentials(context, storage, maxIncorrectLoginAttemptsOffline, incorrectLoginAttemptsOfflineTimeoutMinutes);
		// Keeps at most MaxCachedCredentials cached logins, using the same pruning call that
		// follows each successful login.
		loginManager.deleteOldestLogins(maxCachedCredentials);

		networkMonitor = new ConnectivityMonitor(context, log);
		// The initial network state is read before the listener is attached; later changes arrive
		// through networkListener.
		networkAvailable = networkMonitor.isConnected();
		networkMonitor.getListeners().add(networkListener);

		// Counts are taken from the persistent queues for the given credential on each call, not
		// cached.
		communicationInformation = new CommunicationInformation() {

			@Override
			public int getNumberOfQueueMessages(int credentialId) {
				return sendQueue.countByCredentialId(credentialId);
			}

			@Override
			public int getNumberOfQueueTransferMessages(int credentialId) {
				return streamQueue.countByCredentialId(credentialId);
			}
		};

		if (executor.isShutdown())
			executor = Executors.newSingleThreadExecutor();

		startMonitor();

		if (connectAtStartup)
			connect();

		setInitialized(true);
	}

	/**
	 * Uses the telephony device id and falls back to the Wi-Fi connection's MAC address when that
	 * is null or empty. Any exception is only printed, so the result may be null, and
	 * createDeviceInfo then sends a null HardwareId.
	 */
	private String getDeviceId() {
		String deviceId = null;
		try {
			TelephonyManager manager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
			deviceId = manager.getDeviceId();

			//if there is no phone, check for some other identification to use:
			if (deviceId == null || deviceId.length() == 0) {
				WifiManager wifiManager = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
				deviceId = wifiManager.getConnectionInfo().getMacAddress();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return deviceId;
	}


	/**
	 * When the stored URI does not parse or validate, the error is logged, the default is written
	 * back to settings and used. Other settings fall back to the literal defaults given in each
	 * read.
	 */
	private void readSettings() throws SettingsBase.ReadException, SettingsBase.WriteException {
		//SERVER URI
		try {
			String rawUri = settings.read(getName(), "ServerUri", "http://127.0.0.1:8081/", true);
			applyServerUri(URI.create(rawUri));
		} catch (Exception e) {
			log.write(new LogItem(getName(), LogLevel.ERROR, "PF_COM", "Invalid server uri", e.getMessage(), e));
			settings.write(getName(), "ServerUri", "http://127.0.0.1:8081/");
			serverUri = URI.create("http://127.0.0.1:8081/");
		}

		//Transport polling
		longPoll = settings.read(getName(), "LongPoll", false, true);
		// When long polling is on, queuePollPeriod stays 0; it is unused then because initialize()
		// picks the constructor without it.
		if(!longPoll)
			queuePollPeriod = settings.read(getName(), "QueuePollPeriod", 60, true);

		maxResendAttempts = settings.read(getName(), "MaxResendAttempts", 3, true);

		maxCachedCredentials = settings.read(getName(), "MaxCachedCredentials", 2, true);

		//Auto-connect
		connectAtStartup =  settings.read(getName(), "ConnectAtStartup", true, true);

		httpRequestTimeout = settings.read(getName(), "HttpRequestTimeout", defaultHttpRequestTimeout, true);

		streamSocketTimeout = settings.read(getName(), "StreamSocketTimeout", defaultStreamSocketTimeout, true);

		maxIncorrectLoginAttemptsOffline = settings.read(getName(), "MaxIncorrectLoginAttemptsOffline", 2, true);

		incorrectLoginAttemptsOfflineTimeoutMinutes  = settings.read(getName(),"IncorrectLoginAttemptsOfflineTimeoutInMinutes", 30, true);
	}

	/**
	 * Chooses each wait from the latest transport status. The first wait is 15000 ms. CONNECTED,
	 * no network, or no connection requested give 2000 ms, and CONNECTING keeps the previous wait.
	 * A requested reconnect waits count * 2000 ms, where the count is the one CONNECTED resets to
	 * 0. With a count of 3 that is 6000 ms; above 120000 / 2000 = 60 the wait is capped at 120000
	 * ms.
	 */
	private void monitorLoop() {
		ConnectionStatus status;
		long timeLastLog = System.currentTimeMillis();
		int defaultSleepTimeMax = 15000; //initial wait before the first check
		int specialWaitMs = defaultSleepTimeMax;
		int CONNECT_RETRY_PERIOD = 2000; //basic period for connection retry
		int MAX_WAIT_PERIOD = 120000; //max interval between connection retries
		int QUEUED_LIMIT_THRESHOLD = MAX_WAIT_PERIOD / CONNECT_RETRY_PERIOD; //above this retry count the max wait period is used
		int CHECK_CHANGE_INERVAL = 60000; //(1min) time period between periodic log writing


		int queuedCount;

		while (monitoring) {
			// Logs a status summary when more than 60000 ms have passed since the last one,
			// checked once per loop pass, so the gap can exceed a minute by up to one wait.
			if ((System.currentTimeMillis() - timeLastLog) > CHECK_CHANGE_INERVAL) {
				String connectionStatusString = String.valueOf(transport.getConnectionStatus());
				String loginStatusString = String.valueOf(transport.getLoginStatus());
				String sendStatusString = String.valueOf(transport.getSendStatus());
				queuedCount = transport.countQueued();
				String message = "Connection: " + connectionStatusString + ", LoginStatus: " + loginStatusString + ", SendStatus: " + sendStatusString + ", Waiting send operations: " + queuedCount;
				log.write(new LogItem(getName(), LogLevel.DEBUG, "PF_COM", "Communication status", message));
				timeLastLog = System.currentTimeMillis();
			}

			synchronized (monitorLock) {
				try {
					// Ends early when a connection callback or stopMonitor notifies monitorLock.
					// An interrupt is printed and the loop continues while monitoring is true.
					monitorLock.wait(specialWaitMs);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			status = transport.getConnectionStatus();

			if(status == ConnectionStatus.CONNECTED){
				specialWaitMs = CONNECT_RETRY_PERIOD;
			}
			else if(!networkAvailable){
				specialWaitMs = CONNECT_RETRY_PERIOD;
			}
			else if(status == ConnectionStatus.CONNECTING){
				//Do nothing
			}
			else if(connectRequested){
                transport.connect(serverUri);

				communicationInformation.incrementCounters();

				if (communicationInformation.getQueuedTransferCount() > QUEUED_LIMIT_THRESHOLD) {
					specialWaitMs = MAX_WAIT_PERIOD;
				} else {
					specialWaitMs = communicationInformation.getQueuedTransferCount() * CONNECT_RETRY_PERIOD;
				}
			}
			else{
				specialWaitMs = CONNECT_RETRY_PERIOD;
			}
		}
	}

	/**
	 * Does nothing if the thread is still alive, so repeated initialize() calls do not start a
	 * second monitor.
	 */
	private void startMonitor() {
		if (monitorThread != null && monitorThread.isAlive())
			return;

		monitoring = true;

		monitorThread = new Thread(new Runnable() {

			@Override
			public void run() {
				monitorLoop();
				// Lets stopMonitor stop waiting as soon as the loop has exited.
				synchronized (monitorExitLock) {
					monitorExitLock.notifyAll();
				}
			}
		}, "CommunicationMonitor");

		monitorThread.start();
	}

	/**
	 * Clears the flag and wakes the thread out of its wait so it sees the flag at once. It then
	 * waits up to 5000 ms for the exit signal and drops the thread reference either way.
	 */
	private void stopMonitor() {
		if (monitorThread == null || !monitorThread.isAlive())
			return;

		monitoring = false;
		synchronized (monitorLock) {
			monitorLock.notify();
		}

		synchronized (monitorExitLock) {
			try {
                monitorExitLock.wait(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		monitorThread = null;
	} 

	/**
	 * Keeps credentialId and the stored credentials in step with the transport's login state
	 * before telling listeners. On LOGGED_IN both sending flags are set and the credentials
	 * cached. For a foreground login the queues are reloaded before sending resumes. LOGIN_ERROR
	 * and LOGGED_OUT reset credentialId to -1.
	 */
	private void onLoginStatusChanged(LoginStatusDetails loginStatusDetails) {

		//Sets the credential id based on the login status.
		LoginStatus status = loginStatusDetails.getStatus();

		log.write(new LogItem(getName(), LogLevel.DEBUG, "PF_COM", "LoginStatus", status.toString()));

		switch (status) {
			case LOGIN_ERROR:
				credentialId = -1;
				username = null;
				password = null;
				notifyLoginListeners(loginStatusDetails);
				break;
			case LOGGED_IN:
				sendingActive = true;
				streamSendingActive = true;

				//Update login manager with successful login.
				loginManager.saveCredentials(username, password, loginStatusDetails.getCredentialId());
				loginManager.deleteOldestLogins(maxCachedCredentials);

				if(!loginStatusDetails.isBackground()) {
					sendQueue.deleteConnectionSessionMessages();
					sendQueue.onReset();

					streamQueue.onReset();
					streamQueue.deleteConnectionSessionMessages();
					streamQueue.loadForCredential(loginStatusDetails.getCredentialId());
				}
				// Set before sendNextQueued and sendNextStream, which read credentialId to pick
				// messages for this user.
				credentialId = loginStatusDetails.getCredentialId();
				sendNextQueued();

				// sendNextStream runs on a new thread, so opening files and fetching the next
				// transfer happen off the thread that delivered this callback.
				Thread startUploadThread = new Thread(new Runnable() {
					@Override
					public void run() {
						sendNextStream();
					}
				});
				startUploadThread.setName("On login send next stream message thread");
				startUploadThread.start();

				notifyLoginListeners(loginStatusDetails);

				break;
			case LOGGING_IN:
			case LOGGING_OUT:
				notifyLoginListeners(loginStatusDetails);
				break;
			case LOGGED_OUT:
				credentialId = -1;
				username = null;
				password = null;
				notifyLoginListeners(loginStatusDetails);
				break;
			default:
				break;
		}
	}

	/**
	 * On CONNECTED, the reconnect counter is reset, session messages are dropped and the stream
	 * queue reloaded for a logged-in user. If credentials are held, a background login is sent,
	 * and a NotConnectedException from it is ignored. Every status is forwarded to listeners, and
	 * monitorLock is notified only when the transport asks for it.
	 */
	private void onConnectionStatusChanged(ConnectionStatus connectionStatus, boolean notifyMonitorThread) {
		log.write(new LogItem(getName(), LogLevel.DEBUG, "PF_COM", "ConnectionStatus", connectionStatus.toString()));
		switch (connectionStatus) {
			case CONNECTED:
				communicationInformation.setQueuedTransferCount(0);
				sendQueue.deleteConnectionSessionMessages();
				streamQueue.deleteConnectionSessionMessages();
				int credentialId = getCredentialId();
				if(credentialId != -1)
					streamQueue.loadForCredential(credentialId);

				if (username != null && password != null)
					try {
                        transport.login(username, password, true, createDeviceInfo());
					} catch (NotConnectedException notConnectedException) {
					}
				break;
			default:
				break;
		}

		notifyConnectionListeners(connectionStatus);

		if (notifyMonitorThread) {
			synchronized (monitorLock) {
				monitorLock.notify();
			}
		}
	}

	/**
	 * Sent with each login: the device id from getDeviceId and the platform's Build.MODEL.
	 */
	private HashMap<String, String> createDeviceInfo() {
		HashMap<String, String> deviceInfo = new HashMap<String, String>();
		deviceInfo.put("HardwareId", getDeviceId());
		deviceInfo.put("HardwareTag", Build.MODEL);
		return deviceInfo;
	}

	/**
	 * The registered type for the path decides how the body is deserialized. Paths without a type,
	 * and bodies that fail to deserialize, are only logged at DEBUG, so nothing reaches listeners
	 * in those cases.
	 */
	private void dispatchReceived(String requestPath, String responseBody) {
		try {
			Type type = typeRegistry.getType(requestPath);
			if(type != null) {
				EntityBase entity = (EntityBase) serializer.deserialize(responseBody, type);
				notifyReceiveListeners(requestPath, entity);
			}
			else{
				log.write(new LogItem(getName(), LogLevel.DEBUG, "PF_COM", "No listeners for " + requestPath, "There were no listeners registered for " + requestPath));
			}
		} catch (SerializationException e) {
			log.write(new LogItem(getName(), LogLevel.DEBUG, "PF_COM", "DeserializationException",
					"Could not deserialize entity from " + requestPath, e));
		}
	}

	/**
	 * Called from the transport's stream data callback; an IOException from delivery is passed
	 * back to the transport.
	 */
	private void onDownloadData(StreamDataMessage queuedMessage, InputStream stream, ResponseInfo status) throws IOException {
		deliverDownload(queuedMessage, stream, status);
	}

	/**
	 * Negative message ids are ignored. SEND_FAILED_WITH_ERROR only records the failure,
	 * POISONED_MESSAGE and SENT remove the message, and IDLE moves on to the next queued message.
	 * That IDLE step is what keeps the send chain running.
	 */
	private void onSendStatus(int messageId, SendStatus statusCode) {
		if (messageId >= 0) {
			log.write(new LogItem(getName(), LogLevel.DEBUG, "PF_COM", "SendStatus", String.format("%1$s, messageId: %2$s.", statusCode, messageId)));
			switch (statusCode) {
				case SEND_FAILED_WITH_ERROR:
					//Increment error count and try to resend
					sendQueue.incrementErrorCount(messageId);
					log.write(new LogItem(getName(), LogLevel.DEBUG, "PF_COM", "Send failed with error",
							"Sending message failed with error. Client will try to resend the message."));
					break;
				case POISONED_MESSAGE:
					poisonMessage(messageId, "Status from Transport");
					break;
				case SENT:
					sendQueue.removeMessage(messageId);
					break;
				case IDLE:
					sendNextQueued();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * TRANSFER_DONE and POISONED_TRANSFER remove the request and notify its status listener. Only
	 * IDLE and POISONED_TRANSFER continue with the next transfer.
	 */
	private void onStreamTransferStatus(StreamDataMessage queuedMessage, StreamTransferStatus status) {
		String logmsg = String.format("%1$s, messageId: %2$s.", status, queuedMessage.queueId);
		log.d(getName(), "PF_COM", "SendStreamStatus", logmsg);

		switch (status) {
			case TRANSFER_FAILED_UPDATE_RETRY_COUNT:
				streamQueue.incrementRetryCount(queuedMessage.queueId);
				break;
			case TRANSFER_FAILED_WITH_ERROR:
				onStreamTransferFailed(queuedMessage);
				break;
			case POISONED_TRANSFER:
				poisonStreamMessage(queuedMessage, "Status from transport: " + status);
				sendNextStream();
				break;
			case TRANSFER_DONE:
				streamQueue.removeMessage(queuedMessage);
				notifyTransferStatus(TransferStatus.TRANSFER_COMPLETED, queuedMessage);
				break;
			case IDLE:
				sendNextStream();
				break;
			default:
				break;
		}
	}

	/**
	 * Only records the failure and logs it. sendStreamMessage poisons the request once its
	 * attempts exceed maxResendAttempts.
	 */
	private void onStreamTransferFailed(StreamDataMessage queuedMessage) {
		streamQueue.incrementErrorCount(queuedMessage.queueId);
		String logmessage = String.format("Sending stream message failed with error. The client will try to resend the stream message until the maximum number of resend attempts have been made (%1$s).", maxResendAttempts);
		log.w(getName(), "PF_COM", "Send stream failed with error", logmessage);
	}

	/**
	 * If the message is not in the queue, describe() throws NullPointerException, which is caught.
	 * The log entry is then written without a payload. The message id is removed from the queue in
	 * both cases.
	 */
	private void poisonMessage(int messageId, String reason) {
		String description;
		String payload = null;
		LogLevel level = LogLevel.ERROR;
		try {
			DataMessage dataMessage = sendQueue.queryMessageById(messageId);
			description = String.format("Message with id %1$s was poisoned and will not be sent again. Reason: %2$s. %3$s", messageId, reason, dataMessage.describe());
			payload = dataMessage.data;
		} catch (NullPointerException e) {
			e.printStackTrace();
			description = String.format("Message with id %1$s was poisoned and will not be sent again. Reason: %2$s. The actual message could not be logged since it was not found in the communication queue.", messageId, reason);
		}
		log.write(new LogItem(getName(), level, "PF_COM", "Poisoned message", description, payload));
		sendQueue.removeMessage(messageId);
	}

	/**
	 * The request is removed from the queue before listeners hear POISONED, so a listener that
	 * checks queue counts already sees it gone.
	 */
	private void poisonStreamMessage(StreamDataMessage queuedMessage, String reason) {
		streamQueue.removeMessage(queuedMessage);
		String logmsg = String.format("Stream message was poisoned and will not be sent again. Reason: %1$s. %2$s", reason, queuedMessage.describe());
		log.e(getName(), "PF_COM", "Poisoned stream message", logmsg);
		notifyTransferStatus(TransferStatus.POISONED, queuedMessage);
	}

	/**Sends the next queued message of the current credential.
	 * Messages are removed from the queue once they are successfully sent to the server*/
	private void sendNextQueued() {
		DataMessage nextQueued = null;

		// Does nothing unless the transport reports LOGGED_IN. A message is sent while its
		// attempts are at most maxResendAttempts. With the default of 3, attempts 3 is sent, while
		// attempts 4 is poisoned and the next message is tried at once. An empty queue clears
		// sendingActive so the next enqueueMessage starts a new chain.
		try {
			if(transport.getLoginStatus() == LoginStatus.LOGGED_IN) {
				nextQueued = sendQueue.getNextMessageByCredentialId(credentialId);

				// Same lock as enqueueMessage, so a message sent directly there and one sent here
				// cannot be handed to the transport together.
				synchronized (transport) {
					if (nextQueued == null) {
						sendingActive = false;
						log.write(new LogItem(getName(), LogLevel.DEBUG, "PF_COM", "Communication queue empty", "The communication queue is empty"));
					} else {
						if (nextQueued.attempts <= maxResendAttempts) {
                            transport.sendMessage(nextQueued);
						} else if (nextQueued.attempts > maxResendAttempts) {
							poisonMessage(nextQueued.queueId, String.format("Message reached maximum send attempts (%1$s)", maxResendAttempts));
							sendNextQueued();
						}
					}
				}
			}
		} catch (CommunicationStateException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace(); //this should never happen since UTF-8 should be in any JVM
			// The message that could not be encoded is poisoned and the chain continues with the
			// next one.
			poisonMessage(nextQueued.queueId, "UnsupportedEncodingException occurred when trying to send queued message. This should not happed since UTF-8 should be part of all java VMs.");
			sendNextQueued();
		} catch (NotConnectedException notConnectedException) {
			notConnectedException.printStackTrace();
		} catch (NotLoggedInException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing unless the transport reports LOGGED_IN. The head is only peeked, not removed;
	 * it leaves the queue on TRANSFER_DONE or when poisoned. An empty queue clears
	 * streamSendingActive under the lock that upload and download use.
	 */
	private void sendNextStream() {
		if(transport.getLoginStatus() == LoginStatus.LOGGED_IN) {
			StreamDataMessage nextStream = null;
			try {
				synchronized (streamQueueLock) {
					nextStream = streamQueue.peekHead(credentialId);

					if (nextStream == null) {
						streamSendingActive = false;
						log.d(getName(), "PF_COM", "Stream communication queue empty", "The stream communication queue is empty");
						return;
					}
				}


				// Uploads reopen the file on every attempt, closing any earlier stream first and
				// refreshing totalBytes. Downloads have no file path and keep a null stream.
				if (nextStream.filePath != null) {
					if (nextStream.stream != null) {
						try {
							log.d(getName(), "PF_COM", "Preparing new upload message", "Preparing new upload message, closing the existing stream.");
							nextStream.stream.close();
						} catch (IOException e) {
							log.d(getName(), "PF_COM", "Error when preparing new upload message, failed to close the existing stream.", e);
						}
					}

					File file = new File(nextStream.filePath);
					nextStream.totalBytes = file.length();
					nextStream.stream = new FileInputStream(file);
				}

			} catch (FileNotFoundException e) {
				// A missing upload file poisons the request and processing moves on. A
				// RuntimeException instead returns with streamSendingActive still set.
				log.e(getName(), "PF_COM", "File not found when reading upload message from storage.", e);
				poisonStreamMessage(nextStream, "Upload message file not found.");
				sendNextStream(); //continue sending
				return;
			} catch (RuntimeException e) {
				log.e(getName(), "PF_COM", "Runtime exception when reading stream message from queue.", e);
				return;
			}

			sendStreamMessage(nextStream);
		}
	}

	/**
	 * Past maxResendAttempts, the stream is closed, the request poisoned and the next one tried. A
	 * download being retried takes its resume offset from the path's download listener. An upload
	 * is wrapped for progress and skipped forward to bytesSent. For example, totalBytes 1000 and
	 * bytesSent 400 report 600 remaining.
	 */
	private void sendStreamMessage(StreamDataMessage nextStream) {
		if (nextStream.attempts <= maxResendAttempts) {
			if (nextStream.retryCount > 0){

				if(nextStream.stream == null){
					nextStream.bytesSent = getResumeStartPos(nextStream.streamPath, nextStream.resourceId);
				}
			}

			long transferRemain = -1;
			if (nextStream.stream != null) {
				// A totalBytes of -1 means the size is unknown, so the remaining count is reported
				// as -1 too.
				if (nextStream.totalBytes != -1)
					transferRemain = nextStream.totalBytes - nextStream.bytesSent;

				TransferInfo info = new TransferInfo(nextStream.streamPath, nextStream.resourceId, nextStream.bytesSent,
						transferRemain);

				ProgressInputStream transferStream = createUploadStream(nextStream.stream, info);
				nextStream.stream = transferStream;

				// Only a partly sent upload needs a skip; for a new upload bytesSent is 0 and the
				// wrapper already holds the right start info.
				if (nextStream.bytesSent > 0) {
					boolean skipSuccess = resumeUploadPosition(nextStream);

					if (skipSuccess) {
						//Set start position of upload input stream.
						transferRemain = nextStream.totalBytes - nextStream.bytesSent;
						TransferInfo startInfo = new TransferInfo(nextStream.streamPath, nextStream.resourceId,
								nextStream.bytesSent, transferRemain);

						// resumeUploadPosition may have lowered bytesSent, so the start info is
						// rebuilt. If skip returned 300 instead of 400, bytesSent becomes 300 and
						// 700 remain.
						transferStream.setTransferInfo(startInfo);
					}
					else {
						//The stream can no longer be used to upload.
						onStreamTransferFailed(nextStream);
						sendNextStream();
						return;
					}
				}
			}

			try {
                // Not connected or not logged in leaves the request at the queue head, where a
                // later LOGGED_IN status picks it up again.
                transport.queueStreamMessage(nextStream);
			} catch (NotConnectedException notConnectedException) {
				log.d(getName(), "PF_COM", "Failed to send stream transfer message from queue, queue processing will resume the next time the client connects to the server.", notConnectedException);
			} catch (NotLoggedInException notLoggedInException) {
				log.d(getName(), "PF_COM", "Failed to send stream transfer message from queue, queue processing will resume the next time the user logs in.", notLoggedInException);
			}
		} else {
			if (nextStream.stream != null) {
				try {
					nextStream.stream.close();
				} catch (IOException e) {
					log.d(getName(), "PF_COM", "Failed to close the stream of a stream transfer message that reached maximum send attempts.", e);
				}
			}
			poisonStreamMessage(nextStream, String.format("Stream transfer message reached maximum send attempts (%1$s)", maxResendAttempts));
			sendNextStream();
		}
	}

	/**
	 * Returns false after closing the stream when skipping throws IOException, so the caller does
	 * not send from an unusable stream.
	 */
	private boolean resumeUploadPosition(StreamDataMessage transfer) {
		try {
			skipToStreamPosition(transfer);
		} catch (IOException e1) {
			String logmsg = String.format("Resume stream upload failed while skipping to the correct start position in the stream. %1$s", transfer.describe());
			log.e(getName(), "PF_TRAN", logmsg, e1);
			try {
				transfer.stream.close();
			} catch (IOException e2) {
				log.e(getName(), "PF_TRAN", "Failed to close input stream after skipping failed.", e2);
			}
			return false;
		}
		return true;
	}

	/**
	 * InputStream.skip may skip fewer bytes than asked. In that case the real count becomes the
	 * new bytesSent, so the upload resumes from where the stream actually is.
	 */
	private void skipToStreamPosition(StreamDataMessage nextQueued) throws IOException {
		long skipped = nextQueued.stream.skip(nextQueued.bytesSent);

		if (skipped < nextQueued.bytesSent) {
			String message = String.format(
					"Tried to skip to stream pos: %1$s but skip method returned: %2$s. The skip method return value will be used as the new starting position. %3$s",
					nextQueued.bytesSent, skipped, nextQueued.describe());

			log.d(getName(), "PF_TRAN", "Resume upload: transfer start position set to skip return value", message);


			nextQueued.bytesSent = skipped;
		}
	}

	private ProgressInputStream createFileStream(File tempFile, TransferInfo info) throws FileNotFoundException {
		return createUploadStream(new FileInputStream(tempFile), info);
	}

	/**
	 * Download progress goes to the download status listener and holder maps.
	 */
	private ProgressInputStream createDownloadStream(InputStream stream, TransferInfo transfer) {
		return createProgressStream(stream, transfer, downloadStatusListeners, downloadListenerHolders);
	}

	/**
	 * Upload progress goes to the upload status listener and holder maps.
	 */
	private ProgressInputStream createUploadStream(InputStream stream, TransferInfo transfer) {
		return createProgressStream(stream, transfer, uploadStatusListeners, uploadListenerHolders);
	}

	/**
	 * There is one holder per path, created on first use and reused afterwards. Its delegate is
	 * refreshed to whatever status listener is registered now, which may be null. Both maps are
	 * guarded by the status listener map, as in the add and remove methods.
	 */
	private ProgressInputStream createProgressStream(InputStream stream, TransferInfo transfer,
			Map<String, OnTransferStatusListener> statusListeners,
			Map<String, ForwardingTransferStatusListener> listenerHolders) {
		ForwardingTransferStatusListener currentListener;
		synchronized (statusListeners) {
			currentListener = listenerHolders.get(transfer.getPath());
			if (currentListener == null) {
				currentListener = new ForwardingTransferStatusListener();
				listenerHolders.put(transfer.getPath(), currentListener);
			}

			currentListener.delegate = statusListeners.get(transfer.getPath());
		}

		// The stream receives the holder rather than the listener, so later add or remove calls
		// for the path still change where its progress goes.
		return new ProgressInputStream(stream, currentListener, transfer, this, log);
	}

	/**
	 * Only in-memory state is prepared here. Both sending flags start true, so anything queued
	 * before login stays in the queue until LOGGED_IN calls sendNextQueued and sendNextStream.
	 * credentialId starts at -1, so sends throw NotLoggedInException until then.
	 */
	private void setUp(Context context, SettingsBase settings,
					   StorageBase storage, LogBase log) {
		this.context = context;
		this.settings = settings;
		this.storage = storage;
		this.log = log;
		typeRegistry = new EntityTypeRegistry();
		this.serializer = new GsonSerializer();

		//direct entity listeners
		this.receiveListeners = new HashMap<String, List<OnReceiveListener<EntityBase>>>();
		this.downloadListeners = new HashMap<String, OnDownloadListener>();
		this.downloadStatusListeners = new HashMap<String, OnTransferStatusListener>();
		this.uploadStatusListeners = new HashMap<String, OnTransferStatusListener>();
		this.downloadListenerHolders = new HashMap<String, ForwardingTransferStatusListener>();
		this.uploadListenerHolders = new HashMap<String, ForwardingTransferStatusListener>();

		this.monitorLock = new Object();
		this.streamQueueLock = new Object();
		executor = Executors.newSingleThreadExecutor();
		monitoring = true;
		credentialId = -1;
		sendingActive = true;
		streamSendingActive = true;
		connectRequested = false;

		// Each transport callback only forwards to a private handler of this instance.
		receiveCallback = new CommunicationClient.MessageListener() {

			@Override
			public void onMessage(String requestPath, String responseBody) {
				dispatchReceived(requestPath, responseBody);
			}
		};
		downloadCallback = new CommunicationClient.StreamDataListener() {
			@Override
			public void onStreamDataReceived(StreamDataMessage queuedMessage, InputStream stream, ResponseInfo status) throws IOException {
				onDownloadData(queuedMessage, stream, status);
			}
		};

		sendStatusCallback = new CommunicationClient.SendProgressListener() {
			@Override
			public void onSendStatusChanged(int messageId, SendStatus statusCode) {
				onSendStatus(messageId, statusCode);
			}
		};

		streamStatusCallback = new CommunicationClient.StreamStatusListener() {
			@Override
			public void onStreamStatusChanged(StreamDataMessage queuedMessage, StreamTransferStatus status) {
				onStreamTransferStatus(queuedMessage, status);
			}
		};

		connectionStatusCallback = new CommunicationClient.ConnectionListener() {
			@Override
			public void onConnectionStatusChanged(ConnectionStatus connectionStatus, boolean notifyMonitorThread) {
				Communication.this.onConnectionStatusChanged(connectionStatus, notifyMonitorThread);
			}
		};

		loginStatusCallback = new CommunicationClient.LoginListener() {

			@Override
			public void onLoginStatusChanged(LoginStatusDetails loginStatusDetails) {
                Communication.this.onLoginStatusChanged(loginStatusDetails);
			}
		};

		// Only records the new network state; the monitor thread reads it on its next pass without
		// being woken.
		networkListener = new ConnectivityMonitor.ConnectivityListener() {
			@Override
			public void onConnectivityChanged(boolean networkAvailable) {
				setNetworkAvailable(networkAvailable);
			}
		};
	}

	private void setNetworkAvailable(boolean networkAvailable) {
		this.networkAvailable = networkAvailable;
	}

	/**
	 * The message is stored before any sending, so it survives a failed direct send. When no chain
	 * is running, it starts one by sending this message directly. An encoding failure resets the
	 * flag and removes the stored message before rethrowing; other transport exceptions are only
	 * printed.
	 */
	private void enqueueMessage(DataMessage message) throws UnsupportedEncodingException, MaxMessageSizeException {
		sendQueue.insertMessage(message);

		//This has to be synchronized since the client might try to send some queued messages at the same time as the
		// user tries to send an instantly persisted message.
		synchronized (transport) {
			try {
				if (sendingActive == false) {
					sendingActive = true;
                    transport.sendMessage(message);
				}
			} catch (CommunicationStateException e) {
				e.printStackTrace();
			} catch (NotConnectedException e) {
				e.printStackTrace();
			} catch (NotLoggedInException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				sendingActive = false;
				e.printStackTrace(); //this should never happen since UTF-8 should be in any JVM
				sendQueue.removeMessage(message.queueId);
				throw e;
			} 
		}
	}


	/**
	 * A listener that throws is logged and the remaining listeners still run. When an entity
	 * arrives for a path whose listener list is gone, an error is logged.
	 */
	private void notifyReceiveListeners(String relativeUri, EntityBase entity) {
		synchronized (receiveListeners) {
			List<OnReceiveListener<EntityBase>> listeners = receiveListeners.get(relativeUri);
			if (listeners != null) {
				for (OnReceiveListener<EntityBase> listener : listeners) {
					try {
						listener.receive(entity);
					} catch (Exception e) {
						String exceptionName = e.getClass().getSimpleName();
						String description = String.format(
								"%1$s when calling listener for entity %2$s with path %3$s. Exception: %4$s",
								exceptionName, entity.getClass().getName(), relativeUri, e.toString());
						e.printStackTrace();
						log.write(new LogItem(getName(), LogLevel.ERROR, "PF_COM", "Exception calling receive listeners", description, e));
					}
				}
			} else {
				log.write(new LogItem(getName(), LogLevel.ERROR, "PF_COM", "No listener for entity" + entity.getClass().getSimpleName(), String.format("No listeners found for entity %1$s with path %2$s", entity.getClass().getName(), relativeUri)));
			}
		}
	}


	/**
	 * The listener is looked up by the queued request's path, while the progress wrapper uses the
	 * server response's path, offset and length. An IOException from the listener raises the retry
	 * count before being passed back to the transport. Without a listener the data is not read and
	 * only an error is logged.
	 */
	private void deliverDownload(StreamDataMessage transfer, InputStream stream, ResponseInfo status) throws IOException {
		synchronized (downloadListeners) {
			OnDownloadListener listener = downloadListeners.get(transfer.streamPath);
			if (listener != null) {
				try{
					InputStream transferStream = createDownloadStream(stream, new TransferInfo(status.getPath(), status.getResourceId(), status.getTransferStartPos(), status.getContentLength()));
					listener.receive(transferStream, status);
				}catch (IOException ioException){
					streamQueue.incrementRetryCount(transfer.queueId);
					throw ioException;
				}
			}
			else {
				String logmessage = "No download listeners found for path: " + transfer.streamPath;
				log.e(getName(), "PF_COM", "No download listener found", logmessage);
			}
		}
	}

	/**Calls all login status listeners, in order*/
	private void notifyLoginListeners(LoginStatusDetails details) {
		// The lock is held during the callbacks, so another thread adding or removing a listener
		// waits until the round ends. A throwing listener is logged at ERROR.
		synchronized (loginStatusListeners) {
			for (OnLoginStatusListener listener : loginStatusListeners) {
				try {
					listener.onLoginStatus(details);
				} catch (Exception e) {
					log.write(new LogItem(getName(), LogLevel.ERROR, "PF_COM", "Exception calling login status listeners", e.getMessage(), e));
				}
			}
		}
	}

	/**Calls all connection status listeners, in order*/
	private void notifyConnectionListeners(ConnectionStatus connectionStatus) {
		// Works like notifyLoginListeners, but a throwing listener is logged only at DEBUG.
		synchronized (connectionStatusListeners) {
			for (OnConnectionStatusListener listener : connectionStatusListeners) {
				try {
					listener.onConnectionStatus(connectionStatus);
				} catch (Exception e) {
					log.write(new LogItem(getName(), LogLevel.DEBUG, "PF_COM", "Exception calling connection status listeners", e.getMessage(), e));
				}
			}
		}
	}

	/**
	 * A null stream marks a download, so the status goes to download listeners; otherwise it goes
	 * to upload listeners.
	 */
	private void notifyTransferStatus(TransferStatus status, StreamDataMessage transferInfo) {
		if (transferInfo.stream == null)
			notifyDownloadStatus(status, transferInfo);
		else
			notifyUploadStatus(status, transferInfo);
	}

	/**
	 * Reports the upload's current offset and remaining bytes. For example, totalBytes 1000 and
	 * bytesSent 1000 give 0 remaining, and a size of -1 reports -1. A throwing listener is logged
	 * and ignored.
	 */
	private void notifyUploadStatus(TransferStatus status, StreamDataMessage transferInfo) {
		synchronized (uploadStatusListeners) {
			OnTransferStatusListener listener = uploadStatusListeners.get(transferInfo.streamPath);

			if (listener != null) {
				try{
					long transferRemain = -1;
					if (transferInfo.totalBytes != -1)
						transferRemain = transferInfo.totalBytes - transferInfo.bytesSent;

					TransferInfo info = new TransferInfo(transferInfo.streamPath, transferInfo.resourceId, transferInfo.bytesSent,
						transferRemain);
					listener.onStatusChanged(status, info);
				}catch (Exception e){
					String logMessage = String.format("Error when calling upload status listener onStatusChanged with status: %1$s, path: %2$s, resourceId: %3$s", status, transferInfo.streamPath, transferInfo.resourceId);
					log.e(getName(), "PF_COM", logMessage, e);
				}
			}
		}
	}

	private void notifyDownloadStatus(TransferStatus status, StreamDataMessage transferInfo) {
		synchronized (downloadStatusListeners) {
			OnTransferStatusListener listener = downloadStatusListeners.get(transferInfo.streamPath);
			if (listener != null) {
				try {
					// Downloads report a fixed start of 0 and an unknown remaining count of -1,
					// since no byte counts are tracked for them here.
					TransferInfo info = new TransferInfo(transferInfo.streamPath, transferInfo.resourceId, 0L, -1L);
					listener.onStatusChanged(status, info);
				}
				catch (Exception e){
					String logMessage = String.format("Error when calling download status listener onStatusChanged with status: %1$s, path: %2$s, resourceId: %3$s", status, transferInfo.streamPath, transferInfo.resourceId);
					log.e(getName(), "PF_COM", logMessage, e);
				}
			}
		}
	}

	/**
	 * Asks the path's download listener where to resume. The result falls back to 0, a full
	 * restart, when no listener is registered or the listener throws.
	 */
	private long getResumeStartPos(String path, String resourceId) {
		synchronized (downloadListeners) {
			OnDownloadListener listener = downloadListeners.get(path);
			long startPos = 0;
			if (listener != null)
				try{
					startPos = listener.getResumeStartPos(path, resourceId);
				}catch (Exception e){
					String logmessage = String.format("Error when calling download resume listener with path: %1$s", path);
					log.e(getName(), "PF_COM", logmessage, e);
				}
			else {
				String logmessage = "No download listeners found for path: " + path;
				log.e(getName(), "PF_COM", "No download listener found", logmessage);
			}

			return startPos;
		}
	}
}
