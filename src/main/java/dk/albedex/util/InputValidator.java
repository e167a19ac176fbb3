package dk.albedex.util;

/**
 * Class used to validate user inputs
 *
 */
public class InputValidator {
	/**
	 * A matching value is 'AB 123-X1 2': six characters, a hyphen, then four, where spaces count
	 * as characters.
	 */
	public static final String TRANSPORT_NUMBER_VALIDATION_PATTERN = "^[A-Za-z0-9 ]{6}-[A-Za-z0-9 ]{4}$";
	public static final String ROUTE_ID_VALIDATION_PATTERN = "^[A-Za-z0-9 ]{5,6}$";
	/**
	 * Exactly two letters or digits; unlike the other patterns, spaces are rejected.
	 */
	public static final String TRANSPORT_RUNS_NUMBER_VALIDATION_PATTERN = "^[A-Za-z0-9]{2}$";
	/**
	 * Validates a given transport number against regular expression
	 * @param transportNumber to be validated 
	 * @return true is passed the validation, otherwise false
	 */
	public static boolean validateTransportNumber(String transportNumber)
	{
		return validateStringWithRegEx(transportNumber, TRANSPORT_NUMBER_VALIDATION_PATTERN);
	}
	
	public static boolean validateRouteId(String routeId)
	{
		return validateStringWithRegEx(routeId, ROUTE_ID_VALIDATION_PATTERN);
	}
	
	public static boolean validateStringWithRegEx(String toBeValidated, String regularExpression)
	{
		// Null yields false; matches() requires the whole string to match, so the anchors change
		// nothing.
		return toBeValidated != null && (toBeValidated.matches(regularExpression));				
	}

	public static boolean validateTransportRunsNumber(String transportRunsNumber)
	{
		return validateStringWithRegEx(transportRunsNumber, TRANSPORT_RUNS_NUMBER_VALIDATION_PATTERN);
	}
}
