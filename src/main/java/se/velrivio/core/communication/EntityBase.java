package se.velrivio.core.communication;

/**
 * The base class for classes that can be sent and received between server and
 * client
 */
public class EntityBase {
}
