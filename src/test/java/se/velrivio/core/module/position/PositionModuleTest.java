/*
 * Loads only the position module, registers a position listener, logs in and waits until the
 * module asks for GPS updates, then feeds it one simulated fix. The fix must reach the listener
 * with its speed converted, and must reach the server as a PositionInformation entity holding the
 * coordinates. Both arrive asynchronously and are awaited.
 */
package se.velrivio.core.module.position;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import se.velrivio.core.Application;
import testsupport.TestApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = PositionModuleTest.App.class)
public class PositionModuleTest {

	public static class App extends TestApplication {
		@Override
		protected String[] modules() {
			return new String[] { "se.velrivio.core.module.position.PositionModule" };
		}
	}

	@After
	public void tearDown() {
		TestApplication.shutDown();
	}

	@SuppressWarnings("deprecation")
	@Test
	public void fixesAfterLoginGoToTheServerAndToPositionListeners() {
		final List<IPosition> heard = new CopyOnWriteArrayList<IPosition>();
		Application.getInstance().getModules().get(IPositionHandler.class).addPositionChangedListener(
				new IPositionHandler.PositionChangedListener() {
					@Override
					public void onPositionChanged(IPosition position) {
						heard.add(position);
					}
				});
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		TestApplication.logIn("driver", "secret");
		// The fix is only fed after the module has requested GPS updates; a fix simulated earlier
		// would have no listener to reach.
		TestApplication.await("the location request", () -> shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).size() > 0);

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(55.6761);
		fix.setLongitude(12.5683);
		// Android gives Location speed in metres per second.
		fix.setSpeed(10f);
		shadowOf(locations).simulateLocation(fix);

		TestApplication.await("the listener", () -> heard.size() == 1);
		// 10 metres per second times 3.6 gives the 36 kilometres per hour the listener must
		// report.
		assertEquals(36.0, heard.get(0).getSpeed(), 0.01);
		List<JsonObject> sent = TestApplication.server().held("PositionInformation");
		// The server must receive exactly one position, and its Latitude and Longitude must match
		// the fix.
		TestApplication.await("the position on the server", () -> sent.size() == 1);
		JsonObject position = sent.get(0).getAsJsonObject("Position");
		assertEquals(55.6761, position.get("Latitude").getAsDouble(), 1e-6);
		assertEquals(12.5683, position.get("Longitude").getAsDouble(), 1e-6);
	}
}
