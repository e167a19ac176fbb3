/*
 * Data entity with credential, transport, resource and validity fields; LoginActivity reacts only
 * to its validity flag.
 */
package dk.albedex.mwl.login;

import se.velrivio.core.communication.EntityBase;

public class DsvEntity extends EntityBase {

    public int CredentialId;
    public String TransportNumber;
    public int ResourceId;
    public boolean IsDsvEntityValid;
}
