/*
 * Sets MainMenuActivity as the main menu activity on initialize, and reads the main menu page size
 * from settings with a resource default.
 */
package se.velrivio.ui;

import android.content.Context;

import javax.inject.Inject;

import se.velrivio.core.ModuleBase;
import se.velrivio.core.UIManagerBase;
import se.velrivio.core.settings.SettingsBase;

/**
 * VelriVio UI module.
 * 
 */
public class DefaultUIModule extends ModuleBase {

	private UIManagerBase uiManager;
	private SettingsBase settings;
	private Context context;
	
	/**
	 * Leaves every field null, so initialize and readItemsPerPage need the injected constructor.
	 */
	@Deprecated
	public DefaultUIModule() {
		
	}

	@Inject
	public DefaultUIModule(Context context, UIManagerBase uiManager, SettingsBase settings) {
		this.uiManager = uiManager;
		this.settings = settings;
		this.context = context;
	}
	
	@Override
	public String getVersion() {
		return "3.10.3.21";
	}

	@Override
	public void initialize() throws Exception {
		uiManager.getMainMenu().setActivity(MainMenuActivity.class);
		setInitialized(true);
	}

	@Override
	public void dispose() {
		setInitialized(false);
	}

	int readItemsPerPage() {
		int ret = this.context.getResources().getInteger(R.integer.velrivio_main_menu_default_items_per_page);

		try {
			// The resource value is passed as the fallback; on ReadException the trace is printed
			// and the resource value is returned.
			ret = settings.read(getName(), "MainMenuItemsPerPage", ret, true);
		} catch (SettingsBase.ReadException e) {
			e.printStackTrace();
		}

		return ret;
	}
}
