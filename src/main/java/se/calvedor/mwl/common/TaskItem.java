/*
 * Describes a task within an order, storing its type and status only as integer ids and resolving
 * them through the task and status mediator modules of the running Application. A new item starts
 * in the status whose id is read from the MWL settings key TaskStatusNew, so construction needs
 * the settings to be readable.
 */
package se.calvedor.mwl.common;

import java.util.Date;
import java.util.List;

import se.calvedor.mwl.exceptions.ObjectCouldNotBeCreatedException;
import se.calvedor.mwl.interfaces.IStatusMediator;
import se.calvedor.mwl.interfaces.ITask;
import se.calvedor.mwl.interfaces.ITaskMediator;
import se.calvedor.mwl.util.Log;
import se.velrivio.core.Application;
import se.velrivio.core.settings.SettingsBase;

/**
* <h1>The TaskItem describes one task in the order.</h1>
*/
public class TaskItem implements ITask {
	private String _id;
	private String _orderId;
	private int _credentialId;
	private int _typeId;
	private String _description;

	/**
	 * Marked transient, so serialization that honors the modifier skips the start and finish
	 * times.
	 */
	transient Date _startDateTime;
	transient Date _finishDateTime;

	private int _statusTypeId;
	
	private int _taskStatusNew;

	public TaskItem() throws ObjectCouldNotBeCreatedException
	{
		try {
			_statusTypeId = getTaskStatusNew();
		} catch (SettingsBase.ReadException e) {
			// A settings read failure makes construction fail with
			// ObjectCouldNotBeCreatedException.
			throw new ObjectCouldNotBeCreatedException(e);
		}
	}

	@Override
	public void setOrderId(String orderId) {
		_orderId = orderId;
	}

	@Override
	public String getOrderId() {
		return _orderId;
	}

	@Override
	public void setId(String taskId) {
		_id = taskId;
	}

	@Override
	public String getId() {
		return _id;
	}

	@Override
	public void setStartDateTime(Date startDateTime) {
		_startDateTime = startDateTime;
	}

	@Override
	public Date getStartDateTime() {
		return _startDateTime;
	}

	@Override
	public void setFinishDateTime(Date finishDateTime) {
		_finishDateTime = finishDateTime;
	}

	@Override
	public Date getFinishDateTime() {
		return _finishDateTime;
	}

	@Override
	public void setStatusType(Type statusType) {
		_statusTypeId = statusType.getId();
	}

	@Override
	public Type getStatusType() {
		Type statusType = null;
		try {
			// Any exception during the lookup is logged and yields null instead of being thrown.
			statusType = Application.getInstance().getModules().get(IStatusMediator.class).getType(_statusTypeId);
		}
		catch (Exception e) {
			Log.error("Error getting the Task Status by status Id", e);
		}
		return statusType;
	}

	@Override
	public void setType(Type taskType) {
		_typeId = taskType.getId();
	}

	@Override
	public Type getType() {
		Type taskType = null;
		try {
			taskType = Application.getInstance().getModules().get(ITaskMediator.class).getTaskType(_typeId);
		}
		catch (Exception e) {
			Log.error("Error getting the Task type by type Id", e);
		}
		return taskType;
	}

	@Override
	public List<Type> getNextStatusTypes() {
		// getStatusType may return null after a failed lookup, and that null is passed on to the
		// mediator unchanged.
		return Application.getInstance().getModules().get(IStatusMediator.class).getPossibleNextStatusTypes(getStatusType());
	}

	@Override
	public void setResourceId(int credentialId) {
		_credentialId = credentialId;
	}

	@Override
	public int getResourceId() {
		return _credentialId;
	}

	@Override
	public void setDescription(String description) {
		_description = description;
	}

	@Override
	public String getDescription() {
		return _description;
	}

	@Override
	public String toString() {
		return getId();
	}

	protected int getTaskStatusNew() throws SettingsBase.ReadException {
		// Reads with 200 as the fallback value and keeps the result in _taskStatusNew. Because
		// this method is protected and called from the constructor, an override runs before any
		// subclass fields are initialized.
		_taskStatusNew = Application.getInstance().getSettings().read("MWL", "TaskStatusNew", 200, true);
		return _taskStatusNew;
	}

}
