/*
 * Holds the target of an objectExists check: the object type, the object name and, for columns,
 * the table as parent name.
 */
package se.velrivio.core.storage;

public class StorageQueryParameter {
	private ObjectType objectType;
	private String objectName;
	private String parentName;

	/**
	 * Defaults to type None with empty names, so an unset parameter matches nothing in
	 * StorageSqlite.objectExists.
	 */
	public StorageQueryParameter() {
		StorageQueryParameter.this.setObjectType(ObjectType.None);
		StorageQueryParameter.this.setObjectName("");
		StorageQueryParameter.this.setParentName("");
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}

	public String getParentName() {
		return parentName;
	}

	public void setObjectType(ObjectType objectType) {
		this.objectType = objectType;
	}

	public ObjectType getObjectType() {
		return objectType;
	}
}
