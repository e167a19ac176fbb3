/*
 * Sets every @Inject-annotated field of an object, including fields inherited from superclasses
 * below Object, to values taken from a dependency provider. inject gathers the fields with
 * getInjectFields. For each one it asks the provider for a single instance or, for List fields,
 * for all instances of the list's element type, then writes each non-null result by reflection.
 * Fields that resolve to null are collected, and after the loop one IllegalStateException names
 * all their types, so fields that did resolve are already set when it is thrown.
 */
package se.velrivio.core;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

class FieldInjector implements Injector {

    private DependencyProviderBase dependencyProvider;

    FieldInjector(DependencyProviderBase dependencyProvider) {
        this.dependencyProvider = dependencyProvider;
    }

    @Override
    public void inject(Object target) throws IllegalAccessException, IllegalStateException {
        Class<?> type = target.getClass();
        // Passing Object.class as the threshold stops the superclass walk just before Object, so
        // Object's own fields are never examined.
        Iterable<Field> injectFields = getInjectFields(type, Object.class);
        List<Class<?>> missingDependencies = new ArrayList<>();

        for (Field field : injectFields) {
            Class<?> fieldType = field.getType();
            Object resolved = null;

            // Check if the field is a list
            if (List.class.isAssignableFrom(fieldType)) {
                try {
                    // For a field declared as List<Foo>, the provider is asked for all Foo. Any
                    // exception here, such as a wildcard type argument failing the cast to Class,
                    // leaves resolved null, and the field is then reported as missing.
                    Class<?> collectionType = getTypeArgument(field.getGenericType());
                    resolved = dependencyProvider.getAll(collectionType);
                } catch (Exception ignore) {
                    // Ignored, the resolved dependency will remain null
                }
            } else {
                // Singular field
                resolved = dependencyProvider.get(fieldType);
            }

            if (resolved != null) {
                // setAccessible allows private and protected fields to be written.
                field.setAccessible(true);
                field.set(target, resolved);
            } else {
                // Save the dependency that could not be injected
                missingDependencies.add(fieldType);
            }
        }

        if (missingDependencies.size() > 0) {
            String dependencyNames = "";
            for (Class<?> dependency : missingDependencies) {
                dependencyNames += dependency.getName() + ", ";
            }
            // Removes the trailing ", " left by the loop, so "A, B, " becomes "A, B". The list is
            // non-empty here, so the string is at least two characters long.
            dependencyNames = dependencyNames.substring(0, dependencyNames.length() - 2);

            String message = String.format("The following dependencies could not be found for the %s class: %s. " +
                    "Make sure that the VelriVio client module and user module licensing is correct.", type.getName(), dependencyNames);

            throw new IllegalStateException(message);
        }
    }

    private Class<?> getTypeArgument(Type genericType) {
        if (genericType instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) genericType).getActualTypeArguments()[0];
        } else {
            return null;
        }
    }

    /**
     * Get all fields annotated with {@link Inject}, including the fields defined
     * in the base classes of the given type up to the threshold class.
     */
    private Iterable<Field> getInjectFields(Class<?> type, Class<?> threshold) {

        List<Field> result = new ArrayList<>();

        // Get fields defined in this class
        Field[] fields = type.getDeclaredFields();
        for (Field field : fields) {
            if (field.isAnnotationPresent(Inject.class)) {
                result.add(field);
            }
        }

        // Get fields defined in the base class
        Class<?> baseClass = type.getSuperclass();
        // Recursion stops at a null superclass or at the threshold; a null threshold walks up to
        // and including Object. A subclass's fields come before its base class's fields in the
        // result.
        if (baseClass != null && (threshold == null || !baseClass.equals(threshold))) {
            result.addAll((List<Field>) getInjectFields(baseClass, threshold));
        }

        return result;
    }
}
