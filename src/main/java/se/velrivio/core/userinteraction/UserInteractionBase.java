package se.velrivio.core.userinteraction;

import se.velrivio.core.CoreBase;

public abstract class UserInteractionBase extends CoreBase
{
	/**
	 * Add a listener to be notified when the user has been idle for a specified time
	 */	
	public abstract void addOnUserIdleListener(OnUserIdleListener listener);
	
	/**
	 * Removes a previously added listener
	 */
	public abstract void removeOnUserIdleListener(OnUserIdleListener listener);
	
	/**
	 * Call when the user interacts with the phone
	 */	
	public abstract void onUserInteraction();
	
	/**
	 * A listener interface that can be implemented to listen for user idle events.
	 */
	public static interface OnUserIdleListener
	{
		/**
		 * UserInteraction calls this once per notification interval for as long as the user stays
		 * idle, not just once.
		 */
		void onUserIdle(UserIdleInfo info);
	}
}
