/*
 * Part of the server stand-in: transport orders. It holds the orders of each vehicle and transport
 * (data file CustomOrderEntityList.json), answers a client's query with those that changed after
 * the newest change the client has, and keeps what the client posts back (status, signature,
 * printed name, deviation, position, photo names) in the orders it holds.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public class OrderService {

	static final String PATH = "CustomOrderEntityList";

	private final StandInServer server;

	OrderService(StandInServer server) {
		this.server = server;
		server.onQuery(PATH, (query, session) -> changedOrders(query));
		server.onPost(PATH, (body, session) -> {
			for (JsonElement posted : body.getAsJsonArray()) {
				keep(posted.getAsJsonObject());
			}
			return null;
		});
	}

	private synchronized String changedOrders(Map<String, String> query) {
		long latest = Long.parseLong(query.get("LatestDateTime"));
		JsonArray orders = new JsonArray();
		for (JsonObject order : server.held(PATH)) {
			if (order.get("RequestNumber").getAsString().equals(query.get("RequestNumber"))
					&& order.get("ResourceId").getAsString().equals(query.get("ResourceId"))
					&& order.get("DsvOrderUpdatedAt").getAsLong() > latest) {
				orders.add(order);
			}
		}
		return orders.toString();
	}

	/** The order with this external id as the server holds it, or null. */
	public synchronized JsonObject order(String externalId) {
		for (JsonObject order : server.held(PATH)) {
			if (order.get("ExternalId").getAsString().equals(externalId)) {
				return order.deepCopy();
			}
		}
		return null;
	}

	/** A change made on the server side: the properties are set and the order counts as changed now. */
	public synchronized void change(String externalId, JsonObject properties) {
		for (JsonObject order : server.held(PATH)) {
			if (order.get("ExternalId").getAsString().equals(externalId)) {
				for (String name : properties.keySet()) {
					order.add(name, properties.get(name));
				}
				order.addProperty("DsvOrderUpdatedAt", System.currentTimeMillis());
			}
		}
	}

	/** What a client posts goes into the held order of the same id; the vehicle and transport stay. */
	private synchronized void keep(JsonObject posted) {
		for (JsonObject order : server.held(PATH)) {
			if (order.get("Id").equals(posted.get("Id"))) {
				for (String name : posted.keySet()) {
					if (!name.equals("RequestNumber") && !name.equals("DsvOrderUpdatedAt")) {
						order.add(name, posted.get(name));
					}
				}
			}
		}
	}
}
