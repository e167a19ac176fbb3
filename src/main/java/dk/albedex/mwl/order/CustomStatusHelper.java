/*
 * Maps a status Type to a background color and a text color by comparing its id against the ids in
 * OrderStatuses and CustomCameraStatuses, and reads each color from the app's resources. A null
 * status gives black for both colors. Within each chain the first matching id wins.
 */
package dk.albedex.mwl.order;

import android.content.Context;
import android.graphics.Color;

import dk.albedex.mwl.order.ppod.CustomCameraStatuses;

import se.calvedor.mwl.common.Type;
import se.calvedor.mwl.util.StatusHelper;

public class CustomStatusHelper extends StatusHelper
{
    /**
     * Unmatched ids keep the black default. The three completed variants share the complete color;
     * the camera ADD_PICTURE status reuses the not-complete color, and the camera COMPLETED status
     * reuses the complete color.
     */
    @Override
    public int getStatusColor(Type status, Context context)
    {
        int color = Color.BLACK;

        if(status != null)
        {
            if(status.getId() == OrderStatuses.COMPLETED.getId())
            {
                color = context.getResources().getColor(R.color.btn_bg_complete);
            }
            else if(status.getId() == OrderStatuses.COMPLETED_EPOD.getId())
            {
                color = context.getResources().getColor(R.color.btn_bg_complete);
            }
            else if(status.getId() == OrderStatuses.COMPLETED_PPOD.getId())
            {
                color = context.getResources().getColor(R.color.btn_bg_complete);
            }
            else if(status.getId() == OrderStatuses.NOT_COMPLETED.getId())
            {
                color = context.getResources().getColor(R.color.btn_bg_not_complete);
            }
            else if(status.getId() == OrderStatuses.REJECTED.getId())
            {
                color = context.getResources().getColor(R.color.btn_bg_rejected);
            }
            else if(status.getId() == OrderStatuses.NEW.getId())
            {
                color = context.getResources().getColor(R.color.btn_bg_new);
            }
            else if(status.getId() == OrderStatuses.ACCEPTED.getId())
            {
                color = context.getResources().getColor(R.color.btn_bg_accepted);
            }
            else if(status.getId() == CustomCameraStatuses.ADD_PICTURE.getId())
            {
                color = context.getResources().getColor(R.color.btn_bg_not_complete);
            }
            else if(status.getId() == CustomCameraStatuses.COMPLETED.getId())
            {
                color = context.getResources().getColor(R.color.btn_bg_complete);
            }
        }

        return color;
    }

    /**
     * A null status gives black and any unmatched id gives white; the two camera statuses have no
     * branch here, so they get white text.
     */
    @Override
    public int getStatusTextColor(Type status, Context context)
    {
        return (status == null) ? Color.BLACK :
                (status.getId() == OrderStatuses.COMPLETED.getId()) ? context.getResources().getColor(R.color.btn_fg_complete) :
                (status.getId() == OrderStatuses.COMPLETED_EPOD.getId()) ? context.getResources().getColor(R.color.btn_fg_complete) :
                (status.getId() == OrderStatuses.COMPLETED_PPOD.getId()) ? context.getResources().getColor(R.color.btn_fg_complete) :
                (status.getId() == OrderStatuses.NOT_COMPLETED.getId()) ? context.getResources().getColor(R.color.btn_fg_not_complete) :
                (status.getId() == OrderStatuses.REJECTED.getId()) ? context.getResources().getColor(R.color.btn_fg_rejected) :
                (status.getId() == OrderStatuses.NEW.getId()) ? context.getResources().getColor(R.color.btn_fg_new) :
                (status.getId() == OrderStatuses.ACCEPTED.getId()) ? context.getResources().getColor(R.color.btn_fg_accepted) : Color.WHITE;
    }
}
