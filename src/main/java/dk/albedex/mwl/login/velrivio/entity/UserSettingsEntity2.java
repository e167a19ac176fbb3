/*
 * Settings record for one resource: a reason code, the ePOD and PPOD display flags, whether a
 * printed name is mandatory, and a creation stamp, each with a getter and setter.
 */
package dk.albedex.mwl.login.velrivio.entity;

import se.velrivio.core.communication.EntityBase;

public class UserSettingsEntity2 extends EntityBase {
	
	protected int ResourceId;
	protected int ReasonCode;
	protected boolean ShowEpod;
	protected boolean ShowPpod;
	protected boolean MandatoryPrintedName;
	/**
	 * Held as a long, unlike the Date stamps in ExtendedResourceEntity, so callers must convert
	 * between the two forms themselves.
	 */
	protected long LogCreatedAt;

	public int getResourceId() {
		return ResourceId;
	}

	public void setResourceId(int resourceId) {
		this.ResourceId = resourceId;
	}

	public int getReasonCode() {
		return ReasonCode;
	}

	public void setReasonCode(int reasonCode) {
		this.ReasonCode = reasonCode;
	}
	
	public long getLogCreatedAt() {
		return LogCreatedAt;
	}

	public void setLogCreatedAt(long logCreatedAt) {
		this.LogCreatedAt = logCreatedAt;
	}

	public boolean isShowEpod() {
		return ShowEpod;
	}

	public void setShowEpod(boolean showEpod) {
		this.ShowEpod = showEpod;
	}

	public boolean isShowPpod() {
		return ShowPpod;
	}

	public void setShowPpod(boolean showPpod) {
		this.ShowPpod = showPpod;
	}

	/**
	 * When true, the signature screen's send step refuses an empty printed name if its settings
	 * object reports this flag.
	 */
	public boolean isMandatoryPrintedName() {
		return MandatoryPrintedName;
	}

	public void setMandatoryPrintedName(boolean mandatoryPrintedName) {
		this.MandatoryPrintedName = mandatoryPrintedName;
	}


}
