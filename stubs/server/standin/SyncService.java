/*
 * Part of the server stand-in: the synchronization service. It keeps each synchronized object per
 * type and id with a version and the properties each version changed, takes pushes (answered with
 * the accepted objects), answers pulls with what changed since the client's knowledge, deletions
 * included, and can ask a client to pull. Answers go out on the client's queue.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SyncService {

	static final int DELETED = 4;

	private static class Entry {
		int version;
		boolean deleted;
		JsonObject object = new JsonObject();
		/** The properties each version changed, by version. */
		final Map<Integer, Set<String>> changes = new HashMap<>();
	}

	private final StandInServer server;
	private final Map<String, Map<String, Entry>> types = new HashMap<>();

	SyncService(StandInServer server) {
		this.server = server;
		server.onPost("PushRequest", (body, session) -> push(body.getAsJsonObject(), session));
		server.onPost("PullRequest", (body, session) -> pull(body.getAsJsonObject(), session));
	}

	synchronized void reset() {
		types.clear();
	}

	private Entry entry(String type, String id) {
		return types.computeIfAbsent(type, t -> new LinkedHashMap<>()).computeIfAbsent(id, i -> new Entry());
	}

	/** The object as the server holds it, or null. */
	public synchronized JsonObject object(String type, String id) {
		Map<String, Entry> objects = types.get(type);
		Entry entry = objects == null ? null : objects.get(id);
		return entry == null || entry.deleted ? null : entry.object.deepCopy();
	}

	/** A change made on the server side: the properties are set and the version advances. */
	public synchronized void change(String type, String id, JsonObject properties) {
		Entry entry = entry(type, id);
		entry.version++;
		entry.changes.put(entry.version, new LinkedHashSet<>(properties.keySet()));
		for (String name : properties.keySet()) {
			entry.object.add(name, properties.get(name));
		}
	}

	/** Asks the user's client to pull one object. */
	public void invokePull(int credentialId, String type, String id) {
		JsonObject message = packet(type);
		message.addProperty("InvokeReason", 1);
		message.addProperty("Knowledge", id);
		server.queue(credentialId, "PullInvokeMessage", message.toString());
	}

	private static JsonObject packet(String type) {
		JsonObject packet = new JsonObject();
		packet.addProperty("SessionGuid", UUID.randomUUID().toString());
		packet.addProperty("ObjectType", type);
		packet.addProperty("IsSplit", false);
		packet.addProperty("TotalNumberOfPackets", 1);
		packet.addProperty("PacketNumber", 0);
		return packet;
	}

	private synchronized String push(JsonObject request, StandInServer.Session session) {
		String type = request.get("ObjectType").getAsString();
		JsonArray accepted = new JsonArray();
		for (JsonElement element : request.getAsJsonArray("SynchronizedObjects")) {
			JsonObject pushed = element.getAsJsonObject();
			Entry entry = entry(type, pushed.get("Guid").getAsString());
			int status = pushed.get("Status").getAsInt();
			if (status == DELETED) {
				entry.deleted = true;
			} else {
				JsonObject properties = JsonParser.parseString(pushed.get("Object").getAsString()).getAsJsonObject();
				entry.deleted = false;
				change(type, pushed.get("Guid").getAsString(), properties);
			}
			JsonObject meta = new JsonObject();
			meta.add("Guid", pushed.get("Guid"));
			meta.addProperty("Version", entry.version);
			meta.addProperty("Status", status);
			meta.add("ChangeId", pushed.get("ChangeId"));
			accepted.add(meta);
		}
		JsonObject response = packet(type);
		response.add("SessionGuid", request.get("SessionGuid"));
		response.add("AcceptedObjects", accepted);
		response.add("ResolvedObjects", new JsonArray());
		server.queue(session.credentialId, "PushResponse", response.toString());
		return null;
	}

	private synchronized String pull(JsonObject request, StandInServer.Session session) {
		String type = request.get("ObjectType").getAsString();
		Map<String, Integer> known = new HashMap<>();
		if (request.has("Knowledge") && !request.get("Knowledge").getAsString().isEmpty()) {
			for (JsonElement meta : JsonParser.parseString(request.get("Knowledge").getAsString()).getAsJsonArray()) {
				known.put(meta.getAsJsonObject().get("Guid").getAsString(), meta.getAsJsonObject().get("Version").getAsInt());
			}
		}
		JsonArray changed = new JsonArray();
		JsonArray deleted = new JsonArray();
		for (Map.Entry<String, Entry> item : types.getOrDefault(type, new HashMap<>()).entrySet()) {
			Entry entry = item.getValue();
			Integer version = known.get(item.getKey());
			JsonObject meta = new JsonObject();
			meta.addProperty("Guid", item.getKey());
			meta.addProperty("Version", entry.version);
			if (entry.deleted) {
				if (version != null) {
					meta.addProperty("Status", DELETED);
					deleted.add(meta);
				}
			} else if (version == null || version < entry.version) {
				List<String> names = new ArrayList<>();
				for (Map.Entry<Integer, Set<String>> change : entry.changes.entrySet()) {
					if (version == null || change.getKey() > version) {
						for (String name : change.getValue()) {
							if (!names.contains(name)) {
								names.add(name);
							}
						}
					}
				}
				meta.addProperty("Status", 0);
				meta.addProperty("ChangeId", UUID.randomUUID().toString());
				meta.addProperty("Object", entry.object.toString());
				JsonArray changedNames = new JsonArray();
				names.forEach(changedNames::add);
				meta.add("ChangedPropertyNames", changedNames);
				changed.add(meta);
			}
		}
		JsonObject response = packet(type);
		response.add("SessionGuid", request.get("SessionGuid"));
		response.add("SynchronizedObjects", changed);
		response.add("DeletedObjects", deleted);
		response.add("SyncType", request.get("SyncType"));
		response.addProperty("TotalEntityCount", changed.size() + deleted.size());
		response.addProperty("CurrentEntityCount", changed.size() + deleted.size());
		server.queue(session.credentialId, "PullResponse", response.toString());
		return null;
	}
}
