/*
 * Shared static state for the entity repository: the entities listed under each class name, and a
 * related-entity list for each entity.
 */
package se.velrivio.directoryservices.entity;

import java.util.HashMap;
import java.util.List;

class DirectoryEntityStorage {

	static HashMap<String, List<DirectoryEntityBase>> entitiesByType = new HashMap<String, List<DirectoryEntityBase>>();

	static HashMap<DirectoryEntityBase, List<DirectoryEntityBase>> relatedEntities = new HashMap<DirectoryEntityBase, List<DirectoryEntityBase>>();
}
