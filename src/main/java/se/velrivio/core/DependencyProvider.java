package se.velrivio.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A class responsible for providing dependencies.
 * Dependencies must be added in order to be provided.
 */
public class DependencyProvider extends DependencyProviderBase {

	/**
	 * Order of addition matters: get returns the earliest added object of the requested type.
	 */
	private List<Object> dependencies = new ArrayList<Object>();

	/**
	 * Gets a dependency with the provided dependencyType type.
	 * <code>
	 * <pre>
	 * DependencyProviderBase dependencyProvider;
	 * // ...
	 * Communication communication = dependencyProvider.get(Communication.class);
	 * </pre>
	 * </code>
	 * @param dependencyType the type of dependency to provide.
	 * @return the first object of type <T>, or null if there is none.
	 */
	@Override
	public <T> T get(Class<T> dependencyType) {
		// A null type yields null here and an empty list from getAll.
		if(dependencyType != null) {
			for(Object dependency : dependencies) {
				if(dependencyType.isInstance(dependency)) {
					return dependencyType.cast(dependency);
				}
			}
		}
		return null;
	}

	/**
	 * Gets a list of dependencies implementing <T>.
	 * @param dependencyType the type of dependency to provide.
	 * @return a list of dependencies.
	 */
	@Override
	public <T> List<T> getAll(Class<T> dependencyType) {
		List<T> results = new ArrayList<T>();
		if(dependencyType != null) {
			for(Object dependency : dependencies) {
				if(dependencyType.isInstance(dependency)) {
					results.add(dependencyType.cast(dependency));
				}
			}
		}
		return results;
	}

	/**
	 * Adds a dependency.
	 */
	@Override
	public void add(Object object) {
		// Null is ignored, and the same object may be added more than once.
		if(object != null) {
			dependencies.add(object);
		}
	}

	/**
	 * Removes a dependency.
	 */
	@Override
	public void remove(Object object) {
		if(object != null) {
			// Only the first equal entry is removed.
			dependencies.remove(object);
		}
	}
}
