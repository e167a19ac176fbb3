/*
 * Tests the status mediator alone. It covers type lookup by id, with a fallback name for unknown
 * ids, and the allowed next types from Planned. It also covers the create, update and delete cycle
 * of one status item with its listener events. Finally, it checks a history query ordered by
 * creation time and the removal of every status belonging to one object.
 */
package se.calvedor.mwl.statusmediator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import se.calvedor.mwl.common.StatusItem;
import se.calvedor.mwl.common.Type;
import se.calvedor.mwl.exceptions.ObjectNotFoundException;
import se.calvedor.mwl.interfaces.IStatus;
import se.calvedor.mwl.interfaces.IStatusMediator;
import se.velrivio.core.Application;
import testsupport.TestApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = StatusMediatorTest.App.class)
public class StatusMediatorTest {

	public static class App extends TestApplication {
		@Override
		protected String[] modules() {
			return new String[] { "se.calvedor.mwl.statusmediator.StatusMediatorModule" };
		}
	}

	@After
	public void tearDown() {
		TestApplication.shutDown();
	}

	@SuppressWarnings("deprecation")
	@Test
	public void typesRulesAndStatusItemsOfAnObject() throws Exception {
		IStatusMediator statuses = Application.getInstance().getModules().get(IStatusMediator.class);
		Type planned = statuses.getType(100);
		assertEquals("Planned", planned.getName());
		// An unknown id such as 999 still yields a Type, named "Unknown", rather than throwing.
		assertEquals("Unknown", statuses.getType(999).getName());
		List<Integer> next = new ArrayList<Integer>();
		for (Type type : statuses.getPossibleNextStatusTypes(planned)) {
			next.add(type.getId());
		}
		// From Planned the next types are 100, 110 and 140 in that order, so staying at Planned is
		// among them.
		assertEquals(java.util.Arrays.asList(100, 110, 140), next);

		final List<String> heard = new ArrayList<String>();
		statuses.addStatusListener(new IStatusMediator.StatusListener() {
			@Override
			public void onStatusAdded(IStatus status) {
				heard.add("added " + status.getType().getName());
			}

			@Override
			public void onStatusUpdated(IStatus status) {
				heard.add("updated " + status.getType().getName());
			}

			@Override
			public void onStatusRemoved(IStatus status) {
				// The removed event is recorded by parent id rather than by type name.
				heard.add("removed " + status.getParentId());
			}
		});
		// createStatus returns the new status id, and getStatus reads the item back with the same
		// parent and type.
		String id = statuses.createStatus(new StatusItem(planned, "order-1"));
		IStatus stored = statuses.getStatus(id);
		assertEquals("order-1", stored.getParentId());
		assertEquals(planned, stored.getType());

		stored.setType(statuses.getType(110));
		statuses.updateStatus(stored);
		assertEquals(110, statuses.getStatus(id).getType().getId());
		// An update changes the type but keeps the original creation time.
		assertEquals(stored.getCreatedDateTime(), statuses.getStatus(id).getCreatedDateTime());
		statuses.deleteStatus(id);
		try {
			statuses.getStatus(id);
			throw new AssertionError("the status is deleted");
		} catch (ObjectNotFoundException expected) {
		}
		// The update event carries the new type's name, so 110 reads as "Assigned".
		assertEquals(java.util.Arrays.asList("added Planned", "updated Assigned", "removed order-1"), heard);
	}

	@Test
	public void historyIsOrderedByCreationAndAnObjectsStatusesGoTogether() throws Exception {
		IStatusMediator statuses = Application.getInstance().getModules().get(IStatusMediator.class);
		// Two statuses on order-1 a minute apart are stored later-first, so insertion order and
		// creation order differ.
		long now = System.currentTimeMillis();
		StatusItem later = new StatusItem(statuses.getType(110), "order-1");
		later.setCreatedDateTime(new Date(now));
		StatusItem earlier = new StatusItem(statuses.getType(100), "order-1");
		earlier.setCreatedDateTime(new Date(now - 60000));
		String laterId = statuses.createStatus(later);
		String earlierId = statuses.createStatus(earlier);
		String otherId = statuses.createStatus(new StatusItem(statuses.getType(100), "order-2"));

		List<String> history = new ArrayList<String>();
		for (IStatus status : statuses.getStatusHistory("order-1")) {
			history.add(status.getId());
		}
		// History lists the earlier one (now - 60000 ms) before the later one, regardless of the
		// order they were stored in.
		assertEquals(Arrays.asList(earlierId, laterId), history);

		// Deleting order-1's statuses leaves order-2's status in place.
		statuses.deleteObjectStatuses("order-1");
		assertTrue(statuses.getStatusHistory("order-1").isEmpty());
		assertEquals(otherId, statuses.getStatus(otherId).getId());
	}
}
