/*
 * Stand-in for the app's server, which can't be had: a small HTTP server on this machine that
 * speaks the protocol the app's HttpTransport speaks (connect, login and logout against the users
 * in data/users.json, data paths, the client queue and file streams). It keeps what the app
 * sends, per path, and answers queries from what it holds and from the data files in data/.
 * Licence answers always license nothing: the login reply is an empty ManagementFileList.
 *
 * Run on its own: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.StandInServer -Dexec.args=PORT
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;
import java.util.zip.GZIPInputStream;

public class StandInServer {

	/** Answers a query on one path from the server's data: (query, session) to a JSON reply. */
	public interface QueryHandler extends BiFunction<Map<String, String>, Session, String> {
	}

	/** Handles what the app posts on one path; the reply may be null. */
	public interface PostHandler extends BiFunction<JsonElement, Session, String> {
	}

	public static class Session {
		public final String guid;
		public final String clientId;
		public volatile int credentialId = -1;

		Session(String guid, String clientId) {
			this.guid = guid;
			this.clientId = clientId;
		}
	}

	static final String DATA_DIR = "stubs/server/data";
	private static final Gson GSON = new Gson();

	private final HttpServer server;
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final Map<String, List<JsonObject>> held = new ConcurrentHashMap<>();
	private final Map<String, QueryHandler> queryHandlers = new ConcurrentHashMap<>();
	private final Map<String, PostHandler> postHandlers = new ConcurrentHashMap<>();
	private final Map<Integer, List<JsonObject>> queues = new ConcurrentHashMap<>();
	private final List<Integer> acknowledged = new ArrayList<>();
	private final Map<String, byte[]> streams = new ConcurrentHashMap<>();
	private final Map<String, Long> uploadCuts = new ConcurrentHashMap<>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private JsonArray users;
	private int nextQueueId = 1;
	public final SyncService sync = new SyncService(this);
	public final TransportService transports = new TransportService(this);
	public final OrderService orders = new OrderService(this);

	public StandInServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		reset();
		server.start();
	}

	public static void main(String[] args) throws IOException {
		StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Stand-in server on " + server.uri());
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String uri() {
		return "http://127.0.0.1:" + port() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** Forgets what the app sent and reloads the data files. */
	public synchronized void reset() throws IOException {
		sessions.clear();
		held.clear();
		queues.clear();
		acknowledged.clear();
		streams.clear();
		uploadCuts.clear();
		files.clear();
		sync.reset();
		transports.reset();
		users = readData("users.json").getAsJsonArray();
		File[] files = new File(DATA_DIR).listFiles();
		if (files != null) {
			for (File file : files) {
				String path = file.getName().replace(".json", "");
				if (!path.equals("users")) {
					List<JsonObject> items = new ArrayList<>();
					for (JsonElement item : readData(file.getName()).getAsJsonArray()) {
						items.add(item.getAsJsonObject());
					}
					held.put(path, items);
				}
			}
		}
	}

	static JsonElement readData(String name) throws IOException {
		return JsonParser.parseString(Files.readString(new File(DATA_DIR, name).toPath()));
	}

	public void onQuery(String path, QueryHandler handler) {
		queryHandlers.put(path, handler);
	}

	public void onPost(String path, PostHandler handler) {
		postHandlers.put(path, handler);
	}

	/** What the server holds on a path: its data file's items and what the app posted there. */
	public List<JsonObject> held(String path) {
		return held.computeIfAbsent(path, p -> new ArrayList<>());
	}

	/** Keeps an item on a path; an item with the Id of a held one replaces it. */
	public synchronized void keep(String path, JsonObject item) {
		List<JsonObject> items = held(path);
		if (item.has("Id")) {
			for (int i = 0; i < items.size(); i++) {
				if (item.get("Id").equals(items.get(i).get("Id"))) {
					items.set(i, item);
					return;
				}
			}
		}
		items.add(item);
	}

	/** Queues a message for a client's user; it is handed out when the client polls. */
	public synchronized int queue(int credentialId, String typeInfo, Object data) {
		JsonObject message = new JsonObject();
		message.addProperty("Id", nextQueueId);
		message.addProperty("TypeInfo", typeInfo);
		message.addProperty("Data", data instanceof String ? (String) data : GSON.toJson(data));
		queues.computeIfAbsent(credentialId, c -> new ArrayList<>()).add(message);
		return nextQueueId++;
	}

	public synchronized boolean acknowledged(int id) {
		return acknowledged.contains(id);
	}

	public byte[] stream(String path, String resourceId) {
		return streams.get(path + "/" + resourceId);
	}

	public void putStream(String path, String resourceId, byte[] bytes) {
		streams.put(path + "/" + resourceId, bytes);
	}

	/** Serves a file by plain HTTP at /Files/name, with an ETag of its contents. */
	public String putFile(String name, byte[] bytes) {
		files.put(name, bytes);
		return uri() + "Files/" + name;
	}

	/** The next upload on this stream is cut off after the given number of bytes. */
	public void cutUpload(String path, String resourceId, long afterBytes) {
		uploadCuts.put(path + "/" + resourceId, afterBytes);
	}

	private JsonObject user(String name) {
		for (JsonElement user : users) {
			if (user.getAsJsonObject().get("Name").getAsString().equals(name)) {
				return user.getAsJsonObject();
			}
		}
		return null;
	}

	public static Map<String, String> parseQuery(String query) {
		Map<String, String> result = new LinkedHashMap<>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return result;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getRawPath();
			if (path.startsWith("/Files/")) {
				byte[] file = files.get(path.substring("/Files/".length()));
				if (file == null) {
					reply(exchange, 404, null);
				} else {
					exchange.getResponseHeaders().add("ETag", "\"" + Integer.toHexString(java.util.Arrays.hashCode(file)) + "\"");
					exchange.sendResponseHeaders(200, file.length);
					exchange.getResponseBody().write(file);
				}
				return;
			}
			if (path.startsWith("/Streams/")) {
				handleStream(exchange, path.substring("/Streams/".length()));
				return;
			}
			path = path.replaceAll("^/+|/+$", "");
			Headers request = exchange.getRequestHeaders();
			if (path.equals("Void")) {
				handleVoid(exchange, request);
			} else if (path.equals("ManagementFileList")) {
				handleLogin(exchange, request);
			} else {
				Session session = sessions.get(String.valueOf(request.getFirst("X-PMC-SessionGuid")));
				if (session == null || session.credentialId < 1) {
					reply(exchange, 401, null);
				} else if (path.equals("QueueMessage")) {
					handleQueue(exchange, session);
				} else {
					handleData(exchange, path, session);
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(exchange, 500, null);
		} finally {
			exchange.close();
		}
	}

	private void handleVoid(HttpExchange exchange, Headers request) throws IOException {
		String clientId = request.getFirst("X-PMC-ClientId");
		if ("-1".equals(request.getFirst("X-PMC-CredentialId")) && request.containsKey("Authorization")) {
			// Logout: the client's logged-in sessions end and it gets a new anonymous one.
			sessions.values().removeIf(s -> s.clientId.equals(clientId) && s.credentialId > 0);
			exchange.getResponseHeaders().add("X-PMC-SessionGuid", newSession(clientId).guid);
			reply(exchange, 200, null);
			return;
		}
		Session session = sessions.get(String.valueOf(request.getFirst("X-PMC-SessionGuid")));
		if (session != null && session.credentialId > 0) {
			reply(exchange, 200, null);
		} else {
			Headers headers = exchange.getResponseHeaders();
			headers.add("X-PMC-SolutionId", "StandIn");
			headers.add("X-PMC-SessionGuid", newSession(clientId).guid);
			reply(exchange, 401, null);
		}
	}

	private void handleLogin(HttpExchange exchange, Headers request) throws IOException {
		String authorization = String.valueOf(request.getFirst("Authorization"));
		String[] credentials = authorization.startsWith("Basic ")
				? new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2)
				: new String[0];
		JsonObject user = credentials.length == 2 ? user(credentials[0]) : null;
		if (user == null || !user.get("Password").getAsString().equals(credentials[1])) {
			exchange.getResponseHeaders().add("X-PMC-AuthorizationInformation", "Wrong user name or password");
			reply(exchange, 401, null);
			return;
		}
		Session session = newSession(request.getFirst("X-PMC-ClientId"));
		session.credentialId = user.get("CredentialId").getAsInt();
		Headers headers = exchange.getResponseHeaders();
		headers.add("X-PMC-SessionGuid", session.guid);
		headers.add("X-PMC-CredentialId", Integer.toString(session.credentialId));
		headers.add("X-PMC-AuthorizationInformation", "");
		// No module is ever licensed.
		reply(exchange, 200, "[]");
	}

	private Session newSession(String clientId) {
		Session session = new Session(UUID.randomUUID().toString(), String.valueOf(clientId));
		sessions.put(session.guid, session);
		return session;
	}

	private void handleQueue(HttpExchange exchange, Session session) throws IOException {
		synchronized (this) {
			List<JsonObject> queue = queues.computeIfAbsent(session.credentialId, c -> new ArrayList<>());
			if (exchange.getRequestMethod().equals("POST")) {
				int id = JsonParser.parseString(readBody(exchange)).getAsJsonObject().get("Id").getAsInt();
				queue.removeIf(m -> m.get("Id").getAsInt() == id);
				acknowledged.add(id);
				reply(exchange, 200, null);
				return;
			}
			reply(exchange, 200, queue.isEmpty() ? null : queue.get(0).toString());
		}
	}

	private void handleData(HttpExchange exchange, String path, Session session) throws IOException {
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		if (exchange.getRequestMethod().equals("POST")) {
			JsonElement body = JsonParser.parseString(readBody(exchange));
			PostHandler handler = postHandlers.get(path);
			String answer = null;
			if (handler != null) {
				answer = handler.apply(body, session);
			} else if (body.isJsonArray()) {
				for (JsonElement item : body.getAsJsonArray()) {
					keep(path, item.getAsJsonObject());
				}
			} else {
				keep(path, body.getAsJsonObject());
			}
			reply(exchange, 200, answer);
			return;
		}
		QueryHandler handler = queryHandlers.get(path);
		reply(exchange, 200, handler != null ? handler.apply(query, session) : answer(path, query, session));
	}

	/**
	 * The held items of a path whose fields equal the query's values and, where an item names a
	 * CredentialId, that belong to the session's user; a "...List" path answers all of them as an
	 * array, any other path the first one.
	 */
	public String answer(String path, Map<String, String> query, Session session) {
		JsonArray matches = new JsonArray();
		for (JsonObject item : new ArrayList<>(held(path))) {
			boolean match = !item.has("CredentialId") || item.get("CredentialId").getAsInt() == session.credentialId;
			for (Map.Entry<String, String> entry : query.entrySet()) {
				if (item.has(entry.getKey()) && !item.get(entry.getKey()).getAsString().equals(entry.getValue())) {
					match = false;
				}
			}
			if (match) {
				matches.add(item);
			}
		}
		if (path.endsWith("List")) {
			return matches.toString();
		}
		return matches.size() == 0 ? null : matches.get(0).toString();
	}

	private void handleStream(HttpExchange exchange, String rawPath) throws IOException {
		String[] parts = rawPath.split("/", 2);
		String key = URLDecoder.decode(parts[0], StandardCharsets.UTF_8) + "/"
				+ URLDecoder.decode(parts.length > 1 ? parts[1] : "", StandardCharsets.UTF_8);
		Session session = sessions.get(String.valueOf(exchange.getRequestHeaders().getFirst("X-PMC-SessionGuid")));
		if (session == null || session.credentialId < 1) {
			reply(exchange, 401, null);
			return;
		}
		byte[] stored = streams.get(key);
		switch (exchange.getRequestMethod()) {
			case "HEAD":
				exchange.getResponseHeaders().add("X-PMC-ContentLength", Long.toString(stored == null ? 0 : stored.length));
				reply(exchange, 200, null);
				break;
			case "POST":
				String range = exchange.getRequestHeaders().getFirst("Content-Range");
				long from = range == null ? 0 : Long.parseLong(range.replaceAll("bytes (\\d+)-.*", "$1"));
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				if (stored != null && from > 0) {
					bytes.write(stored, 0, (int) Math.min(from, stored.length));
				}
				Long cut = uploadCuts.remove(key);
				InputStream in = exchange.getRequestBody();
				byte[] buffer = new byte[8192];
				long read = 0;
				int n;
				while ((n = in.read(buffer)) > 0) {
					int take = cut == null ? n : (int) Math.min(n, cut - read);
					bytes.write(buffer, 0, take);
					read += take;
					if (cut != null && read >= cut) {
						// Cut off: keep what came and drop the connection without an answer.
						streams.put(key, bytes.toByteArray());
						throw new IOException("Upload cut off after " + read + " bytes");
					}
				}
				streams.put(key, bytes.toByteArray());
				reply(exchange, 200, null);
				break;
			default:
				if (stored == null) {
					reply(exchange, 404, null);
					break;
				}
				String want = exchange.getRequestHeaders().getFirst("Range");
				int start = want == null ? 0 : Integer.parseInt(want.replaceAll("bytes=(\\d+)-.*", "$1"));
				Headers headers = exchange.getResponseHeaders();
				headers.add("X-PMC-ContentLength", Integer.toString(stored.length - start));
				headers.add("X-PMC-ProtocolVersion", "1");
				headers.add("X-PMC-SessionTimeout", "300");
				if (start > 0) {
					headers.add("Content-Range", "bytes " + start + "-" + (stored.length - 1) + "/" + stored.length);
				}
				exchange.sendResponseHeaders(start > 0 ? 206 : 200, stored.length - start);
				exchange.getResponseBody().write(stored, start, stored.length - start);
		}
	}

	private static String readBody(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		Headers headers = exchange.getResponseHeaders();
		headers.add("X-PMC-ProtocolVersion", "1");
		headers.add("X-PMC-SessionTimeout", "300");
		headers.add("Content-Type", "application/json; charset=utf-8");
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		boolean head = exchange.getRequestMethod().equals("HEAD");
		exchange.sendResponseHeaders(status, head || bytes.length == 0 ? -1 : bytes.length);
		if (!head && bytes.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
		}
	}
}
