package se.calvedor.mwl.interfaces;

import android.content.Context;

import se.calvedor.mwl.exceptions.MwlListenerException;

/**
 * A pin shown by IMap. Each property setter declares MwlListenerException, the same checked
 * exception as notifyOnMapItemChangedListeners, so callers changing a pin must handle it.
 * setOnMapItemClickedListener and setDrawableIcon are the only setters without it.
 */
public interface IMapItem {

    /**
     * The value is a plain double and this contract states no range, so implementations decide
     * what to do with out-of-range degrees.
     */
    void setLatitude(double mapItemLatitude) throws MwlListenerException;

    void setLongitude(double mapItemLongitude) throws MwlListenerException;

    void setLabel(String mapItemLabel) throws MwlListenerException;

    void setMarkerText(String mapItemMarkerText) throws MwlListenerException;

    void setMarkerColor(int mapItemMarkerColor) throws MwlListenerException;

    void setDescription(String mapItemDescription) throws MwlListenerException;

    /**
     * Holds one click listener, not a list. getOnMapItemClickedListener returns null when none is
     * set, so check for null before calling it.
     */
    void setOnMapItemClickedListener(OnMapItemClickedListener listener);

    /**
     * Adds a listener so you can get notified of changes to this map item.
     *
     * @param listener The listener to add.
     * @throws MwlListenerException
     * @requires listener != null
     * @ensures onMapItemChangedListeners.add(listener)
     * @modifies onMapItemChangedListeners
     */
    void addOnMapItemChangedListener(OnMapItemChangedListener listener) throws MwlListenerException;

    /**
     * Removes a OnMapItemChangedListener from the register.
     *
     * @param listener The listener to remove.
     * @throws MwlListenerException
     * @requires listener != null
     * @requires onMapItemChangedListeners.contains(listener)
     * @ensures onMapItemChangedListeners.remove(listener)
     * @modifies onMapItemChangedListeners
     */
    void removeOnMapItemChangedListener(OnMapItemChangedListener listener) throws MwlListenerException;

    /**
     * Notifies all listeners that this mapitem has changed.
     *
     * @throws se.calvedor.mwl.exceptions.MwlListenerException
     * @requires onMapItemChangedListeners != null
     * @ensures foreach (listener in onMapItemChangedListeners.getListeners()) -> listener.onMapItemChanged(IMapItem this)
     */
    void notifyOnMapItemChangedListeners(IMapItem mapItem) throws MwlListenerException;

    /**
     * Gets the GetMapItemClickedListener if one exists.
     *
     * @return The getMapItemClickedListener or null if no GetMapItemClickedListener is set.
     */
    IMapItem.OnMapItemClickedListener getOnMapItemClickedListener();

    /**
     * Listener interface to get notified when a mapitem has been clicked.
     */
    interface OnMapItemClickedListener {
        /**
         * The Context comes in with the clicked item, so a handler needs no Context of its own to
         * react to the click.
         */
        public void onMapItemClicked(Context context, IMapItem mapItem);
    }

    /**
     * Listeners that gets notified when a map item has changed.
     */
    interface OnMapItemChangedListener {
        /**
         * Receives the changed item, so one listener registered on several items can tell which
         * one changed.
         */
        public void onMapItemChanged(IMapItem mapItem);
    }

    /**
     * Gets the map item latitude.
     *
     * @return the map items latitude.
     * @ensures result == mapItemLatitude
     */
    double getLatitude();

    /**
     * Gets the map item longitude.
     *
     * @return the map items longitude.
     * @ensures result == mapItemLongitude
     */
    double getLongitude();

    /**
     * Gets the map item label.
     *
     * @return the map items label.
     * @ensures result == mapItemLabel
     */
    String getLabel();

    /**
     * Gets the map marker text.
     *
     * @return the map items marker text.
     * @ensures result == mapItemMarkerText
     */
    String getMarkerText();

    /**
     * Gets the map item marker color.
     *
     * @return the map items marker color.
     * @ensures result == mapItemMarkerColor
     */
    int getMarkerColor();

    /**
     * An int icon value. Unlike the other property setters, setDrawableIcon declares no
     * MwlListenerException.
     */
    int getDrawableIcon();

    void setDrawableIcon(int icon);

    /**
     * Gets the map item description.
     *
     * @return the map items description.
     * @ensures result == mapItemDescription
     */
    String getDescription();
}
