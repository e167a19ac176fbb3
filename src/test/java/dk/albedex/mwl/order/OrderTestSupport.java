/*
 * Supplies the test application for the order tests, with its modules and setting overrides, plus
 * the steps that bring a driver to the orders. The tests call these steps in a fixed order.
 * startTransport logs in and confirms vehicle and transport. alarm fires the order alarm so a sync
 * runs. awaitOrders waits until the sync has stored the orders. Only after that can order,
 * openDetails and chooseStatus find an order by its external id. All lookups go through the order
 * mediator registered in the running application, and they read the stored orders for user 5.
 */
package dk.albedex.mwl.order;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import dk.albedex.mwl.app.R;
import dk.albedex.mwl.login.LoginActivity;
import dk.albedex.mwl.login.UserSettingsActivity;
import se.calvedor.mwl.common.Type;
import se.calvedor.mwl.interfaces.IOrder;
import se.calvedor.mwl.interfaces.IOrderMediator;
import se.velrivio.core.Application;
import testsupport.TestApplication;

/** The app with its order modules licensed, and the steps that bring a driver to the orders. */
public final class OrderTestSupport {

	private OrderTestSupport() {
	}

	/**
	 * Module class names are listed as strings, and PhotoProofTest extends this class to swap the
	 * navigation module for its camera modules.
	 */
	public static class App extends TestApplication {
		@Override
		protected String[] modules() {
			return new String[] { "se.velrivio.ui.DefaultUIModule", "dk.albedex.mwl.login.LoginModule",
					"se.calvedor.mwl.statusmediator.StatusMediatorModule", "dk.albedex.mwl.order.CustomOrderMediatorModule",
					"dk.albedex.mwl.order.CustomOrderModule", "se.calvedor.mwl.navigation.NavigationModule" };
		}

		@Override
		protected String[] settings() {
			return new String[] { "Communication", "QueuePollPeriod", "1" };
		}
	}

	/** Logs the driver in on the login screen and confirms the vehicle and transport on the user-settings screen. */
	@SuppressWarnings("deprecation")
	public static void startTransport(String transportNumber) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The login button is only pressed once communication reports connected.
		TestApplication.await("connected", () -> Application.getInstance().getCommunication().isConnected());
		((EditText) login.findViewById(R.id.login_edit_username)).setText("driver");
		((EditText) login.findViewById(R.id.login_edit_password)).setText("secret");
		login.findViewById(R.id.login_btn_input_done).performClick();
		TestApplication.await("the login", () -> login.isFinishing());
		// The user-settings screen is built from the intent that the finished login screen
		// started.
		UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
		// The vehicle spinner is filled asynchronously, so the code waits for both entries before
		// matching one.
		TestApplication.await("the vehicles", () -> ((Spinner) settings.findViewById(R.id.login_additional_spinner_vehicle)).getCount() == 2);
		Spinner vehicles = (Spinner) settings.findViewById(R.id.login_additional_spinner_vehicle);
		// Any transport not starting with COPEN1 gets "CD 67 890". For "GRSUP3-0419", that is the
		// vehicle selected. If no label matches, the spinner keeps its current selection.
		for (int i = 0; i < vehicles.getCount(); i++) {
			// The COPEN1 transport runs on the other vehicle.
			if (vehicles.getItemAtPosition(i).toString().equals(transportNumber.startsWith("COPEN1") ? "AB 12 345" : "CD 67 890")) {
				vehicles.setSelection(i);
			}
		}
		((EditText) settings.findViewById(R.id.login_additional_edit_transport_number)).setText(transportNumber);
		settings.findViewById(R.id.login_btn_input_done).performClick();
		TestApplication.await("the user settings", () -> settings.isFinishing());
	}

	/** Lets the repeating order alarm go off once. */
	public static void alarm() throws PendingIntent.CanceledException {
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// Peeking leaves the alarm scheduled, so each call fires the same repeating alarm again
		// and triggers one more sync.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		alarm.operation.send();
	}

	@SuppressWarnings("deprecation")
	public static IOrderMediator orders() {
		return Application.getInstance().getModules().get(IOrderMediator.class);
	}

	/** The driver's stored order with this external id. */
	public static IOrder order(String externalId) {
		// The 5 is the user id that the list screens receive as userId.
		for (IOrder order : orders().getOrders(5)) {
			if (order.getExternalId().equals(externalId)) {
				return order;
			}
		}
		// Failing with an AssertionError makes a missing order fail the test with its external id
		// in the message.
		throw new AssertionError("no order " + externalId);
	}

	/** Opens an order's details as the delivery tab of the list does. */
	public static CustomOrderDetailsActivity openDetails(String externalId) {
		// Tab 0, the delivery tab, must be set on the list class before the details screen is
		// built, so the screen opens as if it came from that tab.
		CustomOrderListActivity.CURRENT_TAB = 0;
		Intent open = new Intent(RuntimeEnvironment.getApplication(), CustomOrderDetailsActivity.class).putExtra("order", order(externalId));
		CustomOrderDetailsActivity details = Robolectric.buildActivity(CustomOrderDetailsActivity.class, open).setup().get();
		TestApplication.await("the pages", () -> true);
		return details;
	}

	/** Chooses a status in the details menu's status spinner. */
	public static void chooseStatus(CustomOrderDetailsActivity details, int statusId) {
		Spinner statuses = (Spinner) shadowOf(details).getOptionsMenu().findItem(R.id.dsv_order_details_menu_change_status)
				.getActionView().findViewById(R.id.order_spinner_order_status);
		// A status id the spinner does not offer leaves its selection untouched. When the id is
		// found, selecting it is what triggers the screen's status handling.
		for (int i = 0; i < statuses.getCount(); i++) {
			if (((Type) statuses.getItemAtPosition(i)).getId() == statusId) {
				statuses.setSelection(i);
			}
		}
	}

	/** Waits until the driver has this many orders stored. */
	public static void awaitOrders(int count) {
		TestApplication.await(count + " orders", () -> orders().getOrders(5).size() == count);
	}
}
