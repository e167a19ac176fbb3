/*
 * Immutable record of one conflicting property: its name, its new value and its old value.
 */
package se.velrivio.synchronization;

public class ConflictedPropertyInfo
{
	private String propertyName;
	private Object newValue;
	private Object oldValue;
	
	/**
	 * Package-private constructor; the arguments come new value first, then old.
	 */
	ConflictedPropertyInfo(String propertyName, Object newValue, Object oldValue)
	{
		this.propertyName = propertyName;
		this.newValue = newValue;
		this.oldValue = oldValue;
	}

	public String getPropertyName()
	{
		return this.propertyName;
	}
	
	public Object getOldValue()
	{
		return this.oldValue;
	}

	public Object getNewValue()
	{
		return this.newValue;
	}

}
