/*
 * Message entity wrapping one server position entity for the communication layer.
 */
package se.velrivio.core.module.position;

import se.velrivio.core.communication.EntityBase;

public class PositionInformation extends EntityBase {
    public se.velrivio.directoryservices.entity.Position Position;
}
