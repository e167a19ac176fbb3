/*
 * Watches the device's network state and reports changes to listeners. The constructor registers a
 * receiver for connectivity-change broadcasts on the given context. Each broadcast reads the
 * active network, writes a debug log entry and passes a connected flag to every listener.
 * Listeners are registered by adding them to the list that getListeners returns. isConnected
 * answers the same question on demand, without waiting for a broadcast.
 */
package se.velrivio.core.communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import se.velrivio.core.log.LogBase;
import se.velrivio.core.log.LogItem;
import se.velrivio.core.log.LogLevel;

/**
 * Monitors the connectivity changes and notifies subscribers
 */
class ConnectivityMonitor {
	
	private ConnectivityManager connectivityManager;
	private List<ConnectivityListener> listeners;
	private String logSource = "Network";
	private LogBase log;
	
	ConnectivityMonitor(Context context, LogBase log) {
		this.log = log;
		
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		BroadcastReceiver connectivityReceiver = new ConnectivityReceiver();
		// The list is created before the receiver is registered, so notifyConnectivityChanged
		// finds a list once broadcasts can arrive.
		listeners = new ArrayList<ConnectivityListener>();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		context.registerReceiver(connectivityReceiver, intentFilter);
	}
	
	List<ConnectivityListener> getListeners() {
		// Returns the live list, so listeners the caller adds or removes here change who
		// notifyConnectivityChanged calls.
		return listeners;
	}
	
	/**
	 * Reports false in three cases: there is no ConnectivityManager, there is no active network,
	 * or the active network is not connected.
	 */
	boolean isConnected() {
		if (connectivityManager != null) {
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				return true;
			} 
			else {
				return false;
			}
		} else {
			return false;
		}
	}

	private void notifyConnectivityChanged(boolean connected) {
		if (listeners != null) {
			for (ConnectivityListener listener : listeners) {
				// Each listener is called inside its own try block, so a listener that throws does
				// not stop the listeners after it from being notified.
				try {
					listener.onConnectivityChanged(connected);
				} catch (Exception e) {
					e.printStackTrace();
					// Failures here go to the Android log under "PMC.Network", not to the LogBase
					// used elsewhere in this class.
					Log.e("PMC.Network", "Exception calling connectivity changed listeners.");
				}
			}
		}
	}
	
	/**
	 * Receiver for changes to the connectivity on the device.
	 */
	class ConnectivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Starts as false, so a broadcast with no active network reaches the listeners as
			// disconnected.
			boolean connected = false;
			NetworkInfo currentNetwork = connectivityManager.getActiveNetworkInfo();
			
			if (currentNetwork != null) {
				// Produces text such as "WIFI is active network, connected true." from the
				// network's type name and its connected state.
				String message = String.format("%1$s is active network, connected %2$s.", currentNetwork.getTypeName(), currentNetwork.isConnected());
				log.write(new LogItem(logSource, LogLevel.DEBUG, "PF_NETW", "Connectivity changed", message));
				connected = currentNetwork.isConnected();
			} else {
				log.write(new LogItem(logSource, LogLevel.DEBUG, "PF_NETW", "Active network changed", "No active network"));
			}
			
			// Notify listeners
			notifyConnectivityChanged(connected);
		}
	}
	
	/**
	 * Interface for notifying listeners of changed connectivity.
	 */
	interface ConnectivityListener {
		/**
		 * Called when the connectivity has changed.
		 * @param connected If the device is connected.
		 */
		void onConnectivityChanged(boolean connected);
	}
}
