package se.velrivio.synchronization;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import se.velrivio.core.communication.EntitySerializer;
import se.velrivio.core.communication.SerializationException;

/**
 * A wrapper around GSON from Google.
 */
class GsonSerializer {
	/**
	 * Kept as (type, adapter) pairs and replayed into a fresh GsonBuilder on every createGson
	 * call.
	 */
	private ArrayList<AbstractMap.SimpleEntry<Type, JsonSerializer<?>>> serializers;
	private ArrayList<AbstractMap.SimpleEntry<Type, JsonDeserializer<?>>> deserializers;

	/**
	 * Initializes a new instance of the {@link GsonSerializer} class.
	 */
	GsonSerializer() {
		this(true);
	}

	/**
	 * Initializes a new instance of the {@link GsonSerializer} class.
	 * 
	 * @param registerDefaults
	 *            Indicates whether default (de)-serializers should be
	 *            registered.
	 */
	GsonSerializer(boolean registerDefaults) {
		serializers = new ArrayList<AbstractMap.SimpleEntry<Type, JsonSerializer<?>>>();
		deserializers = new ArrayList<AbstractMap.SimpleEntry<Type, JsonDeserializer<?>>>();

		if (registerDefaults) {
			registerDefaultAdapters();
		}
	}

	/**
	 * Creates a working {@link Gson} object (with current settings
	 * and deserializers) from a certain class and a list of properties to
	 * parse.
	 * 
	 * @param cls
	 *            Class to create (de)-serializer for
	 * @param propertyNames
	 *            Names of properties to parse, if null - parse all properties
	 * @return A {@link Gson} object
	 */
	private Gson createGson(Class<?> cls, List<String> propertyNames) {
		final GsonBuilder builder;

		// A null list means no exclusion strategy, so every property is serialized.
		if (propertyNames != null) {
			builder = new GsonBuilder()
					.setExclusionStrategies(new SynchronizationExclusionStrategy(
							cls, propertyNames));
		} else {
			builder = new GsonBuilder();
		}

		for (AbstractMap.SimpleEntry<Type, JsonSerializer<?>> entry : this.serializers) {
			builder.registerTypeAdapter(entry.getKey(), entry.getValue());
		}

		for (AbstractMap.SimpleEntry<Type, JsonDeserializer<?>> entry : this.deserializers) {
			builder.registerTypeAdapter(entry.getKey(), entry.getValue());
		}

		return builder.create();
	}

	/**
	 * Registers adapters for serialization/deserialization of dates
	 * in the "/Date(millis)/" format.
	 */
	private void registerDefaultAdapters() {
		EntitySerializer.SerializationTypeHandler<Date> stringToDateTypeHandler = new EntitySerializer.SerializationTypeHandler<Date>() {

			@Override
			public Date deserialize(String data, Type type)
					throws SerializationException {
				return parseDate(data, type);
			}

			@Override
			public String serialize(Date obj, Type type)
					throws SerializationException {
				return formatDate(obj, type);
			}

			public String formatDate(Date date, Type type) {
				// For example, a time of 1234 ms becomes "/Date(1234)/". A null date gives null.
				return date == null ? null : "/Date(" + date.getTime() + ")/";
			}

			public Date parseDate(String dateString, Type type) {
				// Index 6 is just past "/Date(". A trailing "+hhmm" or "-hhmm" offset is cut off
				// and never applied. For example, "/Date(1234+0100)/" gives 1234, and
				// "/Date(-1234-0100)/" gives -1234. Input without that prefix throws from
				// substring or parseLong.
				if (dateString == null || dateString.length() == 0) {
					return null;
				} else {

					String timeString = dateString;
					int offset1 = dateString.indexOf("+");
					// Skip a leading minus sign of a negative time value
					int offset2 = dateString.indexOf("-", 7);

					if (offset1 != -1) {
						timeString = dateString.substring(6, offset1);
					} else if (offset2 != -1) {
						timeString = dateString.substring(6, offset2);
					} else {
						// strip "/Date(" and ")/"
						timeString = dateString
								.substring(6, dateString.length() - 2);
					}

					return new Date(Long.parseLong(timeString));
				}
			}
		};

		// Date is the only type registered by default.
		this.registerTypeHandler(Date.class, stringToDateTypeHandler);
	}

	/**
	 * Registers a new type handler (serializer/deserializer).
	 * <p>
	 * A type handler defines how a particular type should be serialized into a
	 * string and deserialized from a string.
	 * 
	 * @param type
	 *            The type
	 * @param handler
	 *            A handler that can serialize and deserialize the type
	 */
	private <T> void registerTypeHandler(final java.lang.reflect.Type type,
			final EntitySerializer.SerializationTypeHandler<T> handler) {

		JsonSerializer<T> jsonSerializer = new JsonSerializer<T>() {
			@Override
			public JsonElement serialize(T src, Type typeOfT,
					JsonSerializationContext context) {
				// The handler's string is wrapped as a JSON string primitive.
				return new JsonPrimitive(handler.serialize(src, typeOfT));
			}
		};

		JsonDeserializer<T> jsonDeserializer = new JsonDeserializer<T>() {
			@Override
			public T deserialize(JsonElement json, Type typeOfT,
					JsonDeserializationContext context)
					throws JsonParseException {
				// The JSON value is read as a string before the handler parses it.
				return handler.deserialize(json.getAsString(), typeOfT);
			}
		};

		this.serializers
				.add(new AbstractMap.SimpleEntry<Type, JsonSerializer<?>>(type,
						jsonSerializer));
		this.deserializers
				.add(new AbstractMap.SimpleEntry<Type, JsonDeserializer<?>>(
						type, jsonDeserializer));
	}

	/**
	 * Serializes the object with all its properties to a JSON string.
	 * 
	 * @param obj
	 *            The object to serialized
	 * @return A string containing the serialized data
	 */
	String toJson(Object obj) {
		// obj must not be null, since its runtime class picks the exclusion strategy.
		return createGson(obj.getClass(), null).toJson(obj);
	}

	/**
	 * Serializes the object to a JSON string but only including the specified
	 * properties.
	 * 
	 * @param obj
	 *            The object to serialized
	 * @param propertyNames
	 *            List of names of properties to serialize
	 * @return A string containing the serialized data
	 */
	String toJsonWithExclusions(Object obj, List<String> propertyNames) {
		return createGson(obj.getClass(), propertyNames).toJson(obj);
	}

	/**
	 * Deserializes the text string, and produces an object of the desired class.
	 * 
	 * @param text
	 *            The string to deserialize
	 * @param cls
	 *            The class to deserialize into
	 * @return A deserialized object
	 */
	<T> T fromJson(String text, Class<T> cls) {
		return createGson(cls, null).fromJson(text, cls);
	}

	/**
	 * Deserializes the text string to an object of the specified type.
	 * 
	 * @param text
	 *            The string to deserialize
	 * @return A deserialized object
	 */
	<T> T fromJsonType(String text, Type t) {
		// Uses the registered adapters, so "/Date(...)/" strings are converted here.
		Gson gson = createGson(null, null);
		return gson.fromJson(text, t);
	}

}
