package se.velrivio.core.authorization;

/**
 * Result of checkPermission. Denied applies when no valid token matches.
 */
public enum PermissionResult {
    /**
     * The operation was allowed, the user is granted.
     */
    Granted,

    /**
     * The operation was not allowed, the user is denied.
     */
    Denied
}
