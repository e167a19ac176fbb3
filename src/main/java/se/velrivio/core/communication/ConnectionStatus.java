package se.velrivio.core.communication;

/**
 * Used to differentiate the different types of connection status returned when
 * subscribing to events on the connection status for Communication.
 */
public enum ConnectionStatus {
    /**
     * Attempting to connect to the server.
     */
    CONNECTING,

    /**
     * The connection to the server has not been successfully made.
     */
    CONNECTION_FAILED,

    /**
     * You are connected to the server.
     */
    CONNECTED,

    /**
     * You have been disconnected from the server.
     */
    DISCONNECTED,

    /**
     * The connection to the server has been interrupted.
     */
    CONNECTION_ERROR,

    /**
     * Access to the VelriVio server is forbidden
     */
    FORBIDDEN_BY_SERVER,

    /**
     * The specified server address is invalid.
     */
    INVALID_SERVER_ADDRESS
}
