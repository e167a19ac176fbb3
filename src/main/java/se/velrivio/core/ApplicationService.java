/*
 * Runs a foreground service whose ongoing notification shows the communication connection status.
 * onCreate injects the UI manager and communication objects through the application context,
 * registers a connection-status listener and requests its own stop if no login is active.
 * onStartCommand posts the first notification through startForeground, and each later status
 * change rebuilds and reposts it under the same notification id. onDestroy detaches the listener
 * and removes the foreground notification.
 */
package se.velrivio.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import javax.inject.Inject;

import se.velrivio.R;
import se.velrivio.core.communication.CommunicationBase;
import se.velrivio.core.communication.ConnectionStatus;

/**
 * A service for the VelriVio platform. Creates a foregrounded application service
 * that tracks connection status using a communication object injected into this service.
 * The foreground service will create a notification using the status information and
 * update the notification when the connection status changes. The service stops
 * itself if it is created while not logged in.
 */
public class ApplicationService extends Service {
	@Inject
	UIManagerBase uiManager;
	@Inject
	CommunicationBase communication;
	
	private CommunicationBase.OnConnectionStatusListener connectionStatusListener;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate() {
		// The application context must implement Injector, or this cast throws ClassCastException.
		// A failed injection is only logged and creation continues with whatever fields were set.
		Injector injector = (Injector)getApplicationContext();
		try {
			injector.inject(this);
		} catch (Exception e) {
			
			String tag = getClass().getSimpleName();
			Log.e(tag, "Error when injecting dependency into " + tag, e);
		}
		// Kept in a field so onDestroy can remove this same listener instance.
		connectionStatusListener = new CommunicationBase.OnConnectionStatusListener() {
			@Override
			public void onConnectionStatus(ConnectionStatus connectionStatus) {
				handleConnectionStatus(connectionStatus);
			}};
		communication.addOnConnectionStatusListener(connectionStatusListener);
		// stopSelf only requests a stop; once the service stops, onDestroy runs and removes the
		// listener added above.
		if(!communication.isLoggedIn()) {
			stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		communication.removeOnConnectionStatusListener(connectionStatusListener);
		stopForeground(true);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Notification notification = buildStatusNotification(getApplicationContext(), communication.isConnected(), communication.getConnectionStatus());
		// showNotification posts under this same id, so status updates replace this notification
		// instead of adding new ones. START_STICKY asks the system to restart the service if it is
		// killed.
		startForeground(R.id.velrivio_notification_communication_status, notification);
		return START_STICKY;
	}
	
	private void handleConnectionStatus(ConnectionStatus status) {
		showNotification(this, communication.isConnected(), status);
	}

	/**
	 * The ongoing-event flag keeps the user from clearing the notification; tapping it opens the
	 * activity from createContentIntent.
	 */
	private Notification buildNotification(Context context, int icon, String tickerText) {
		Notification notification = new Notification(icon, null, 0L);
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.setLatestEventInfo(context, 
				"VelriVio", 
				tickerText, 
				PendingIntent.getActivity(context, 0, createContentIntent(this), 0));
		return notification;
	}
	
	/**
	 * Prefers the package's launch intent. If building it throws, for example when the lookup
	 * returns null and addCategory is called on it, the main menu activity from uiManager is used
	 * instead, with CLEAR_TOP so an existing instance comes forward.
	 */
	private Intent createContentIntent(Context context) {
		Intent intent;
		try {
			new Intent(Intent.ACTION_MAIN);
			intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
		}
		catch(Exception ex) {
			intent = new Intent(context, uiManager.getMainMenu().getActivity());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		return intent;
	}
	
	/**
	 * The icon follows isConnected while the text puts the status text before the logged-in
	 * string, e.g. a CONNECTING status with isConnected false gives the not-connected icon and the
	 * connecting text, a comma, then the logged-in text.
	 */
	private Notification buildStatusNotification(Context context, boolean connected, ConnectionStatus status) {
		return buildNotification(context, 
				connected ? R.drawable.velrivio_ic_stat_notify_logged_in_com : R.drawable.velrivio_ic_stat_notify_logged_in_no_com, 
						String.format("%1$s, %2$s", getStatusText(status), getResources().getString(R.string.velrivio_communication_logged_in)));
	}

	private void showNotification(Context context, boolean connected, ConnectionStatus status) {
		Notification notification = buildStatusNotification(context, connected, status);
		NotificationManager mNM = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		mNM.notify(R.id.velrivio_notification_communication_status, notification);
	}

	/**
	 * Maps each listed status to its string resource; any other value gets the literal Unknown. A
	 * null status makes the switch throw NullPointerException.
	 */
	private String getStatusText(ConnectionStatus status) {
		String statusText;
		switch (status) {
			case CONNECTED:
				statusText = getResources().getString(R.string.velrivio_communication_connected);
				break;
			case CONNECTING:
				statusText = getResources().getString(R.string.velrivio_communication_connecting);
				break;
			case CONNECTION_ERROR:
				statusText = getResources().getString(R.string.velrivio_communication_connection_error);
				break;
			case CONNECTION_FAILED:
				statusText = getResources().getString(R.string.velrivio_communication_connection_failed);
				break;
			case DISCONNECTED:
				statusText = getResources().getString(R.string.velrivio_communication_disconnected);
				break;
			case FORBIDDEN_BY_SERVER:
				statusText = getResources().getString(R.string.velrivio_communication_forbidden_by_server);
				break;
			case INVALID_SERVER_ADDRESS:
				statusText = getResources().getString(R.string.velrivio_communication_invalid_server_address);
				break;
			default:
				statusText = "Unknown";
				break;
		}
		return statusText;
	}

}
