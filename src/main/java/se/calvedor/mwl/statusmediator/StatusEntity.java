/*
 * Holds one status as a synchronizable record: the constructor copies id, parent id, type id,
 * created time, position and note from an IStatus, and convertToIStatus builds a new StatusItem
 * from those values. The type is stored only as its integer id and is resolved through the
 * application's registered IStatusMediator module whenever a Type object is needed. The created
 * time is kept twice, as a Date and as a "/Date(ms)/" string. setCreatedDateTime updates both,
 * while getCreatedDateTime rebuilds the Date from the string.
 */
package se.calvedor.mwl.statusmediator;

import java.util.Date;
import java.util.UUID;

import se.calvedor.mwl.common.StatusItem;
import se.calvedor.mwl.common.Type;
import se.calvedor.mwl.interfaces.IStatus;
import se.calvedor.mwl.interfaces.IStatusMediator;
import se.calvedor.mwl.util.DateFormatter;
import se.velrivio.core.Application;
import se.velrivio.core.module.position.IPosition;
import se.velrivio.synchronization.ISynchronizable;

public class StatusEntity implements ISynchronizable {

	public String Id;
	public String ParentId;
	public int TypeId;
	public Date _createdDateTimeD;
	public String CreatedDateTime;


	/**
	 * Marked transient, so Java serialization of this entity skips the position.
	 */
	transient IPosition _position;
	private String Note;


	private DateFormatter _dateFormatter;

	public StatusEntity(IStatus status) {
		this.Id = status.getId();
		this.ParentId = status.getParentId();
		this.TypeId = status.getType().getId();
		this._createdDateTimeD = status.getCreatedDateTime();
		// Kept as a JSON date, e.g. epoch 1000 ms gives "/Date(1000)/". The status must
		// carry a non-null created time, or getTime() throws.
		CreatedDateTime = "/Date(" + _createdDateTimeD.getTime() + ")/";
		this._position = status.getPosition();
		this.Note = status.getNote();
		this._dateFormatter = new DateFormatter();
	}


	@Override
	public UUID getGuid() {
		// Id must be in UUID form: UUID.fromString throws IllegalArgumentException for any other
		// text and NullPointerException when Id is null.
		return UUID.fromString(Id);
	}

	@Override
	public void setGuid(UUID guid) {
		Id = guid.toString();
	}

	public void setId(String id) {
		Id = id;
	}

	public String getId() {
		return Id;
	}

	public void setParentId(String parentId) {
		ParentId = parentId;
	}

	public String getParentId() {
		return ParentId;
	}

	public void setType(Type type) {
		TypeId = type.getId();		
	}

	public Type getType() {		
		// Each call goes through the IStatusMediator registered with the application, so that
		// module must be loaded before any type is read.
		Type type = Application.getInstance().getModules().get(IStatusMediator.class).getType(TypeId);
		return type;
	}

	public void setCreatedDateTime(Date createdDateTime) {
		_createdDateTimeD = createdDateTime;		
		// A null date clears only the Date field. The string keeps its old value, so a later
		// getCreatedDateTime parses the earlier time again.
		if (createdDateTime != null) {
			CreatedDateTime = "/Date(" + createdDateTime.getTime() + ")/";
		}
	}

	public Date getCreatedDateTime() {
		// Each call re-parses the CreatedDateTime string into the field, so the returned
		// date follows that string.
		_createdDateTimeD = _dateFormatter.parseJsonDateString(CreatedDateTime, _createdDateTimeD);
		return _createdDateTimeD;
	}

	public void setPosition(IPosition position) {
		_position = position;	
	}

	public IPosition getPosition() {		
		return _position;
	}

	public void setNote(String note){
		Note = note;
	}

	public String getNote(){
		return Note;
	}

	public IStatus convertToIStatus() {
		IStatusMediator _statusMediator = Application.getInstance().getModules().get(IStatusMediator.class);
		IStatus status  = new StatusItem(_statusMediator.getType(TypeId),ParentId);
		status.setId(this.Id);
		status.setPosition(_position);
		// Reads the field directly rather than calling getCreatedDateTime, so the Date passed on
		// is the one last set, without re-parsing the string.
		status.setCreatedDateTime(this._createdDateTimeD);
		status.setType(_statusMediator.getType(TypeId));		
		status.setNote(Note);
		return status;
	}
}
