/*
 * Before the adapter serves DeviationCode items, it fills each code's translatedDescription by
 * resolving its stringId as a string resource name in the app's package.
 */
package dk.albedex.mwl.order;

import android.content.Context;
import android.widget.ArrayAdapter;

import dk.albedex.order.DeviationCode;

import java.util.List;

public class DeviationAdapter extends ArrayAdapter<DeviationCode> 
{
	public DeviationAdapter(Context context, int textViewResourceId,
			List<DeviationCode> deviationList) 
	{
		super(context, textViewResourceId, deviationList);
		
		for (DeviationCode deviation : deviationList)
		{
			// getIdentifier returns 0 for an unknown name, and getText then throws
			// Resources.NotFoundException.
			deviation.translatedDescription = (String) context.getResources().getText(context.getResources()
			  .getIdentifier(deviation.stringId, "string", context.getPackageName()));
		}
		
		
	}

}
