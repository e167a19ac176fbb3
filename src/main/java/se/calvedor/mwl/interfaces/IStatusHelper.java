package se.calvedor.mwl.interfaces;

import android.content.Context;

import se.calvedor.mwl.common.Type;

/**
 * Maps a status Type to a color and a contrasting text color as ints. Both calls take a Context,
 * so the colors may come from app resources. It is installed through
 * IStatusMediator.setStatusHelper.
 */
public interface IStatusHelper {

	/**
	 * Get the color to represent a status.
	 * 
	 * @param status
	 *            The status.
	 * @param context
	 *            The application's environment.
	 * @return The color to represent the status.
	 * @ensures result == statusColor
	 */
	int getStatusColor(Type status, Context context);

	/**
	 * Get the contrast color to represent a status.
	 * 
	 * @param status
	 *            The status.
	 * @param context
	 *            The application's environment.
	 * @return The contrast color to represent the status.
	 * @ensures result == statusTextColor
	 */
	int getStatusTextColor(Type status, Context context);

}
