package se.velrivio.core;

import android.content.Intent;
import android.util.Log;

import se.velrivio.core.log.LogBase;

/**
 * A class extending android's application delegating to a VelriVio-platform application.
 * The class also handles dependency injection by enabling injection of various dependencies.
 */
public class Application extends android.app.Application implements Injector {
	/**
	 * Holds the current platform instance
	 */
	@SuppressWarnings("deprecation")
	private static VelriVioApplication instance;
	
	private DependencyProviderBase dependencyProvider;
	private FieldInjector injector;
	private Thread.UncaughtExceptionHandler defaultExceptionHandler;

	/**
	 * Called by Android to create {@link Application}
	 * 
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		dependencyProvider = createDependencyProvider();
		@SuppressWarnings("deprecation")
		VelriVioApplication instance = new VelriVioApplication(this, dependencyProvider);
		// The instance is published and registered before initialize() runs, so getInstance() and
		// provider lookups for it already work during initialization.
		Application.instance = instance;
		dependencyProvider.add(instance);
		// The previous handler is kept and still receives every crash after it has been logged.
		defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				handleUncaughtException(thread, ex);
			}});
		// Initialization errors are only logged, and the main activity is launched anyway.
		try {
			instance.initialize();
		} catch (Exception e) {
			Log.e("VelriVioApplication", "Error initializing VelriVio", e);
		}
		restartApp();
	}

	/**
	 * Creates the dependency provider object.
	 * 
	 * @return a dependency provider object.
	 */
	protected DependencyProviderBase createDependencyProvider() {
		return new DependencyProvider();
	}

	@Override
	public void inject(Object target) throws IllegalAccessException, IllegalStateException {
		if(injector == null)
		{
			injector = new FieldInjector(dependencyProvider);
		}
		injector.inject(target);
	}

	private void restartApp() {
		Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		// NEW_TASK is required when starting from the application context; CLEAR_TOP with
		// SINGLE_TOP reuses a running instance.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
		Intent.FLAG_ACTIVITY_SINGLE_TOP |
		Intent.FLAG_ACTIVITY_CLEAR_TOP);
		getApplicationContext().startActivity(intent);
	}

	/**
	 * Get the velrivio application instance
	 */
	@Deprecated
	public static VelriVioApplication getInstance() {
		return instance;
	}

	private void handleUncaughtException(Thread thread, Throwable ex) {
		// The log is null until initialize() registers it, so earlier crashes are only passed on.
		LogBase log = dependencyProvider.get(LogBase.class);
		if(log != null)
		{
			log.e(getClass().getSimpleName(), "PF_APP", "An uncaught exception occured", ex);
		}
		defaultExceptionHandler.uncaughtException(thread, ex);
	}
}
