/*
 * Holds five fixed action strings, all under one dotted prefix, so code can share them by constant
 * rather than by literal.
 */
package dk.albedex.util;

public final class BroadcastIntents
{
	public static final String LOGIN_DONE = "dk.albedex.mwl.broadcast.LOGIN_DONE";
	public static final String SYNC_RECEIVED = "dk.albedex.mwl.broadcast.SYNC_RECEIVED";
	/**
	 * Matching is on the exact string, so this camel-case suffix must stay as written.
	 */
	public static final String USER_SETTINGS_RECEIVED = "dk.albedex.mwl.broadcast.UserSettingsReceived";	
	public static final String RESOURCE_LIST_RECEIVED = "dk.albedex.mwl.broadcast.ResourceListReceived";
	public static final String UPDATE_ADDITIONAL_USER_SETTINGS = "dk.albedex.mwl.broadcast.UpdateAdditionalLoginUiWithUserSettings";
}
