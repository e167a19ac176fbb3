/*
 * Entity with public fields for an id, type text and data.
 */
package se.velrivio.core.communication;

public class QueueMessage extends EntityBase {

    public int Id;
    public String TypeInfo;
    public String Data;

}
