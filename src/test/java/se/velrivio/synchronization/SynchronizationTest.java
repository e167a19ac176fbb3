/*
 * Runs the synchronization module over the order storage against the test server. Local creates,
 * updates and deletes are tracked in PMC_Synchronization_Metadata with one status per entity. A
 * push sends them and marks them synchronized, and a pull fetches server changes, either when
 * called or when the server asks for one. Disposing the module stops the tracking. The storage is
 * registered with the client before anything is written to it.
 */
package se.velrivio.synchronization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import se.calvedor.mwl.common.OrderItem;
import se.calvedor.mwl.interfaces.IOrderMediator;
import se.calvedor.mwl.interfaces.IStatusMediator;
import se.calvedor.mwl.ordermediator.OrderMediatorModule;
import se.calvedor.mwl.ordermediator.OrderEntity;
import se.calvedor.mwl.ordermediator.OrderStorage;
import se.velrivio.core.Application;
import standin.StandInServer;
import testsupport.TestApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = SynchronizationTest.App.class)
public class SynchronizationTest {

	public static class App extends TestApplication {
		@Override
		protected String[] modules() {
			// The status and order mediator modules supply the status type, category and priority
			// the entity helper reads; the synchronization module tracks the order storage.
			return new String[] { "se.calvedor.mwl.statusmediator.StatusMediatorModule",
					"se.calvedor.mwl.ordermediator.OrderMediatorModule", "se.velrivio.synchronization.SynchronizationModule" };
		}

		@Override
		protected String[] settings() {
			return new String[] { "Communication", "QueuePollPeriod", "1" };
		}
	}

	private OrderStorage<OrderEntity> storage;

	@After
	public void tearDown() {
		TestApplication.shutDown();
	}

	@SuppressWarnings("deprecation")
	private static OrderEntity entity(String description) {
		IStatusMediator statuses = Application.getInstance().getModules().get(IStatusMediator.class);
		OrderItem order = new OrderItem();
		order.setId(UUID.randomUUID().toString());
		order.setExternalId("S-" + description.length());
		order.setDescription(description);
		order.setCreated(new Date());
		order.setStatusType(statuses.getType(100));
		order.setCategory(Application.getInstance().getModules().get(IOrderMediator.class).getOrderCategory(1));
		order.setPriority(Application.getInstance().getModules().get(IOrderMediator.class).getOrderPriority(1));
		return new OrderEntity(order);
	}

	@SuppressWarnings("deprecation")
	private static int status(UUID id) {
		Cursor row = Application.getInstance().getStorage().rawQuery(
				"SELECT Status FROM PMC_Synchronization_Metadata WHERE EntityId = ?", new String[] { id.toString() });
		int status = row.moveToFirst() ? row.getInt(0) : -1;
		row.close();
		return status;
	}

	private String description(UUID id) throws Exception {
		// Reads the entity back from storage by id and returns its Description.
		return ((OrderEntity) storage.read(Collections.singletonList(id)).get(0)).Description;
	}

	@SuppressWarnings({ "deprecation", "unchecked" })
	@Test
	public void localChangesArePushedAndServerChangesArePulled() throws Exception {
		StandInServer server = TestApplication.server();
		SynchronizationClientBase sync = Application.getInstance().getModules().get(SynchronizationClientBase.class);
		// The order module's own storage is registered, so the test's writes go through the same
		// storage the synchronization client watches.
		storage = (OrderStorage<OrderEntity>) Application.getInstance().getModules().get(OrderMediatorModule.class).getEntityStorage();
		sync.registerStorage(OrderEntity.class, storage);
		TestApplication.logIn("driver", "secret");

		OrderEntity kept = entity("Pallets");
		OrderEntity edited = entity("Boxes");
		OrderEntity dropped = entity("Crates");
		storage.create(kept, new CreateArgs("Test"));
		storage.create(edited, new CreateArgs("Test"));
		storage.create(dropped, new CreateArgs("Test"));
		edited.Description = "Boxes, fragile";
		storage.update(edited, new UpdateArgs("Test"));
		storage.delete(dropped.getGuid(), new DeleteArgs("Test"));
		// Each kind of local change leaves its own status until a push.
		assertEquals(SyncStatus.CREATED.getValue(), status(kept.getGuid()));
		assertEquals(SyncStatus.UPDATED.getValue(), status(edited.getGuid()));
		assertEquals(SyncStatus.DELETED.getValue(), status(dropped.getGuid()));

		sync.push(OrderEntity.class);
		// After the push, the created and updated entities are marked synchronized and the deleted
		// one's metadata row is gone, which status reports as -1.
		TestApplication.await("the pushed objects synchronized", () -> status(kept.getGuid()) == SyncStatus.SYNCHRONIZED.getValue()
				&& status(edited.getGuid()) == SyncStatus.SYNCHRONIZED.getValue() && status(dropped.getGuid()) == -1);
		assertEquals("Pallets", server.sync.object("OrderEntity", kept.getGuid().toString()).get("Description").getAsString());
		assertEquals("Boxes, fragile", server.sync.object("OrderEntity", edited.getGuid().toString()).get("Description").getAsString());
		assertNull(server.sync.object("OrderEntity", dropped.getGuid().toString()));

		JsonObject change = new JsonObject();
		change.addProperty("Description", "Pallets, second gate");
		// This change is made only on the server; the client sees it after the pull below, which
		// uses an empty filter.
		server.sync.change("OrderEntity", kept.getGuid().toString(), change);
		sync.pull(OrderEntity.class, new PullArgs(new EntityFilter()));
		TestApplication.await("the pulled change", () -> {
			try {
				return description(kept.getGuid()).equals("Pallets, second gate");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});

		// The same JsonObject is reused, and adding Description again replaces the earlier value.
		change.addProperty("Description", "Boxes, returned");
		server.sync.change("OrderEntity", edited.getGuid().toString(), change);
		// Here the server itself asks credential 5 to pull this entity, with no pull call from the
		// test. Afterwards the entity must still be marked synchronized.
		server.sync.invokePull(5, "OrderEntity", edited.getGuid().toString());
		TestApplication.await("the pull the server asked for", () -> {
			try {
				return description(edited.getGuid()).equals("Boxes, returned");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		assertEquals(SyncStatus.SYNCHRONIZED.getValue(), status(edited.getGuid()));

		// Once the synchronization module is disposed, a new entity gets no metadata row, so its
		// changes are no longer tracked.
		Application.getInstance().disposeModule(Application.getInstance().getModules().get(SynchronizationModule.class));
		OrderEntity later = entity("Drums");
		storage.create(later, new CreateArgs("Test"));
		assertEquals(-1, status(later.getGuid()));
	}
}
