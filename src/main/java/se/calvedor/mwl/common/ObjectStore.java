/*
 * A Dictionary that forwards each operation to an internal Hashtable and adds addToStore, which
 * stores an object under a fresh random UUID key and returns that key for later get or remove.
 */
package se.calvedor.mwl.common;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;

public class ObjectStore extends Dictionary<String, Object> {
	Hashtable<String, Object> _objects = new Hashtable<String, Object>();
	
	@Override
	public Enumeration<Object> elements() {
		return _objects.elements();
	}

	@Override
	public Object get(Object key) {
		return _objects.get(key);
	}

	@Override
	public boolean isEmpty() {
		return _objects.isEmpty();
	}

	@Override
	public Enumeration<String> keys() {
		return _objects.keys();
	}

	@Deprecated
	@Override
	public Object put(String key, Object value) {
		return _objects.put(key, value);
	}

	@Override
	public Object remove(Object key) {
		return _objects.remove(key);
	}

	@Override
	public int size() {
		return _objects.size();
	}

	public String addToStore(Object obj) {
		String key;
		do
		{
			// Keys are regenerated until unused, so an existing entry is never overwritten;
			// Hashtable rejects a null obj.
			key = UUID.randomUUID().toString();
	    }
		while (_objects.containsKey(key));
		put(key, obj);
		return key;
	}
}
