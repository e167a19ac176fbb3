package se.velrivio.synchronization;

/**
 * Strategy interface for providing a debug string.
 */
interface DebugStringProvider {    
    /**
     * Gets a string for debugging purposes.
     * @return a string value
     */
    String getDebugString();
}
