/*
 * Three GPS states, from off to on with a satellite fix.
 */
package se.velrivio.core.module.position;

public enum GPSStatus {
    Off,
    On,
    OnWithFix
}
