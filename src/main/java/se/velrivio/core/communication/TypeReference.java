package se.velrivio.core.communication;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;

/**
 * Describes the type to transfer, this is used when we want
 * to keep the type information at runtime.
 * 
 *
 */
public abstract class TypeReference<T> implements Comparable<TypeReference<T>> {

    private final TypeToken<?> typeToken;
    private final String typeName;

    /**
     * Must be a direct anonymous subclass, e.g. new TypeReference<Foo>() {}; a raw or indirect
     * subclass fails the ParameterizedType cast.
     */
    protected TypeReference() {

        this.typeToken = TypeToken.get(((ParameterizedType) getClass()
                .getGenericSuperclass()).getActualTypeArguments()[0]);

        this.typeName = typeToken.toString();
    }

    @Override
    public int compareTo(TypeReference<T> o) {
        return 0;
    }

    String getTypeName() {
        return typeName;
    }

    TypeToken<?> getTypeToken() {
        return typeToken;
    }

    @Override
    public String toString() {
        return typeName;
    }
}
