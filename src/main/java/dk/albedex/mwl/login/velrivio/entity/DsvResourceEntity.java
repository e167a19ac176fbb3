/*
 * Plain resource record with public fields; toString returns only the registration number, so any
 * text built from an instance shows just that value.
 */
package dk.albedex.mwl.login.velrivio.entity;

import se.velrivio.core.communication.EntityBase;

public class DsvResourceEntity extends EntityBase {
	public int ResourceId;
	public String ResourceNumber;
	public String RegistrationNumber;
	public int FK_CredentialsId;
	public int FK_ResourceTypeDefinitionsId;
	public long LogCreatedAt;
	public long LogUpdatedAt;
	
	public boolean IsDefaultVehicle;
		
	
	
		@Override
	public String toString() {
		return RegistrationNumber;
	}
}
