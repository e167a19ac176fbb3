package se.calvedor.mwl.util;

import android.content.Context;

import se.calvedor.mwl.R;
import se.calvedor.mwl.common.Type;
import se.calvedor.mwl.interfaces.IStatusHelper;

/**
 * Default implementation of the IStatusHelper.
 *
 */
public class StatusHelper implements IStatusHelper {

	/**
	 * Get status colour for a status of the specified StatusType.
	 * 
	 * @param type The StatusType that should be mapped to a color.
	 * @param context The context used to read the color resources.
	 * 
	 * @return The status colour for the statusType.
	 */
    @Override
    public int getStatusColor(final Type type, final Context context)
    {
        // Only "Cancelled" maps to the closed colour. "Planned" and every other name map to the
        // open colour. The comparison is case-sensitive, and getName() must not be null.
        return type.getName().equals("Planned") ?
               context.getResources().getColor(R.color.mwl_status_open) :
               (type.getName().equals("Cancelled") ?
                context.getResources().getColor(R.color.mwl_status_closed) :
                context.getResources().getColor(R.color.mwl_status_open));
    }

	/**
	 * Get status text colour for a status of the specified StatusType.
	 * 
	 * @param type 	The StatusType that should be mapped to a color.
	 * @param context 	The context.
	 * 
	 * @return	Always 0.
	 */
	@Override
	public int getStatusTextColor(final Type type, final Context context)
    {
		// 0 is returned for every type.
		return 0;
    }	
}
