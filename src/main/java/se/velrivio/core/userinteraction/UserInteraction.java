package se.velrivio.core.userinteraction;

import android.os.CountDownTimer;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import se.velrivio.core.settings.SettingsBase;

/**
 * Notifies OnUserIdleListener listeners once per notification interval for as long as no
 * interaction is reported. Each interaction restarts the idle time from that moment.
 */
public class UserInteraction extends UserInteractionBase
{
	private SettingsBase settings;
	private Object lock;
	private List<OnUserIdleListener> listeners;
	//The notification interval in ms
	private long notificationIntervalMillis;
	//The time elapsed of last interaction
	private long lastInteractionMillis;
	//The number of notification sent
	private long notificationCount;	
	//The internal timer
	private CountDownTimer idleTimer;
	private boolean enabled;
	
	public UserInteraction(SettingsBase settings)
	{
		this.settings = settings;
		this.listeners = new ArrayList<OnUserIdleListener>();
		this.lock = new Object();
	}
	
	@Override
	public void initialize() throws Exception
	{
		//Notification interval in seconds, a value of 0 or less disables user idle notifications.
		int notificationIntervalSeconds = this.settings.<Integer>read(this.getName(), "UserIdleNotificationInterval", 900, true);
		// The setting is in seconds and defaults to 900 (15 minutes). Zero or below never starts
		// the timer, and onUserInteraction then does nothing.
		this.enabled = notificationIntervalSeconds > 0;
		if (this.enabled)
		{
			//NOTE! Seconds!
			this.notificationIntervalMillis = notificationIntervalSeconds * 1000;
			//Start the idle timer.
			synchronized(this.lock)
			{
				this.notificationCount = 0;
				// elapsedRealtime counts from boot, so changes to the wall clock do not shift the
				// measured idle time.
				this.lastInteractionMillis = SystemClock.elapsedRealtime();
				this.startTimer(this.notificationIntervalMillis);				
			}	
		}
		this.setInitialized(true);
	}
	
	@Override
	public void dispose()
	{
		// Cleared before the timer is cancelled, so interactions arriving during dispose no longer
		// move the last interaction time.
		this.setInitialized(false);
		synchronized(this.lock)
		{
			if (this.idleTimer != null)
			{
				this.idleTimer.cancel();				
			}
		}
	}
	
	@Override
	public void addOnUserIdleListener(OnUserIdleListener listener)
	{
		// This is the same monitor that checkIdle holds while iterating. Listeners must not add or
		// remove listeners from inside onUserIdle: the monitor is reentrant, so the list would
		// change mid-iteration.
		synchronized(this.listeners)
		{
			this.listeners.add(listener);
		}
	}
	
	@Override
	public void removeOnUserIdleListener(OnUserIdleListener listener)
	{
		synchronized(this.listeners)
		{
			this.listeners.remove(listener);
		}
	}
	
	@Override
	public void onUserInteraction()
	{
		if (this.enabled)
		{
			synchronized(this.lock)
			{
				// The count resets even before initialization, but the timestamp only moves while
				// initialized.
				this.notificationCount = 0;
				if (this.isInitialized())
				{
					this.lastInteractionMillis = SystemClock.elapsedRealtime();					
				}
			}			
		}
	}
	
	private void startTimer(long interval)
	{
		//Create a new idle timer that finishes once after the given interval.
		idleTimer = new CountDownTimer(interval, interval + 1)
		{
			@Override
			public void onFinish()
			{
				checkIdle();
			}
			@Override
			public void onTick(long millisUntilFinished)
			{								
				//Not used at the moment
			}			
		}.start();		
	}
	
	private void checkIdle()
	{
		synchronized(this.lock)
		{
			long interval = 0;
			//When this method triggers we don't know whether the idle time has started.				
			if ((SystemClock.elapsedRealtime() - this.lastInteractionMillis) < this.notificationIntervalMillis)
			{
				//It is not truly idle. Start the timer again, but with a shorter interval.
				//1. Subtract current elapsed time from total elapsed time. Remainder is idle time so far.
				//2. Subtract the remainder from the interval time to wait in order to fire the next idle event at proper time.
				interval = this.notificationIntervalMillis - (SystemClock.elapsedRealtime() - this.lastInteractionMillis);
				//Never wait a negative time.
				interval = Math.max(0, interval);
			}
			else
			{
				//User is truly idle.
				UserIdleInfo info = new UserIdleInfo(this.notificationIntervalMillis, (SystemClock.elapsedRealtime() - this.lastInteractionMillis));				
				
				synchronized(this.listeners)
				{
					for (OnUserIdleListener listener : this.listeners)
					{
						listener.onUserIdle(info);
					}
				}
				//A notification occured, increase counter.
				this.notificationCount++;
				
				//Calculate whether we have missed any notifications.
				long elapsedMillis = (SystemClock.elapsedRealtime() - this.lastInteractionMillis);
				//Store the quotient. If it is larger than notificationCount we know we need to fire notifications (case when user has been idle longer than the interval)
				long quotient = elapsedMillis / this.notificationIntervalMillis;
				// Example with 900000 ms: after 2000000 ms idle the count is 1 and the quotient 2,
				// so it fires again at once. Next time the count is 2, equal to the quotient, and
				// the wait is 900000 - 200000 = 700000.
				if (this.notificationCount < quotient)
				{
					//Go directly... we have missed a notification
					interval = 0;
				}
				else
				{
					//The remainder of division gets us how much further on we are into currently on going idle interval.
					long remainder = elapsedMillis % this.notificationIntervalMillis;
					//Subtracting the remainder from the interval gives us the wait time to wait for the next idle event.
					interval = this.notificationIntervalMillis - remainder;					
				}
				
			}
			this.startTimer(interval);
		}
	}
}
