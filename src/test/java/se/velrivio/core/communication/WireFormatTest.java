/*
 * Plain JUnit tests of UriHelper, GsonSerializer and QueryParameters. No application is started,
 * so each assertion checks a pure conversion.
 */
package se.velrivio.core.communication;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Date;
import java.util.List;

import se.velrivio.core.authorization.AccessToken;

/** The forms in which entities, paths and queries travel to the server. */
public class WireFormatTest {

	public static class Stop extends EntityBase {
		public Date Arrival;
	}

	@Test
	public void pathsFollowTheServersTypeNames() {
		// An entity list becomes the element name plus List, another generic list becomes ListOf
		// plus the server's integer type name, and for a nested type written after + only its own
		// name is kept.
		assertEquals("AccessTokenList", UriHelper.javaTypeToPath(new TypeReference<EntityList<AccessToken>>() {}));
		assertEquals("ListOfInt32", UriHelper.javaTypeToPath(new TypeReference<List<Integer>>() {}));
		assertEquals("Stop", UriHelper.javaTypeToPath(new TypeReference<Stop>() {}));
		assertEquals("StopList", UriHelper.convertEntityListType("VelriVio.Core.Communication.EntityList<Acme.Mobile.Stop>"));
		assertEquals("Stop", UriHelper.convertEntityListType("Acme.Mobile.Route+Stop"));
	}

	@Test
	public void datesTravelAsMillisecondsAndAnOffsetIsIgnored() throws Exception {
		GsonSerializer serializer = new GsonSerializer();
		Stop stop = new Stop();
		stop.Arrival = new Date(1765872000000L);
		// Dates are written as milliseconds since the epoch inside /Date(...)/. On reading, a
		// trailing offset such as +0100 or -0500 changes nothing, and a negative value before the
		// epoch also parses.
		assertEquals("{\"Arrival\":\"/Date(1765872000000)/\"}", serializer.serialize(stop));
		Stop east = serializer.deserialize("{\"Arrival\":\"/Date(1765872000000+0100)/\"}", Stop.class);
		Stop west = serializer.deserialize("{\"Arrival\":\"/Date(1765872000000-0500)/\"}", Stop.class);
		Stop early = serializer.deserialize("{\"Arrival\":\"/Date(-1000)/\"}", Stop.class);
		assertEquals(stop.Arrival, east.Arrival);
		assertEquals(stop.Arrival, west.Arrival);
		assertEquals(new Date(-1000), early.Arrival);
	}

	@Test
	public void queryValuesAreEncodedAndListsJoined() {
		QueryParameters query = new QueryParameters();
		// The space becomes +, a comma inside a value becomes %2C, multiple values are joined with
		// a plain comma, and an empty value leaves just the name followed by =.
		query.add("TransportNumber", "GRSUP3-0419 01");
		query.add("Ids", "a,b", "c");
		query.add("IsDsvEntityValid", "");
		assertEquals("TransportNumber=GRSUP3-0419+01&Ids=a%2Cb,c&IsDsvEntityValid=", query.toQueryString());
	}
}
