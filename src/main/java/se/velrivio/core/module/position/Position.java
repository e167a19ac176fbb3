/*
 * Mutable holder for one position's coordinates, motion, quality, validity and timestamps,
 * implementing IPosition through plain field access. Every setter stores its value and every
 * getter returns it, except getDateTimeOffset, which recomputes the device's current UTC offset on
 * each call and writes it back into the field. PositionModule fills one instance per accepted
 * location update and then copies its fields into the server entity.
 */
package se.velrivio.core.module.position;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Class representing a position. This is for internal use only, and not the entity shared with the
 * server.
 */
public final class Position implements IPosition {
    private int Altitude;
    private Date CreationDateUtc;
    /**
     * Minutes from UTC. It is overwritten by every call to getDateTimeOffset, so a value stored by
     * the setter lasts only until the next get.
     */
    private int DateTimeOffset;
    private Date DateTimeUtc;
    private UUID Guid;
    private int Heading;
    private boolean IsValid;
    private Date LastUpdateDateUtc;
    private double Latitude;
    private double Longitude;
    /**
     * Quality uses the server entity's enum type directly, so both sides share the same values
     * without conversion.
     */
    private se.velrivio.directoryservices.entity.Position.PositionQuality Quality;
    private float Speed;

    @Override
    public Date getCreationDateUtc() {
        return CreationDateUtc;
    }

    @Override
    public void setCreationDateUtc(Date value) {
        CreationDateUtc = value;
    }

    @Override
    public UUID getGuid() {
        return Guid;
    }

    @Override
    public void setGuid(UUID value) {
        Guid = value;
    }

    @Override
    public Date getLastUpdateDateUtc() {
        return LastUpdateDateUtc;
    }

    @Override
    public void setLastUpdateDateUtc(Date value) {
        LastUpdateDateUtc = value;
    }

    @Override
    public int getAltitude() {
        return Altitude;
    }

    @Override
    public void setAltitude(int value) {
        Altitude = value;
    }

    /**
     * Returns the offset of the default time zone at the current instant rather than at
     * DateTimeUtc, so daylight saving in effect now is included.
     */
    @Override
    public int getDateTimeOffset() {
        // The UTC calendar only supplies the current instant in milliseconds, and that value is
        // the same whatever zone the calendar has.
        Calendar calendarUTCTimeZone = Calendar.getInstance(TimeZone.getTimeZone("UTC"),
                Locale.getDefault());
        Calendar calendarLocalTimeZone = Calendar.getInstance(
                TimeZone.getDefault(), // System timezone
                Locale.getDefault());
        TimeZone tzLocal = calendarLocalTimeZone.getTimeZone();
        // The offset is converted from milliseconds to minutes. For example, 7200000 / 60 / 1000
        // gives 120, and a zone of -18000000 ms gives -300.
        DateTimeOffset = tzLocal.getOffset(
                calendarUTCTimeZone.getTimeInMillis()) / 60 / 1000; // In minutes
        return DateTimeOffset;
    }

    @Override
    public void setDateTimeOffset(int value) {
        DateTimeOffset = value;
    }

    @Override
    public Date getDateTimeUtc() {
        return DateTimeUtc;
    }

    @Override
    public void setDateTimeUtc(Date value) {
        DateTimeUtc = value;
    }

    @Override
    public int getHeading() {
        return Heading;
    }

    @Override
    public void setHeading(int value) {
        Heading = value;
    }

    @Override
    public boolean isIsValid() {
        return IsValid;
    }

    @Override
    public void setIsValid(boolean value) {
        IsValid = value;
    }

    @Override
    public double getLatitude() {
        return Latitude;
    }

    @Override
    public void setLatitude(double value) {
        Latitude = value;
    }

    @Override
    public double getLongitude() {
        return Longitude;
    }

    @Override
    public void setLongitude(double value) {
        Longitude = value;
    }

    @Override
    public se.velrivio.directoryservices.entity.Position.PositionQuality getQuality() {
        return Quality;
    }

    @Override
    public void setQuality(se.velrivio.directoryservices.entity.Position.PositionQuality value) {
        Quality = value;
    }

    @Override
    public float getSpeed() {
        return Speed;
    }

    @Override
    public void setSpeed(float value) {
        Speed = value;
    }
}
