package se.velrivio.core.userinteraction;

/**
 * Information about user idleness that will be provided to to the application and can be used to for example display how long a user has been idle in a dialog
 * 
 */
public class UserIdleInfo
{
	/**
	 * Both values are in milliseconds. The constructor takes the interval first and the idle time
	 * second, which is the reverse of the field order.
	 */
	private long millisSinceLastUserInteraction;
	private long notificationIntervalInMillis;
	
	/**
	 * Milliseconds since last user interaction
	 * @return
	 */
	public long getMillisSinceLastUserInteraction()
	{
		return this.millisSinceLastUserInteraction;
	}
	
	/**
	 * If the user doesn't interact the user idle event is fired with this frequency
	 * @return
	 */
	public long getNotificationIntervalInMillis()
	{
		return this.notificationIntervalInMillis;
	}
	
	public UserIdleInfo(long notificationIntervalInMillis, long millisSinceLastUserInteraction)
	{
		this.millisSinceLastUserInteraction = millisSinceLastUserInteraction;
		this.notificationIntervalInMillis = notificationIntervalInMillis;
	}
}
