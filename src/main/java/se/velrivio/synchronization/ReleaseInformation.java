/*
 * Release constants: the version name, the version code and a fixed release time.
 */
package se.velrivio.synchronization;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ReleaseInformation
{
	public static final String VERSION_NAME = "3.10.2.21";
	public static final int VERSION_CODE = 3100221;
	
	public static final Date RELEASE_DATE;
	
	static {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.set(2014, Calendar.SEPTEMBER, 15, 12, 0, 0); // 2014-09-15 12:00:00 UTC
		// Calendar.getInstance carries the current milliseconds and set() leaves them in place, so
		// they are cleared here to make RELEASE_DATE exact.
		calendar.set(Calendar.MILLISECOND, 0);
		RELEASE_DATE = calendar.getTime();
	}
}
