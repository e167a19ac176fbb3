/*
 * Contract for turning objects into strings and back, where handlers registered per type through
 * addTypeHandler supply custom conversions, as DateSerializationTypeHandler does for Date.
 */
package se.velrivio.core.communication;

import java.lang.reflect.Type;

public interface EntitySerializer {

    public <T> void addTypeHandler(Type type, SerializationTypeHandler<T> handler);

    public <T> T deserialize(String value, Type type) throws SerializationException;

    public String serialize(Object data) throws SerializationException;

    public interface SerializationTypeHandler<T> {
        T deserialize(String value, Type type) throws SerializationException;

        String serialize(T data, Type type) throws SerializationException;
    }
}
