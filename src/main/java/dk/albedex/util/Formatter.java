package dk.albedex.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Formatter {
	// TODO check if DateFormatUTC is thread safe
	private static SimpleDateFormat DateFormatUTC = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS 'UTC('Z')'");
	/*
	 * Public methods
	 */
	public static String getDateAsUtcOffsetString(Date datetime) {
		// Output ends with the numeric zone in the formatter's default time zone, for example
		// 'UTC(+0200)'.
		return DateFormatUTC.format(datetime);
	}
	
	public static boolean verifyDateFormat(String utcString) {
		boolean valid = false;
		try {
			// True only if parsing succeeds; a null argument throws instead of returning false.
			DateFormatUTC.parse(utcString);
			valid = true;
		} catch (ParseException e) {
		}
		return valid;
	}

	public static Date getUtcOffsetStringAsDate(String utcString)
			throws ParseException {
		return DateFormatUTC.parse(utcString);
	}
	
	/* Converts Date object into long utc milliseconds
	 * param dateTime
	 * return long UTC milliseconds
	 */
	public static long getDateAsUtcMilliSec(Date datetime) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(datetime);
		// Shifts by exactly one hour, so 12:00 becomes 13:00; getUtcMilliSecAsDate subtracts the
		// same hour, so the two round-trip.
		cal.add(Calendar.HOUR, 1);
		
		return cal.getTimeInMillis();
	}

	public static Date getUtcMilliSecAsDate(long utcMilliSec) {
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(utcMilliSec);
		cal.add(Calendar.HOUR, -1);
		return cal.getTime();
	}
	
	/**
	 * Format date to a string of the form 'yyyy-MM-dd' (Only date)
	 * @param dateTime date to be formated
	 */
	public static String formatDate(Date dateTime) {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
		return fmt.format(dateTime);		
	}
	
	/**
	 * Format time to a string of the form 'HH:mm' (Only time)
	 * @param dateTime
	 */
	public static String formatTime(Date dateTime) {
		SimpleDateFormat fmt = new SimpleDateFormat("HH:mm");
		return fmt.format(dateTime);		
	}

	/**
	 * Subtracts timeZone offset and DST offset from dateTime, before making a Date object 
	 * @param dateTime
	 */
	public static Date formatDateTime(long dateTime) {
	    Calendar c = Calendar.getInstance();
		c.setTimeInMillis(dateTime);
		int zoneOffset = c.get(Calendar.ZONE_OFFSET);
		int dstOffset = c.get(Calendar.DST_OFFSET); 
		// Offsets are read at the given instant: with a +1h zone and +1h DST, two hours are
		// subtracted.
		c.add(Calendar.MILLISECOND, -(zoneOffset+dstOffset));
		
		return c.getTime();		
	}
	
	/**
	 * Adds timezone offset and DST offset to the <b> stupid </b> Date object,
	 * instead of this stupid calculation we should compare datetimes in UTC as 
	 * in long.
	 * 
	 * @param dateTime
	 */
	public static long formatLongWithOffset(Date dateTime) {
		Calendar c = Calendar.getInstance();
		c.setTime(dateTime);
		int zoneOffset = c.get(Calendar.ZONE_OFFSET);
		int dstOffset = c.get(Calendar.DST_OFFSET); 
		// Inverse of formatDateTime: under a +1h zone plus +1h DST, 10:00 becomes 12:00.
		c.add(Calendar.MILLISECOND, zoneOffset+dstOffset);
		
		return c.getTimeInMillis();
	}
}
