/*
 * Records one status entry on a parent object, with a note, a position and a creation time. The
 * type is kept only as an integer id and is resolved to a Type on every getType call through the
 * IStatusMediator module of the running Application. That module must be registered before getType
 * or toString is used.
 */
package se.calvedor.mwl.common;

import java.util.Date;

import se.calvedor.mwl.interfaces.IStatus;
import se.calvedor.mwl.interfaces.IStatusMediator;
import se.velrivio.core.Application;
import se.velrivio.core.module.position.IPosition;

public class StatusItem implements IStatus {
	private String _id, _parentId, _note;
	private int _typeId;
	private IPosition _position;
	private Date _createdDateTime;


	public StatusItem() {}

	public StatusItem(Type type, String parentId) {
		setType(type);
		setParentId(parentId);
		// The constructor stamps the current time; the no-argument constructor leaves it null.
		setCreatedDateTime(new Date());
	}

	@Override
	public void setId(String statusId) {
		_id = statusId;

	}

	@Override
	public String getId() {
		return _id;
	}

	@Override
	public void setParentId(String parentId) {
		_parentId = parentId;

	}

	@Override
	public String getParentId() {
		return _parentId;
	}

	@Override
	public void setType(Type statusType) {
		// Needs a non-null Type, since only its id is read and kept.
		_typeId = statusType.getId();
	}

	@Override
	public Type getType() {
		Type statusType;
		IStatusMediator mediator = Application.getInstance().getModules().get(IStatusMediator.class);
		statusType = mediator.getType(_typeId);
		return statusType;
	}

	@Override
	public void setCreatedDateTime(Date timestamp) {
		_createdDateTime = timestamp;

	}

	@Override
	public Date getCreatedDateTime() {
		return _createdDateTime;
	}

	@Override
	public void setPosition(IPosition position) {
		_position = position;

	}

	@Override
	public IPosition getPosition() {
		return _position;
	}

	@Override
	public void setNote(String note) {
		_note = note;
	}

	@Override
	public String getNote() {
		return _note;
	}

	@Override
	public String toString() {
		return getType().getName();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof StatusItem)) {
			return false;
		}
		String otherId = ((StatusItem) o).getId();
		// Equality and hashCode use only the id, so two items that both lack an id are equal.
		return getId() == null ? otherId == null : getId().equals(otherId);
	}

	@Override
	public int hashCode() {
		return getId() == null ? 0 : getId().hashCode();
	}
}
