package se.velrivio.core.communication;

/**
 * Codes set by communication to indicate an error when no official status code is known.
 */
class ResultCodes {
	/**
	 * Negative values cannot collide with any HTTP status code.
	 */
	final static int CODE_MINUS_ONE = -1;
	
	final static int CODE_MINUS_TWO = -2;
	
	final static int CODE_MINUS_THREE = -3;
}
