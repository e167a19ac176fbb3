/*
 * Implements List by forwarding each call to one private ArrayList, so the object behaves as an
 * ArrayList while also being an EntityBase that can be sent as a single entity.
 */
package se.velrivio.core.communication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A list of items sent or received as one entity. It travels as a JSON array,
 * and its path is the item type's name followed by "List" (see
 * {@link UriHelper}).
 */
public class EntityList<T> extends EntityBase implements List<T> {

	/**
	 * The only storage. Each List method passes straight through to it, so ordering, duplicates,
	 * null elements and index errors follow ArrayList's rules.
	 */
	private final ArrayList<T> items;

	public EntityList() {
		items = new ArrayList<T>();
	}

	/**
	 * Capacity only presizes the storage and the list still starts empty; ArrayList throws
	 * IllegalArgumentException for a negative capacity.
	 */
	public EntityList(int capacity) {
		items = new ArrayList<T>(capacity);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public boolean isEmpty() {
		return items.isEmpty();
	}

	@Override
	public boolean contains(Object object) {
		return items.contains(object);
	}

	@Override
	public Iterator<T> iterator() {
		// Returns ArrayList's own fail-fast iterator: changing the list other than through the
		// iterator while iterating leads to ConcurrentModificationException.
		return items.iterator();
	}

	@Override
	public Object[] toArray() {
		return items.toArray();
	}

	@Override
	public <A> A[] toArray(A[] array) {
		// Fills the given array when it is large enough, otherwise returns a new array of the same
		// runtime type.
		return items.toArray(array);
	}

	@Override
	public boolean add(T item) {
		return items.add(item);
	}

	@Override
	public boolean remove(Object object) {
		return items.remove(object);
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		return items.containsAll(collection);
	}

	@Override
	public boolean addAll(Collection<? extends T> collection) {
		return items.addAll(collection);
	}

	@Override
	public boolean addAll(int index, Collection<? extends T> collection) {
		// Inserts the collection's elements at the index in their iteration order, shifting later
		// items right; an index beyond size() throws IndexOutOfBoundsException.
		return items.addAll(index, collection);
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		return items.removeAll(collection);
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		return items.retainAll(collection);
	}

	@Override
	public void clear() {
		items.clear();
	}

	@Override
	public T get(int index) {
		return items.get(index);
	}

	@Override
	public T set(int index, T item) {
		return items.set(index, item);
	}

	@Override
	public void add(int index, T item) {
		items.add(index, item);
	}

	@Override
	public T remove(int index) {
		return items.remove(index);
	}

	@Override
	public int indexOf(Object object) {
		return items.indexOf(object);
	}

	@Override
	public int lastIndexOf(Object object) {
		return items.lastIndexOf(object);
	}

	@Override
	public ListIterator<T> listIterator() {
		return items.listIterator();
	}

	@Override
	public ListIterator<T> listIterator(int index) {
		return items.listIterator(index);
	}

	@Override
	public List<T> subList(int fromIndex, int toIndex) {
		// Returns a view backed by this list, not a copy: writes through it change this list, and
		// structural changes made directly to this list invalidate it.
		return items.subList(fromIndex, toIndex);
	}
}
