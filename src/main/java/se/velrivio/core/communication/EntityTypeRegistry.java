/*
 * Maps message type names to entity classes and, in a separate map, to reflective Java Types; the
 * two maps never interact. Registering the same name again with an equal class or type does
 * nothing, while a different one throws IllegalStateException and keeps the first mapping. Lookups
 * return null for unregistered names. No locking is done, so concurrent registration needs outside
 * synchronization.
 */
package se.velrivio.core.communication;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/** 
 * @hide
 * Class responsible for mapping message type information to entity classes or 
 * Java Types.
 *
 */
class EntityTypeRegistry {
	private Map<String, Class<? extends EntityBase>> entityClasses;
	private Map<String, Type> types;
	
	EntityTypeRegistry() {
		entityClasses = new HashMap<String, Class<? extends EntityBase>>();
		types = new HashMap<String, Type>();
	}

	/**
	 * An equal class counts as a duplicate and is accepted silently, so registration can be
	 * repeated on every startup path.
	 */
	void registerEntityClass(String typeName, Class<? extends EntityBase> entityClass) throws IllegalStateException {
		Class<?> existingClass = entityClasses.get(typeName);
		if (existingClass == null) {
			entityClasses.put(typeName, entityClass);
		} else {
			if (!existingClass.equals(entityClass)) {
				throw new IllegalStateException("Cannot map the class " + entityClass.getName() + 
					". The type information " + typeName + " is alreadly mapped to " + existingClass.toString());
			}
		}
	}
	
	Class<? extends EntityBase> getEntityClass(String typeName) {
		return entityClasses.get(typeName);
	}
	
	void registerType(String typeName, Type type) {
		Type existingType = types.get(typeName);
		if (existingType == null) {
			types.put(typeName, type);
		} else {
			if (!existingType.equals(type)) {
				throw new IllegalStateException("Cannot map the type " + type.toString() + 
					". The type information " + typeName + " is alreadly mapped to " + existingType.toString());
			}
		}
	}
	
	Type getType(String typeName) {
		return types.get(typeName);
	}
}
