/*
 * Base type whose subclasses' simple names identify permissions to check.
 */
package se.velrivio.core.authorization;

public abstract class Permission {}
