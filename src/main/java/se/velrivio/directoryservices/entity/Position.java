package se.velrivio.directoryservices.entity;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * A class containing latitude, longitude etc. information.
 *
 */
public class Position extends DirectoryEntity
{
	@SuppressWarnings("unused")
	private double Longitude;
	
	@SuppressWarnings("unused")
	private double Latitude;
	
	@SuppressWarnings("unused")
	private int Altitude;

	@SuppressWarnings("unused")
	private double Speed;

	@SuppressWarnings("unused")
	private int Heading;

	/**
	 * Stored as the ordinal of PositionQuality: 0 UNKNOWN, 1 XYD, 2 XYZD. The default 0 therefore
	 * reads as UNKNOWN, and reordering or inserting constants changes the meaning of stored
	 * values.
	 */
	@SuppressWarnings("unused")
	private int Quality;

	/**
	 * False until set.
	 */
	@SuppressWarnings("unused")
	private boolean IsValid;

	/**
	 * Null until set, unlike the creation and update dates, which start at the epoch.
	 */
	@SuppressWarnings("unused")
	private Date DateTimeUtc;

	@SuppressWarnings("unused")
	private short DateTimeOffset;

	/**
	 * The quality of a position.
	 */
	public enum PositionQuality
	{
		/**
		 * Quality unknown.
		 */
		UNKNOWN,

		XYD,

		XYZD
	}

	public double getLongitude()
	{
		return Longitude;
	}

	public void setLongitude(double longitude)
	{
		this.Longitude = longitude;
	}

	public double getLatitude()
	{
		return Latitude;
	}

	public void setLatitude(double latitude)
	{
		this.Latitude = latitude;
	}

	public int getAltitude()
	{
		return Altitude;
	}

	public void setAltitude(int altitude)
	{
		this.Altitude = altitude;
	}

	public double getSpeed()
	{
		return Speed;
	}

	public void setSpeed(double speed)
	{
		this.Speed = speed;
	}

	public int getHeading()
	{
		return Heading;
	}

	public void setHeading(int heading)
	{
		this.Heading = heading;
	}

	public Date getDateTimeUtc()
	{
		return DateTimeUtc;
	}

	public void setDateTimeUtc(Date dateTimeUtc)
	{
		this.DateTimeUtc = dateTimeUtc;
	}

	/**
	 * Gets the offset from UTC time.
	 *
	 * @return The offset from UTC time
	 */
	public short getDateTimeOffset()
	{
		return DateTimeOffset;
	}

	/**
	 * Sets the offset from UTC time.
	 *
	 * @param value The offset from UTC time
	 */
	public void setDateTimeOffset(short value)
	{
		this.DateTimeOffset = value;
	}

	public boolean getIsValid()
	{
		return IsValid;
	}
	
	public void setIsValid(boolean isValid)
	{
		this.IsValid = isValid;
	}

	/**
	 * The quality of the position.
	 */
	public PositionQuality getQuality()
	{
		// A stored value outside 0..2 throws ArrayIndexOutOfBoundsException.
		return PositionQuality.class.getEnumConstants()[this.Quality];
	}

	public void setQuality(PositionQuality value)
	{
		// A null quality throws NullPointerException.
		this.Quality = value.ordinal();
	}
	
	/**
	 * See {@link DirectoryEntity#Read(UUID, Class)}
	 * @param guid The unique id of the directory entity
	 * @return A directory entity of the specified type whose id equals the specified id
	 */
	public static Position Read(UUID guid)
	{
		return Read(guid, Position.class);
	}
	
	/**
	 * See {@link DirectoryEntity#Read(List, Class)}.
	 * @param guids Guids to get
	 * @return A list of found directory entities based on id.
	 */

	public static List<Position> Read(List<java.util.UUID> guids)
	{
		return Read(guids, Position.class);
	}
	
	/**
	 * See {@link DirectoryEntity#Count(Class)}
	 * @return The number of directory entities of type Position
	 */
	public static int Count()
	{
		return Count(Position.class);
	}
	
	/**
	 * See {@link DirectoryEntity#Read(Class)}.
	 * @return All directory entities of type Position
	 */
	public static List<Position> Read()
	{
		return Read(Position.class);
	}
	
	/**
	 * See {@link DirectoryEntity#Delete(UUID, Class)}.
	 * @param guid The unique id of the Position entity to delete
	 */
	public static void Delete(UUID guid)
	{
		Delete(guid, Position.class);
	}
	
	/**
	 * See {@link DirectoryEntity#DeleteAll(Class)}.
	 */
	public static void DeleteAll()
	{
		DeleteAll(Position.class);
	}
}
