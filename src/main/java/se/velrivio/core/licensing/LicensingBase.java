/*
 * Holds three listener lists for licensing events: modules loaded, remote update file begun and
 * remote update file complete. Each list has add and remove methods that lock on the list itself.
 * Subclasses fire the events by walking these lists under the same lock, so an add or remove from
 * another thread waits for a notification in progress.
 */
package se.velrivio.core.licensing;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import se.velrivio.core.CoreBase;

public abstract class LicensingBase extends CoreBase
{
	/**
	 * Created once in the constructor; each list object is itself the lock for every add, remove
	 * and notify.
	 */
	protected List<OnBeginRemoteUpdateFileListener> _beginRemoteUpdateFileListeners;
	protected List<OnModulesInitializedListener> _modulesInitializedListeners;
	protected List<OnRemoteUpdateFileCompleteListener> _remoteUpdateFileCompleteListeners;
	
	public LicensingBase()
	{
		_modulesInitializedListeners = new ArrayList<OnModulesInitializedListener>();
		_beginRemoteUpdateFileListeners = new ArrayList<OnBeginRemoteUpdateFileListener>();
		_remoteUpdateFileCompleteListeners = new ArrayList<OnRemoteUpdateFileCompleteListener>();
	}

	public interface OnModulesInitializedListener
	{
		public void onModulesLoaded();
	}
	public void addOnModulesInitializedListener(OnModulesInitializedListener listener)
	{
		synchronized (_modulesInitializedListeners)
		{
			// Duplicates are allowed: a listener added twice is called twice, and each remove call
			// drops one instance.
			_modulesInitializedListeners.add(listener);
		}
	}
	public void removeOnModulesInitializedListener(OnModulesInitializedListener listener)
	{
		synchronized (_modulesInitializedListeners)
		{
			_modulesInitializedListeners.remove(listener);
		}
	}
	
	public interface OnBeginRemoteUpdateFileListener
	{
		public void onBeginRemoteUpdateFile(File fileName);
	}
	public void addOnBeginRemoteUpdateFileListener(OnBeginRemoteUpdateFileListener listener)
	{
		synchronized (_beginRemoteUpdateFileListeners)
		{
			_beginRemoteUpdateFileListeners.add(listener);
		}
	}
	public void removeOnBeginRemoteUpdateFileListener(OnBeginRemoteUpdateFileListener listener)
	{
		synchronized (_beginRemoteUpdateFileListeners)
		{
			_beginRemoteUpdateFileListeners.remove(listener);
		}
	}
	
	public interface OnRemoteUpdateFileCompleteListener
	{
		public void onRemoteUpdateFileComplete(File fileName, boolean success);
	}
	public void addOnRemoteUpdateFileCompleteListener(OnRemoteUpdateFileCompleteListener listener)
	{
		synchronized (_remoteUpdateFileCompleteListeners)
		{
			_remoteUpdateFileCompleteListeners.add(listener);
		}
	}
	public void removeOnRemoteUpdateFileCompleteListener(OnRemoteUpdateFileCompleteListener listener)
	{
		synchronized (_remoteUpdateFileCompleteListeners)
		{
			_remoteUpdateFileCompleteListeners.remove(listener);
		}
	}
}
