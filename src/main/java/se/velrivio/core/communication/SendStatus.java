package se.velrivio.core.communication;

/**
 * Used to differentiate the different types of status returned when a
 * message is sent to a Queue.
 */
enum SendStatus {
    /**
     * The Message is in the process of being sent.
     */
    SENDING,

    /**
     * The message has been sent successfully
     */
    SENT,

    /**
     * The message is idle.
     */
    IDLE,

    /**
     * The Message could not be sent to the server.
     */
    SEND_FAILED,

    /**
     * The Message could not be sent to the server.
     */
    SEND_FAILED_WITH_ERROR,

    /**
     * The message is marked poisoned and will never be sent since repeated attempts to send the message has failed
     */
    POISONED_MESSAGE
}
