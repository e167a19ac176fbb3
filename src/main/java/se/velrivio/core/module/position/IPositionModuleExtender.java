/*
 * Hooks for starting position retrieval and for processing each position.
 */
package se.velrivio.core.module.position;

public interface IPositionModuleExtender {
    void initializePositionRetriever();

    void handlePosition(IPosition position);
}
