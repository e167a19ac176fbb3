/*
 * Owns the single MainMenu made in the constructor and hands it out; initialize and dispose only
 * set the initialized flag.
 */
package se.velrivio.ui;

import se.velrivio.core.UIManagerBase;

/**
 * Manager for VelriVio user interface.
 * 
 */
public class UIManager extends UIManagerBase {

	private MainMenu mainMenu;
	
	public UIManager() {
		this.mainMenu = new MainMenu();
	}
	
	@Override
	public MainMenu getMainMenu() {
		return mainMenu;
	}
	
	@Override
	public void initialize() throws Exception {	
		setInitialized(true);
	}

	@Override
	public void dispose() {
		setInitialized(false);
	}	
}
