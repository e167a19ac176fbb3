/*
 * Declares read and write access to one resource record: an integer id that can only be read, two
 * text numbers, integer links to credentials and to a type definition, and created and updated
 * timestamps.
 */
package se.calvedor.pte;

import java.util.Date;

public interface IResourceEntity {

	/**
	 * No setter is declared for the id, so callers using only this interface can read it but never
	 * change it.
	 */
	public abstract int getResourceId();

	public abstract String getResourceNumber();

	public abstract void setResourceNumber(String resourceNumber);

	public abstract String getRegistrationNumber();

	public abstract void setRegistrationNumber(String registrationNumber);

	public abstract int getFK_CredentialsId();

	public abstract void setFK_CredentialsId(int fK_CredentialsId);

	public abstract int getFK_ResourceTypeDefinitionsId();

	public abstract void setFK_ResourceTypeDefinitionsId(
			int fK_ResourceTypeDefinitionsId);

	public abstract Date getLogCreatedAt();

	public abstract void setLogCreatedAt(Date logCreatedAt);

	public abstract Date getLogUpdatedAt();

	public abstract void setLogUpdatedAt(Date logUpdatedAt);

}
