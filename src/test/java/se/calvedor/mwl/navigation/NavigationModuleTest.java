/*
 * Checks the navigation module through INavigation, with only that module loaded. Coordinates
 * become a navigation intent. An address that the lookup resolves, here served from the
 * KnownAddresses shadow, goes to the maps navigation activity. An address that is not resolved
 * raises an "Address not found" dialog whose neutral button starts a web search.
 */
package se.calvedor.mwl.navigation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.Locale;

import se.calvedor.mwl.interfaces.INavigation;
import se.velrivio.core.Application;
import testsupport.KnownAddresses;
import testsupport.TestApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = NavigationModuleTest.App.class, shadows = KnownAddresses.class)
public class NavigationModuleTest {

	/**
	 * Only the navigation module is loaded; its class is named as a string, so a rename of that
	 * class must be mirrored here.
	 */
	public static class App extends TestApplication {
		@Override
		protected String[] modules() {
			return new String[] { "se.calvedor.mwl.navigation.NavigationModule" };
		}
	}

	@After
	public void tearDown() {
		TestApplication.shutDown();
	}

	@SuppressWarnings("deprecation")
	@Test
	public void coordinatesAndFoundAddressesGoToTheMapsAppAndAnUnknownAddressOffersChoices() throws Exception {
		INavigation navigation = Application.getInstance().getModules().get(INavigation.class);
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

		// Pops any activity start left over from building the screen, so the next read returns the
		// one navigateTo caused.
		shadowOf(screen).getNextStartedActivity();
		navigation.navigateTo(screen, 55.6761, 12.5683);
		// The coordinates go into the URI unchanged: 55.6761, 12.5683 gives
		// "google.navigation:q=55.6761,12.5683".
		assertEquals("google.navigation:q=55.6761,12.5683", shadowOf(screen).getNextStartedActivity().getData().toString());

		Address found = new Address(Locale.getDefault());
		found.setAddressLine(0, "Havnegade 4, 1058 Copenhagen, Denmark");
		// Registered under the exact string the test expects the module to look up, so street,
		// number, postcode, city and country from the call below must join to "Havnegade 4, 1058
		// Copenhagen, Denmark".
		KnownAddresses.KNOWN.put("Havnegade 4, 1058 Copenhagen, Denmark", Collections.singletonList(found));
		navigation.navigateTo(screen, "Denmark", "Copenhagen", "1058", "Havnegade", "4", "Acme");
		Intent maps = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.google.android.maps.driveabout.app.NavigationActivity", maps.getComponent().getClassName());
		// The expected query is the found address line followed by ", ", URI-encoded as a whole.
		assertEquals("google.navigation:q=" + Uri.encode("Havnegade 4, 1058 Copenhagen, Denmark, "), maps.getData().toString());

		navigation.navigateTo(screen, "Denmark", "Nowhere", "9999", "Lost road", "1", "Acme");
		AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Address not found", shadowOf(choices).getTitle().toString());
		assertEquals("Open navigator", choices.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Cancel", choices.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// The neutral button, not the two whose labels were checked, leads to the web search. The
		// query joins the last argument, the city and the street: "Acme Nowhere Lost road".
		choices.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// await gets an always-true condition, so only what await does before its first check
		// matters before the started activity is read.
		TestApplication.await("the click", () -> true);
		Intent search = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
		assertEquals("Acme Nowhere Lost road", search.getStringExtra(SearchManager.QUERY));
	}
}
