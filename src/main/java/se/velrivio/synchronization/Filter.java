/*
 * One filter condition: a property name, a value, and an operator kept as its int code.
 */
package se.velrivio.synchronization;

public class Filter
{

	private String PropertyName;
	private Object Value;
	private int Operator;

	public Filter()
	{
	}

	public Filter(FilterOperator filterOperator, String propertyName, Object value)
	{
		super();
		this.setOperator(filterOperator);
		PropertyName = propertyName;
		Value = value;
	}

	public Object getValue()
	{
		return Value;
	}

	public void setValue(Object value)
	{
		Value = value;
	}

	public String getPropertyName()
	{
		return PropertyName;
	}

	public void setPropertyName(String propertyName)
	{
		PropertyName = propertyName;
	}

	/**
	 * Returns the constant whose code matches the stored one. If none does, i stays 0 and
	 * EQUAL_TO, the first constant, comes back. Example: code 3 gives LESS_THAN.
	 */
	public FilterOperator getOperator()
	{
		int i = 0;
		for (FilterOperator fo: FilterOperator.values())
		{
		    if(Operator == fo.getValue())
		    {
		        i = fo.ordinal();
		    }
		}
		return FilterOperator.values()[i];
	}

	public void setOperator(FilterOperator filterOperator)
	{
		this.Operator = filterOperator.getValue();
	}

}
