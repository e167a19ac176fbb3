/*
 * Robolectric shadow of Geocoder that reports the service present and answers name lookups from
 * the static KNOWN map, with an empty list for unknown names.
 */
package testsupport;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The geocoding service in tests: it knows the addresses a test gives it. */
@Implements(Geocoder.class)
public class KnownAddresses {
	public static final Map<String, List<Address>> KNOWN = new HashMap<String, List<Address>>();

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocationName(String name, int maxResults) {
		// maxResults is ignored: a known name gets its whole stored list, not a copy.
		return KNOWN.containsKey(name) ? KNOWN.get(name) : new ArrayList<Address>();
	}
}
