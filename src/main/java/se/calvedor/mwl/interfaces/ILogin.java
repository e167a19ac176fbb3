package se.calvedor.mwl.interfaces;

import android.content.Context;

import se.calvedor.mwl.exceptions.ActivityNotFoundException;

/**
 * Interface for login functionality
 */
public interface ILogin {

    /**
     * Starts a login Activity as a new Task. -- Returns to the Activity that called showLogin()
     *
     * @param context The context.
     * @throws ActivityNotFoundException
     * @requires context != null
     * @ensures startActivity(loginIntent) && FLAG_ACTIVITY_NEW_TASK in loginIntent.getFlags()
     */
    void showLogin(Context context) throws ActivityNotFoundException;
}
