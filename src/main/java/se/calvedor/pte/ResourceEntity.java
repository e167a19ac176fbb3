/*
 * Holds one resource record in plain fields behind the IResourceEntity accessors, plus a
 * default-vehicle flag that the interface does not declare. Both constructors are package-private,
 * so objects are made only from this package. The longer one chains to the id-only one and then
 * fills every other interface field through the setters.
 */
package se.calvedor.pte;

import java.util.Date;

public class ResourceEntity implements IResourceEntity {

	/**
	 * Assigned only by the id-only constructor, which the longer one chains to; no setter exists,
	 * so the id is fixed for the object's life.
	 */
	protected int ResourceId;
	protected String ResourceNumber;
	protected String RegistrationNumber;
	protected int FK_CredentialsId;
	protected int FK_ResourceTypeDefinitionsId;
	protected Date LogCreatedAt;
	protected Date LogUpdatedAt;
	/**
	 * Neither constructor sets this, so it starts false until setDefaultVehicle is called. It is
	 * reachable only through this class, not through IResourceEntity.
	 */
	protected boolean isDefaultVehicle;
	

	ResourceEntity(int resourceId) {
		this.ResourceId = resourceId;
	}
	
	ResourceEntity(int resourceId, String resourceNumber, String registrationNumber,
			int ffK_CredentialsId, int fK_ResourceTypeDefinitionsId, Date logCreatedAt,
			Date logUpdatedAt) {

		// Chaining keeps the id assignment in one place. The setters below copy each argument
		// unchanged with no checks, so null strings or dates are stored as given.
		this(resourceId);

		this.setResourceNumber(resourceNumber);
		this.setRegistrationNumber(registrationNumber);
		this.setFK_CredentialsId(ffK_CredentialsId);
		this.setFK_ResourceTypeDefinitionsId(fK_ResourceTypeDefinitionsId);
		this.setLogCreatedAt(logCreatedAt);
		this.setLogUpdatedAt(logUpdatedAt);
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
	public void setResourceNumber(String resourceNumber) {
		this.ResourceNumber = resourceNumber;
	}
	
	@Override
	public String getRegistrationNumber() {
		return RegistrationNumber;
	}
	
	@Override
	public void setRegistrationNumber(String registrationNumber) {
		this.RegistrationNumber = registrationNumber;
	}
	
	@Override
	public int getFK_CredentialsId() {
		return FK_CredentialsId;
	}
	
	@Override
	public void setFK_CredentialsId(int fK_CredentialsId) {
		this.FK_CredentialsId = fK_CredentialsId;
	}
	
	@Override
	public int getFK_ResourceTypeDefinitionsId() {
		return FK_ResourceTypeDefinitionsId;
	}

	@Override
	public void setFK_ResourceTypeDefinitionsId(int fK_ResourceTypeDefinitionsId) {
		FK_ResourceTypeDefinitionsId = fK_ResourceTypeDefinitionsId;
	}
	
	@Override
	public Date getLogCreatedAt() {
		return LogCreatedAt;
	}

	@Override
	public void setLogCreatedAt(Date logCreatedAt) {
		LogCreatedAt = logCreatedAt;
	}

	@Override
	public Date getLogUpdatedAt() {
		return LogUpdatedAt;
	}

	@Override
	public void setLogUpdatedAt(Date logUpdatedAt) {
		LogUpdatedAt = logUpdatedAt;
	}
	
	public boolean isDefaultVehicle() {
		return isDefaultVehicle;
	}

	public void setDefaultVehicle(boolean isDefaultVehicle) {
		this.isDefaultVehicle = isDefaultVehicle;
	}

}
