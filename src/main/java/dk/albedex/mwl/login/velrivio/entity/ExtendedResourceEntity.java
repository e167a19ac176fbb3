/*
 * Holds one resource's values behind the IResourceEntity getters and setters, plus a flag that
 * marks it as the default vehicle. The copy constructor first sets the id through the int
 * constructor. It then reads each remaining value through the source's getters and writes it
 * through this class's setters, and finally sets the flag. All constructors are package-private,
 * so only code in this package can create instances.
 */
package dk.albedex.mwl.login.velrivio.entity;

import java.util.Date;

import se.calvedor.pte.IResourceEntity;
import se.velrivio.core.communication.EntityBase;

public class ExtendedResourceEntity extends EntityBase implements IResourceEntity {
	protected int ResourceId;
	protected String ResourceNumber;
	protected String RegistrationNumber;
	protected int FK_CredentialsId;
	protected int FK_ResourceTypeDefinitionsId;
	protected Date LogCreatedAt;
	protected Date LogUpdatedAt;
	/**
	 * Not part of the copy from the source resource; it is set only by the copy constructor's
	 * second argument or by setDefaultVehicle.
	 */
	protected boolean isDefaultVehicle;
	
	ExtendedResourceEntity() {
	}
	
	/**
	 * Every field except ResourceId keeps its Java default: null, 0 or false.
	 */
	ExtendedResourceEntity(int resourceId) {
		this.ResourceId = resourceId;
	}
	
	/**
	 * The source must be non-null, because its getters are called before any field is set.
	 */
	ExtendedResourceEntity(IResourceEntity resource, boolean isDefaultVehicle) {
		// Chaining to the int constructor sets ResourceId; the class has no setter for the id, so
		// this is the only way to give it one.
		this(resource.getResourceId());
		
		setResourceNumber(resource.getResourceNumber());
		setRegistrationNumber(resource.getRegistrationNumber());
		setFK_CredentialsId(resource.getFK_CredentialsId());
		setFK_ResourceTypeDefinitionsId(resource.getFK_ResourceTypeDefinitionsId());
		setLogCreatedAt(resource.getLogCreatedAt());
		setLogUpdatedAt(resource.getLogUpdatedAt());
		
		setDefaultVehicle(isDefaultVehicle);
	}

	@Override
	public int getResourceId() {
		return ResourceId;
	}

	@Override
	public String getResourceNumber() {
		return ResourceNumber;
	}

	@Override
	public void setResourceNumber(String number) {
		ResourceNumber = number;
	}

	@Override
	public String getRegistrationNumber() {
		return RegistrationNumber;
	}

	@Override
	public void setRegistrationNumber(String number) {
		RegistrationNumber = number;
	}

	@Override
	public int getFK_CredentialsId() {
		return FK_CredentialsId;
	}

	@Override
	public void setFK_CredentialsId(int id) {
		FK_CredentialsId = id;
	}

	@Override
	public int getFK_ResourceTypeDefinitionsId() {
		return FK_ResourceTypeDefinitionsId;
	}

	@Override
	public void setFK_ResourceTypeDefinitionsId(int id) {
		FK_ResourceTypeDefinitionsId = id;
	}

	@Override
	public Date getLogCreatedAt() {
		return LogCreatedAt;
	}

	@Override
	public void setLogCreatedAt(Date createdAt) {
		LogCreatedAt = createdAt;
	}

	@Override
	public Date getLogUpdatedAt() {
		return LogUpdatedAt;
	}

	@Override
	public void setLogUpdatedAt(Date createdAt) {
		LogUpdatedAt = createdAt;
	}
	
	public boolean isDefaultVehicle() {
		return isDefaultVehicle;
	}
	
	public void setDefaultVehicle(boolean isDefaultVehicle) {
		this.isDefaultVehicle = isDefaultVehicle;
	}
}
