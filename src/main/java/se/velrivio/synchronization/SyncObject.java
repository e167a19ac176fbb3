/*
 * Sync metadata extended with the entity's payload as a string and a list of changed property
 * names. Every constructor starts with an empty mutable list, and getChangedPropertyNames returns
 * that same list, so callers fill it in place.
 */
package se.velrivio.synchronization;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SyncObject extends SyncMetaObject {

    private String Object;
    private List<String> ChangedPropertyNames;

    public SyncObject(UUID guid, int version) {
        super(guid, version);

        this.ChangedPropertyNames = new ArrayList<String>();
    }

    public SyncObject(UUID guid, int version, String object) {
        super(guid, version);
        this.ChangedPropertyNames = new ArrayList<String>();
        setObject(object);
    }

    /**
     * Copies id, version and status from the metadata object; the payload stays null until
     * setObject is called.
     */
    public SyncObject(SyncMetaObject syncMetaObject) {
        super(syncMetaObject.getGuid(), syncMetaObject.getVersion());
        setStatus(syncMetaObject.getStatus());

        this.ChangedPropertyNames = new ArrayList<String>();
    }

    public String getObject() {
        return Object;
    }

    public void setObject(String object) {
        this.Object = object;
    }

    public List<String> getChangedPropertyNames() {
        return this.ChangedPropertyNames;
    }

}
