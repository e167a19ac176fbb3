/*
 * Part of the server stand-in: vehicles and transports. It answers a user's vehicles (data file
 * DsvResourceEntityList.json), checks a vehicle and transport (Transports.json) for a user, keeps
 * who holds which, and tells a client when its user's transport or vehicle is no longer theirs.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class TransportService {

	private final StandInServer server;
	private final Map<String, Integer> transportHolders = new HashMap<>();
	private final Map<Integer, Integer> vehicleHolders = new HashMap<>();

	TransportService(StandInServer server) {
		this.server = server;
		server.onQuery("DsvResourceEntityList", (query, session) -> vehicles(session));
		server.onQuery("UserSettingsEntity2", (query, session) -> userSettings(query, session));
		server.onQuery("DsvEntity", (query, session) -> entity(query.get("TransportNumber"),
				Integer.parseInt(query.get("ResourceId")), session.credentialId).toString());
	}

	synchronized void reset() {
		transportHolders.clear();
		vehicleHolders.clear();
	}

	private String vehicles(StandInServer.Session session) {
		JsonArray vehicles = new JsonArray();
		for (JsonObject vehicle : server.held("DsvResourceEntityList")) {
			if (vehicle.get("FK_CredentialsId").getAsInt() == session.credentialId) {
				vehicles.add(vehicle);
			}
		}
		return vehicles.toString();
	}

	/** The known transport that a requested number (transport number and runs number) names. */
	private JsonObject transport(String requested) {
		for (JsonObject transport : server.held("Transports")) {
			if (requested != null && requested.startsWith(transport.get("TransportNumber").getAsString())) {
				return transport;
			}
		}
		return null;
	}

	private JsonObject vehicle(int resourceId) {
		for (JsonObject vehicle : server.held("DsvResourceEntityList")) {
			if (vehicle.get("ResourceId").getAsInt() == resourceId) {
				return vehicle;
			}
		}
		return null;
	}

	/** ReasonCode 0: the user now holds the vehicle and transport; 1: another user does; 2: unknown. */
	private synchronized String userSettings(Map<String, String> query, StandInServer.Session session) {
		int resourceId = Integer.parseInt(query.get("ResourceId"));
		String requested = query.get("TransportNumber");
		JsonObject transport = transport(requested);
		JsonObject settings = new JsonObject();
		settings.addProperty("ResourceId", resourceId);
		settings.addProperty("LogCreatedAt", System.currentTimeMillis());
		if (transport == null || vehicle(resourceId) == null) {
			settings.addProperty("ReasonCode", 2);
		} else if (heldByOther(transportHolders.get(requested), session) || heldByOther(vehicleHolders.get(resourceId), session)) {
			settings.addProperty("ReasonCode", 1);
		} else {
			transportHolders.values().removeIf(holder -> holder == session.credentialId);
			vehicleHolders.values().removeIf(holder -> holder == session.credentialId);
			transportHolders.put(requested, session.credentialId);
			vehicleHolders.put(resourceId, session.credentialId);
			settings.addProperty("ReasonCode", 0);
			for (String flag : new String[] { "ShowEpod", "ShowPpod", "MandatoryPrintedName" }) {
				settings.add(flag, transport.get(flag));
			}
		}
		return settings.toString();
	}

	private static boolean heldByOther(Integer holder, StandInServer.Session session) {
		return holder != null && holder != session.credentialId;
	}

	private synchronized JsonObject entity(String transportNumber, int resourceId, int credentialId) {
		JsonObject entity = new JsonObject();
		entity.addProperty("CredentialId", credentialId);
		entity.addProperty("TransportNumber", transportNumber);
		entity.addProperty("ResourceId", resourceId);
		entity.addProperty("IsDsvEntityValid", Integer.valueOf(credentialId).equals(transportHolders.get(transportNumber))
				&& Integer.valueOf(credentialId).equals(vehicleHolders.get(resourceId)));
		return entity;
	}

	/** Another user takes the transport over; its former holder's client is told. */
	public synchronized void takeOver(String transportNumber, int credentialId) {
		Integer former = transportHolders.put(transportNumber, credentialId);
		if (former != null && former != credentialId) {
			for (Map.Entry<Integer, Integer> vehicle : vehicleHolders.entrySet()) {
				if (vehicle.getValue().equals(former)) {
					server.queue(former, "DsvEntity", entity(transportNumber, vehicle.getKey(), former).toString());
				}
			}
		}
	}
}
