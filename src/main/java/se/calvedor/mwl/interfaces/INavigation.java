package se.calvedor.mwl.interfaces;

import android.content.Context;

import se.calvedor.mwl.exceptions.ActivityNotFoundException;

/**
 * Starts route guidance or shows the device map. The navigateTo overloads take either address
 * parts or a latitude and longitude, and they take over the device in another task. showNavigation
 * only displays the map. The exception is named in full because the simple name
 * IllegalArgumentException would resolve to java.lang's class, which every file imports
 * implicitly.
 */
public interface INavigation {

    /**
     * Starts navigation. The function takes over the device (starts another task) and display the current position
     * on a map. A route guidance from current position to the end position is calculated and performed.
     *
     * @param address     The address that the application will navigate to.
     * @param zipCode     The zip code of that address.
     * @param city        The city of that address.
     * @param state       The state or region of that address.
     * @param countryName Th country of that address.
     * @throws ActivityNotFoundException
     * @throws se.calvedor.mwl.exceptions.IllegalArgumentException
     * @requires MODE_MULTIPLE in intent.getFlags()
     * @ensures intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
     */
    void navigateTo(Context context, String address, String zipCode, String city, String state, String countryName) throws ActivityNotFoundException, se.calvedor.mwl.exceptions.IllegalArgumentException;

    /**
     * Starts navigation. The function takes over the device (starts another task) and display the current position
     * on a map. A route guidance from current position to the end position is calculated and performed.
     *
     * @param poiName     Name of the destination that will be displayed
     * @param address     The address that the application will navigate to.
     * @param zipCode     The zip code of that address.
     * @param city        The city of that address.
     * @param state       The state or region of that address.
     * @param countryName Th country of that address.
     * @throws ActivityNotFoundException
     * @throws se.calvedor.mwl.exceptions.IllegalArgumentException
     * @requires MODE_MULTIPLE in intent.getFlags()
     * @ensures intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
     */
    void navigateTo(Context context, String poiName, String address, String zipCode, String city, String state, String countryName) throws ActivityNotFoundException, se.calvedor.mwl.exceptions.IllegalArgumentException;

    /**
     * Starts navigation. The function takes over the device (starts another task) and display the current position
     * on a map. A route guidance from current position to the end position is calculated and performed.
     *
     * @param latitude  The latitude of the location that the application will navigate to.
     * @param longitude The longitude of the location that the application will navigate to.
     * @throws ActivityNotFoundException
     * @throws se.calvedor.mwl.exceptions.IllegalArgumentException
     * @requires MODE_MULTIPLE in intent.getFlags()
     * @ensures intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
     */
    void navigateTo(Context context, double latitude, double longitude) throws ActivityNotFoundException, se.calvedor.mwl.exceptions.IllegalArgumentException;

    /**
     * Displays the device map.
     *
     * @param context The context.
     * @throws ActivityNotFoundException
     * @requires MODE_CURRENT in intent.getFlags()
     * @ensures intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
     */
    void showNavigation(Context context) throws ActivityNotFoundException;
}
