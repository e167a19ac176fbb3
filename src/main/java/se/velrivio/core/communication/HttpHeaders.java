/*
 * Names the HTTP headers exchanged with the server as string constants, so every caller uses one
 * spelling for each. Most are custom headers with the X-PMC- prefix, such as the credential id,
 * session guid and protocol version. The rest are standard HTTP names like Authorization,
 * Content-Type, Range and Content-Encoding.
 */
package se.velrivio.core.communication;

/**
* Custom headers used for communication between library and server.
*/

class HttpHeaders {
	public static final String WWW_AUTHENTICATE_HEADER = "X-PMC-WWW-Authenticate";
	public static final String CREDENTIAL_ID_HEADER = "X-PMC-CredentialId";
	public static final String PROTOCOL_VERSION_HEADER = "X-PMC-ProtocolVersion";
	public static final String SESSION_GUID_HEADER = "X-PMC-SessionGuid";
	public static final String CLIENT_ID_HEADER = "X-PMC-ClientId";
	public static final String AUTHORIZATION_HEADER = "Authorization";
	public static final String AUTHORIZATION_INFORMATION_HEADER = "X-PMC-AuthorizationInformation";
	public static final String SOLUTION_ID_HEADER = "X-PMC-SolutionId";
	public static final String SERVER_VALIDATION_TIME_HEADER = "X-PMC-ServerValidationTime";
	public static final String SESSION_TIMEOUT_HEADER = "X-PMC-SessionTimeout";
	public static final String INFORMATION_HEADER = "X-PMC-Information";
	public static final String HARDWARE_TAG_HEADER = "X-PMC-HardwareTag";
	public static final String HARDWARE_ID_HEADER = "X-PMC-HardwareId";
	public static final String CONTENT_TYPE_HEADER = "Content-Type";
	public static final String ACCEPT_HEADER = "Accept";
	public static final String PLATFORM_TYPE_HEADER = "X-PMC-PlatformType";
	public static final String RANGE_HEADER = "Range";
	/**
	 * A custom X-PMC- header, not the standard Content-Length header.
	 */
	public static final String CONTENT_LENGTH_HEADER = "X-PMC-ContentLength";
	public static final String CONTENT_RANGE_HEADER = "Content-Range";
	public static final String ACCEPT_ENCODING_HEADER = "Accept-Encoding";
	/**
	 * HttpCompressor sets this to gzip when a request body is longer than the platform's minimum
	 * gzip size.
	 */
	public static final String CONTENT_ENCODING_HEADER = "Content-Encoding";
	public static final String USER_SESSION_ID_HEADER = "X-PMC-UserSessionId";	
}
