/*
 * Sends this client's requests to a server over HTTP and reports connection, login, send and
 * stream status to registered listeners. Connect, login, logout and ordinary sends are wrapped as
 * SendOperation objects and run one after another by a single queue worker thread. Queue messages
 * each run on their own thread with a long-timeout client, and stream transfers run on one stream
 * thread with a third client. The threads share the connection and login status inherited from the
 * base class, the session, the per-login user session id and the currently running abortable
 * requests. Reaching DISCONNECTED clears pending operations, and both DISCONNECTED and LOGGED_OUT
 * stop polling and abort the running queue-message and stream requests. Callers are expected to
 * connect, then log in, then send, then disconnect; the public methods check status first and
 * throw when it does not fit.
 */
package se.velrivio.core.communication;

import android.content.Context;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

import se.velrivio.core.licensing.LicensingBase;
import se.velrivio.core.log.LogBase;
import se.velrivio.core.log.LogItem;
import se.velrivio.core.log.LogLevel;

/**
 * Transport layer that communicates with servers using the HTTP protocol.
 */
class HttpTransport extends CommunicationClient {

	/**
	 * Prefix for stream resource paths; getStreamPath appends the encoded stream path and resource
	 * id, giving for example "Streams/a%20b/7".
	 */
	private static final String streamPathPrefix = "Streams/";
	private final Context context;
	/**
	 * Sent as the X-PMC-ClientId header on requests built by applyHeaders and applyStreamHeaders.
	 */
	private final String clientId;
	private final LogBase log;
	/**
	 * Name given to each thread started by executeQueueOperation.
	 */
	private static final String queueThreadName = "QueueMessageRequester";
	/**
	 * Request path used by login; the login response body is also passed to message listeners
	 * under this same path.
	 */
	private static final String managementFileListPath = "ManagementFileList";
	/**
	 * Connect timeout in seconds shared by all three clients; createHttpClient multiplies it by
	 * 1000, giving 30000 ms.
	 */
	private static final int connectTimeoutSeconds = 30;
	/**
	 * Socket timeout in seconds for the queue client when the constructor without a queue timeout
	 * is used.
	 */
	private static final int defaultQueueTimeoutSeconds = 600;
	/**
	 * Marker meaning no user session; userSessionId is reset to it at construction, on
	 * LOGIN_ERROR, on LOGGED_OUT and when disconnect starts.
	 */
	private static final UUID nilSessionId = new UUID(0L, 0L);
	/**
	 * Per-login id, new and random for each fresh login and kept for a stored login; volatile
	 * because it is written and read from the caller's thread and the worker threads.
	 */
	private volatile UUID userSessionId;
	/**
	 * Assigned only from the X-PMC-SolutionId header of a 401 connect response.
	 */
	private volatile String solutionId;
	/**
	 * Worker draining operationQueue; null or dead means enqueueOperation has to start a new one.
	 */
	private volatile Thread queueThread;
	/**
	 * Non-null while a stream transfer runs; startStreamTransfer starts a transfer only when it is
	 * null.
	 */
	private volatile Thread streamThread;
	private volatile SendOperation currentQueueOperation;
	/**
	 * The most recently started queue-message operation; setConnectionStatus(DISCONNECTED) and a
	 * LOGGED_OUT login status cancel it.
	 */
	private volatile SendOperation currentOperation;
	/**
	 * The stream request (HEAD, GET or POST) in flight, kept so disconnect and logout can abort it
	 * from another thread; cleared in finally blocks.
	 */
	private volatile HttpUriRequest activeRequest;
	/**
	 * Socket timeout in seconds of queueClient, reused by resetQueueClient.
	 */
	private int queueTimeoutSeconds;
	/**
	 * Socket timeout in seconds of the default client, reused by resetHttpClient.
	 */
	private int socketTimeoutSeconds;
	/**
	 * Socket timeout in seconds of streamClient, reused by resetStreamClient.
	 */
	private int streamSocketTimeoutSeconds;

	/**
	 * Base address set by connect; scheme, host and port of every request come from it, so connect
	 * must run before any other request is built.
	 */
	private URI serverUri;
	private AndroidHttpClient httpClient;
	/**
	 * Separate client for queue messages so their long socket timeout does not apply to ordinary
	 * requests.
	 */
	private AndroidHttpClient queueClient;
	private AndroidHttpClient streamClient;
	private final List<LoginListener> loginStatusListeners;
	private final List<MessageListener> receiveListeners;
	private final List<StreamDataListener> receiveStreamListeners;
	private final List<SendProgressListener> sendStatusListeners;
	private final List<StreamStatusListener> sendStreamListeners;
	private final List<ConnectionListener> connectionStatusListeners;
	/**
	 * Makes the check-and-set of the connection status in handleConnectionError and
	 * setConnectionStatus one atomic step across threads.
	 */
	private Object connectionLock;
	/**
	 * Guards the check and start of streamThread.
	 */
	private Object streamLock;
	/**
	 * Pending operations run in FIFO order by queueThread; also the monitor for starting and
	 * ending that thread.
	 */
	private final Queue<SendOperation> operationQueue;
	private QueueMessagePoller messageSender;
	/**
	 * Seconds; starts at 300 and is overwritten from X-PMC-SessionTimeout headers of successful
	 * responses.
	 */
	private volatile int sessionTimeout;
	/**
	 * Last X-PMC-ProtocolVersion value received from the server; outgoing requests always send the
	 * fixed value 1 instead.
	 */
	private volatile int protocolVersion;
	private LicensingBase licensing;
	/**
	 * Forwards messages from the poller to this transport's own message listeners.
	 */
	private MessageListener receiveListener;
	/**
	 * Starts the poller once licensing modules are loaded; removed again in close.
	 */
	private LicensingBase.OnModulesInitializedListener modulesListener;

	/**
	 * Instantiates a new http transport.
	 *
	 * @param licensingBase the licensing feedback provider
	 * @param log the log
	 * @param clientId the client id
	 * @param socketTimeout the http socket timeout in seconds. Will be set multiplied by 1000
	 * @param queueMessageTimeout the queue message timeout in seconds. Will be set multiplied by 1000
	 */
	HttpTransport(Context context, CommunicationBase communicationBase,
			LicensingBase licensingBase, LogBase log, String clientId,
			int socketTimeout, int streamSocketTimeout, EntitySerializer entitySerializer,
			int queueMessageTimeout) {

		// The private constructor runs first because it creates receiveListener, which is
		// registered with the poller below.
		this(context, licensingBase, log, clientId, socketTimeout, streamSocketTimeout);

		this.queueTimeoutSeconds = queueMessageTimeout;
		// The queue client uses the given queue timeout as its socket timeout, e.g. 120 seconds
		// becomes 120000 ms.
		this.queueClient = createHttpClient(connectTimeoutSeconds, queueTimeoutSeconds);

		// The poller takes the timeout in milliseconds, hence the factor 1000.
		messageSender = new QueueMessagePoller(communicationBase, log, this, entitySerializer, queueMessageTimeout * 1000);
		messageSender.addMessageListener(receiveListener);
	}

	/**
	 * Instantiates a new http transport.
	 *
	 * @param licensingBase the licensing feedback provider
	 * @param log the log
	 * @param clientId the client id
	 * @param socketTimeout sets the http socket timeout in seconds
	 */
	HttpTransport(Context context, CommunicationBase communicationBase,
			LicensingBase licensingBase, LogBase log, String clientId,
			int socketTimeout, int streamSocketTimeout, EntitySerializer entitySerializer) {

		this(context, licensingBase, log, clientId, socketTimeout, streamSocketTimeout);

		// Without an explicit value the queue timeout is 600 seconds, i.e. 600000 ms on the
		// client.
		queueTimeoutSeconds = defaultQueueTimeoutSeconds;
		queueClient = createHttpClient(connectTimeoutSeconds, queueTimeoutSeconds);

		// The poller is built without a timeout argument here.
		messageSender = new QueueMessagePoller(communicationBase, log, this, entitySerializer);
		messageSender.addMessageListener(receiveListener);
	}

	/**
	 * Sets up the state shared by both public constructors: listener lists, locks, the default and
	 * stream clients and the no-session user id. queueClient and messageSender are left for the
	 * public constructors, which assign them right after this returns.
	 */
	private HttpTransport(Context context, LicensingBase licensingBase, LogBase log,
			String clientId, int socketTimeout, int streamSocketTimeout) {

		this.context = context;
		this.socketTimeoutSeconds = socketTimeout;
		this.streamSocketTimeoutSeconds = streamSocketTimeout;
		this.loginStatusListeners = new ArrayList<>();
		this.receiveListeners = new ArrayList<>();
		this.receiveStreamListeners = new ArrayList<>();
		this.sendStatusListeners = new ArrayList<>();
		this.sendStreamListeners = new ArrayList<>();
		this.connectionStatusListeners = new ArrayList<>();
		this.connectionLock = new Object();
		this.streamLock = new Object();
		this.clientId = clientId;
		this.log = log;
		// No user session exists until login assigns one.
		userSessionId = nilSessionId;
		sessionTimeout = 300;
		// A concurrent queue lets the worker poll without holding the monitor, while enqueueing
		// and the end-of-queue check synchronize on it.
		operationQueue = new LinkedBlockingQueue<SendOperation>();
		httpClient = createDefaultClient();
		streamClient = createHttpClient(connectTimeoutSeconds, streamSocketTimeout);

		// The callback reads messageSender when it fires, not when it is created; the public
		// constructors assign messageSender after this constructor returns.
		modulesListener = new LicensingBase.OnModulesInitializedListener() {
			@Override
			public void onModulesLoaded() {
				messageSender.start();
			}
		};
		this.licensing = licensingBase;
		licensing.addOnModulesInitializedListener(modulesListener);

		// Created here so both public constructors can register it with their poller.
		receiveListener = new MessageListener() {
			@Override
			public void onMessage(final String path, final String data) {
				notifyReceive(path, data);
			}
		};

	}

	@Override
	public int countQueued() {
		return this.operationQueue.size();
	}

	/**
	 * Gets the solution identifier.
	 *
	 * @return the solution identifier
	 */
	String getSolutionId() {
		return this.solutionId;
	}

	private String getTransportName() {
		return "HttpTransport";
	}

	/**
	 * Default client with socketTimeoutSeconds, also used by resetHttpClient to build the
	 * replacement.
	 */
	private AndroidHttpClient createDefaultClient() {
		return createHttpClient(connectTimeoutSeconds, socketTimeoutSeconds);
	}

	@SuppressWarnings("deprecation")
	private AndroidHttpClient createHttpClient(int connectTimeout, int socketTimeout) {
		// One separate client each is used for stream and queue operations. The other http
		// requests are handled by the default client. Timeouts are always set explicitly.
		final AndroidHttpClient client = AndroidHttpClient.newInstance("VelriVio Android Framework");
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, connectTimeout * 1000);
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, socketTimeout * 1000);
		return client;
	}

	/**
	 * Plain GET with the common JSON and client headers; used for the connect, login and logout
	 * requests.
	 */
	private HttpRequest createGetRequest(final URI uri) {
		final HttpUriRequest request = new HttpGet(uri);
		applyHeaders(request);
		return request;
	}

	/**
	 * A message without data becomes a GET that accepts gzip; a message with data becomes a POST
	 * whose body HttpCompressor writes from the data. The common headers are applied to both kinds
	 * afterwards.
	 */
	private HttpRequest buildRequest(final DataMessage message) throws URISyntaxException, UnsupportedEncodingException {

		final URI uri = getRequestUri(message);
		final HttpRequest request;
		if (message.data == null) {
			request = new HttpGet(uri);
			request.setHeader("Accept-Encoding", "gzip");
		} else {
			final HttpPost post = new HttpPost(uri);
			request = post;
			HttpCompressor.compressRequestBody(context, message.data, post, log);
		}
		applyHeaders(request);
		return request;
	}

	/**
	 * The message's request path becomes the URI path and message.path becomes the query string.
	 */
	private URI getRequestUri(final DataMessage message) throws URISyntaxException {
		return buildUri(message.requestPath, message.path);
	}

	/**
	 * Joins the server URI's path and the given path with one slash between and always ends the
	 * result with a slash. For server path "/api" and path "Void", "Void" becomes "Void/" and the
	 * full path is "/api/Void/"; server path "/api/" gives the same. An empty or whitespace-only
	 * query is replaced by null so no query part is written.
	 */
	private URI buildUri(String path, String query) throws URISyntaxException {
		// Add trailing slash if path does not have one already
		if (path != null && path.length() > 0) {
			if (!path.endsWith("/")) {
				path = path + "/";
			}
		}

		final String basePath = serverUri.getPath();
		final String fullPath;
		if (basePath != null && basePath.length() > 0) {
			if (!basePath.endsWith("/")) {
				fullPath = basePath + "/" + path;
			} else {
				fullPath = basePath + path;
			}
		} else {
			fullPath = path;
		}

		if (query != null && query.trim().length() == 0) {
			query = null;
		}
		// The fragment is always null; scheme, host and port are copied from serverUri.
		return URIUtils.createURI(serverUri.getScheme(), serverUri.getHost(),
				serverUri.getPort(), fullPath, query, null);
	}

	/**
	 * Uses the platform default charset for the bytes and NO_WRAP so the result has no line breaks
	 * and fits into a single header value.
	 */
	private String base64Encode(String text) {
		return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
	}

	/**
	 * Applied by createGetRequest and buildRequest; Content-Type is JSON even on GET requests. The
	 * user session id is the value of userSessionId when the request is built, not when the queue
	 * thread executes it.
	 */
	private void applyHeaders(final HttpRequest request) {
		request.setHeader("Accept", "application/json");
		request.setHeader("Content-Type", "application/json");
		request.setHeader("X-PMC-ClientId", clientId);
		request.setHeader("X-PMC-ProtocolVersion", "1");
		request.setHeader("X-PMC-PlatformType", "Android");
		request.setHeader("X-PMC-UserSessionId", userSessionId.toString());
	}

	/**
	 * Only POST bodies are binary, so Content-Type becomes octet-stream for POST and HEAD or GET
	 * get none from here. It reads super.session, so a session must exist when a stream request is
	 * built.
	 */
	private void applyStreamHeaders(final HttpRequest request) {
		if (HttpPost.class.isInstance(request)) {
			request.setHeader("Content-Type", "application/octet-stream");
		}
		// Request the response as a raw stream
		request.setHeader("Accept", "application/octet-stream");
		request.setHeader("X-PMC-SessionGuid", super.session.getToken());
		request.setHeader("X-PMC-ClientId", clientId);
		request.setHeader("X-PMC-ProtocolVersion", "1");
		request.setHeader("X-PMC-PlatformType", "Android");
		request.setHeader("X-PMC-UserSessionId", userSessionId.toString());
	}

	private static boolean isEmpty(final String text) {
		return text == null || text.length() == 0;
	}

	/**
	 * Adds each hardware header only when the map holds a non-empty value under its key; a null
	 * map adds nothing.
	 */
	private void applyHardwareHeaders(final HttpRequest request, Map<String, String> hardwareInfo) {
		if (hardwareInfo != null) {
			final String hardwareTag = hardwareInfo.get("HardwareTag");
			final String hardwareId = hardwareInfo.get("HardwareId");

			if (hardwareTag != null && hardwareTag.length() > 0) {
				request.setHeader("X-PMC-HardwareTag", hardwareTag);
			}
			if (hardwareId != null && hardwareId.length() > 0) {
				request.setHeader("X-PMC-HardwareId", hardwareId);
			}
		}
	}

	/**
	 * value must already be Base64 encoded: login passes base64Encode(userId + ":" + pass) and
	 * logout passes the same string kept in the session.
	 */
	private void setAuthorization(final HttpRequest request, final String value) {
		request.setHeader("Authorization", "Basic " + value);
	}

	/**
	 * getFirstHeader returns null for an absent header, so a missing header throws
	 * NullPointerException and a non-numeric one NumberFormatException; callers let both reach
	 * their RuntimeException handlers.
	 */
	private int getIntHeader(final HttpResponse response, final String name) {
		return Integer.valueOf(response.getFirstHeader(name).getValue());
	}

	/**
	 * Throws NullPointerException when the header is absent, as getIntHeader does.
	 */
	private String getStringHeader(final HttpResponse response, final String name) {
		return response.getFirstHeader(name).getValue();
	}

	/**
	 * Lets login tell a response that opens a new session from one that continues the current
	 * session.
	 */
	private boolean hasHeader(final HttpResponse response, final String name) {
		return response.getFirstHeader(name) != null;
	}

	@Override
	public void connect(URI uri) {
		// Assigned even when a connect is in progress, so later requests use the new address.
		serverUri = uri;
		if (super.connectionStatus != ConnectionStatus.CONNECTING) {
			URI connectUri = null;
			try {
				// Void.class.getSimpleName() is "Void", so the probe goes to the server path
				// followed by "Void/".
				connectUri = buildUri(Void.class.getSimpleName(), null);
			} catch (URISyntaxException e) {
				log.write(new LogItem(getTransportName(), LogLevel.DEBUG, "PF_TRAN",
						"URISyntaxException in connect", "URISyntaxException when trying to call connect. This should not be possible!", e));
				setConnectionStatus(ConnectionStatus.INVALID_SERVER_ADDRESS);
				return;
			}

			final HttpUriRequest request = (HttpUriRequest) createGetRequest(connectUri);
			// A session whose getExpiresIn() is -1 is dropped so the server has to issue a new
			// one; any other session offers its token for reuse.
			if (super.session != null && super.session.getExpiresIn() != -1) {
				request.setHeader("X-PMC-SessionGuid", super.session.getToken());
			} else {
				super.session = null;
			}

			final Runnable op = new Runnable() {
				@Override
				public void run() {
					log.write(new LogItem(getTransportName(), LogLevel.DEBUG, "PF_TRAN",
							"Executing http request", "Running connect operation"));
					// CONNECTING is set only when the queue thread runs this, so a second connect
					// made before then passes the check above and queues another probe.
					setConnectionStatus(ConnectionStatus.CONNECTING);
					try {
						final HttpResponse response = httpClient.execute(request);
						int statusCode = response.getStatusLine().getStatusCode();
						// Only the status line and headers are used, so the connection is released
						// without reading the body; the headers stay readable from the response
						// object.
						request.abort();

						// With no session, a 401 is the handshake answer carrying solution id,
						// session timeout, protocol version and a new session guid, and the
						// transport counts as connected. With an existing session, 401 means that
						// session was refused, so it is dropped and CONNECTION_FAILED is reported
						// with forceSessionReset true.
						if (statusCode == 401) {
							if (session != null) {
								// Force re-login since a session already exists
								session = null;
								setConnectionStatus(ConnectionStatus.CONNECTION_FAILED, true);
							} else {
								solutionId = getStringHeader(response, "X-PMC-SolutionId");
								sessionTimeout = getIntHeader(response,
										"X-PMC-SessionTimeout");
								protocolVersion = getIntHeader(response,
										"X-PMC-ProtocolVersion");
								session = new SessionInfo(getStringHeader(response,
										"X-PMC-SessionGuid"));
								setConnectionStatus(ConnectionStatus.CONNECTED);
							}
						} else if (statusCode == 200) { // 200 OK
							sessionTimeout = getIntHeader(response,
									"X-PMC-SessionTimeout");
							setConnectionStatus(ConnectionStatus.CONNECTED);
						} else if (statusCode == 403) {
							setConnectionStatus(ConnectionStatus.FORBIDDEN_BY_SERVER);
						} else {
							setConnectionStatus(ConnectionStatus.CONNECTION_FAILED);
						}
					} catch (final IOException e) {
						e.printStackTrace();
						request.abort();
						setConnectionStatus(ConnectionStatus.CONNECTION_FAILED);
					} catch (final IllegalStateException e) { // Handled by resetting the client
						e.printStackTrace();
						setConnectionStatus(ConnectionStatus.CONNECTION_FAILED);
						resetHttpClient();
					} catch (final RuntimeException e) { // If runtime exception occurs we don't know in
							// which http state the connection is. Abort
							// current connection
						e.printStackTrace();
						request.abort();
						setConnectionStatus(ConnectionStatus.CONNECTION_FAILED);
						// Rethrown to the queue worker, whose catch logs it and calls
						// handleConnectionError.
						throw e;
					}
				}
			};
			// Id -1 marks a control operation: notifySendStatus leaves sendStatus unchanged for it
			// and the worker sends no IDLE after it.
			enqueueOperation(new SendOperation(-1, request, op));
		}
	}

	@Override
	public void reset() {
		// Going to DISCONNECTED clears pending operations, stops polling and aborts running
		// requests through setConnectionStatus.
		setConnectionStatus(ConnectionStatus.DISCONNECTED);
	}

	@Override
	public void login(final String userId, final String pass,
			final boolean useStoredLogin, final Map<String, String> hardware)
			throws NotConnectedException {

		if (super.connectionStatus != ConnectionStatus.CONNECTED) {
			throw new NotConnectedException("Not connected. Must connect before logging in.");
		}

		final URI loginUri;
		try {
			loginUri = buildUri(managementFileListPath, null);
		} catch (final URISyntaxException e) {
			log.write(new LogItem(getTransportName(), LogLevel.DEBUG, "PF_TRAN",
					"URISyntaxException in login", "URISyntaxException when trying to call login. This should not be possible!", e));
			setConnectionStatus(ConnectionStatus.INVALID_SERVER_ADDRESS);
			handleConnectionError();
			// Both transitions are sent so listeners see LOGGING_IN before the final LOGIN_ERROR,
			// as on the normal path.
			updateLoginStatus(LoginStatus.LOGGING_IN, -1, useStoredLogin, false);
			updateLoginStatus(LoginStatus.LOGIN_ERROR, -1, useStoredLogin, false);
			return;
		}

		// A stored login keeps the previous user session id; a fresh login gets a new random one,
		// which applyHeaders writes on the request built next.
		userSessionId = useStoredLogin ? userSessionId : UUID.randomUUID();

		final HttpUriRequest request = (HttpUriRequest) createGetRequest(loginUri);
		final String userInfo = base64Encode(userId + ":" + pass);
		// The existing session token is reused only for a stored login with the same credentials,
		// compared as the Base64 string kept in SessionInfo.
		if (useStoredLogin && super.session != null
				&& super.session.getUserId().equals(userInfo)) {
			request.setHeader("X-PMC-SessionGuid", super.session.getToken());
		}
		setAuthorization(request, userInfo);
		if (hardware != null) {
			applyHardwareHeaders(request, hardware);
		}

		final Runnable op = new Runnable() {
			@Override
			public void run() {
				log.write(new LogItem(getTransportName(), LogLevel.DEBUG, "PF_TRAN",
						"Executing http request", "Running login operation"));
				try {

					// Listeners hear LOGGING_IN only when the request actually starts on the queue
					// thread.
					updateLoginStatus(LoginStatus.LOGGING_IN, -1, useStoredLogin, false);

					final HttpResponse response = httpClient.execute(request);
					final int statusCode = response.getStatusLine().getStatusCode();
					final HttpEntity entity = response.getEntity();
					String content = null;
					if (entity != null) {
						// The whole body is read before the status is inspected, so it is
						// available for the 200 branch below.
						content = EntityUtils.toString(entity);
					}
					log.write(new LogItem(getTransportName(), LogLevel.DEBUG, "PF_TRAN",
							"HTTP response status", Integer.toString(statusCode)));
					if (statusCode == 200) {
						final String authInfo;
						// A session guid in the response means a new session, so SessionInfo is
						// rebuilt from its guid, credential id and the Base64 credentials; without
						// it the current session continues and there is no authorization
						// information.
						if (hasHeader(response, "X-PMC-SessionGuid")) {
							final String guid = getStringHeader(response, "X-PMC-SessionGuid");
							sessionTimeout = getIntHeader(response, "X-PMC-SessionTimeout");
							final int credentialId = getIntHeader(response, "X-PMC-CredentialId");
							authInfo = getStringHeader(response, "X-PMC-AuthorizationInformation");
							session = new SessionInfo(guid, credentialId, userInfo);
						} else {
							sessionTimeout = getIntHeader(response, "X-PMC-SessionTimeout");
							authInfo = "";
						}
						final LoginStatusDetails details = new LoginStatusDetails(LoginStatus.LOGGED_IN,
								session.getExpiresIn(), useStoredLogin, authInfo, true);
						notifyLoginStatus(details);
						if (!isEmpty(content)) {
							notifyReceive(managementFileListPath, content);
						}
					} else if (statusCode == 401 || statusCode == 403) {
						final String authInfo = getStringHeader(response, "X-PMC-AuthorizationInformation");
						final LoginStatusDetails details = new LoginStatusDetails(LoginStatus.LOGIN_ERROR, -1, useStoredLogin, authInfo, true);
						notifyLoginStatus(details);
						if (statusCode == 403) {
							setConnectionStatus(ConnectionStatus.FORBIDDEN_BY_SERVER);
							setConnectionStatus(ConnectionStatus.DISCONNECTED);
						}
					} else {
						// Any other status is reported as an online login error and drops the
						// connection.
						updateLoginStatus(LoginStatus.LOGIN_ERROR, -1, useStoredLogin, true);
						setConnectionStatus(ConnectionStatus.DISCONNECTED);
					}
				} catch (final IOException e) {
					e.printStackTrace();
					request.abort();
					// For a stored login no LOGIN_ERROR is sent here; handleConnectionError still
					// disconnects.
					if (!useStoredLogin) {
						updateLoginStatus(LoginStatus.LOGIN_ERROR, -1, useStoredLogin, false);
					}
					handleConnectionError();
				} catch (final IllegalStateException e) { // Could probably happen if request is already
															 // aborted
					// In any way, handle and reset http client
					e.printStackTrace();
					if (!useStoredLogin) {
						updateLoginStatus(LoginStatus.LOGIN_ERROR, -1, useStoredLogin, false);
					}
					handleConnectionError();
					resetHttpClient();
				} catch (final RuntimeException e) { // If runtime exception occurs we don't know if
														 // request
					// is still running or not. Abort and rethrow
					// exception.
					e.printStackTrace();
					request.abort();
					if (!useStoredLogin) {
						updateLoginStatus(LoginStatus.LOGIN_ERROR, -1, useStoredLogin, false);
					}
					throw e;
				}

			}
		};
		enqueueOperation(new SendOperation(-1, request, op));
	}

	@Override
	public void disconnect(final boolean drop)
			throws NotLoggedInException, NotConnectedException {
		if (super.loginStatus != LoginStatus.LOGGED_IN) {
			throw new NotLoggedInException("Can not logout when not logged in.");
		}
		if (super.connectionStatus != ConnectionStatus.CONNECTED) {
			throw new NotConnectedException("Not connected. Must be connected to logout.");
		}
		// Cleared before the request is built, so the logout request carries the no-session marker
		// id.
		userSessionId = nilSessionId;
		URI logoutUri = null;
		try {
			logoutUri = buildUri(Void.class.getSimpleName(), null);
		} catch (final URISyntaxException e) {
			log.write(new LogItem(getTransportName(), LogLevel.DEBUG, "PF_TRAN",
					"URISyntaxException in logout", "URISyntaxException when trying to call logout. This should not be possible!", e));
			setConnectionStatus(ConnectionStatus.INVALID_SERVER_ADDRESS);
			handleConnectionError();
			updateLoginStatus(LoginStatus.LOGGING_OUT, drop, false);
			updateLoginStatus(LoginStatus.LOGGED_OUT, drop, false);
		}

		final HttpUriRequest request = (HttpUriRequest) createGetRequest(logoutUri);
		// The session's userId holds the Base64 credentials from login; super.session has to be
		// non-null here.
		setAuthorization(request, super.session.getUserId());
		request.removeHeaders("X-PMC-SessionGuid");
		request.setHeader("X-PMC-CredentialId", "-1");

		final Runnable op = new Runnable() {
			@Override
			public void run() {
				// The login status is checked again at run time because it may have changed while
				// the operation waited in the queue.
				if (loginStatus != LoginStatus.LOGGED_IN) {
					log.write(new LogItem(getTransportName(), LogLevel.DEBUG,
							"PF_TRAN", "Cancel http request", "Can not logout when not logged in"));
				} else {
					log.write(new LogItem(getTransportName(), LogLevel.DEBUG,
							"PF_TRAN", "Executing http request", "Running logout operation"));
					try {
						updateLoginStatus(LoginStatus.LOGGING_OUT, drop, false);
						final HttpResponse response = httpClient.execute(request);
						final int statusCode = response.getStatusLine().getStatusCode();
						// Only the headers of the response are used, abort the request without
						// reading the entity.
						request.abort();
						log.write(new LogItem(getTransportName(), LogLevel.DEBUG,
								"PF_TRAN", "HTTP response status", Integer
								.toString(statusCode)));
						// LOGGED_OUT is reported first because notifyLoginStatus sets session to
						// null; the anonymous session built from the returned guid is assigned
						// afterwards so it survives. In the other order session would end up null.
						if (statusCode == 200) {
							final String guid = getStringHeader(response, "X-PMC-SessionGuid");
							updateLoginStatus(LoginStatus.LOGGED_OUT, drop, true);
							session = new SessionInfo(guid, -1, "");
						} else if (statusCode == 401) {
							updateLoginStatus(LoginStatus.LOGGED_OUT, drop, false);
						} else if (statusCode == 403) {
							updateLoginStatus(LoginStatus.LOGGED_OUT, drop, false);
							setConnectionStatus(ConnectionStatus.FORBIDDEN_BY_SERVER);
							setConnectionStatus(ConnectionStatus.DISCONNECTED);
						} else {
							updateLoginStatus(LoginStatus.LOGGED_OUT, drop, false);
						}
					} catch (final IOException e) {
						e.printStackTrace();
						request.abort();
						updateLoginStatus(LoginStatus.LOGGED_OUT, drop, false);
						handleConnectionError();
					} catch (final IllegalStateException e) { // Could probably happen if request is
															 // already aborted
						e.printStackTrace();
						updateLoginStatus(LoginStatus.LOGGED_OUT, drop, false);
						handleConnectionError();
						resetHttpClient();
					} catch (final RuntimeException e) { // If runtime exception occurs we don't know
															 // if request
						// is still running or not. Abort and rethrow
						// exception.
						e.printStackTrace();
						request.abort();
						updateLoginStatus(LoginStatus.LOGGED_OUT, drop, false);
						throw e;
					}
				}
			}
		};
		enqueueOperation(new SendOperation(-1, request, op));
	}

	@Override
	public void uploadStream(final StreamDataMessage message) {

		final String query = message.path;
		URI streamUri = null;
		try {
			// The stream URI is built from scheme, host and port only, so the server URI's own
			// path is not joined in as buildUri does.
			final String rpcPath = getStreamPath(message);
			streamUri = URIUtils.createURI(serverUri.getScheme(), serverUri.getHost(),
					serverUri.getPort(), rpcPath, query, null);
		} catch (URISyntaxException e) {
			String errorMsg = String.format("URISyntaxException when creating stream head request. The upload will start from the beginning. %1$s",
					message.describe());
			log.e(getTransportName(), "PF_TRAN", errorMsg, e);
			return;
		}

		final HttpUriRequest request = new HttpHead(streamUri);
		applyStreamHeaders(request);

		String logMsg = String.format("Requesting resume upload info from server. %1$s",
				message.describe());
		log.d(getTransportName(), "PF_TRAN", "Sending HEAD request", logMsg);

		// Published so a disconnect or logout on another thread can abort this HEAD request.
		activeRequest = request;
		HttpResponse response = null;
		try {
			response = streamClient.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();

			logMsg = String.format("Server returned response status: %1$s for HEAD request. %2$s",
					statusCode, message.describe());
			log.d(getTransportName(), "PF_TRAN", "HEAD response received", logMsg);
			if (statusCode == 200) {
				protocolVersion = getIntHeader(response, "X-PMC-ProtocolVersion");
				sessionTimeout = getIntHeader(response, "X-PMC-SessionTimeout");
				message.bytesSent = getLongHeader(response, "X-PMC-ContentLength", 0L);

				logMsg = String.format("Stream start pos set to: %1$s", message.bytesSent);
				log.d(getTransportName(), "PF_TRAN", "HEAD response received", logMsg);
			}

		} catch (IllegalStateException e) {
			logMsg = String.format("IllegalStateException during HEAD request. Stream http client will be reset and the upload will start from the beginning. %1$s",
					message.describe());
			log.d(getTransportName(), "PF_TRAN", logMsg, e);
			// The client is replaced without aborting the request.
			resetStreamClient();
		} catch (Exception e) {
			logMsg = String.format("Exception during HEAD request. The upload will start from the beginning. %1$s",
					message.describe());
			log.d(getTransportName(), "PF_TRAN", logMsg, e);
			request.abort();
		} finally {
			// The request is no longer abortable from outside once it finished; consuming the body
			// frees the connection for the next stream request.
			activeRequest = null;
			consumeStreamResponse(response);
		}

	}

	@Override
	public void sendMessage(final DataMessage dataMessage) throws UnsupportedEncodingException,
	NotConnectedException, NotLoggedInException {
		try {
			// Holding the queue monitor makes the size check and the enqueue one step, so two
			// callers cannot both see an empty queue.
			synchronized (operationQueue) {
				int size = operationQueue.size();
				if (size > 0) {
					throw new CommunicationStateException(
							"HttpTransport must process its "
							+ size
							+ " pending operations before accepting more data.");
				}
				SendOperation idleOperation = createSendOperation(dataMessage);
				enqueueOperation(idleOperation);
			}
		} catch (final URISyntaxException e) {
			log.write(new LogItem(getTransportName(), LogLevel.DEBUG, "PF_TRAN",
					"URISyntaxException in send", "URISyntaxException when trying to call send. This should not be possible!", e));
			// An address that cannot form a URI ends the connection: INVALID_SERVER_ADDRESS is
			// reported first, then DISCONNECTED.
			setConnectionStatus(ConnectionStatus.INVALID_SERVER_ADDRESS);
			setConnectionStatus(ConnectionStatus.DISCONNECTED);
		}
	}

	/**
	 * Sends a queue message.
	 *
	 * @param messageId
	 * @param queueMessage
	 * @param uniqueId
	 * @throws UnsupportedEncodingException
	 * @throws NotConnectedException
	 * @throws NotLoggedInException
	 */
	public void sendQueueMessage(final int messageId, final String queueMessage, final String uniqueId) throws UnsupportedEncodingException,
			NotConnectedException, NotLoggedInException {

		// The request path is the class's simple name, "QueueMessage".
		final String method = QueueMessage.class.getSimpleName();
		final RequestArgs args = new RequestArgs(method, QueuePriority.HIGHEST, Persistence.CONNECTION_SESSION);
		// The unique id is added as a query parameter name with an empty value.
		if (uniqueId != null) {
			args.getQueryParameters().add(uniqueId, "");
		}

		// Results are reported under queueId, which carries the caller's message id.
		final DataMessage queueRequest = new DataMessage(0, queueMessage, args, DataMessageBase.DataMessageStatus.QUEUED);
		queueRequest.queueId = messageId;
		try {
			// Runs on its own thread with the queue client instead of joining operationQueue, so
			// it does not wait behind ordinary sends.
			executeQueueOperation(createQueueSendOperation(queueRequest));
		} catch (URISyntaxException e) {
			log.d(getTransportName(), "PF_TRAN", "URISyntaxException when trying to create queue message send operation. " +
					"This should not be possible!", e);
			setConnectionStatus(ConnectionStatus.INVALID_SERVER_ADDRESS);
			setConnectionStatus(ConnectionStatus.DISCONNECTED);
		}
	}

	@Override
	public void queueStreamMessage(StreamDataMessage message) throws NotConnectedException, NotLoggedInException {
		if (super.connectionStatus != ConnectionStatus.CONNECTED) {
			throw new NotConnectedException("Must be connected to be able to send data");
		}
		if (super.loginStatus != LoginStatus.LOGGED_IN) {
			throw new NotLoggedInException("Must be logged in to be able to send data");
		}

		try {
			startStreamTransfer(message);
		} catch (URISyntaxException e) {
			String errorMsg = String.format("URISyntaxException when creating stream send request from path: %1$s and resourceId %2$s. Stream message will be set as poisoned.",
					message.streamPath, message.resourceId);
			log.e(getTransportName(), "PF_TRAN", errorMsg, e);
			notifyStreamStatus(message, StreamTransferStatus.POISONED_TRANSFER);

		}
	}

	/**
	 * Builds a GET when the message has no stream (download) and a chunked POST of message.stream
	 * otherwise (upload), both resuming from message.bytesSent, and starts it on the stream
	 * thread. While a transfer is already running the built request is not started and no status
	 * is sent.
	 */
	private void startStreamTransfer(final StreamDataMessage message) throws URISyntaxException {
		final String query = message.path;
		HttpUriRequest request;
		String rpcPath = getStreamPath(message);
		URI requestUri = URIUtils.createURI(serverUri.getScheme(), serverUri.getHost(),
				serverUri.getPort(), rpcPath, query, null);

		if (message.stream == null) {
			request = new HttpGet(requestUri);
			// Resumed download: bytesSent 100 gives Range "bytes=100-", asking for byte 100 to the
			// end.
			if (message.bytesSent > 0) {
				//set range header to request what should be downloaded
				request.setHeader("Range", String.format("bytes=%1$s-", message.bytesSent));
			}
		} else {
			final HttpPost post = new HttpPost(requestUri);
			request = post;
			// Length -1 together with chunked encoding lets the body be sent without knowing its
			// size.
			final InputStreamEntity inputStreamEntity = new InputStreamEntity(message.stream, -1);
			inputStreamEntity.setChunked(true);

			post.setEntity(inputStreamEntity);
			// Remaining byte count: totalBytes 500 and bytesSent 100 give 400; an unknown total of
			// -1 is sent as -1.
			request.setHeader("X-PMC-ContentLength", Long.toString(message.totalBytes == -1 ? -1
					: message.totalBytes - message.bytesSent));

			// Resumed upload: bytesSent 100 and totalBytes 500 give "bytes 100-499/500", the last
			// byte index being totalBytes - 1.
			if (message.bytesSent > 0) {
				long totalToBytes = message.totalBytes - 1;
				request.setHeader("Content-Range", String.format("bytes %1$s-%2$s/%3$s", message.bytesSent, totalToBytes, message.totalBytes));
			}

		}
		applyStreamHeaders(request);

		// Checking and starting under streamLock keeps two callers from starting two transfer
		// threads.
		synchronized (streamLock) {
			if (streamThread == null) {
				final HttpUriRequest streamRequest = request;
				streamThread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							executeStreamRequest(streamRequest, message);
						} finally {
							streamThread = null;
							notifyStreamStatus(message, StreamTransferStatus.IDLE);
						}
					}
				});
				streamThread.setName("Stream transfer thread");
				streamThread.start();
			}
		}
	}

	/**
	 * Each part is URI-encoded so slashes or spaces inside the stream path or resource id do not
	 * change the path structure; "a/b" becomes "a%2Fb".
	 */
	private String getStreamPath(final StreamDataMessage message) {
		return streamPathPrefix + Uri.encode(message.streamPath) + "/"
				+ Uri.encode(message.resourceId);
	}

	/**
	 * Runs one stream request on the stream thread and maps the result to a stream status. 200 and
	 * 206 are success; 401, 403, 408, 502, 503 and 504 fail and disconnect; 400, 404, 405 and 416
	 * poison the message; any other status fails with error and disconnects.
	 */
	private void executeStreamRequest(final HttpUriRequest request,
			StreamDataMessage message) {
		// Published so setConnectionStatus and notifyLoginStatus can abort it from other threads.
		activeRequest = request;
		notifyStreamStatus(message, StreamTransferStatus.IN_PROGRESS);

		HttpResponse response = null;
		try {
			response = streamClient.execute(request);
			final int statusCode = response.getStatusLine().getStatusCode();
			final HttpEntity entity = response.getEntity();

			if (statusCode == 200 || statusCode == 206) {// 206: Partial Content.
				// Ok
				protocolVersion = getIntHeader(response, "X-PMC-ProtocolVersion");
				sessionTimeout = getIntHeader(response, "X-PMC-SessionTimeout");

				// An upload's response body holds nothing needed, so it is consumed to free the
				// connection before TRANSFER_DONE is reported.
				if (HttpPost.class.isInstance(request)) {
					String logMsg = String.format("Stream uploaded successfully. %1$s",
							message.describe());
					log.d(getTransportName(), "PF_TRAN", "POST response received", logMsg);

					consumeStreamResponse(response);
					// No response content to read. Just set success.
					notifyStreamStatus(message, StreamTransferStatus.TRANSFER_DONE);
				} else {
					String logMsg = String.format("Stream will be passed to listener. %1$s, status: %2$s", message.describe(), message.status);
					log.d(getTransportName(), "PF_TRAN", "GET response received", logMsg);

					// Listener will read stream and consume content. No need to consume it here.
					final InputStream inputStream = entity.getContent();
					// Length reported by the server, -1 when absent or unparsable, handed on to
					// the listener.
					final long contentLength = getLongHeader(response, "X-PMC-ContentLength", -1L);
					// Start offset of this body within the resource; 0 for a full 200 response
					// without Content-Range.
					long bytesSent = getContentRangeStart(response);

					// Listeners read the stream inside this call; an IOException from them reaches
					// the IOException handler below.
					notifyReceiveStream(message, inputStream, new ResponseInfo(
							message.streamPath, message.resourceId, bytesSent, contentLength));
					notifyStreamStatus(message, StreamTransferStatus.TRANSFER_DONE);
				}
			} else if (statusCode == 401 || statusCode == 403 || statusCode == 408 || statusCode == 502 || statusCode == 503 || statusCode == 504) { // Disconnect, the message is resent after the next login
				String logMsg = "Stream transfer failed, server returned: " + response.getStatusLine() + ". The client will disconnect, the stream message will be resent on the next successful login.";
				log.d(getTransportName(), "PF_TRAN", "Transfer failed", logMsg);
				consumeStreamResponse(response);

				notifyStreamStatus(message, StreamTransferStatus.TRANSFER_FAILED);
				setConnectionStatus(ConnectionStatus.DISCONNECTED);
			} else if (statusCode == 400 || statusCode == 405 || statusCode == 404 || statusCode == 416) { // Something is wrong with the stream message.
				String logMsg = "Server returned: " + response.getStatusLine() + ". Stream message will be set as poisoned.";
				log.d(getTransportName(), "PF_TRAN", "Poisoned message", logMsg);
				// Stream message will be set as poisoned. No need to reconnect. Still consume the
				// response
				consumeStreamResponse(response);
				notifyStreamStatus(message, StreamTransferStatus.POISONED_TRANSFER);
			} else { // Fail, no need to consume content
				String logMsg = "Stream send failed, server returned: " + response.getStatusLine() + ". The client will disconnect, the stream message will be resent on the next successful login.";
				log.d(getTransportName(), "PF_TRAN", "Server returned " + response.getStatusLine() + " status", logMsg);

				notifyStreamStatus(message, StreamTransferStatus.TRANSFER_FAILED_WITH_ERROR);
				setConnectionStatus(ConnectionStatus.DISCONNECTED);
			}
		} catch (final IllegalStateException e) { // Could probably happen if request is already
			// aborted
			// In any way, handle and reset http client
			String errorMsg = String.format("IllegalStateException during stream transfer of message. Stream http client will be reset and the framework will disconnect. %1$s",
					message.describe());
			log.d(getTransportName(), "PF_TRAN", errorMsg, e);
			// The client may be in a bad state, so it is replaced before the connection error is
			// raised.
			resetStreamClient();
			handleConnectionError();
		} catch (IOException e) {
			StreamTransferStatus status = StreamTransferStatus.TRANSFER_FAILED_UPDATE_RETRY_COUNT;
			String errorMsg = String.format("IOException during stream transfer of message. Request will be aborted and retried. %1$s",
					message.describe());
			log.d(getTransportName(), "PF_TRAN", errorMsg, e);
			// Requests are aborted from outside by setConnectionStatus(DISCONNECTED) and
			// LOGGED_OUT handling, and both leave loginStatus LOGGED_OUT; in that case no further
			// connection error is raised.
			if (request.isAborted()) {
				consumeStreamResponse(response);
				notifyStreamStatus(message, status);
				if (loginStatus != LoginStatus.LOGGED_OUT) {
					this.handleConnectionError();
				}
			} else {
				// Not aborted yet, so the failure came from the exchange itself: the request is
				// aborted to release its connection and the connection error is always raised.
				request.abort();
				consumeStreamResponse(response);
				notifyStreamStatus(message, status);
				this.handleConnectionError();
			}

		} catch (RuntimeException e) { // If runtime exception occurs we don't know if
			// request
			// is still running or not. Abort, consume stream connection
			// and disconnect
			String errorMsg = String.format("RuntimeException during stream transfer of message. Request will be aborted and the framework will disconnect. %1$s",
					message.describe());
			log.d(getTransportName(), "PF_TRAN", errorMsg, e);
			// The request's state is unknown, so it is aborted and the transfer reported as a hard
			// error; unlike the other operations, nothing is rethrown here.
			request.abort();
			consumeStreamResponse(response);
			notifyStreamStatus(message, StreamTransferStatus.TRANSFER_FAILED_WITH_ERROR);
			handleConnectionError();
		} finally {
			// Cleared on every path so a later disconnect does not abort a request that already
			// finished.
			activeRequest = null;
		}
	}

	/**
	 * Returns null when the header is absent, unlike getStringHeader.
	 */
	private String getHeaderValue(HttpResponse response, String header) {
		Header firstHeader = response.getFirstHeader(header);
		return firstHeader != null ? firstHeader.getValue() : null;
	}

	/**
	 * Returns defaultValue when the header is missing or not a valid long; a parse error is only
	 * logged. An absent X-PMC-ContentLength with default 0 returns 0.
	 */
	private long getLongHeader(final HttpResponse response, final String name, final long defaultValue) {

		final Header header = response.getFirstHeader(name);
		long value = defaultValue;
		if (header != null) {
			try {
				value = Long.parseLong(header.getValue());
			} catch (final RuntimeException e) {
				String logMsg = "Could not parse " + name + " header with value: " + header.getValue() + " to a long value.";
				log.d(getTransportName(), "PF_TRAN", "Error parsing header", logMsg);
			}
		}
		return value;
	}

	/**
	 * Parses the first-byte position from a "bytes first-last/total" header: "bytes 100-499/500"
	 * leaves "100-499/500", the dash is at index 3 and the result is 100. A missing header or
	 * another unit gives 0; a value without a dash makes substring(0, -1) throw, which is caught
	 * and logged, also giving 0.
	 */
	private long getContentRangeStart(HttpResponse response) {
		String contentRange = getHeaderValue(response, "Content-Range");
		long startPos = 0;
		String byteString = "bytes ";
		if (contentRange != null && contentRange.startsWith(byteString)) {
			String fromTo = contentRange.substring(byteString.length());
			try {
				int intPos = fromTo.indexOf("-");
				startPos = Long.parseLong(fromTo.substring(0, intPos));
			} catch (RuntimeException e) {
				String logMsg = "Could not get starting position from Content-Range header with value: " + fromTo + ".";
				log.d(getTransportName(), "PF_TRAN", "Error parsing Content-Range header", logMsg);
			}
		}
		return startPos;
	}

	// Consumes the content of the response. A null response or entity is logged; an
	// IOException while consuming is logged and not rethrown.
	private void consumeResponse(final HttpResponse httpResponse) {
		try {
			if (httpResponse != null) {
				final HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					entity.consumeContent();
				} else {
					log.d(getTransportName(), "PF_TRAN", "Finalize request",
							"Could not consume content, httpEntity is null");
				}
			} else {
				log.d(getTransportName(), "PF_TRAN", "Finalize request",
						"Could not consume content, httpResponse is null");
			}
		} catch (final IOException e) {
			log.d(getTransportName(), "PF_TRAN", "Failed to consume content of http response.", e);
		}
	}

	/**
	 * Behaves like consumeResponse with stream-specific log messages; used for HEAD, upload and
	 * failed stream responses.
	 */
	private void consumeStreamResponse(final HttpResponse httpResponse) {
		try {
			if (httpResponse != null) {
				final HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					entity.consumeContent();
				} else {
					log.d(getTransportName(), "PF_TRAN", "Finalize stream request",
							"Could not consume content, httpEntity is null");
				}
			} else {
				log.d(getTransportName(), "PF_TRAN", "Finalize stream request",
						"Could not consume content, httpResponse is null");
			}
		} catch (final IOException e) {
			log.d(getTransportName(), "PF_TRAN", "Failed to consume content of stream http response.", e);
		}
	}

	/**
	 * Checks login and then connection, builds the request with the session token right away and
	 * wraps the exchange in a Runnable for the queue thread. Send progress listeners get SENDING,
	 * then SENT, SEND_FAILED, POISONED_MESSAGE or SEND_FAILED_WITH_ERROR.
	 */
	private SendOperation createSendOperation(final DataMessage dataMessage)
			throws NotConnectedException, NotLoggedInException, UnsupportedEncodingException,
			URISyntaxException {

		if (super.loginStatus != LoginStatus.LOGGED_IN) {
			throw new NotLoggedInException("Must be logged in to be able to send data");
		}
		if (super.connectionStatus != ConnectionStatus.CONNECTED) {
			throw new NotConnectedException("Must be connected to be able to send data");
		}

		final String path = dataMessage.requestPath;
		final int messageId = dataMessage.queueId;

		// Built on the caller's thread, so its headers capture the session token and user session
		// id at queue time.
		final HttpUriRequest request = (HttpUriRequest) buildRequest(dataMessage);
		request.setHeader("X-PMC-SessionGuid", super.session.getToken());

		log.write(new LogItem(getTransportName(), LogLevel.DEBUG, "PF_TRAN",
				"Creating send operation", String.format("Message ID: %s uri: %s waiting: %s", messageId, request.getURI().toString(), operationQueue.size())));
		final Runnable op = new Runnable() {
			@Override
			public void run() {
				try {
					log.write(new LogItem(getTransportName(), LogLevel.DEBUG, "PF_TRAN",
							"Executing http request", "Running send operation. Message Id: " + messageId));
					notifySendStatus(messageId, SendStatus.SENDING);
					final HttpResponse response = httpClient.execute(request);
					final int statusCode = response.getStatusLine().getStatusCode();
					final HttpEntity entity = response.getEntity();
					String content = null;
					if (entity != null) {
						// Gzip bodies are decompressed through HttpCompressor; other bodies are
						// read as text.
						final Header header = response.getFirstHeader("Content-Encoding");
						if (header != null && header.getValue().equalsIgnoreCase("gzip")) {
							content = HttpCompressor.readGzipResponse(entity, log);
						} else {
							content = EntityUtils.toString(entity);
						}

					}
					// Statuses other than 200, 401 and 403 are logged as warnings.
					LogLevel level = LogLevel.DEBUG;
					if (statusCode != 200 && statusCode != 401 && statusCode != 403) {
						level = LogLevel.WARNING;
					}
					log.write(new LogItem(getTransportName(), level,
							"PF_TRAN", "HTTP response status", String
							.format("Status: %s. Message ID: %s", Integer.toString(statusCode), messageId)));

					if (statusCode == 200) { // 200: OK
						protocolVersion = getIntHeader(response,
								"X-PMC-ProtocolVersion");
						sessionTimeout = getIntHeader(response,
								"X-PMC-SessionTimeout");
						if (!isEmpty(content)) {
							// Response bodies go to message listeners under the request path of
							// the sent message.
							notifyReceive(path, content);
						}
						// Consume response before notifying
						consumeResponse(response);
						notifySendStatus(messageId, SendStatus.SENT);
					} else if (statusCode == 401) {
						// 401 and 403 both mark the message failed and drop the connection.
						consumeResponse(response);
						notifySendStatus(messageId, SendStatus.SEND_FAILED);
						setConnectionStatus(ConnectionStatus.DISCONNECTED);
					} else if (statusCode == 403) {
						consumeResponse(response);
						notifySendStatus(messageId, SendStatus.SEND_FAILED);
						setConnectionStatus(ConnectionStatus.DISCONNECTED);
					} else if (statusCode == 400 || statusCode == 405 || statusCode == 404) {
						// 400, 404 and 405 reject the message itself; it is marked poisoned and
						// the connection stays up.
						consumeResponse(response);
						notifySendStatus(messageId, SendStatus.POISONED_MESSAGE);
					} else {
						notifySendStatus(messageId, SendStatus.SEND_FAILED_WITH_ERROR);
						setConnectionStatus(ConnectionStatus.DISCONNECTED);
					}
				} catch (final IllegalStateException e) { // Could probably happen if request is
														 // already
					// aborted
					// In any way, handle and reset http client
					log.d(getTransportName(), "PF_TRAN", "IllegalStateException while executing send opearation. Message ID: " + messageId, e);
					notifySendStatus(messageId, SendStatus.SEND_FAILED);
					handleConnectionError();
					resetHttpClient();
				} catch (final IOException e) {
					log.d(getTransportName(), "PF_TRAN", "IOException while executing send operation. Message ID: " + messageId, e);
					request.abort();
					notifySendStatus(messageId, SendStatus.SEND_FAILED);
					handleConnectionError();
				} catch (final RuntimeException e) { // If runtime exception occurs we don't know if
														 // request
					// is still running or not. Abort, notify listeners
					// and rethrow exception.
					log.d(getTransportName(), "PF_TRAN", "RuntimeException while executing send opearation. Message ID: " + messageId, e);
					request.abort();
					notifySendStatus(messageId, SendStatus.SEND_FAILED);
					// Rethrown to the queue worker, whose catch logs it and calls
					// handleConnectionError.
					throw e;
				}
			}
		};
		return new SendOperation(messageId, request, op);
	}

	/**
	 * Builds a queue-message request and a Runnable that sends it through queueClient. Only SENT
	 * and POISONED_MESSAGE are reported, and only to the poller through onSendStatus; every other
	 * outcome disconnects or raises a connection error without a per-message status.
	 */
	private SendOperation createQueueSendOperation(final DataMessage dataMessage)
			throws NotConnectedException, NotLoggedInException, UnsupportedEncodingException,
			URISyntaxException {

		if (super.connectionStatus != ConnectionStatus.CONNECTED) {
			throw new NotConnectedException("Must be connected to be able to send data");
		}
		if (super.loginStatus != LoginStatus.LOGGED_IN) {
			throw new NotLoggedInException("Must be logged in to be able to send data");
		}

		final String path = dataMessage.requestPath;
		final int messageId = dataMessage.queueId;

		final HttpUriRequest request = (HttpUriRequest) buildRequest(dataMessage);
		request.setHeader("X-PMC-SessionGuid", super.session.getToken());

		log.d(getTransportName(), "PF_TRAN", "Creating queue message send operation",
				String.format("Message ID: %s uri: %s ", messageId, request.getURI().toString()));
		final Runnable op = new Runnable() {
			@Override
			public void run() {
				try {
					log.d(getTransportName(), "PF_TRAN",
							"Executing http request", "Running send operation. Message Id: " + messageId);
					// queueClient carries queueTimeoutSeconds as socket timeout instead of
					// socketTimeoutSeconds.
					final HttpResponse response = queueClient.execute(request);
					final int statusCode = response.getStatusLine().getStatusCode();
					final HttpEntity entity = response.getEntity();
					String content = null;
					if (entity != null) {
						final Header header = response.getFirstHeader("Content-Encoding");
						if (header != null && header.getValue().equalsIgnoreCase("gzip")) {
							content = HttpCompressor.readGzipResponse(entity, log);
						} else {
							content = EntityUtils.toString(entity);
						}

					}
					LogLevel level = LogLevel.DEBUG;
					if (statusCode != 200 && statusCode != 401 && statusCode != 403) {
						level = LogLevel.WARNING;
					}
					log.write(new LogItem(getTransportName(), level,
							"PF_TRAN", "HTTP response status", String
							.format("Status: %s. Message ID: %s", Integer.toString(statusCode), messageId)));

					if (statusCode == 200) { // 200: OK
						protocolVersion = getIntHeader(response,
								"X-PMC-ProtocolVersion");
						sessionTimeout = getIntHeader(response,
								"X-PMC-SessionTimeout");

						if (!isEmpty(content)) {
							notifyReceive(path, content);
						}
						// Consume response before notifying
						consumeResponse(response);
						messageSender.onSendStatus(messageId, SendStatus.SENT);
					} else if (statusCode == 401) {
						consumeResponse(response);
						setConnectionStatus(ConnectionStatus.DISCONNECTED);
					} else if (statusCode == 403) {
						consumeResponse(response);
						setConnectionStatus(ConnectionStatus.DISCONNECTED);
					} else if (statusCode == 400 || statusCode == 405 || statusCode == 404) {
						consumeResponse(response);
						messageSender.onSendStatus(messageId, SendStatus.POISONED_MESSAGE);
					} else {
						setConnectionStatus(ConnectionStatus.DISCONNECTED);
					}
				} catch (final IllegalStateException e) { // Could probably happen if request is
														 // aborted

					log.d(getTransportName(), "PF_TRAN", "IllegalStateException while executing send opearation. Message ID: " + messageId, e);
					handleConnectionError();
					// Only the queue client is replaced; the default and stream clients are left
					// as they are.
					resetQueueClient();
				} catch (final IOException e) {
					log.d(getTransportName(), "PF_TRAN", "IOException while executing send operation. Message ID: " + messageId, e);
					// Not aborted means the exchange itself failed: abort it and raise the error.
					// Already aborted means a disconnect or logout cancelled it through
					// currentOperation; both leave loginStatus LOGGED_OUT, so the error is skipped
					// then.
					if (!request.isAborted()) {
						request.abort();
						handleConnectionError();
					} else {
						if (loginStatus != LoginStatus.LOGGED_OUT) {
							handleConnectionError();
						}
					}

				} catch (final RuntimeException e) { // If runtime exception occurs we don't know if
														 // request
					// is still running or not. Abort and rethrow exception.
					log.d(getTransportName(), "PF_TRAN", "RuntimeException while executing send opearation. Message ID: " + messageId, e);
					request.abort();
					throw e;
				}
			}
		};
		return new SendOperation(messageId, request, op);
	}

	/**
	 * Adds an operation and makes sure a worker drains the queue; a null argument throws
	 * IllegalArgumentException. The worker polls without the lock but checks for emptiness and
	 * clears queueThread under this same monitor, so an operation added while it is finishing is
	 * either seen by its next check or starts a new worker.
	 */
	private void enqueueOperation(final SendOperation operation) {
		if (operation == null) {
			throw new IllegalArgumentException("Runnable must not be null");
		}
		synchronized (operationQueue) {
			operationQueue.add(operation);
			// isAlive covers a worker that ended by an exception without clearing queueThread.
			if (queueThread == null || !queueThread.isAlive()) {
				queueThread = new Thread(new Runnable() {

					@Override
					public void run() {

						Integer messageId = null;
						try {
							while (true) {
								SendOperation op = operationQueue.poll();
								currentQueueOperation = op;
								if (op != null) {
									messageId = op.getId();
									op.execute();
								}
								synchronized (operationQueue) {
									if (operationQueue.isEmpty()) {
										queueThread = null;
										return;
									}
								}
							}
						} catch (final Exception e) {
							log.write(new LogItem(getTransportName(),
									LogLevel.ERROR, "PF_TRAN",
									"Exception executing send operation", String
									.format("Exception executing request for message with id %s against the server. Exception: %s",
											messageId, e.getMessage()), e));
							handleConnectionError();
						} finally {
							// Reset send status of the last executed message
							if (messageId != null && messageId != -1) {
								notifySendStatus(messageId, SendStatus.IDLE);
							}
						}
					}
				});
				queueThread.start();
			}
		}
	}

	/**
	 * Starts a new named thread for each call; currentOperation then holds the most recent
	 * operation so disconnect and logout can cancel it. Exceptions are logged and turned into a
	 * connection error instead of reaching the thread's handler.
	 */
	private void executeQueueOperation(final SendOperation operation) {
		if (operation == null) {
			throw new IllegalArgumentException("sendOperation must not be null");
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					currentOperation = operation;
					operation.execute();
				} catch (final Exception e) {
					log.write(new LogItem(getTransportName(), LogLevel.ERROR, "PF_TRAN",
							"Exception executing send operation",
							String.format("Exception executing queue message opearation. Message ID: %s against the server. Exception: %s",
									operation.getId(), e.getMessage()), e));
					handleConnectionError();
				} finally {
					currentOperation = null;
				}
			}
		}, queueThreadName).start();
	}

	private void resetHttpClient() {
		log.write(new LogItem(getTransportName(), LogLevel.DEBUG,
				"PF_TRAN", "Resetting HttpClient",
				"Reseting HttpClient due to suspect state."));
		final AndroidHttpClient oldHttpClient = httpClient;
		// The replacement is assigned before the old client is closed; the failed request is not
		// retried.
		httpClient = createDefaultClient();
		oldHttpClient.close();
	}

	private void resetQueueClient() {
		log.write(new LogItem(getTransportName(), LogLevel.DEBUG,
				"PF_TRAN", "Resetting HttpQueueMessageClient",
				"Reseting HttpQueueMessageClient due to suspect state."));
		final AndroidHttpClient oldQueueClient = queueClient;
		queueClient = createHttpClient(connectTimeoutSeconds, queueTimeoutSeconds);
		oldQueueClient.close();
	}

	private void resetStreamClient() {

		log.d(getTransportName(), "PF_TRAN", "Resetting stream HttpClient",
				"Resetting stream HttpClient due to suspect state.");
		final AndroidHttpClient oldStreamClient = streamClient;
		streamClient = createHttpClient(connectTimeoutSeconds, streamSocketTimeoutSeconds);
		oldStreamClient.close();
	}

	@Override
	public void addLoginListener(final LoginListener listener) {
		// Registration synchronizes on the list that notifyLoginStatus iterates, so a call from
		// another thread waits until a running notification finishes; the other add and remove
		// methods follow the same pattern with their own lists.
		synchronized (loginStatusListeners) {
			loginStatusListeners.add(listener);
		}
	}

	@Override
	public void removeLoginListener(final LoginListener listener) {
		synchronized (loginStatusListeners) {
			loginStatusListeners.remove(listener);
		}
	}

	@Override
	public void addMessageListener(final MessageListener listener) {
		// The constructor's receiveListener is not in this list; poller messages reach these
		// listeners through it.
		synchronized (receiveListeners) {
			receiveListeners.add(listener);
		}
	}

	@Override
	public void addStreamDataListener(StreamDataListener listener) {
		synchronized (receiveStreamListeners) {
			receiveStreamListeners.add(listener);
		}
	}

	@Override
	public void removeMessageListener(final MessageListener listener) {
		synchronized (receiveListeners) {
			receiveListeners.remove(listener);
		}
	}

	@Override
	public void removeStreamDataListener(StreamDataListener listener) {
		synchronized (receiveStreamListeners) {
			receiveStreamListeners.remove(listener);
		}
	}

	@Override
	public void addSendProgressListener(final SendProgressListener listener) {
		synchronized (sendStatusListeners) {
			sendStatusListeners.add(listener);
		}
	}

	@Override
	public void removeSendProgressListener(final SendProgressListener listener) {
		synchronized (sendStatusListeners) {
			sendStatusListeners.remove(listener);
		}
	}

	@Override
	public void addStreamStatusListener(StreamStatusListener listener) {
		synchronized (sendStreamListeners) {
			sendStreamListeners.add(listener);
		}
	}

	@Override
	public void removeStreamStatusListener(StreamStatusListener listener) {
		synchronized (sendStreamListeners) {
			sendStreamListeners.remove(listener);
		}
	}

	@Override
	public void addConnectionListener(final ConnectionListener listener) {
		synchronized (connectionStatusListeners) {
			connectionStatusListeners.add(listener);
		}
	}

	@Override
	public void removeConnectionListener(final ConnectionListener listener) {
		synchronized (connectionStatusListeners) {
			connectionStatusListeners.remove(listener);
		}
	}

	/**
	 * Reports CONNECTION_ERROR and then DISCONNECTED under connectionLock, skipping both when
	 * already in either state, so several failing threads produce one pair of notifications.
	 */
	private void handleConnectionError() {
		synchronized (connectionLock) {
			if (super.connectionStatus != ConnectionStatus.CONNECTION_ERROR
					&& super.connectionStatus != ConnectionStatus.DISCONNECTED) {
				setConnectionStatus(ConnectionStatus.CONNECTION_ERROR);
				setConnectionStatus(ConnectionStatus.DISCONNECTED);
			}
		}
	}

	/**
	 * Does nothing when the status is unchanged, so listeners hear each transition once.
	 * DISCONNECTED also clears pending operations, stops polling, cancels the running
	 * queue-message operation, aborts the running stream request and resets the login, send and
	 * stream status fields without telling those listeners. Connection listeners run while
	 * connectionLock is held.
	 */
	private void setConnectionStatus(final ConnectionStatus status,
			final boolean forceSessionReset) {
		synchronized (connectionLock) {
			if (super.connectionStatus != status) {
				super.connectionStatus = status;

				if (status == ConnectionStatus.DISCONNECTED) {
					// The operation the queue worker is already executing is no longer in the
					// queue and keeps running.
					operationQueue.clear();
					messageSender.stopPolling();
					SendOperation op = currentOperation;
					if (op != null) {
						op.cancel();
					}
					HttpUriRequest req = activeRequest;
					if (req != null) {
						req.abort();
					}
					loginStatus = LoginStatus.LOGGED_OUT;
					sendStatus = SendStatus.IDLE;
					streamTransferStatus = StreamTransferStatus.IDLE;
				}

				synchronized (connectionStatusListeners) {
					for (final ConnectionListener listener : connectionStatusListeners) {
						try {
							listener.onConnectionStatusChanged(status,
									forceSessionReset);
						} catch (final Exception e) {
							log.write(new LogItem(getTransportName(),
									LogLevel.ERROR, "PF_TRAN",
									"Exception calling connection status listeners", e
									.getMessage(), e));
						}
					}
				}
			}
		}
	}

	private void setConnectionStatus(final ConnectionStatus status) {
		setConnectionStatus(status, false);
	}

	/**
	 * Records the status, resets the user session id on LOGIN_ERROR and LOGGED_OUT, and on
	 * LOGGED_OUT also clears the session, stops polling and aborts the running queue-message and
	 * stream requests before informing login listeners.
	 */
	private void notifyLoginStatus(final LoginStatusDetails details) {
		final LoginStatus status = details.getStatus();
		if (status == LoginStatus.LOGIN_ERROR || status == LoginStatus.LOGGED_OUT) {
			userSessionId = nilSessionId;
		}
		super.loginStatus = status;

		if (status == LoginStatus.LOGGED_OUT) {
			super.session = null;
			messageSender.stopPolling();
			SendOperation op = currentOperation;
			if (op != null) {
				op.cancel();
			}
			HttpUriRequest req = activeRequest;
			if (req != null) {
				req.abort();
			}
		}

		synchronized (loginStatusListeners) {
			for (final LoginListener listener : loginStatusListeners) {
				try {
					listener.onLoginStatusChanged(details);
				} catch (final Exception e) {
					log.write(new LogItem(getTransportName(), LogLevel.ERROR, "PF_TRAN",
									"Exception calling login status listeners", e
									.getMessage(), e));
				}
			}
		}
	}

	/**
	 * Details carry no authorization information; expiresIn comes from the caller.
	 */
	private void updateLoginStatus(final LoginStatus status, int expiresIn, boolean isAutomatic, boolean isOnline) {
		final LoginStatusDetails details = new LoginStatusDetails(status, expiresIn, isAutomatic, null, isOnline);
		notifyLoginStatus(details);
	}

	/**
	 * Takes expiresIn from the current session, so super.session must be non-null when this is
	 * called.
	 */
	private void updateLoginStatus(final LoginStatus status, final boolean isAutomatic, final boolean isOnline) {
		final LoginStatusDetails details = new LoginStatusDetails(status, session.getExpiresIn(), isAutomatic, null, isOnline);
		notifyLoginStatus(details);
	}

	/**
	 * An id of -1 still reaches listeners but leaves sendStatus unchanged; any id from 0 up
	 * updates it.
	 */
	private void notifySendStatus(final int messageId, final SendStatus status) {
		if (messageId > -1) {
			this.sendStatus = status;
		}
		synchronized (sendStatusListeners) {
			for (final SendProgressListener listener : sendStatusListeners) {
				try {
					listener.onSendStatusChanged(messageId, status);
				} catch (final Exception e) {
					log.write(new LogItem(getTransportName(), LogLevel.ERROR, "PF_TRAN",
							"Exception calling send status listeners", String
							.format("%s Message ID: %s Send status: %s", e.getMessage(), messageId, status.toString()), e));
				}
			}
		}
	}

	/**
	 * Sets streamTransferStatus for every status before telling listeners; a listener exception is
	 * logged and the loop goes on.
	 */
	private void notifyStreamStatus(final StreamDataMessage message, final StreamTransferStatus status) {
		this.streamTransferStatus = status;
		synchronized (sendStreamListeners) {
			for (final StreamStatusListener listener : sendStreamListeners) {
				try {
					listener.onStreamStatusChanged(message, status);
				} catch (final Exception e) {
					log.e(getTransportName(), "PF_TRAN", "Exception calling send stream status listeners", e);
				}
			}
		}
	}

	/**
	 * A listener that throws is logged and the remaining listeners are still called.
	 */
	private void notifyReceive(final String path, final String data) {
		synchronized (receiveListeners) {
			for (final MessageListener listener : receiveListeners) {
				try {
					listener.onMessage(path, data);
				} catch (final Exception e) {
					log.write(new LogItem(getTransportName(), LogLevel.ERROR, "PF_TRAN",
							"Exception calling receive listeners", e.getMessage(), e));
				}
			}
		}
	}

	/**
	 * Unlike the other notify methods, listener exceptions are rethrown, so the first failing
	 * listener stops delivery and the failure reaches executeStreamRequest's handlers.
	 */
	private void notifyReceiveStream(final StreamDataMessage message,
			final InputStream inputStream, final ResponseInfo info) throws IOException {

		synchronized (receiveStreamListeners) {
			for (final StreamDataListener listener : receiveStreamListeners) {
				try {
					listener.onStreamDataReceived(message, inputStream, info);
				} catch (IOException e) {
					throw e;
				} catch (RuntimeException e) {
					log.e(getTransportName(), "PF_TRAN", "Exception calling receive stream listeners", e);
					throw e;
				}
			}
		}
	}

	/**
	 * Closes this client deallocating held resources.<br>
	 * After calling this method the instance can not be used anymore.
	 */
	@Override
	public void close() throws IOException {

		// Remove the module listener so that the message sender is not initialized after close.
		licensing.removeOnModulesInitializedListener(modulesListener);

		// The poller stops forwarding messages through this transport before it is stopped.
		messageSender.removeMessageListener(receiveListener);
		messageSender.stop();

		// Each non-null client is closed and its connection manager shut down.
		if (httpClient != null) {
			httpClient.close();
			httpClient.getConnectionManager().shutdown();
		}
		if (queueClient != null) {
			queueClient.close();
			queueClient.getConnectionManager().shutdown();
		}
		if (streamClient != null) {
			streamClient.close();
			streamClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * The Class ConnectionInfo.
	 */
	class ConnectionInfo {

		/** The path. */
		private String path;

		/** The host. */
		private String host;

		/** The port. */
		private int port;

		/** The timeout. */
		private int timeout;

		/** The connection status. */
		private ConnectionStatus status;

		/**
		 * Gets the host.
		 *
		 * @return the host
		 */
		public String getHost() {
			return host;
		}

		/**
		 * Gets the path.
		 *
		 * @return the path
		 */
		public String getPath() {
			return path;
		}

		/**
		 * Gets the port.
		 *
		 * @return the port
		 */
		public int getPort() {
			return port;
		}

		/**
		 * Gets the timeout.
		 *
		 * @return the timeout
		 */
		public int getTimeout() {
			return timeout;
		}

		/**
		 * Gets the connection status.
		 *
		 * @return the connection status
		 */
		public ConnectionStatus getStatus() {
			return status;
		}
	}

	/**
	 * Pairs an operation's message id, -1 for connect, login and logout, with its request and the
	 * Runnable that runs it, so disconnect and logout can cancel an operation by aborting its
	 * request.
	 */
	private class SendOperation {

		private int id;
		private HttpUriRequest request;
		private Runnable action;

		SendOperation(int id, HttpUriRequest request, Runnable action) {
			this.id = id;
			this.request = request;
			this.action = action;
		}

		int getId() {
			return id;
		}

		void execute() {
			action.run();
		}

		/**
		 * An UnsupportedOperationException from abort is printed and not rethrown.
		 */
		void cancel() {
			try {
				request.abort();
			} catch (UnsupportedOperationException e) {
				e.printStackTrace();
			}
		}
	}
}
