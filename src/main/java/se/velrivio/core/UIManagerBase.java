package se.velrivio.core;

import se.velrivio.ui.MainMenu;

/**
 * UIManagerBase, abstract class to act as a base for all UIManager
 * implementations.
 */
public abstract class UIManagerBase extends CoreBase {

    /**
     * Retrieve the object representing the MainMenu for the application
     *
     * @return the MainMenu object for the application.
     */
    public abstract MainMenu getMainMenu();

}
