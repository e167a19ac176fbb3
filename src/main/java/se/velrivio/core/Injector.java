package se.velrivio.core;

/**
 * Interface for injecting dependencies into objects.
 * This interface is enabling dependency injection for android's
 * intent receivers, activities and user controls.
 */
public interface Injector {
	/**
	 * Injects dependencies into the annotated fields of an object.
	 */
	void inject(Object object) throws IllegalAccessException, IllegalStateException;
}
