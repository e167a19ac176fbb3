package se.velrivio.ui;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Associates a handler with a menu item.
 *
 */
public class MainMenuItem {
	
	/**
	 * Identifies listener interface that will be called when a main menu item has changed.
	 *
	 */
	public interface MainMenuItemChangedListener {
		/**
		 * Called when a main menu item has changed.
		 * @param item menu item that has changed.
		 */
		void onMainMenuItemChanged(MainMenuItem item);
	}
	
	/**
	 * Identifies interface for handling actions on a menu item.
	 */
	public interface OnMainMenuItemClickListener {

		/**
		 * Called when a main menu item has been clicked.
		 * @param context context of the clicked view.
		 * @param item item that has been clicked
		 */
		void onMainMenuItemClick(Context context, MainMenuItem item);
	}
	
	/**
	 * Icon and text are resource ids.
	 */
	private int icon;
	private int text;
	private OnMainMenuItemClickListener onClickListener;
	private List<MainMenuItemChangedListener> changedListeners;
	private boolean visible;

	/**
	 * Constructor.
	 * 
	 * @param text
	 *            resource ID of the text to show.
	 * @param icon
	 *            resource ID of the icon to show.
	 * @param onClickListener
	 *            Handler for click actions.
	 */
	public MainMenuItem(int text, int icon, OnMainMenuItemClickListener onClickListener) {
		// Items have no equals override, so MainMenu tells them apart by identity.
		this.text = text;
		this.onClickListener = onClickListener;
		this.changedListeners = new ArrayList<MainMenuItem.MainMenuItemChangedListener>();
		this.icon = icon;
		this.visible = true;
	}

	/**
	 * Gets the resource id of the menu icon
	 * 
	 * @return int.
	 */
	public int getIcon() {
		return icon;
	}

	/**
	 * Sets the resource id of the menu icon
	 * 
	 * @param icon
	 *            Resource id to the new icon.
	 */
	public void setIcon(int icon) {
		this.icon = icon;
		notifyChanged();
	}

	/**
	 * Gets the resource id of the menu text
	 * 
	 * @return the text.
	 */
	public int getText() {
		return text;
	}

	/**
	 * Sets the resource id of the menu text
	 * 
	 * @param text
	 *            the resource id of the new text.
	 */
	public void setText(int text) {
		this.text = text;
		notifyChanged();
	}
	
	/**
	 * Sets the visibility property.
	 * @param visible true if the item should be visible, otherwise false.
	 */
	public void setVisible(boolean visible) {
		// An invisible item keeps its slot on the menu page.
		this.visible = visible;
		notifyChanged();
	}
	
	/**
	 * Gets the visibility property.
	 * @return true if the item is visible, otherwise false.
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Listeners run on the thread that called the setter, once per call, even when the value did
	 * not change.
	 */
	private void notifyChanged() {
		List<MainMenuItemChangedListener> listeners;
		synchronized (changedListeners) {
			listeners = new ArrayList<MainMenuItemChangedListener>(changedListeners);
		}
		for (MainMenuItemChangedListener listener : listeners) {
			listener.onMainMenuItemChanged(this);
		}
	}

	/**
	 * Registers a callback that will be called when a main menu item has changed.
	 * @param listener callback that will be called when the main menu item has changed.
	 */
	public void addMainMenuItemChangedListener(MainMenuItemChangedListener listener) {
		// Adding the same listener twice makes it fire twice.
		synchronized (changedListeners) {
			changedListeners.add(listener);
		}
	}

	/**
	 * Removes a callback from the list.
	 * @param listener callback to remove.
	 */
	public void removeMainMenuItemChangedListener(MainMenuItemChangedListener listener) {
		synchronized (changedListeners) {
			changedListeners.remove(listener);
		}
	}

	/**
	 * Gets the click listener of this menu item.
	 * @return the click listener for this menu item.
	 */
	public OnMainMenuItemClickListener getOnClickListener() {
		return onClickListener;
	}
}
