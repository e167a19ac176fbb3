/*
 * Entity holding a credential's permission key and its optional UTC validity window.
 */
package se.velrivio.core.authorization;

import java.util.Date;

import se.velrivio.core.communication.EntityBase;

public class AccessToken extends EntityBase {
    int CredentialId;
    String Key;
    Date StartDateTimeUtc;
    Date EndDateTimeUtc;
}
