package se.velrivio.core.communication;

/**
 * Used to differentiate the different types of login status returned when
 * subscribing to events on the login status for Communication.
 * 
 */
public enum LoginStatus {
    /**
     * Currently logging in.
     */
    LOGGING_IN,

    /**
     * You are now logged in.
     */
    LOGGED_IN,

    /**
     * User login failed.
     */
    LOGIN_ERROR,

    /**
     * Currently logging out.
     */
    LOGGING_OUT,

    /**
     * You are now logged out.
     */
    LOGGED_OUT
}
