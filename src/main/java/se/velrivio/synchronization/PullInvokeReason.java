/*
 * Why a pull was started, each reason with an int code used for transport.
 */
package se.velrivio.synchronization;

public enum PullInvokeReason
{
	CLIENT_LOGIN(0), AUTOMATIC_PUSH(1), MANUAL_PUSH(2);

	private final int _value;

	private PullInvokeReason(int Value)
	{
		this._value = Value;
	}

	int getValue()
	{
		return this._value;
	}

	/**
	 * Linear search by code. An unknown code, such as 3, throws IllegalArgumentException rather
	 * than returning null.
	 */
	static PullInvokeReason fromInt(int invokeReason)
	{
		for (PullInvokeReason type : PullInvokeReason.values())
		{
			if (invokeReason == type.getValue())
			{
				return type;
			}
		}

		throw new IllegalArgumentException("Invalid PullInvokeReason");
	}
}
