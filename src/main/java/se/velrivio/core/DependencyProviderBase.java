package se.velrivio.core;

import java.util.List;

/**
 * Abstract base class for dependency providers.
 */
public abstract class DependencyProviderBase {
	/**
	 * Gets a dependency with the provided dependency type.
	 * 
	 * <code>
	 * <pre>
	 * DependencyProviderBase dependencyProvider;
	 * // ...
	 * Communication communication = dependencyProvider.get(Communication.class);
	 * </pre>
	 * </code>
	 * 
	 * @param dependencyType the type of dependency to provide.
	 * @return a object of type <T>.
	 */
	public abstract <T> T get(Class<T> dependencyType);
	
	/**
	 * Gets a list of dependencies with the provided dependency type.
	 * @param dependencyType the type of dependency to provide.
	 * @return a list of dependencies.
	 */
	public abstract <T> List<T> getAll(Class<T> dependencyType);
	
	/**
	 * Adds a dependency
	 * @param object the dependency to add
	 */
	public abstract void add(Object object);
	
	/**
	 * Removes a dependency.
	 * @param object The object to remove from the dependency provider.
	 */
	public abstract void remove(Object object);
}
