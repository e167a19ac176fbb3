package se.velrivio.core.authorization;

import se.velrivio.core.CoreBase;
import se.velrivio.core.communication.NotLoggedInException;

/**
 * AuthorizationBase, abstract class to act as a base for all Authorization
 * implementations.
 */
public abstract class AuthorizationBase extends CoreBase {

    /**
     * CheckPermission, check if a certain permission is granted.
     * 
     * @param <T>
     *            the specific subclass of {@link Permission} to check.
     * @param permission
     *            the class of permission to check.
     * @return a {@link PermissionResult} indication the result.
     * @throws NotLoggedInException
     *             , if the user must log in before permissions can be checked.
     */
    public abstract <T extends Permission> PermissionResult checkPermission(Class<T> permission)
            throws NotLoggedInException;
}
