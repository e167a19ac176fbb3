package se.calvedor.mwl.interfaces;

import android.content.Context;

import java.util.List;

import se.calvedor.mwl.exceptions.ActivityNotFoundException;
import se.calvedor.mwl.exceptions.MapItemsException;
import se.calvedor.mwl.exceptions.MwlListenerException;

/**
 * An interface representing the map.
 */
public interface IMap {

    /**
     * Shows a map with the specified pin
     *
     * @param context     The Context
     * @param mapItemPost The pin that will be shown on the map.
     * @throws ActivityNotFoundException
     * @throws MapItemsException
     * @throws MwlListenerException
     * @requires context != null && mapItemPost != null
     * @ensures startActivity(mapIntent) && FLAG_ACTIVITY_NEW_TASK in mapIntent.getFlags() && mapIntent.getStringArrayList(PERSISTED_MAP_ITEM_POST_LIST) != null
     */
    void showMap(Context context, IMapItem mapItemPost) throws ActivityNotFoundException, MapItemsException, MwlListenerException;

    /**
     * Shows a map with the specified pins
     *
     * @param context  The Context.
     * @param mapItems The pins that will be shown on the map.
     * @throws ActivityNotFoundException
     * @throws MapItemsException
     * @requires context != null && mapItemPostList != null
     * @ensures startActivity(mapIntent) && FLAG_ACTIVITY_NEW_TASK in mapIntent.getFlags() && mapIntent.getStringArrayList(PERSISTED_MAP_ITEM_POST_LIST) != null
     */
    void showMap(Context context, List<IMapItem> mapItems) throws ActivityNotFoundException, MapItemsException;

    /**
     * Shows a map with the specified pins
     *
     * @param context   The Context.
     * @param mapItems  The pins that will be shown on the map.
     * @param zoomToFit Map will auto-adjust the zoom to fit all the pins that are show on the map.
     * @throws ActivityNotFoundException
     * @throws MapItemsException
     * @throws MwlListenerException
     * @requires context != null && mapItemPostList != null
     * @ensures startActivity(mapIntent) && FLAG_ACTIVITY_NEW_TASK in mapIntent.getFlags() && mapIntent.getStringArrayList(PERSISTED_MAP_ITEM_POST_LIST) != null && mapIntent.getBooleanExtra(PERSISTED_AUTO_ZOOM_TO_FIT, boolean value) == true/false
     */
    void showMap(Context context, List<IMapItem> mapItems, boolean zoomToFit) throws ActivityNotFoundException, MapItemsException, MwlListenerException;

    /**
     * Shows a map with no pins in it.
     *
     * @param context The Context.
     * @throws ActivityNotFoundException
     * @requires context != null
     * @ensures startActivity(mapIntent) && FLAG_ACTIVITY_NEW_TASK in mapIntent.getFlags()
     */
    void showMap(Context context) throws ActivityNotFoundException;

    /**
     * Adds a listener so you can get notified of changes to the map items collection.
     *
     * @param listener The listener to add.
     * @throws MwlListenerException
     * @requires listener != null
     * @ensures mapItemChangedListeners.add(listener)
     */
    void addMapItemsChangedListener(MapItemsChangedListener listener) throws MwlListenerException;

    /**
     * Removes a MapItemsChangedListener
     *
     * @param listener The listener to remove.
     * @throws MwlListenerException
     * @requires listener != null
     * @ensures mapItemChangedListeners.remove(IMapItem onChangedListener)
     */
    void removeMapItemsChangedListener(MapItemsChangedListener listener) throws MwlListenerException;

    /**
     * Gets a ReadOnly list of the current map items. Use the add, remove and clear methods to alter the current list of mapitems.
     *
     * @return a ReadOnly list of the current map items.
     * @ensures result == mapItems
     */
    List<IMapItem> getMapItems();

    /**
     * Removes a map item from the map. If the map currently is displayed the item will be removed instantly.
     *
     * @param mapItem Item to remove.
     * @throws MapItemsException
     * @throws MwlListenerException
     * @requires mapItem != null && mapItems.contains(mapItem)
     * @ensures mapItems.remove(mapItem) && m == notifyOnMapItemChangedListeners()
     */
    void remove(IMapItem mapItem) throws MapItemsException, MwlListenerException;

    /**
     * Adds a map item to the map. The item can only be added once.
     *
     * @param mapItem The map item to add.
     * @throws MapItemsException
     * @throws MwlListenerException
     * @requires mapItem != null
     * @ensures mapItems.add(mapItem) && m == notifyOnMapItemChangedListeners()
     * @modifies mapItems
     */
    void add(IMapItem mapItem) throws MapItemsException, MwlListenerException;

    /**
     * Removes all map items from the map. If the map currently is displayed the item will be removed instantly.
     *
     * @throws MapItemsException
     * @throws MwlListenerException
     * @ensures mapItems.clear()
     */
    void clear() throws MapItemsException, MwlListenerException;

    /**
     * A listener that gets notified whenever the mapItems collection is changed.
     */
    interface MapItemsChangedListener {
        /**
         * Takes no arguments, so a listener learns only that the collection changed and has to
         * call getMapItems() to see what the map now holds. Per the add and remove contracts
         * above, this fires after each of those changes. Those methods declare
         * MwlListenerException, so a failure while notifying listeners reaches the caller of add
         * or remove.
         */
        void onMapItemsChanged();
    }

}
