package se.velrivio.core;

/**
 * The application that takes care of loading the modules of the Velrivio system
 */
public abstract class VelriVioApplicationBase extends CoreBase {
    public abstract void addOnModuleInitializedListener(VelriVioApplication.OnModuleInitializedListener onModuleInitializedListener);

    public abstract void removeOnModuleInitializedListener(VelriVioApplication.OnModuleInitializedListener onModuleInitializedListener);

    public abstract void addOnModuleDisposedListener(VelriVioApplication.OnModuleDisposedListener onModuleDisposedListener);

    public abstract void removeOnModuleDisposedListener(VelriVioApplication.OnModuleDisposedListener onModuleDisposedListener);

    /**
     * Returns true only when the module was initialized; VelriVioApplication also returns false when
     * a module of the same class is already loaded.
     */
    public abstract boolean initializeModule(VelriVioBase module);

    public abstract void disposeModule(VelriVioBase module);
}
