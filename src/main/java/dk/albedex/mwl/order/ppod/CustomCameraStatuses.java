/*
 * Two extra status types with negative codes, -100 for adding a picture and -200 for completing,
 * labelled with upper-cased resource strings. The labels are read once, when the class loads, so
 * the Application instance and its context must exist by then.
 */
package dk.albedex.mwl.order.ppod;

import dk.albedex.mwl.order.R;

import se.calvedor.mwl.common.Type;
import se.velrivio.core.Application;

public class CustomCameraStatuses {
    public static Type COMPLETED = new Type(-200,
            Application.getInstance().getContext().getString(R.string.completed_picture_spinner_text).toUpperCase(),
            "");

    public static Type ADD_PICTURE = new Type(-100,
            Application.getInstance().getContext().getString(R.string.add_picture_spinner_text).toUpperCase(),
            "");
}
