/*
 * Common base for components with an initialize/dispose lifecycle. It holds an initialized flag
 * that subclasses set through setInitialized, plus a license type, and takes its display name from
 * the runtime class's simple name. getVersion prefers the implementation version from the package
 * manifest.
 */
package se.velrivio.core;

import java.lang.reflect.Field;

import se.velrivio.core.licensing.LicenseType;

public abstract class VelriVioBase {
    private boolean initialized = false;
    private LicenseType licenseType;

    protected void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(LicenseType licenseType) {
        this.licenseType = licenseType;
    }

    public String getVersion() {
        Package classPackage = this.getClass().getPackage();
        String version = classPackage.getImplementationVersion();

        // A missing or "0.0" manifest version first falls back to the VERSION_NAME compiled in
        // here. It is then replaced by the VERSION_NAME of a ReleaseInformation class in the
        // subclass's own package, if one loads; otherwise the fallback stays.
        if (version == null || version.equals("0.0")) {
            version = ReleaseInformation.VERSION_NAME;

            // The implementation version is not set,
            // so we try to get it at runtime instead
            try {
                // If reading the version at runtime fails, the default value is used
                Class<?> clazz = Class.forName(classPackage.getName() + "." + ReleaseInformation.class.getSimpleName());
                Field field = clazz.getField("VERSION_NAME");
                // VERSION_NAME is static, so the object argument passed to get is ignored.
                Object value = field.get(clazz);
                version = String.valueOf(value);
            } catch (Exception ignore) {

            }
        }
        return version;
    }

    public String getDescription() {
        return "";
    }

    public abstract void initialize() throws Exception;

    public abstract void dispose();
}
