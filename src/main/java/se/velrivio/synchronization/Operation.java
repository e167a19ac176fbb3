/*
 * Kind of change applied to an entity, with NONE meaning no change.
 */
package se.velrivio.synchronization;

public enum Operation
{
    NONE,
    CREATED,
    UPDATED,
    DELETED
}
