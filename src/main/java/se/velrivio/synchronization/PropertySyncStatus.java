/*
 * Whether a property is synchronized or changed, each status with an int code.
 */
package se.velrivio.synchronization;

enum PropertySyncStatus
{
	SYNCHRONIZED(0),

	IS_CHANGED(1);

	private int _value;

	private PropertySyncStatus(int Value)
	{
		this._value = Value;
	}

	public int getValue()
	{
		return _value;
	}
}
