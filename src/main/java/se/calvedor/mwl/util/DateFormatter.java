package se.calvedor.mwl.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Helper class for formatting and parsing date/datetime
 * 
 */
public class DateFormatter { 
	/**
	 * The three formats are shared by every call on this instance; java.text.DateFormat is not
	 * synchronized, so calls from several threads need outside locking.
	 */
	private DateFormat _dateFormat;
	private DateFormat _timeFormat;
	private DateFormat _dateTimeFormat;
	
    /**
     * Each format uses its setting when it is non-empty, else the locale default; Settings returns
     * null when reading fails.
     */
    public DateFormatter() {
    	String dateFormat = Settings.getUIDateFormat();
    	if (dateFormat == null || dateFormat.isEmpty())
    		_dateFormat = SimpleDateFormat.getDateInstance();
    	else 
    		_dateFormat = new SimpleDateFormat(dateFormat, Locale.getDefault());
    	
    	String timeFormat = Settings.getUITimeFormat();
    	if (timeFormat == null || timeFormat.isEmpty())
    		_timeFormat = SimpleDateFormat.getTimeInstance();
    	else 
    		_timeFormat = new SimpleDateFormat(timeFormat, Locale.getDefault());
    	
    	String dateTimeFormat = Settings.getUIDateTimeFormat();
    	if (dateTimeFormat == null || dateTimeFormat.isEmpty())
    		_dateTimeFormat = SimpleDateFormat.getDateTimeInstance();
    	else 
    		_dateTimeFormat = new SimpleDateFormat(dateTimeFormat, Locale.getDefault());    	
    }

    /**
     * Returns a date formatted with the UI date format
     * 
     * @param date to be formatted
     * 
     * @return formatted date
     */
    public String getFormattedDate(final Date date) {
    	return _dateFormat.format(date);
    }

    /**
     * Returns a datetime formatted with the UI datetime format
     * 
     * @param date to be formatted
     * 
     * @return formatted datetime
     */
    public String getFormattedDateTime(final Date date) {
    	return _dateTimeFormat.format(date);
    }
    
    /**
     * Returns a date formatted with the UI date format
     * 
     * @param year year
     * @param monthOfYear month
     * @param dayOfMonth day
     * 
     * @return formatted date
     */
    public String getFormattedDate(final int year, final int monthOfYear, final int dayOfMonth) {
    	// The calendar starts at the current time, so time-of-day comes from now; monthOfYear is
    	// zero-based (0 = January).
    	Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, monthOfYear);
        cal.set(Calendar.DATE, dayOfMonth);
        Date date = cal.getTime();
        
        return getFormattedDate(date);
    }
    
    /**
     * Returns a time formatted with the UI time format
     * 
     * @param date date to be used
     * 
     * @return formatted time
     */
    public String getFormattedTime(final Date date) {
    	return _timeFormat.format(date);
    }
    
    /**
     * Returns a time formatted with the UI time format
     * 
     * @param hourOfDay hour
     * @param minute minute
     * 
     * @return formatted time
     */
    public String getFormattedTime(final int hourOfDay, final int minute) {
    	// Seconds, milliseconds and the date come from the current time; only hour and minute are
    	// set.
    	Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);        
        Date date = cal.getTime();
        
        return getFormattedTime(date);
    }
    
    
    /**
     * Returns a Date instance
     * 
     * @param	dateString	formatted datetime
     * 
     * @return	Date object
     */
    public Date parse(final String dateString) throws ParseException {
    	// Parses with the datetime format, not the date format; text that does not match throws
    	// ParseException.
    	return _dateTimeFormat.parse(dateString);
    }
    
    /**
     * Returns a Date instance
     * 
     * @param	dateString	formatted date
     * 
     * @return	Date object
     */
    public Date parseToDate(final String dateString) throws ParseException {
    	return _dateFormat.parse(dateString);
    }    

    
    /**
     * Returns dateTimeD unchanged when it is non-null or dateTimeS is empty. Otherwise dateTimeS
     * must not be null, because it is read directly.
     */
    public Date parseJsonDateString(final String dateTimeS, Date dateTimeD) {
        // Date format = "/Date(1232541603000+0000)/"
        if(dateTimeD == null && !"".equals(dateTimeS)){
            // Milliseconds are read between "(" and the "+" or "-" sign, or ")" when there is no
            // offset. The offset is the 4 digits between the sign and ")", as HHmm.
            int startSubstring = dateTimeS.indexOf("(") + 1;
            int endHourSubstring = dateTimeS.indexOf(")");
            int endSubstring = dateTimeS.indexOf("+");
            if (endSubstring < 0)
                endSubstring = dateTimeS.indexOf("-", startSubstring + 1);
            if (endSubstring < 0)
                endSubstring = endHourSubstring;
            int startHourSubstring = endSubstring + 1;
            long hour = 0;
            long minute = 0;
            if (endSubstring < endHourSubstring) {
                //Get the hour offset
                hour = Integer.parseInt(dateTimeS.substring(startHourSubstring, endHourSubstring).substring(0, 2)) * 3600000;
                //get the minute offset
                minute = Integer.parseInt(dateTimeS.substring(startHourSubstring, endHourSubstring).substring(2, 4)) * 60000;
                if (dateTimeS.charAt(endSubstring) == '-') {
                    hour = -hour;
                    minute = -minute;
                }
            }
            //Get the time based on milliseconds, with the offset added.
            long result = Long.parseLong(dateTimeS.substring(startSubstring, endSubstring))+ hour + minute;
            // Example: "/Date(1000+0130)/" gives 1000 + 3600000 + 1800000 = 5401000 ms.
            dateTimeD = new Date(result);
        }
        return dateTimeD;
    }    
}
