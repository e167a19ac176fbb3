/*
 * Converts objects to and from JSON with Gson and lets callers plug in their own string-based
 * handler for a type. addTypeHandler wraps a SerializationTypeHandler in a Gson serializer and
 * deserializer pair and stores each in a list. Every serialize and deserialize call builds a new
 * Gson from those lists, so a handler added later takes effect on the next call. Unless the
 * constructor is told otherwise, a handler for Date is registered at construction.
 */
package se.velrivio.core.communication;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.util.AbstractMap;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Date;

/**
 * Implementation of EntitySerializer that uses Google's Gson library to
 * handle JSON serialization and deserialization.
 * 
 */
class GsonSerializer implements EntitySerializer {
	
	/**
	 * Lists of type and adapter pairs rather than maps, so adding a handler twice for one type
	 * keeps both entries, and both are registered on each new builder.
	 */
	private ArrayList<SimpleEntry<Type, JsonSerializer<?>>> serializers;
	private ArrayList<SimpleEntry<Type, JsonDeserializer<?>>> deserializers;

	/**
	 * Create a new GsonSerializer
	 * @param registerDefaults Determines if default type handlers should be registered.
	 */
	GsonSerializer(boolean registerDefaults){
		serializers = new ArrayList<SimpleEntry<Type, JsonSerializer<?>>>();
		deserializers = new ArrayList<SimpleEntry<Type, JsonDeserializer<?>>>();
		
		if (registerDefaults) {
			registerDefaultHandlers();
		}
	}

	/**
	 * Create a new GsonSerializer. Registers default type handlers.
	 */
	GsonSerializer(){
		this(true);
	}
	
	/* (non-Javadoc)
	 * @see se.velrivio.core.communication.EntitySerializer#serialize(java.lang.Object)
	 */
	@Override
	public String serialize(Object o){
		// A new Gson is built on every call, so this always uses the handlers registered so far.
		Gson gson = createGson();
    	return gson.toJson(o);
	}

	/* (non-Javadoc)
	 * @see se.velrivio.core.communication.EntitySerializer#deserialize(java.lang.String, java.lang.reflect.Type)
	 */
	@Override
	public <T> T deserialize(String json, Type type) throws SerializationException{
		try {
			Gson gson = createGson();
			return gson.fromJson(json, type);
		} catch (JsonSyntaxException e) {
			throw new SerializationException("Failed to deserialize string to type " + type.toString(), e);
		}
	}

	/* (non-Javadoc)
	 * @see se.velrivio.core.communication.EntitySerializer#addTypeHandler(java.lang.reflect.Type, se.velrivio.core.communication.EntitySerializer.SerializationTypeHandler)
	 */
	@Override
	public <T> void addTypeHandler(final Type type, final SerializationTypeHandler<T> serializer) {
		JsonSerializer<T> jsonSerializer = new JsonSerializer<T>() {
			@Override
			public JsonElement serialize(T object, Type typeOfT, JsonSerializationContext context) {
				// This is just for handling T (a strongly typed generic)
				// We actually don't care about which T it is
				String json = serializer.serialize(object, typeOfT);
				JsonElement el;
				
				// Avoid exception if string isn't valid JSON
				try {
					// Output that parses as JSON, such as an object or a number, is embedded as
					// that structure; output that fails to parse is written as a JSON string
					// instead.
					el = new JsonParser().parse(json);
				} catch (JsonSyntaxException ex) {
					el = new JsonPrimitive(serializer.serialize(object, typeOfT));
				}
				
				return el;
			}
		};
		
		JsonDeserializer<T> jsonDeserializer = new JsonDeserializer<T>() {

			@Override
			public T deserialize(JsonElement element,
					Type typeOfT, JsonDeserializationContext context)
					throws JsonParseException {
				
				// A primitive is unwrapped, so a JSON string reaches the handler without its
				// quotes; objects and arrays reach it as their JSON text.
				String json = element.isJsonPrimitive() ? element.getAsString() : element.toString();
				
				return serializer.deserialize(json, typeOfT);
			}
		};
		// The serializer and deserializer are stored under the same type and are registered
		// together by createGson.
		serializers.add(new AbstractMap.SimpleEntry<Type, JsonSerializer<?>>(type, jsonSerializer));
		deserializers.add(new AbstractMap.SimpleEntry<Type, JsonDeserializer<?>>(type, jsonDeserializer));
	}
	
	private Gson createGson()
	{
		GsonBuilder builder = new GsonBuilder();
		
		for(SimpleEntry<Type, JsonSerializer<?>> entry : serializers)
		{
			builder.registerTypeAdapter(entry.getKey(), entry.getValue());
		}
		for(SimpleEntry<Type, JsonDeserializer<?>> entry : deserializers)
		{
			builder.registerTypeAdapter(entry.getKey(), entry.getValue());
		}
		
		return builder.create();
	}
	
	private void registerDefaultHandlers() {
		// Dates go through DateSerializationTypeHandler instead of Gson's built-in date format.
		addTypeHandler(Date.class, new DateSerializationTypeHandler());
	}
}
