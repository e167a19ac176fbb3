package se.velrivio.directoryservices.entity;

import java.util.List;
import java.util.UUID;

/**
 * A class defining a vehicle with a friendly name and a registration number.
 *
 */
public class Vehicle extends DirectoryEntity
{
	/**
	 * FriendlyName, CountryCode and RegistrationNumber are plain strings with no checks, and each
	 * stays null until set.
	 */
	private String FriendlyName;
	
	@SuppressWarnings("unused")
	private String CountryCode;
	
	@SuppressWarnings("unused")
	private String RegistrationNumber;

	public String getFriendlyName()
	{
		return FriendlyName;
	}

	public void setFriendlyName(String friendlyName)
	{
		this.FriendlyName = friendlyName;
	}

	public String getCountryCode()
	{
		return CountryCode;
	}

	public void setCountryCode(String countryCode)
	{
		this.CountryCode = countryCode;
	}

	public String getRegistrationNumber()
	{
		return RegistrationNumber;
	}

	public void setRegistrationNumber(String registrationNumber)
	{
		this.RegistrationNumber = registrationNumber;
	}
	
	/**
	 * See {@link DirectoryEntity#Read(UUID, Class)}
	 * @param guid The unique id of the directory entity
	 * @return A directory entity of the specified type whose id equals the specified id
	 */
	public static Vehicle Read(UUID guid)
	{
		// A typed wrapper around the generic DirectoryEntity helper, with the type fixed to
		// Vehicle.
		return Read(guid, Vehicle.class);
	}
	
	/**
	 * See {@link DirectoryEntity#Read(List, Class)}.
	 * @param guids Guids to get
	 * @return A list of found directory entities based on id.
	 */

	public static List<Vehicle> Read(List<java.util.UUID> guids)
	{
		return Read(guids, Vehicle.class);
	}
	
	/**
	 * See {@link DirectoryEntity#Count(Class)} 
	 * @return The number of directory entities of type Vehicle
	 */	
	public static int Count()
	{
		return Count(Vehicle.class);
	}
	
	/**
	 * See {@link DirectoryEntity#Read(Class)}.
	 *
	 * @return All directory entities of type Vehicle
	 */
	public static List<Vehicle> Read()
	{
		return Read(Vehicle.class);
	}
	
	/**
	 * See {@link DirectoryEntity#Delete(UUID, Class)}.
	 * @param guid The unique id of the Vehicle entity to delete
	 */
	public static void Delete(UUID guid)
	{
		Delete(guid, Vehicle.class);
	}

	/**
	 * See {@link DirectoryEntity#DeleteAll(Class)}.
	 */
	public static void DeleteAll() {
		// Clears every Vehicle held by the repository.
		DeleteAll(Vehicle.class);
	}
}
