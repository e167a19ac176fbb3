package se.velrivio.core;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * ReleaseInformation, provides release information about this Velrivio.Core
 * version
 */
public class ReleaseInformation {

    /**
     * Represents the Version Code for this version of Velrivio.Core
     */
    public static final int VERSION_CODE = 3100321;

    /**
     * Represents the Version Name for this version of Velrivio.Core
     */
    public static final String VERSION_NAME = "3.10.3.21";

    /**
     * Represents the Release Date for this version of Velrivio.Core
     */
    public static final Date RELEASE_DATE;

    static {

        // The date is built in UTC so it does not shift with the device time zone.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.set(2015, Calendar.FEBRUARY, 12, 12, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        RELEASE_DATE = calendar.getTime();
    }
}
