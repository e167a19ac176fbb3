package se.velrivio.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import se.velrivio.core.util.Predicate;

/**
 * A collection class for the core library. It implements the
 * java.lang.Iterable interface to allow for easier and more straight forward
 * iteration over the collection.
 * @param <T> the type of the items in the collection
 */
public class CoreCollection<T> implements Iterable<T> {

	/**
	 * All access to the list is synchronized on the list itself. Mutators are package-private, so
	 * other packages can only read.
	 */
	private List<T> items;

	/**
	 * Creates an empty collection.
	 */
	public CoreCollection() {
		items = new ArrayList<T>();
	}

	/**
	 * Creates a new collection from a java generic collection.
	 * @param items The items to add to the new collection.
	 */
	public CoreCollection(Collection<T> items) {
		// The given items are copied, so later changes to the source collection do not show here.
		this.items = new ArrayList<T>(items);
	}

	/**
	 * Adds an item to the collection if it is not already present.
	 * @param item The item to add
	 * @return Returns true if the item was added to the collection.
	 */
	boolean addIfAbsent(T item) {
		boolean result = false;
		// The check and the add share one lock, so two threads cannot both add the same item.
		synchronized (items) {
			if(!items.contains(item)) {
				result = items.add(item);
			}
			return result;
		}
	}

	/**
	 * Removes an item from the collection.
	 * @param item The item to remove
	 * @return Returns true if the item was removed from the collection.
	 */
	boolean removeItem(T item) {
		synchronized (items) {
			// Only the first equal occurrence is removed.
			return items.remove(item);
		}
	}

	/**
	 * Removes instances of a provided class from the collection.
	 * @param clazz The class of which instances are to be removed from the collection.
	 * @return Returns true if any of the instances were removed.
	 */
	boolean removeInstancesOf(Class<?> clazz) {
		synchronized (items) {
			boolean result = false;
			// The loop walks backwards so that removing an element does not shift the indices
			// still to be visited.
			for(int i = items.size() - 1; i >= 0; i--) {
				if(clazz.isInstance(items.get(i))) {
					items.remove(i);
					result = true;
				}
			}
			return result;
		}
	}

	/**
	 * Removes an item at an index from the collection.
	 * @param index the index at which to remove the item
	 * @return Returns the removed item
	 */
	T removeAt(int index) {
		synchronized (items) {
			// An index out of range throws IndexOutOfBoundsException from the list.
			return items.remove(index);
		}
	}

	/**
	 * Gets the item at an index.
	 * @param index the index from which to get the item
	 * @return the item at the provided index
	 */
	T getAt(int index) {
		synchronized (items) {
			return items.get(index);
		}
	}

	/**
	 * Clears the collection
	 */
	void clear() {
		synchronized (items) {
			items.clear();
		}
	}
	
	/**
	 * Gets the index of an item in the collection.
	 * @param item the item of which the index is to be retrieved.
	 * @return the index of the item in the collection.
	 */
	int indexOf(T item) {
		synchronized (items) {
			// Returns -1 when the item is absent.
			return items.indexOf(item);
		}
	}

	/**
	 * Gets a copy of the collection items in a generic collection.
	 * @return a new list holding the items
	 */
	List<T> toList() {
		synchronized (items) {
			return new ArrayList<T>(items);
		}
	}

	/**
	 * Gets the number of items in the collection
	 * @return the number of items in the collection
	 */
	int size() {
		synchronized (items) {
			return items.size();
		}
	}

	/**
	 * Gets the first instance of the provided class. Returns null if there are no matches.
	 * @param clazz The class for which instances is to be found in the collection.
	 * @return The first instance of the provided class, null if there are not instances.
	 */
	public <E> E get(Class<E> clazz) {
		synchronized (items) {
			// Returns the first match in insertion order; the cast follows the isInstance check.
			for(T item : items) {
				if(clazz.isInstance(item)) {
					return (E)item;
				}
			}
			return null;
		}
	}

	/**
	 * Gets instances of the provided class from the Collection. 
	 * @param clazz The class for which instances is to be found in the collection.
	 * @return All instances of the provided class in the collection.
	 */
	public <E> CoreCollection<E> getAll(Class<E> clazz) {
		CoreCollection<E> result = new CoreCollection<E>();
		synchronized (items) {
			for(T item : items) {
				if(clazz.isInstance(item)) {
					// addIfAbsent drops duplicates, so an item present twice appears once in the
					// result.
					result.addIfAbsent((E)item);
				}
			}
		}
		return result;
	}

	/**
	 * Gets an iterator (java.util.Iterator) for this collection.
	 * The iterator works on a copy of the collection.
	 * 
	 * @return An iterator suited for use with for-each loops.
	 */
	@Override
	public Iterator<T> iterator() {
		synchronized (items) {
			// Iteration runs over a snapshot, so the loop body may add or remove items without a
			// ConcurrentModificationException. Removing through the iterator leaves this
			// collection unchanged.
			return new ArrayList<T>(items).iterator();
		}
	}

	/**
	 * Gets the first instance of the provided class that complies to the provided predicate.
	 * Returns null if there are no matches.
	 * @param clazz The class for which instances is to be found in the collection.
	 * @param predicate The predicate that the instance is to comply to.
	 * @return The first instance of the provided class that complies to the provided predicate, null if there are not instances.
	 */
	public <E> E get(Class<E> clazz, Predicate<E> predicate) {
		synchronized (items) {
			for(T item : items) {
				// The predicate runs while the lock is held, so other threads wait for it.
				if(clazz.isInstance(item) && predicate.evaluate((E)item)) {
					return (E)item;
				}
			}
			return null;
		}
	}

	/**
	 * Gets instances of the provided class from the Collection that complies to the provided predicate.
	 * @param clazz The class for which instances is to be found in the collection.
	 * @param predicate The predicate that instances are to comply to.
	 * @return All instances of the provided class in the collection that complies to the provided predicate.
	 */
	public <E> CoreCollection<E> getAll(Class<E> clazz, Predicate<E> predicate) {
		CoreCollection<E> result = new CoreCollection<E>();
		synchronized (items) {
			for(T item : items) {
				if(clazz.isInstance(item) && predicate.evaluate((E)item)) {
					result.addIfAbsent((E)item);
				}
			}
		}
		return result;
	}
}
