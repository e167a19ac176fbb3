/*
 * Comparison operators, each with a fixed int code that Filter stores and maps back to the
 * constant.
 */
package se.velrivio.synchronization;

public enum FilterOperator
{
	EQUAL_TO(0),

	NOT_EQUAL_TO(1),

	GREATER_THAN(2),

	LESS_THAN(3);

	private int _value;

	private FilterOperator(int Value)
	{
		this._value = Value;
	}

	int getValue()
	{
		return _value;
	}

}
