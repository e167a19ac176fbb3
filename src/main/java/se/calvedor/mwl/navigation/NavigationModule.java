package se.calvedor.mwl.navigation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import se.calvedor.mwl.exceptions.ActivityNotFoundException;
import se.calvedor.mwl.exceptions.IllegalArgumentException;
import se.calvedor.mwl.interfaces.INavigation;
import se.velrivio.core.ModuleBase;

/**
 * Module for navigation functionality.
 * 
 */
public class NavigationModule extends ModuleBase implements INavigation {

  /**
   * The selected address (from the dialog box). TODO: Find another way to
   * connect a dialog box selection to the method that creates the dialog
   * box!!!
   */
  public String _selectedAddress;

  public void initialize() throws Exception {
    setInitialized(true);
  }

  public void dispose() {
    setInitialized(false);
  }

  /**
   * Starts the Google Navigation application.
   * 
   * @param context
   *            The application context.
   */
  public void showNavigation(Context context) throws ActivityNotFoundException {
    // Any failure while starting the activity is wrapped in the module's own
    // ActivityNotFoundException.
    try {
      Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri
          .parse("google.navigation:q="));
      context.startActivity(intent);
    }
    catch (Exception e) {
      throw new ActivityNotFoundException(e);
    }
  }

  /**
   * Starts the Google Navigation application with the given position.
   * 
   * @param context
   *            The application context.
   * @param latitude
   *            Latitude (WGS84) in decimal degrees.
   * @param longitude
   *            Longitude (WGS84) in decimal degrees.
   */
  public void navigateTo(Context context, double latitude, double longitude)
      throws ActivityNotFoundException, IllegalArgumentException {
    // A coordinate of exactly 0 on either axis is rejected, including points on the equator or the
    // prime meridian.
    if (latitude == 0 || longitude == 0) {
      throw new IllegalArgumentException("Invalid parameter value specified.");
    }
    try {
      // Plain decimal strings such as "59.33,18.06"; magnitudes below 0.001 are also
      // written in plain form, e.g. "0.0005".
      String navigateToThis = BigDecimal.valueOf(latitude).toPlainString() + ","
          + BigDecimal.valueOf(longitude).toPlainString();
      Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri
          .parse("google.navigation:q=" + navigateToThis));
      context.startActivity(intent);
    }
    catch (Exception e) {
      throw new ActivityNotFoundException(e);
    }
  }

  /**
   * Starts the Google Navigation application with the given address.
   * 
   * @param context
   *            The application context.
   * @param country
   *            Country.
   * @param city
   *            City.
   * @param zipCode
   *            Zip code (postal code).
   * @param street
   *            Street.
   * @param streetNumber
   *            Street number.
   */
  public void navigateTo(Context context, String country, String city,
      String zipCode, String street, String streetNumber)
      throws ActivityNotFoundException, IllegalArgumentException {
    navigateTo(context, country, city, zipCode, street, streetNumber, null);
  }

  /**
   * Starts the Google Navigation application with the given address.
   * 
   * @param context
   *            The application context.
   * @param country
   *            Country.
   * @param city
   *            City.
   * @param zipCode
   *            Zip code (postal code).
   * @param street
   *            Street.
   * @param streetNumber
   *            Street number.
   * @param companyName
   *            Company name.
   */
  public void navigateTo(Context context, String country, String city, String zipCode,
      String street, String streetNumber, String companyName) throws ActivityNotFoundException,
      IllegalArgumentException {

    // Remove leading and trailing spaces from the parameters:
    if (country != null) {country = country.trim();}
    if (city != null) {city = city.trim();}
    if (zipCode != null) {zipCode = zipCode.trim();}
    if (street != null) {street = street.trim();}
    if (streetNumber != null) {streetNumber = streetNumber.trim();}
    if (companyName != null) {companyName = companyName.trim();}
    
    // Build the address string:
    String navigateToThis =
      (street == null ? "" : street) +
      (streetNumber == null ? ", " : (" " + streetNumber + ", ")) +
      (zipCode == null ? "" : (zipCode + " ")) +
      (city == null ? ", " : (city + ", ")) +
      (country == null ? "" : country);

    // Example: street "Main St", number "5", zip "12345", city "Town", country "SE" give "Main St
    // 5, 12345 Town, SE"; with every part null the string is ", , ".
    Log.v("MWL.Navigation", "navigateToThis = " + navigateToThis);
    Geocoder cg = new Geocoder(context);

    // This only logs; the lookup below is still attempted.
    if (!Geocoder.isPresent()) {
      Log.e("MWL.Navigation", "Geocoder is NOT present!");
    }

    try {
      List<String> foundAddressesAsString = new ArrayList<String>();
      // Blocking lookup on the calling thread, capped at 10 results.
      List<Address> addressList = cg.getFromLocationName(navigateToThis, 10);
      if (addressList != null && !addressList.isEmpty()) {
        se.calvedor.mwl.util.Log.information("Number of addresses found: " + addressList.size());
        foundAddressesAsString = getAddressListAsStrings(addressList);
      }
      else {
        se.calvedor.mwl.util.Log.information("No addresses where found.");
      }
      // With several matches the whole built string is passed on, not any one match, so the
      // navigation app does its own resolving.
      if (foundAddressesAsString.size() > 1) {
        // Several matches: navigate using the full address string built above.
        openNavigation(context, navigateToThis);
      }
      else if (foundAddressesAsString.size() == 1) {
        // A single match is passed as the joined address lines, which end in ", ".
        openNavigation(context, foundAddressesAsString.get(0));
      }
      else {
        // Example: company "Shop", city "Town", street "Main St" give "Shop Town Main St"; a null
        // city puts ", " in its place.
        String searchString =
          (companyName == null ? "" : (companyName + " ")) +
          (city == null ? ", " : (city + " ")) +
          (street == null ? "" : street);
        showAddressNotFound(context, searchString);
      }
    }
    catch (IOException e) {
      // The error is logged and the built address string is passed on, so the navigation app
      // does its own resolving.
      se.calvedor.mwl.util.Log.error("IOException while searching for addresses!", e);
      openNavigation(context, navigateToThis);
    }
  }

  /**
   * Gets the list of all addresses and converts to a list of address strings.
   * 
   * @param addressList
   *            A list of addresses.
   * @return The addresses as a list of address strings.
   */
  private List<String> getAddressListAsStrings(List<Address> addressList) {

    List<String> listOfAddressesAsStrings = new ArrayList<String>();
    for (Address address : addressList) {
      String addressLines = "";

      // getMaxAddressLineIndex is -1 when there are no lines, giving an empty entry; lines "A" and
      // "B" give "A, B, ".
      for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
        addressLines = addressLines + address.getAddressLine(i) + ", ";
      }

      se.calvedor.mwl.util.Log.debug("Found address: " + addressLines);

      listOfAddressesAsStrings.add(addressLines);
    }

    return listOfAddressesAsStrings;
  }

  /**
   * Displays a list box (dialog box) for the user to choose from.
   * 
   * @param context
   *            The application context.
   * @param addressList
   *            Address strings to display for the user (to choose from).
   */
  private void showListDialogBox(final Context context, final List<String> addressList) {
    // setItems takes a CharSequence array, so the list is copied into one.
    CharSequence[] charSequence = new CharSequence[addressList.size()];
    for (int i = 0; i < addressList.size(); i++) {
      charSequence[i] = addressList.get(i);
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.navigation_select_address);
    builder.setItems(charSequence, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
        // The tapped item is kept in the shared field, which the buttons read; until a tap it
        // holds null or an earlier dialog's choice.
        _selectedAddress = addressList.get(item);
        se.calvedor.mwl.util.Log.information("showListDialogBox, Selected address: " + addressList.get(item));
      }
    });
    builder.setMessage("Several possible addresses was found. Choose one.");
    builder.setPositiveButton(R.string.navigation_navigate, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        openNavigation(context, _selectedAddress);
        se.calvedor.mwl.util.Log.information("showListDialogBox, PositiveButton pressed");
      }
    });
    builder.setNeutralButton(R.string.navigation_web_search, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        openWebSearch(context, _selectedAddress);
        se.calvedor.mwl.util.Log.information("showListDialogBox, NeutralButton pressed");
      }
    });
    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        se.calvedor.mwl.util.Log.information("showListDialogBox, NegativeButton pressed");
        dialog.dismiss();
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Displays a message box for the user that no address was found.
   * 
   * The user can press the Open navigator, Web search or Cancel button.
   * 
   * @param context
   *            The application context.
   * @param searchString
   *            A string to search for using web search.
   */
  protected void showAddressNotFound(final Context context, final String searchString) {

    AlertDialog.Builder builder = new AlertDialog.Builder(context);

    builder.setTitle(R.string.navigation_address_not_found);
    builder.setMessage(R.string.navigation_no_valid_address_found);
    builder.setPositiveButton(R.string.navigation_open_navigator, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        openNavigationSearch(context);
        se.calvedor.mwl.util.Log.information("showAddressNotFound, PositiveButton pressed");
      }
    });
    builder.setNeutralButton(R.string.navigation_web_search, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        openWebSearch(context, searchString);
        se.calvedor.mwl.util.Log.information("showAddressNotFound, NeutralButton pressed");
      }
    });
    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        se.calvedor.mwl.util.Log.information("showAddressNotFound, NegativeButton pressed");
        dialog.dismiss();
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Intent to open a web search with the specified query.
   * 
   * @param context
   *            The application context.
   * @param query
   *            Query for the search.
   */
  protected void openWebSearch(Context context, String query) {
    Intent intent = new Intent(android.content.Intent.ACTION_WEB_SEARCH);
    // The query may be null when it comes from an untapped list.
    intent.putExtra(android.app.SearchManager.QUERY, query);
    context.startActivity(intent);
  }

  /**
   * Intent to open Google Navigation with the specified address.
   * 
   * @param context
   *            The application context.
   * @param address
   *            An address (as one string).
   */
  protected void openNavigation(Context context, String address) {
    // The address is encoded before it is appended to the URI.
    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q="
        + Uri.encode(address)));
    // Pinning the class means startActivity throws if that activity is absent; nothing here
    // catches it, so from navigateTo the platform exception reaches the caller unwrapped.
    intent.setClassName("com.google.android.apps.maps",
        "com.google.android.maps.driveabout.app.NavigationActivity");
    context.startActivity(intent);
  }

  /**
   * Intent to open search in the navigation application.
   * 
   * @param context
   *            The application context.
   */
  protected void openNavigationSearch(Context context) {
    // No query is attached; the named activity opens its own destination search.
    Intent intent = new Intent(android.content.Intent.ACTION_WEB_SEARCH);
    intent.setClassName("com.google.android.apps.maps",
        "com.google.android.maps.driveabout.app.DestinationActivity");
    context.startActivity(intent);
  }

  /**
   * Intent to open Google maps with the specified address.
   * 
   * @param context
   *            The application context.
   * @param address
   *            An address string.
   */
  protected void openMap(Context context, String address) {
    // Uses the same navigation URI as openNavigation, but targets the maps activity instead.
    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q="
        + address));
    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
    context.startActivity(intent);
  }
}
