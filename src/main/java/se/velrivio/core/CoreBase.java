package se.velrivio.core;

/**
 * A base class for the VelriVio platform. This class is implemented
 * by other major classes of the VelriVio platform.
 */
public abstract class CoreBase extends VelriVioBase {

	/**
	 * Every subclass reports this fixed version unless it overrides getVersion.
	 */
	@Override
	public String getVersion() {
		return "3.10.3.21";
	}

}
