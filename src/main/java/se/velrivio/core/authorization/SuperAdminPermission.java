/*
 * Permission whose token grants every other permission in checkPermission.
 */
package se.velrivio.core.authorization;

public class SuperAdminPermission extends Permission {
}
