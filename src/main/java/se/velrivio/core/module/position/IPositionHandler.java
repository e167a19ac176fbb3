package se.velrivio.core.module.position;

/**
 * An interface for handling Position updates.
 */
public interface IPositionHandler {
    /**
     * Adds a PositionChangedListener.
     *
     * @param listener the PositionChangedListener
     */
    void addPositionChangedListener(PositionChangedListener listener);

    /**
     * Removes a PositionChangedListener.
     *
     * @param listener the PositionChangedListener
     */
    void removePositionChangedListener(PositionChangedListener listener);

    /**
     * Gets the current GPS status.
     *
     * @return the GPS status
     */
    GPSStatus getGpsStatus();

    /**
     * Used for handling position updates.
     */
    public interface PositionChangedListener {
        /**
         * Called when the position is changed.
         *
         * @param position the current position
         */
        void onPositionChanged(IPosition position);
    }
}
