package se.calvedor.mwl.util;

import android.content.Context;

import se.calvedor.mwl.common.MapItem;
import se.calvedor.mwl.exceptions.MwlListenerException;
import se.calvedor.mwl.interfaces.IMapItem;
import se.calvedor.mwl.interfaces.IOrder;

/**
 * Map Item Factory class
 * Creates order map items.
 *
 */
public class MapItemFactory {

    /**
     * Creates a Map Item to display on the Map
     *
     * @param order             		The order object (contains the coordinates and descriptive information).
     * @param markerColor 				Color for the item.
     * @param markerText 				Text showed in the marker.
     * @param onMapItemClickedListener 	Listener that will be called when the user clicks on the map item.
     * @param context 					The context.
     * 
     * @return The item created.
     */
	public static IMapItem createOrderMapItem(
			IOrder order, 
			int markerColor, 
			String markerText, 
	        IMapItem.OnMapItemClickedListener onMapItemClickedListener,
			Context context) {
        MapItem mi = new MapItem();
        // A MwlListenerException from any setter skips the remaining setters and is only logged;
        // the partly filled item is still returned.
        try {
            mi.setLabel(order.getId());
            mi.setDescription(order.getDescription());
            mi.setLatitude(order.getLatitude());
            mi.setLongitude(order.getLongitude());
            mi.setMarkerColor(markerColor);
            mi.setMarkerText(markerText);
        } catch (MwlListenerException ex) {
            Log.error("Error notifying listener.", ex);
        }
        // Set outside the try so the click listener is attached even when a setter failed.
        mi.setOnMapItemClickedListener(onMapItemClickedListener);
        return mi;
	}
}
