/*
 * Entity subclass with no fields, for typed calls that carry no content.
 */
package se.velrivio.core.communication;

public class Void extends EntityBase {
}
