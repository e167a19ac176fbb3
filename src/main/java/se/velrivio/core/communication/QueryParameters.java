package se.velrivio.core.communication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents the query parameters that can be sent to the server,
 * this e.g. means query parameters exposed on a server Collection method, the
 *  FilterBy parameter, paging information and more. They are added to the
 * request URI in standard HTTP format, for example: <br>
 * <br>
 * <code>{uri}?paramName1=paramValue1&paramName2=paramValue2&paramName3=paramValue3</code>
 * <br>
 * <code>{uri}?paramName2=paramValue4,paramValue5</code><br>
 * This would result in a query string on the following format: <br>
 * ?paramName1=paramValue1,paramValue2&paramName2=paramValue4,paramValue5
 * 
 * 
 */
public class QueryParameters {

    // Request uri e.g. {protocol}://{server}:{port}?queryParameterName=queryParameterValue&queryParameterName1=queryParameterValue1
    // query parameters are added once per name, each name can contain multiple query parameter values, each value will be encoded and multiple values are separated by ','
    private Map<String, List<String>> parameters;

    /**
     * Constructor
     */
    public QueryParameters() {
        // LinkedHashMap keeps insertion order, so keys appear in the query string in the order
        // they were first added. Later adds to an existing key append to its list.
        parameters = new LinkedHashMap<String, List<String>>();
    }

    /**
     * Add a single query parameter to the Request URI.
     * @param key
     *            The name of the query parameter.
     * @param value
     *            The value of the query parameter.
     */
    public void add(String key, String... value) {
        // Only the key is checked. add(key) with no values stores the key with an empty list,
        // which renders as "key=". A null array throws NullPointerException, and duplicate values
        // are kept.
        if (key == null) {
            throw new IllegalArgumentException("The key of a query parameter can not be null.");
        }
        if (!parameters.containsKey(key)) {
            List<String> paramValues = new ArrayList<String>();
            for (int i = 0; i < value.length; i++) {
                paramValues.add(value[i]);
            }
            parameters.put(key, paramValues);

        } else {
            List<String> paramValues = parameters.get(key);
            for (int i = 0; i < value.length; i++) {
                paramValues.add(value[i]);
            }
        }
    }

    /**
     * Remove a query parameter.
     * @param key
     *            The key for the query parameter to remove.
     */
    public void remove(String key) {
        // Removing a key that is absent does nothing.
        if (parameters.containsKey(key)) {
            parameters.remove(key);
        }
    }

    /**
     * Get the query parameter for a specific key.
     * @param key
     *            The key for the query parameter to get.
     * @return The query parameter, the value will contain all the values for
     *         the specific key, separated by ','.
     */
    public String get(String key) {
        // Joins the values without encoding; a null value appears here as the text null.
        List<String> paramValues = parameters.get(key);

        if (paramValues != null) {
            StringBuilder values = new StringBuilder();
            for (String value : paramValues) {
                if (values.length() > 0) {
                    values.append(",");
                }
                values.append(value);
            }
            return values.toString();
        }

        return null;
    }

    /**
     * Get all values for a query parameter.
     * @param key
     *            The key for the query parameter to get.
     * @return The values for the specified query parameter, or null if the
     *         specified query parameter does not exist.
     */
    public List<String> getValues(String key) {
        // Returns the stored list itself, not a copy, so adding to it changes what toQueryString
        // produces.
        return parameters.get(key);
    }

    /**
     * Clear all query parameters.
     */
    public void clear() {
        parameters.clear();
    }

    /**
     * Converts the query parameters to a query string on the following format:
     * <br>
     * ?paramName1=paramValue1,paramValue2&paramName2=paramValue4,paramValue5 <br>
     * See {@link QueryParameters} class header for more details.
     * @throws UnsupportedCharsetException
     *             if the specified charset is not supported.
     */
    public String toQueryString() {
        // URLEncoder reports a missing charset with a checked exception. UTF-8 is required on
        // every Java platform, so the exception is rethrown unchecked instead of being declared.
        try {
            return buildQueryString(parameters);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Don't want to propagate the Exception, just convert it to a RuntimeException.
            throw new UnsupportedCharsetException("UTF-8");
        }
    }

    /**
     * Converts a map of query parameters to a query string.
     * @param parameters
     *            The query parameters to convert.
     * @return The query string based on the query parameters, see
     *         {@link QueryParameters} class header for an example.
     * @throws UnsupportedEncodingException
     *             if UTF-8 encoding is not supported.
     */
    private String buildQueryString(Map<String, List<String>> parameters) throws UnsupportedEncodingException {
        // No leading '?' is added. For a=x,y and b=1 the result is a=x,y&b=1, and an empty map
        // gives an empty string.
        StringBuilder queryString = new StringBuilder();

        for (Map.Entry<String, List<String>> parameter : parameters.entrySet()) {
            if (queryString.length() > 0) {
                queryString.append("&");
            }
            queryString.append(String.format("%s=%s", encodeValue(parameter.getKey()), encodeValues(parameter
                    .getValue())));
        }
        return queryString.toString();
    }

    /**
     * UTF-8 encodes a string.
     */
    private String encodeValue(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * UTF-8 encodes multiple values separated by ','.
     */
    private String encodeValues(List<String> values) throws UnsupportedEncodingException {
        StringBuilder encodedValues = new StringBuilder();

        // Each value is encoded on its own, so a comma inside a value becomes %2C and cannot be
        // mistaken for the separator; a space becomes +.
        for (String value : values) {
            if (encodedValues.length() > 0) {
                encodedValues.append(",");
            }
            // A null value adds no text but keeps the separator after a non-empty value, so a,
            // null, b encodes as a,,b.
            if (value != null) {
                encodedValues.append(URLEncoder.encode(value, "UTF-8"));
            }
        }
        return encodedValues.toString();
    }

}
