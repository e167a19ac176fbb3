/*
 * Builds the platform's core services, registers them for lookup by type, loads client modules
 * named by the licensing helper and initializes everything in order, then ties the
 * ApplicationService lifetime to the login state. Each service is constructed with the ones made
 * before it, and all are added to the dependency provider before any module's initialize runs.
 * initializeModule keeps modules in a collection and refuses a class already covered there. Module
 * initialized and disposed events go to registered listeners, and errors raised before the log is
 * ready go to a temporary file that is later moved into the log.
 */
package se.velrivio.core;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import se.velrivio.core.authorization.Authorization;
import se.velrivio.core.communication.Communication;
import se.velrivio.core.communication.CommunicationBase;
import se.velrivio.core.communication.LoginStatusDetails;
import se.velrivio.core.licensing.ClientLicensingHelper;
import se.velrivio.core.licensing.LicenseType;
import se.velrivio.core.licensing.Licensing;
import se.velrivio.core.log.LogBase;
import se.velrivio.core.log.LogDifferential;
import se.velrivio.core.log.LogItem;
import se.velrivio.core.log.LogLevel;
import se.velrivio.core.settings.SettingsBase;
import se.velrivio.core.settings.SettingsXml;
import se.velrivio.core.storage.StorageBase;
import se.velrivio.core.storage.StorageSqlite;
import se.velrivio.core.userinteraction.UserInteraction;
import se.velrivio.ui.UIManager;

public class VelriVioApplication extends VelriVioApplicationBase {

    private SettingsBase settings;
    private StorageBase storage;
    private LogBase log;
    private CommunicationBase communication;
    private Licensing licensing;
    private UIManager uiManager;
    private CommunicationBase.OnLoginStatusListener loginStatusListener;
    private File temporaryLogFile;

    private Context context;
	/**
	 * Holds every module passed to initializeModule; that method checks it to refuse a second
	 * module of a covered class.
	 */
	private CoreCollection<VelriVioBase> modules = new CoreCollection<VelriVioBase>();
	/**
	 * Both listener lists are guarded by synchronizing on the list itself when adding, removing
	 * and notifying.
	 */
	private List<OnModuleInitializedListener> moduleInitializedListeners = new ArrayList<OnModuleInitializedListener>();
	private List<OnModuleDisposedListener> moduleDisposedListeners = new ArrayList<OnModuleDisposedListener>();

    private final String logTag = "PF_APP";
    /**
     * Final so the provider handed in by the two-argument constructor stays the one shared with
     * the caller; Application passes the provider its own injector reads, so everything added here
     * becomes injectable.
     */
    private final DependencyProviderBase dependencyProvider;

    /**
     * Uses a fresh provider that no other object holds.
     */
    public VelriVioApplication(Context context) {
        this.context = context;
        this.dependencyProvider = new DependencyProvider();
    }

    public VelriVioApplication(Context context, DependencyProviderBase dependencyProvider) {
        this.context = context;
        this.dependencyProvider = dependencyProvider;
    }

    @Deprecated
    public CoreCollection<VelriVioBase> getModules() {
        return modules;
    }

    @Override
    public void addOnModuleInitializedListener(OnModuleInitializedListener onModuleInitializedListener) {
        synchronized (moduleInitializedListeners) {
            moduleInitializedListeners.add(onModuleInitializedListener);
        }
    }

    @Override
    public void removeOnModuleInitializedListener(OnModuleInitializedListener onModuleInitializedListener) {
        synchronized (moduleInitializedListeners) {
            moduleInitializedListeners.remove(onModuleInitializedListener);
        }
    }

    @Override
    public void addOnModuleDisposedListener(OnModuleDisposedListener onModuleDisposedListener) {
        synchronized (moduleDisposedListeners) {
            moduleDisposedListeners.add(onModuleDisposedListener);
        }
    }

    @Override
    public void removeOnModuleDisposedListener(OnModuleDisposedListener onModuleDisposedListener) {
        synchronized (moduleDisposedListeners) {
            moduleDisposedListeners.remove(onModuleDisposedListener);
        }
    }

    @Deprecated
    public Context getContext() {
        return context;
    }

    @Deprecated
    public SettingsBase getSettings() {
        return settings;
    }

    @Deprecated
    public StorageBase getStorage() {
        return storage;
    }

    @Deprecated
    public LogBase getLog() {
        return log;
    }

    @Deprecated
    public CommunicationBase getCommunication() {
        return communication;
    }

    @Deprecated
    public Licensing getLicensing() {
        return licensing;
    }

    @Deprecated
    public UIManager getUIManager() {
        return uiManager;
    }

    @Override
    public void initialize() throws Exception {
        // Order matters: each service takes the ones built before it, and the loop below
        // initializes modules in this list's order, so settings comes up before storage, storage
        // before log, and so on.
        List<VelriVioBase> coreModules = new ArrayList<VelriVioBase>();

        settings = new SettingsXml(context);
        coreModules.add(settings);

        storage = new StorageSqlite(context, settings);
        coreModules.add(storage);

        log = new LogDifferential(context, settings, storage);
        coreModules.add(log);

        communication = new Communication(context, settings, storage, log);
        coreModules.add(communication);

        licensing = new Licensing(context, this, communication, storage, log, dependencyProvider);
        coreModules.add(licensing);

        uiManager = new UIManager();
        coreModules.add(uiManager);

        Authorization authorization = new Authorization(storage, log, communication);
        coreModules.add(authorization);

        UserInteraction userInteraction = new UserInteraction(settings);
        coreModules.add(userInteraction);

        // Registered before any module's initialize runs, so modules can look these up during
        // their own initialization. DependencyProvider.get returns the first match by type, so
        // these win over a later client module of a compatible type.
        dependencyProvider.add(context);
        dependencyProvider.add(settings);
        dependencyProvider.add(storage);
        dependencyProvider.add(log);
        dependencyProvider.add(communication);
        dependencyProvider.add(licensing);
        dependencyProvider.add(uiManager);
        dependencyProvider.add(authorization);
        dependencyProvider.add(userInteraction);

        //determine Temporary log path early
        temporaryLogFile = new File(context.getFilesDir(), "PF_TemporaryLog.log");
        // The temporary log file is handed to licensing and the client licensing helper, and
        // initializeModule and the notify methods write to it while the log is not initialized.
        licensing.copyLicenseFileAndUpdatePreference(temporaryLogFile);
        ClientLicensingHelper clientLicensingHelper = new ClientLicensingHelper(context, log, dependencyProvider, temporaryLogFile);
        // The installed version is read before the client license is copied from assets, then
        // passed to moveTempLicFile.
        String licVersion = licensing.getInstalledVersion();
        clientLicensingHelper.copyClientLicenseFromAssets();
        clientLicensingHelper.moveTempLicFile(licVersion);

        // Each module name read by the helper is instantiated; a null result is skipped without
        // stopping startup.
        for (String moduleName : clientLicensingHelper.readClientModuleNames()) {
            VelriVioBase module = clientLicensingHelper.instantiateModule(moduleName);
            if (module != null) {
                coreModules.add(module);
                dependencyProvider.add(module);
            }
        }

        // Every core and client module is marked with the CLIENT license type and initialized; the
        // boolean result is ignored, so a refused or failing module does not stop the loop.
        for (VelriVioBase module : coreModules) {
            module.setLicenseType(LicenseType.CLIENT);
            initializeModule(module);
        }

        // On each login-status event, starts ApplicationService if communication reports a login
        // and stops it otherwise; Android delivers a repeated start to the running service's
        // onStartCommand instead of creating a second instance.
        loginStatusListener = new CommunicationBase.OnLoginStatusListener() {
            @Override
            public void onLoginStatus(LoginStatusDetails loginStatusDetails) {
                if (communication.isLoggedIn()) {
                    Intent startIntent = new Intent(context, ApplicationService.class);
                    context.startService(startIntent);
                } else {
                    Intent stopIntent = new Intent(context, ApplicationService.class);
                    context.stopService(stopIntent);
                }
            }
        };
        communication.addOnLoginStatusListener(loginStatusListener);
        try {
            // Moves entries written to the temporary file while the log was unavailable into the
            // log; a failure here is logged and initialization still completes.
            LogDifferential.moveTemporaryLog(getLog(), temporaryLogFile);
        } catch (Exception ex) {
            log.write(new LogItem(getName(), LogLevel.ERROR, logTag, "Exception while moving temporary log", ex.toString(), ex));
        }
        
        // Listeners get the application itself only after every module has gone through
        // initializeModule.
        setInitialized(true);
        notifyModuleInitialized(this);
    }

	@Override
	public void dispose() {
		// Only the login listener is detached; the loaded modules are neither disposed nor removed
		// from the provider here.
		communication.removeOnLoginStatusListener(loginStatusListener);
		setInitialized(false);
	}

    @SuppressWarnings("unchecked")
    @Override
    public boolean initializeModule(VelriVioBase module) {
        // The lookup passes the module's runtime class, but CoreCollection.get matches with
        // isInstance, so a loaded module of the same class or of any subclass counts as present;
        // e.g. offering Communication while a subclass of it is loaded returns false.
        VelriVioBase existingModule = getModules().get((Class<VelriVioBase>)module.getClass());
        if(existingModule != null) {
            return false;
        }

        try {
            // The module joins the collection before its initialize call and is not removed if
            // that call throws, so a later module of the same class is still refused.
            getModules().addIfAbsent(module);
            module.initialize();
            notifyModuleInitialized(module);
            return true;
        } catch (Exception ex) {
            String message = "Error initializing module: " + module.getName();
            String tag = ex.getClass().getSimpleName();
            LogItem logItem = new LogItem(getName(), LogLevel.ERROR, logTag, tag, message, ex);
            // While the log is not initialized, errors go to logcat and the temporary file, which
            // initialize later moves into the log.
            if(log.isInitialized()) {
                log.write(logItem);
            } else {
                Log.e(tag, message, ex);
                LogDifferential.writeLog(temporaryLogFile, logItem);
            }
            return false;
        }
    }

    @Override
    public void disposeModule(VelriVioBase module) {
        // Removed from the provider first so type lookups no longer return it; listeners hear of
        // it only after it has left the modules collection.
        dependencyProvider.remove(module);
        module.dispose();
        getModules().removeItem(module);
        notifyModuleDisposed(module);
    }

    private void notifyModuleInitialized(VelriVioBase module) {
        synchronized (moduleInitializedListeners) {
            for (OnModuleInitializedListener onModuleInitializedListener : moduleInitializedListeners) {
                // Each listener's exception is caught on its own, so one failing listener does not
                // keep the rest from being called; the error is logged the same way as module
                // errors.
                try {
                    onModuleInitializedListener.onModuleInitialized(module);
                } catch (Exception ex) {
                    LogItem logItem = new LogItem(getName(), LogLevel.ERROR, logTag, "Exception calling OnModuleInitializedListeners", ex.getMessage(), ex);
                    if (log.isInitialized()) {
                        log.write(logItem);
                    } else {
                        LogDifferential.writeLog(temporaryLogFile, logItem);
                    }
                }
            }
        }
    }

    private void notifyModuleDisposed(VelriVioBase module) {
        synchronized (moduleDisposedListeners) {
            for(OnModuleDisposedListener onModuleDisposedListener : moduleDisposedListeners) {
                // Same per-listener handling as notifyModuleInitialized: a throwing listener is
                // logged and the loop goes on.
                try {
                    onModuleDisposedListener.onModuleDisposed(module);
                } catch (Exception ex) {
                    LogItem logItem = new LogItem(getName(), LogLevel.ERROR, logTag, "Exception calling OnModuleDisposedListeners", ex.getMessage(), ex);
                    if (log.isInitialized()) {
                        log.write(logItem);
                    } else {
                        LogDifferential.writeLog(temporaryLogFile, logItem);
                    }
                }
            }
        }
    }

    /**
     * A listener interface for triggering actions on initialized modules.
     */
    public interface OnModuleInitializedListener {
        /**
         * Called after a module has been initialized.
         *
         * @param module The module that was initialized.
         */
        void onModuleInitialized(VelriVioBase module);
    }

    /**
     * A listener interface for triggering actions on disposed modules.
     */
    public interface OnModuleDisposedListener {
        /**
         * Called after a module has been disposed.
         *
         * @param module The module that was disposed.
         */
        void onModuleDisposed(VelriVioBase module);
    }
}
