/*
 * Login contract that adds, on top of IExtendedLogin, an extra login step taking a
 * DsvResourceEntity, a team number and a sync version, plus access to user settings and the
 * resource list.
 */
package dk.albedex.mwl.login;

import android.content.Context;

import java.util.List;

public interface IAdditionalLogin extends IExtendedLogin {

    public final static String USER_SETTINGS_SHARED_PREFS_KEY = "UserSettingsSharedPrefs";
    public final static String SHARED_PREF_RESOURCE_ID = "ResourceId";
    public final static String SHARED_PREF_TRANSPORT_NUMBER = "TransportNumber";
    public final static String SHARED_PREF_TRANSPORT_RUNS_NUMBER = "TransportRunsNumber";

    public boolean isAdditionalLoggedIn();
    public void doAdditionalLogin(Context context, DsvResourceEntity dsvResourceEntity, String teamNumber, String dspMobileSynchVersion);
    public void additionalLoginDone(Context context, LoginDoneStatus status);
    public void additionalActivityLoaded(Context context);
    UserSettings getUserSettings();
    List<DsvResourceEntity> getResourceList();

    /**
     * This enum has the same simple name as IExtendedLogin.LoginDoneStatus and hides it inside
     * this interface, so additionalLoginDone takes these two values, not NEW_SUCCESSFUL_LOGIN or
     * ALREADY_LOGGED_IN.
     */
    public enum  LoginDoneStatus {
        SUCCESSFUL_LOGIN,
        UNSUCCESSFUL_LOGIN
    }


}
