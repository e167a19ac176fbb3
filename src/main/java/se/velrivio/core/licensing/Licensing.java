/*
 * Keeps the set of loaded modules in line with the management-file list the server sends and with
 * the logged-in user's license. initialize creates the user-license cache table and registers two
 * listeners on communication. The ManagementFileList receiver validates the list, splits active
 * licensed files into client and user sets, hands client files to ClientLicensingHelper, caches
 * user files per credential, reconciles running modules, notifies listeners and then starts a
 * RemoteUpdateThread. The login listener tracks credentialId, which keys the cache, and disposes
 * user modules on logout; dispose removes both listeners.
 */
package se.velrivio.core.licensing;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import se.velrivio.core.Application;
import se.velrivio.core.DependencyProvider;
import se.velrivio.core.DependencyProviderBase;
import se.velrivio.core.ModuleBase;
import se.velrivio.core.VelriVioApplication;
import se.velrivio.core.VelriVioApplicationBase;
import se.velrivio.core.VelriVioBase;
import se.velrivio.core.communication.CommunicationBase;
import se.velrivio.core.communication.EntityBase;
import se.velrivio.core.communication.EntityList;
import se.velrivio.core.communication.LoginStatusDetails;
import se.velrivio.core.communication.TypeReference;
import se.velrivio.core.log.LogBase;
import se.velrivio.core.log.LogDifferential;
import se.velrivio.core.log.LogItem;
import se.velrivio.core.log.LogLevel;
import se.velrivio.core.storage.ObjectType;
import se.velrivio.core.storage.StorageBase;

/**
 * The Licensing handler is responsible for reading management files, 
 * caching the user license information, load user module instances 
 * upon login events and unload them on logout events.
 */
public class Licensing extends LicensingBase
{
	/**
	 * The application that loads and unloads modules; reconcileModules and disposeUserModules go
	 * through its initializeModule and disposeModule.
	 */
	private final VelriVioApplicationBase app;
	private final Context context;
	private final String logTag = "PF_LIC";
	private StorageBase storage;
	private LogBase log;

	/**
	 * Set by copyLicenseFileAndUpdatePreference; when non-null, logLicensingError writes to this
	 * file instead of to log.
	 */
	private File logFile;

	private CommunicationBase communication;
	private final DependencyProviderBase dependencyProvider;
	/**
	 * Lazily filled by getInstalledVersion; it stays null while the package lookup fails, so the
	 * lookup is tried again on the next call.
	 */
	private String cachedInstalledVersion;

	private CommunicationBase.OnLoginStatusListener loginStatusListener;
	/**
	 * Credential of the current login, set by the login listener: -1 after logout and 0 before any
	 * login event; it selects which cache table rows are read, deleted and written.
	 */
	private int credentialId;

	/**
	 * SharedPreferences file name and key under which copyLicenseFileAndUpdatePreference keeps the
	 * last seen app version.
	 */
	public static final String PREFERENCE = "VelriVio";
	public static final String VERSION = "Version";

	public static final String LICENSE_FILENAME = "VelriVio.lic";
	
	/**
	 * Per-credential cache of user-licensed modules; AssemblyName holds the class name that
	 * reconcileModules compares with module.getClass().getName(), and OrderingIndex sets the read
	 * order.
	 */
	private final String cachedUserLicenseTable = "PMC_Cached_User_License";
	private final String credentialIdColumn = "CredentialId";
	private final String versionColumn = "Version";
	private final String fileNameColumn = "FileName";
	private final String assemblyNameColumn = "AssemblyName";
	private final String orderingIndexColumn = "OrderingIndex";
	private final String idColumn = "_id";
	
	private final String managementFileListName = "ManagementFileList";

	/**
	 * Receives the ManagementFileList entity; registered in initialize and removed in dispose.
	 */
	private CommunicationBase.OnReceiveListener<EntityList<ManagementFile>> managementFileListener = new CommunicationBase.OnReceiveListener<EntityList<ManagementFile>>() 
	{
		@Override
		public void receive(EntityList<ManagementFile> entityList)
		{
			handleManagementFiles((EntityList<ManagementFile>) entityList);
		}

		public void handleManagementFiles(EntityList<ManagementFile> managementFiles)
		{
			// validateManagementFiles returns true when any check failed, so this branch is the
			// abort path and no module is loaded or unloaded.
			if (validateManagementFiles(managementFiles)) 
			{
				log.write(new LogItem(getName(), LogLevel.ERROR, logTag, "Licensing was aborted because license validation failed."));
			} 
			else 
			{
				List<ManagementFile> clientManagementFiles = new ArrayList<ManagementFile>();
				List<ManagementFile> userManagementFiles = new ArrayList<ManagementFile>();

				for (ManagementFile managementFile : managementFiles) 
				{
					// Inactive or unlicensed entries are dropped here, so neither the helper nor
					// the user cache sees them.
					if (managementFile.Active && managementFile.Licensed) 
					{
						if (managementFile.LicenseType == LicenseType.CLIENT.getValue()) 
						{
							clientManagementFiles.add(managementFile);
						} 
						else if (managementFile.LicenseType == LicenseType.USER.getValue()) 
						{
							userManagementFiles.add(managementFile);
						} 
						else 
						{
							log.write(new LogItem(getName(), LogLevel.WARNING, logTag, "Undefined LicenseType", "LicenseType = " + managementFile.LicenseType + " for module " + managementFile.AssemblyName + " is undefined"));
						}
					}
				}

				// Client licensing is updated before reconcileModules, which reads the client
				// module names back through this same helper.
				ClientLicensingHelper helper = new ClientLicensingHelper(context, log, dependencyProvider, null);
				helper.updateClientLicense(clientManagementFiles,getInstalledVersion());

				// The user cache must be written before reconcileModules reads it for the current
				// credentialId.
				updateUserLicense(userManagementFiles);
				reconcileModules(helper);
				notifyModulesInitialized();
			}
			// Started whether or not validation passed, and with the full unfiltered list.
			RemoteUpdateThread thread = new RemoteUpdateThread(context,storage,Licensing.this,log,managementFiles);
			thread.start();
		}
	};

	@Deprecated
	public Licensing()
	{
		// Takes every dependency from the Application singleton, which must be a
		// VelriVioApplication or these casts throw ClassCastException.
		this.app = Application.getInstance();
		this.context = ((VelriVioApplication) app).getContext();
		this.storage = ((VelriVioApplication) app).getStorage();
		this.log = ((VelriVioApplication) app).getLog();
		this.communication = ((VelriVioApplication) app).getCommunication();
		// Creates its own new DependencyProvider instead of receiving one.
		this.dependencyProvider = new DependencyProvider();
	}

	/**
	 * Takes every dependency from the caller; the given dependencyProvider is the one
	 * reconcileModules queries and adds new modules to.
	 */
	public Licensing(Context context, VelriVioApplicationBase app, CommunicationBase communication, StorageBase storage, LogBase log, DependencyProviderBase dependencyProvider)
	{
		this.context = context;
		this.app = app;
		this.communication = communication;
		this.storage = storage;
		this.log = log;
		this.dependencyProvider = dependencyProvider;
	}

	@Deprecated
	public Licensing(VelriVioApplication app, StorageBase storage, LogBase log, CommunicationBase communication)
	{
		this.storage = storage;
		this.log = log;
		this.communication = communication;
		this.app = app;
		this.context = app.getContext();
		this.dependencyProvider = new DependencyProvider();
	}

	/**
	 * Initializes the licensing module with handling of others 
	 * required modules to be initialized.
	 */
	@Override
	public void initialize() throws Exception
	{
		// Creates the cache table only when it is missing; the name checked equals
		// cachedUserLicenseTable. Version defaults to '0' and OrderingIndex to 0 for rows that
		// omit them.
		if (!storage.objectExists("PMC_Cached_User_License", ObjectType.Table)){
			storage.execSQL("CREATE TABLE " + cachedUserLicenseTable + " (" + 
								idColumn + " integer PRIMARY KEY AUTOINCREMENT, " + 
								credentialIdColumn + " integer NOT NULL, " + 
								versionColumn+" TEXT NOT NULL DEFAULT('0'), " + 
								fileNameColumn + " TEXT NOT NULL DEFAULT(' '), "+ 
								assemblyNameColumn + " TEXT DEFAULT(' '), " + 
								orderingIndexColumn + " int NOT NULL DEFAULT(0))");
		}
				
		// The anonymous TypeReference subclass captures EntityList<ManagementFile> as the type the
		// list is received as.
		communication.addOnReceiveListener(managementFileListName, new TypeReference<EntityList<ManagementFile>>(){}, managementFileListener);
		
		loginStatusListener = new CommunicationBase.OnLoginStatusListener()
		{
			@Override
			public void onLoginStatus(LoginStatusDetails loginStatusDetails)
			{
				switch (loginStatusDetails.getStatus())
				{
					case LOGGED_IN:
						// Later list updates read and write cache rows under this id.
						credentialId = loginStatusDetails.getCredentialId();
						break;
					case LOGGED_OUT:
						// A list arriving before the next login reads and writes cache rows under
						// -1.
						credentialId = -1;
						disposeUserModules();
						break;
					default:
						break;
				}
			}
		};
		communication.addOnLoginStatusListener(loginStatusListener);
		setInitialized(true);
	}
	
	/**
	 * Disposes the licensing module
	 */
	@Override
	public void dispose()
	{
		// Removes the same listener instances added in initialize; the cast matches the wildcard
		// type removeOnReceiveListener takes.
		communication.removeOnLoginStatusListener(loginStatusListener);
		communication.removeOnReceiveListener(managementFileListName, (CommunicationBase.OnReceiveListener<? extends EntityBase>) managementFileListener);
		setInitialized(false);
	}

	/**
	 * Retrieve the installed version of the application
	 */
	public String getInstalledVersion()
	{
		PackageManager manager;
		PackageInfo info;
		if (cachedInstalledVersion == null)
		{
			try
			{
				String packageName = context.getPackageName();
				manager = context.getPackageManager();
				info = manager.getPackageInfo(packageName, 0);
				cachedInstalledVersion = info.versionName;
			}
			catch (NameNotFoundException e)
			{
				log.e(getName(), "PF_LIC", "Could not get installed version.", e);
			}
		}
		return cachedInstalledVersion;
	}
	

	/**
	 * Check if version changed and copy license file.
	 * At the moment the version is only checked if it changed. 
	 * If it did, the license file is copied.
	 */
	public void copyLicenseFileAndUpdatePreference(File loggerFile)
	{
		// Stored in the field so later logLicensingError calls write to this file.
		logFile = loggerFile;
		String packageName;
		PackageManager manager;
		PackageInfo info;
		String currentVersion = "";

		try
		{
			packageName = context.getPackageName();
			manager = context.getPackageManager();
			info = manager.getPackageInfo(packageName, 0);

			currentVersion = info.versionName;
		}
		catch (NameNotFoundException e)
		{
			// On failure currentVersion stays "", which is then saved as the Version.
			logLicensingError(e.getMessage(), e);
		}

		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);

		// An absent key counts as empty, so the first run on a device never copies the license
		// file.
		String version = (preferences.contains(VERSION)) ? preferences.getString(VERSION, "") : "";

		// Copies only on a change between two known versions, e.g. stored "1.2" and current "1.3";
		// a stored "" or an equal version skips the copy.
		if ( (currentVersion != null) && (!version.equals("")) && (!currentVersion.equals(version)))
		{
			ClientLicensingHelper clientLicensingHelper = new ClientLicensingHelper(context, log, this.dependencyProvider,logFile);
			clientLicensingHelper.copyLicenseFile();
		}

		SharedPreferences.Editor editor = preferences.edit();
		// clear removes every other key in the VelriVio preferences, leaving only Version.
		editor.clear();

		editor.putString(VERSION, currentVersion);
		// commit writes synchronously, so the new version is stored before the method returns.
		editor.commit();

	}


	/**
	 * Returns true when a licensed entry fails any check, so true means abort. Each licensed entry
	 * needs non-empty FileName, AssemblyName, Version and DownloadPath, and all licensed entries
	 * must share the Version, FileName and DownloadPath of the first one. Every check runs and
	 * each failure is logged instead of stopping at the first; unlicensed entries are ignored and
	 * an empty list returns false.
	 */
	private boolean validateManagementFiles(List<ManagementFile> managementFiles)
	{
		boolean abort = false;
		String fileName = null;
		String version = null;
		String downloadPath = null;

		for (ManagementFile managementFile : managementFiles)
		{
			if (managementFile.Licensed)
			{

				/*** Performing tests on managementFile ***/


				/* Check FileName */
				if ( (managementFile.FileName == null) || (managementFile.FileName.isEmpty()))
				{
					log.write(new LogItem(getName(), LogLevel.ERROR, logTag, "Error while validating ManagmentFiles", "FileName cannot be null or empty"));
					abort = true;
				}

				/* Check AssemblyName */
				if ( (managementFile.AssemblyName == null) || (managementFile.AssemblyName.isEmpty()))
				{
					log.write(new LogItem(getName(), LogLevel.ERROR, logTag, "Error while validating ManagmentFiles", managementFile.FileName + ": AssemblyName cannot be null or empty for licensed files"));
					abort = true;
				}

				/* Check Version */
				if ( (managementFile.Version == null) || (managementFile.Version.isEmpty()))
				{
					log.write(new LogItem(getName(), LogLevel.ERROR, logTag, "Error while validating ManagmentFiles", managementFile.FileName + ": Version cannot be null or empty"));
					abort = true;
				}

				/* Check DownloadPath */
				if ( (managementFile.DownloadPath == null) || (managementFile.DownloadPath.isEmpty()))
				{
					log.write(new LogItem(getName(), LogLevel.ERROR, logTag, "Error while validating ManagmentFiles", managementFile.FileName + ": DownloadPath cannot be null or empty"));
					abort = true;
				}


				/*** Performing tests on package ***/

				/* One version */
				if (version == null)
				{
					version = managementFile.Version;
				}
				else
				{
					if (!version.equals(managementFile.Version))
					{
						log.write(new LogItem(getName(), LogLevel.ERROR, logTag, "Error while validating ManagmentFiles", "More then one version found for licensed files. All licensed ManagmentFiles must have the same version."));
						abort = true;
					}
				}

				/* One filename */
				if (fileName == null)
				{
					fileName = managementFile.FileName;
				}
				else
				{
					if (!fileName.equals(managementFile.FileName))
					{
						log.write(new LogItem(getName(), LogLevel.ERROR, logTag, "Error while validating ManagmentFiles", "More then one filename found for licensed files. All licensed ManagmentFiles must be in the same file."));
						abort = true;
					}
				}

				/* One downloadpath */
				if (downloadPath == null)
				{
					downloadPath = managementFile.DownloadPath;
				}
				else
				{
					if (!downloadPath.equals(managementFile.DownloadPath))
					{
						log.write(new LogItem(getName(), LogLevel.ERROR, logTag, "Error while validating ManagmentFiles", "More then one downloadPath found for licensed files. All licensed ManagmentFiles must have the same downloadPath."));
						abort = true;
					}
				}
			}
		}
		return abort;
	}

	/**
	 * Falls back to log only when no log file is set; with neither, the error is dropped.
	 */
	private void logLicensingError(String message, Exception ex)
	{
		LogItem item = new LogItem(getName(), LogLevel.ERROR, logTag, message, ex.getMessage(), ex);

		if (logFile != null)
		{
			LogDifferential.writeLog(logFile, item);
		}
		else
		{
			if (log != null)
			{
				log.write(item);
			}
		}
	}

	/**
	 * Rewrites the cache for the current credentialId only if there were no user files, which
	 * clears it, or if some match the installed version. Example: three user files at "2.0" with
	 * installed "1.9" leave the old cache in place.
	 */
	private void updateUserLicense(List<ManagementFile> userMF)
	{
		List<ManagementFile> fileList = filterByInstalledVersion(userMF);

		if ( (userMF.size() == 0) || (fileList.size() > 0))
		{
			writeUserLicenseCache(fileList);
		}
	}

	/**
	 * Makes the loaded modules match the client names plus this credential's cached user names.
	 * Loaded modules switch license type as needed and have their names struck off; unmatched
	 * modules are disposed, then the remaining names are instantiated. Example: client [A,B],
	 * cache [B,C], loaded [A,D]: the cache list becomes [C], A stays client, D is disposed, B is
	 * created as client and C as user.
	 */
	private void reconcileModules(ClientLicensingHelper clientLicensing)
	{
		List<String> clientLicensed = clientLicensing.readClientModuleNames();
		List<String> cachedNames = loadCachedModuleNames(credentialId);
		// Removing client names from the cached list makes a module licensed both ways load once,
		// as client.
		for (String cliName : clientLicensed)
		{
			if (cachedNames.contains(cliName))
			{
				cachedNames.remove(cliName);
			}
		}
		// Loaded modules are matched to names by the fully qualified name of their class.
		List<ModuleBase> currentModules = dependencyProvider.getAll(ModuleBase.class);
		List<ModuleBase> toRemove = new ArrayList<ModuleBase>();
		for (ModuleBase module : currentModules)
		{
			String name = module.getClass().getName();
			LicenseType licenseType = module.getLicenseType();
			if (clientLicensed.contains(name))
			{
				if (licenseType == LicenseType.USER)
				{
					// A module already loaded keeps its instance; only its license type changes.
					module.setLicenseType(LicenseType.CLIENT);
				}
				clientLicensed.remove(name);
			}
			else
			{
				if (cachedNames.contains(name))
				{
					if (licenseType == LicenseType.CLIENT)
					{
						module.setLicenseType(LicenseType.USER);
					}
					cachedNames.remove(name);
				}
				else
				{
					toRemove.add(module);
				}
			}
		}
		for (ModuleBase module : toRemove)
		{
			Log.d(getName(), "Disposing "+module.getName());
			app.disposeModule(module);
		}
		// Every new module is added to dependencyProvider before any is initialized, and client
		// modules are initialized before user ones.
		List<VelriVioBase> clientModules = new ArrayList<VelriVioBase>();
		for (String name : clientLicensed)
		{
			VelriVioBase module = clientLicensing.instantiateModule(name);
			// A null from instantiateModule skips that name, so it is neither added nor
			// initialized.
			if (module != null)
			{
				clientModules.add(module);
				dependencyProvider.add(module);
			}
		}
		List<VelriVioBase> userModules = new ArrayList<VelriVioBase>();
		for (String name : cachedNames)
		{
			VelriVioBase module = clientLicensing.instantiateModule(name);
			if (module != null)
			{
				userModules.add(module);
				dependencyProvider.add(module);
			}
		}
		for (VelriVioBase module : clientModules)
		{
			module.setLicenseType(LicenseType.CLIENT);
			app.initializeModule(module);
		}
		for (VelriVioBase module : userModules)
		{
			module.setLicenseType(LicenseType.USER);
			app.initializeModule(module);
		}
	}

	/**
	 * Returns the AssemblyName column of this credential's rows in OrderingIndex order; no rows
	 * gives an empty list.
	 */
	private List<String> loadCachedModuleNames(int credentialId2)
	{
		List<String> list = new ArrayList<String>();
		// The int id is put straight into the where clause.
		Cursor c = storage.query(false, cachedUserLicenseTable, null, credentialIdColumn + " = " + credentialId2, null, null, null, orderingIndexColumn, null);
		if (c.moveToFirst())
		{
			do
			{
				list.add(c.getString(c.getColumnIndex(assemblyNameColumn)));
			}
			while (c.moveToNext());
		}

		c.close();
		return list;
	}

	private void writeUserLicenseCache(List<ManagementFile> userLicense)
	{
		log.write(new LogItem(getName(), LogLevel.DEBUG, logTag, "Clearing cached user license"));

		// The delete and inserts share one transaction; if anything throws,
		// setTransactionSuccessful is skipped and endTransaction in finally ends it without
		// marking it successful.
		storage.beginTransaction();
		try
		{
			// Only this credential's rows are replaced; other credentials' cached licenses stay.
			storage.delete(cachedUserLicenseTable, credentialIdColumn + "=" + String.valueOf(credentialId), null);
			log.write(new LogItem(getName(), LogLevel.DEBUG, logTag, "Updating user license in " + cachedUserLicenseTable));
			for (ManagementFile mf : userLicense)
			{
				if (mf.Licensed)
				{
					ContentValues cv = new ContentValues();
					// A NULL id lets the AUTOINCREMENT primary key assign the id.
					cv.putNull(idColumn);
					cv.put(credentialIdColumn, credentialId);
					cv.put(versionColumn, mf.Version);
					cv.put(fileNameColumn, mf.FileName);
					cv.put(assemblyNameColumn, mf.AssemblyName);
					cv.put(orderingIndexColumn, mf.OrderingIndex);

					storage.insert(cachedUserLicenseTable, cv);
				}
			}
			storage.setTransactionSuccessful();
		}
		finally
		{
			storage.endTransaction();
		}
	}

	/**
	 * Callback method for disposing user modules
	 */
	private void disposeUserModules()
	{
		// Collects every USER-licensed module before disposing any; client modules stay loaded.
		log.write(new LogItem(getName(), LogLevel.DEBUG, logTag, "Disposing user modules"));

		List<VelriVioBase> modules = new ArrayList<VelriVioBase>();
		List<VelriVioBase> allModules = dependencyProvider.getAll(VelriVioBase.class);

		for (VelriVioBase m : allModules)
		{
			if (m.getLicenseType() == LicenseType.USER)
			{
				modules.add(m);
			}
		}
		
		for (VelriVioBase module : modules)
		{
			app.disposeModule(module);
		}
	}

	private void notifyModulesInitialized()
	{
		// Runs on the thread delivering the list; a listener that throws is logged and the rest
		// are still called.
		synchronized (_modulesInitializedListeners)
		{
			for (OnModulesInitializedListener l : _modulesInitializedListeners)
			{
				try
				{
					l.onModulesLoaded();
				}
				catch (Exception e)
				{
					log.write(new LogItem(getName(), LogLevel.ERROR, logTag, "Exception calling modules loaded listeners", e.getMessage(), e));
				}
			}
		}
	}
	
	/**
	 * Package-private; same locking and per-listener error handling as notifyModulesInitialized.
	 */
	void notifyBeginRemoteUpdateFile(File fileName)
	{
		synchronized (_beginRemoteUpdateFileListeners)
		{
			for (OnBeginRemoteUpdateFileListener l : _beginRemoteUpdateFileListeners)
			{
				try
				{
					l.onBeginRemoteUpdateFile(fileName);
				}
				catch (Exception e)
				{
					log.write(new LogItem(getName(), LogLevel.ERROR, logTag, "Exception calling initialized listeners", e.getMessage(), e));
				}
			}
		}
	}

	void notifyRemoteUpdateFileComplete(File fileName, boolean success)
	{
		synchronized (_remoteUpdateFileCompleteListeners)
		{
			// A listener may remove itself when called, so the list is walked as a copy.
			for (OnRemoteUpdateFileCompleteListener l : new ArrayList<OnRemoteUpdateFileCompleteListener>(_remoteUpdateFileCompleteListeners))
			{
				try
				{
					l.onRemoteUpdateFileComplete(fileName, success);
				}
				catch (Exception e)
				{
					log.write(new LogItem(getName(), LogLevel.ERROR, logTag, "Exception calling initialized listeners", e.getMessage(), e));
				}
			}
		}
	}

	/**
	 * Keeps entries whose Version equals the installed versionName exactly; an unknown installed
	 * version yields an empty list. Version is non-null here because only entries that passed
	 * validateManagementFiles reach this method.
	 */
	private List<ManagementFile> filterByInstalledVersion(List<ManagementFile> managementFiles)
	{
		List<ManagementFile> result = new ArrayList<ManagementFile>();

		String installedVersion = getInstalledVersion();
		if (installedVersion != null)
		{
			for (ManagementFile mf : managementFiles)
			{
				if (mf.Version.equals(installedVersion))
				{
					result.add(mf);
				}
			}
		}
		return result;
	}
}
