package se.velrivio.core.module.position;

import java.util.Date;
import java.util.UUID;

/**
 * All dates are UTC and the offset is in minutes, so local time is DateTimeUtc plus the offset.
 * For example, 10:00 UTC with offset 120 is 12:00 local. PositionModule fills speed in km/h,
 * truncates altitude and heading to whole ints, and always sets quality XYZD. Position does not
 * return the stored offset: its getter recomputes it from the system time zone. Callers therefore
 * cannot rely on reading back a value given to setDateTimeOffset.
 */
public interface IPosition {
    /**
     * Gets when the position was created.
     *
     * @return the creation date [UTC]
     */
    Date getCreationDateUtc();

    /**
     * Sets when the position was created.
     *
     * @param creationDateUtc the creation date [UTC]
     */
    void setCreationDateUtc(Date creationDateUtc);

    /**
     * Gets the ID of this position.
     *
     * @return the ID
     */
    UUID getGuid();

    /**
     * Sets the ID of this position.
     *
     * @param guid the GUID
     */
    void setGuid(UUID guid);

    /**
     * Gets when the position was last updated.
     *
     * @return the last update date [UTC]
     */
    Date getLastUpdateDateUtc();

    /**
     * Sets when the position was last updated.
     *
     * @param lastUpdateDateUtc the last update date [UTC]
     */
    void setLastUpdateDateUtc(Date lastUpdateDateUtc);

    /**
     * Gets the altitude.
     *
     * @return the altitude
     */
    int getAltitude();

    /**
     * Sets the altitude.
     *
     * @param altitude the altitude
     */
    void setAltitude(int altitude);

    /**
     * Gets the offset from UTC for the device that generated this position.
     *
     * @return the DateTimeOffset, in minutes
     */
    int getDateTimeOffset();

    /**
     * Sets the offset from UTC for the device that generated this position.
     *
     * @param dateTimeOffset the DateTimeOffset, in minutes
     */
    void setDateTimeOffset(int dateTimeOffset);

    /**
     * Gets the UTC time for this position.
     *
     * @return the DateTimeUtc
     */
    Date getDateTimeUtc();

    /**
     * Sets the UTC time for this position.
     *
     * @param dateTimeUtc the DateTimeUtc
     */
    void setDateTimeUtc(Date dateTimeUtc);

    /**
     * Gets the heading.
     *
     * @return the heading
     */
    int getHeading();

    /**
     * Sets the heading.
     *
     * @param heading the heading
     */
    void setHeading(int heading);

    /**
     * Gets whether this position is valid.
     *
     * @return true if it is valid
     */
    boolean isIsValid();

    /**
     * Sets whether this position is valid.
     *
     * @param valid true if it is valid
     */
    void setIsValid(boolean valid);

    /**
     * Gets the latitude.
     *
     * @return the latitude
     */
    double getLatitude();

    /**
     * Sets the latitude.
     *
     * @param latitude the latitude
     */
    void setLatitude(double latitude);

    /**
     * Gets the longitude.
     *
     * @return the longitude
     */
    double getLongitude();

    /**
     * Sets the longitude.
     *
     * @param longitude the longitude
     */
    void setLongitude(double longitude);

    /**
     * Gets the position quality.
     *
     * @return the PositionQuality
     */
    se.velrivio.directoryservices.entity.Position.PositionQuality getQuality();

    /**
     * Sets the position quality.
     *
     * @param quality the PositionQuality
     */
    void setQuality(se.velrivio.directoryservices.entity.Position.PositionQuality quality);

    /**
     * Gets the speed.
     *
     * @return the speed
     */
    float getSpeed();

    /**
     * Sets the speed.
     *
     * @param speed the speed
     */
    void setSpeed(float speed);
}
