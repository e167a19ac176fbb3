/*
 * Converts Date values to and from the "/Date(millis)/" text form, writing no time zone and
 * ignoring any zone suffix when reading.
 */
package se.velrivio.core.communication;

import java.lang.reflect.Type;
import java.util.Date;

public class DateSerializationTypeHandler implements EntitySerializer.SerializationTypeHandler<Date> {
    @Override
    public String serialize(Date object, Type typeOfT) {
        return object != null ? "/Date(" + object.getTime() + ")/" : null;
    }

    @Override
    public Date deserialize(String object, Type typeOfT) {
        Date date = null;
        if (object != null && object.length() != 0) {
            long timeStamp = 0;
            int timeFormatStartPos = object.indexOf("+");
            if (timeFormatStartPos != -1) {
                // Index 6 skips the "/Date(" prefix, so "/Date(1000+0100)/" yields 1000 and the
                // offset is discarded.
                timeStamp = Long.parseLong(object.substring(6, timeFormatStartPos));
            } else // negative UTC offset
            {
                int timeFormatStartPos2 = object.lastIndexOf("-");
                // Requiring an index past 6 keeps a leading minus sign from being read as an
                // offset: "/Date(-500)/" has its last '-' at 6, falls through, and parses as -500.
                if (timeFormatStartPos2 > 6) {
                    timeStamp = Long.parseLong(object.substring(6, timeFormatStartPos2));
                } else {
                    // is without time zone information
                    timeStamp = Long.parseLong(object.substring(6, object.length() - 2));
                }
            }
            date = new Date(timeStamp);
        }
        return date;
    }
}
