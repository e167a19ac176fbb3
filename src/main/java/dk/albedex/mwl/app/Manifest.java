/*
 * Holds the Android flashlight permission name as a compile-time string constant.
 */
package dk.albedex.mwl.app;

public final class Manifest {
	public static final class permission {
		public static final java.lang.String FLASHLIGHT = "android.permission.FLASHLIGHT";
	}
}
