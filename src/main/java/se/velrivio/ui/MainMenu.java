package se.velrivio.ui;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Contains main menu items that will be showed in main menu activity and how to
 * show them.
 * 
 */
public class MainMenu {
	/**
	 * The activity class that home navigation opens; it is null until set.
	 */
	private Class<? extends Activity> activity;
	/**
	 * Keeps insertion order and ignores duplicates. MainMenuItem has no equals override, so a
	 * duplicate means the same instance.
	 */
	private LinkedHashSet<MainMenuItem> items;
	private List<MainMenuItemsChangedListener> listeners;

	/**
	 * Identifies listener interface for notifying that main menu items have
	 * changed.
	 */
	public interface MainMenuItemsChangedListener {

		/**
		 * Called when new main menu items have been added.
		 * 
		 * @param addedItems
		 *            read-only list of added menu items.
		 */
		void onMainMenuItemsAdded(List<MainMenuItem> addedItems);

		/**
		 * Called when main menu items have been removed.
		 * 
		 * @param removedItems
		 *            read-only list of removed menu items.
		 */
		void onMainMenuItemsRemoved(List<MainMenuItem> removedItems);
	}

	public MainMenu() {
		items = new LinkedHashSet<MainMenuItem>();
		listeners = new ArrayList<MainMenuItemsChangedListener>();
	}

	public Class<? extends Activity> getActivity() {
		return activity;
	}

	public void setActivity(Class<? extends Activity> activity) {
		this.activity = activity;
	}

	/**
	 * Adds a menu item to the main menu.
	 * 
	 * @param item
	 *            item to add.
	 */
	public void add(MainMenuItem item) {
		if (item != null) {
			List<MainMenuItem> added = new ArrayList<MainMenuItem>(1);

			synchronized (items) {
				// Only items actually inserted are reported, so adding an item already present
				// fires no event.
				if (items.add(item)) {
					added.add(item);
				}
			}

			// Listeners are notified only after the items lock is released.
			if (added.size() > 0) {
				notifyListeners(added, null);
			}
		}
	}

	/**
	 * Adds a list of menu items to the main menu.
	 * 
	 * @param items
	 *            list of items to add.
	 */
	public void add(Collection<MainMenuItem> items) {
		if (items != null) {
			List<MainMenuItem> added = new ArrayList<MainMenuItem>(items.size());

			// The whole batch is inserted under one lock and reported as one event.
			synchronized (this.items) {
				for (MainMenuItem item : items) {
					if (this.items.add(item)) {
						added.add(item);
					}
				}
			}

			if (added.size() > 0) {
				notifyListeners(added, null);
			}
		}
	}

	/**
	 * Removes a menu item from the main menu.
	 * 
	 * @param item
	 *            item to remove.
	 */
	public void remove(MainMenuItem item) {
		if (item != null) {
			List<MainMenuItem> removed = new ArrayList<MainMenuItem>(1);

			synchronized (items) {
				// Removing an absent item fires no event.
				if (items.remove(item)) {
					removed.add(item);
				}
			}

			if (removed.size() > 0) {
				notifyListeners(null, removed);
			}
		}
	}

	/**
	 * Removes a list of menu items from the main menu.
	 * 
	 * @param items
	 *            the items to remove from the menu.
	 */
	public void remove(Collection<MainMenuItem> items) {
		if (items != null) {
			List<MainMenuItem> removed = new ArrayList<MainMenuItem>(items.size());

			synchronized (this.items) {
				for (MainMenuItem item : items) {
					if (this.items.remove(item)) {
						removed.add(item);
					}
				}
			}

			if (removed.size() > 0) {
				notifyListeners(null, removed);
			}
		}
	}

	/**
	 * Gets current main menu items, read-only.
	 * 
	 * @return main menu items.
	 */
	public List<MainMenuItem> getMenuItems() {
		synchronized (items) {
			// Returns a snapshot copied under the lock; later changes to the menu do not show in
			// it.
			return Collections.unmodifiableList(new ArrayList<MainMenuItem>(items));
		}
	}

	/**
	 * Adds a MainMenuItemsChangedListener.
	 * 
	 * @param listener
	 *            the listener to add.
	 */
	public void addMainMenuItemsChangedListener(MainMenuItemsChangedListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	/**
	 * Removes a MainMenuItemsChangedListener.
	 * 
	 * @param listener
	 *            the listener to remove.
	 */
	public void removeMainMenuItemsChangedListener(MainMenuItemsChangedListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Exactly one of added and removed is non-null. Listeners run on the caller's thread while the
	 * listeners lock is held.
	 */
	private void notifyListeners(List<MainMenuItem> added, List<MainMenuItem> removed) {
		synchronized (listeners) {
			for (MainMenuItemsChangedListener listener : listeners) {
				if (added != null) {
					listener.onMainMenuItemsAdded(Collections.unmodifiableList(added));
				} else if (removed != null) {
					listener.onMainMenuItemsRemoved(Collections.unmodifiableList(removed));
				}
			}
		}
	}
}
