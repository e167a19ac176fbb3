/*
 * Keeps the logged-in user's permission access tokens in memory and in a local table, and answers
 * permission checks against them. initialize subscribes to login-status changes and to incoming
 * token lists, then creates the table if needed. On login, tokens are queried from the server when
 * connected; the reply replaces the in-memory list and is written to the table. When offline, they
 * are read back from the table instead. On logout the in-memory list is emptied while stored rows
 * remain. checkPermission matches a permission class by simple name against each token's key.
 */
package se.velrivio.core.authorization;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

import se.velrivio.core.communication.CommunicationBase;
import se.velrivio.core.communication.EntityBase;
import se.velrivio.core.communication.EntityList;
import se.velrivio.core.communication.LoginStatus;
import se.velrivio.core.communication.LoginStatusDetails;
import se.velrivio.core.communication.NotLoggedInException;
import se.velrivio.core.communication.Persistence;
import se.velrivio.core.communication.QueuePriority;
import se.velrivio.core.communication.RequestArgs;
import se.velrivio.core.communication.TypeReference;
import se.velrivio.core.log.LogBase;
import se.velrivio.core.storage.ObjectType;
import se.velrivio.core.storage.StorageBase;

public class Authorization extends AuthorizationBase {

    private static final String LOG_TAG = "PF_AUTH";
    //Fields for local authorization storage
    private static final String TABLE_NAME = "PMC_Authorization_Access_Token";
    private static final String COLUMN_CREDENTIAL_ID = "CredentialId";
    private static final String COLUMN_PERMISSION_KEY = "PermissionKey";
    private static final String COLUMN_START_DATE_TIME_UTC = "StartDateTimeUtc";
    private static final String COLUMN_END_DATE_TIME_UTC = "EndDateTimeUtc";

    private StorageBase storage;
    private CommunicationBase communication;
    private LogBase log;


    /**
     * Starts empty, so checkPermission returns Denied for everything until tokens are received or
     * loaded. The list is replaced as a whole, never merged.
     */
    private EntityList<AccessToken> accessTokens = new EntityList<>();
    private CommunicationBase.OnLoginStatusListener loginStatusListener = new CommunicationBase.OnLoginStatusListener() {

        @Override
        public void onLoginStatus(LoginStatusDetails status) {

            // Statuses other than LOGGED_IN and LOGGED_OUT leave the current tokens untouched.
            if (status.getStatus().equals(LoginStatus.LOGGED_IN)) {
                // Login succeeded so fetch the access tokens
                fetchAccessTokens();
            } else if (status.getStatus().equals(LoginStatus.LOGGED_OUT)) {
                // Login has been removed so remove the access tokens
                getAccessTokens().clear();
            }
        }
    };

    public Authorization(StorageBase storage, LogBase log, CommunicationBase communication) {
        this.storage = storage;
        this.log = log;
        this.communication = communication;
    }

    private void setAccessTokens(EntityList<AccessToken> accessTokens) {
        this.accessTokens = accessTokens;
    }

    private EntityList<AccessToken> getAccessTokens() {
        return accessTokens;
    }

    @Override
    public void initialize() throws Exception {

        // Subscribe to communication layer events
        communication.addOnLoginStatusListener(loginStatusListener);

        // Registered for replies of type EntityList<AccessToken>, the same type that
        // fetchAccessTokens queries. Each reply replaces the in-memory list and then overwrites
        // the stored rows.
        communication.addOnReceiveListener(new TypeReference<EntityList<AccessToken>>() {
        }, new CommunicationBase.OnReceiveListener() {

            @Override
            public void receive(EntityBase data) {
                storeAccessTokens((EntityList<AccessToken>) data);
            }

            public void storeAccessTokens(EntityList<AccessToken> accessTokens) {
                setAccessTokens(accessTokens);
                saveAccessTokens(getAccessTokens());
            }

        });



        // Runs after the listeners are registered; setInitialized(true) is reached only if
        // creating the table did not throw.
        createLocalAuthorizationStorage();
        setInitialized(true);
    }

    private void fetchAccessTokens() {
        try {
            // When connected, this method sets no tokens itself; they are set when the receive
            // listener gets the server's reply.
            if (communication.isConnected()) {
                // Connected, so query the access tokens from the server
                RequestArgs args = new RequestArgs(
                        new TypeReference<EntityList<AccessToken>>() {
                        }, QueuePriority.NORMAL,
                        Persistence.UNTIL_DELIVERED);
                communication.query(args);
            } else {
                // Not connected, so load the access tokens from the local
                // storage
                setAccessTokens(loadAccessTokens());
            }
        } catch (Exception e) {
            // Failures are only logged, so the previous token list stays in place.
            log.e(getName(), LOG_TAG, "Error fetching access tokens from the server", e);
        }
    }

    private void saveAccessTokens(EntityList<AccessToken> accessTokens) {
        // The delete of old rows and the inserts of new ones share one transaction.
        // setTransactionSuccessful is reached only if no exception occurs. The delete uses the
        // current credential id from the communication layer, while each inserted row stores the
        // token's own CredentialId.
        storage.beginTransaction();
        try {
            // first clear any existing tokens from the local storage
            deleteAccessTokens(communication.getCredentialId());
            ContentValues values = new ContentValues();
            for (AccessToken token : accessTokens) {
                values.put(COLUMN_CREDENTIAL_ID, token.CredentialId);
                values.put(COLUMN_PERMISSION_KEY, token.Key);
                // Dates are stored as milliseconds, 0 meaning no date
                values.put(COLUMN_START_DATE_TIME_UTC,
                        token.StartDateTimeUtc != null ? token.StartDateTimeUtc.getTime() : 0L);
                values.put(COLUMN_END_DATE_TIME_UTC,
                        token.EndDateTimeUtc != null ? token.EndDateTimeUtc.getTime() : 0L);
                storage.insert(TABLE_NAME, values);
                // A single ContentValues is reused, so clearing it after each insert keeps one
                // row's columns from carrying over to the next.
                values.clear();
            }
            storage.setTransactionSuccessful();
        } catch (Exception e) {
            log.e(getName(), LOG_TAG, "Error saving access tokens to the local storage", e);
        } finally {
            storage.endTransaction();
        }
    }

    private void deleteAccessTokens(int credentialId) {
        try {
            // For credential 42 this builds CredentialId='42'. Delete errors are logged and
            // swallowed, so saveAccessTokens goes on to insert anyway.
            String whereClause = COLUMN_CREDENTIAL_ID + "='" + String.valueOf(credentialId) + "'";
            storage.delete(TABLE_NAME, whereClause, null);
        } catch (Exception e) {
            log.e(getName(), LOG_TAG, "Error cleaning access tokens from the local storage for the user "
                    + credentialId, e);
        }
    }

    private EntityList<AccessToken> loadAccessTokens() {
        EntityList<AccessToken> accessTokens = new EntityList<>();
        try {
            // Only rows for the currently logged-in credential are read, with the id bound through
            // the ? placeholder.
            String[] selectionArgs = {String.valueOf(communication.getCredentialId())};
            String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_CREDENTIAL_ID + "=?";
            Cursor cursor = storage.rawQuery(query, selectionArgs);
            try {
            // A null cursor or no matching rows yields an empty list.
            if (cursor != null && cursor.moveToFirst()) {
                // Return an access token for each matching row
                do {
                    AccessToken token = new AccessToken();
                    int credentialId = cursor
                            .getInt(cursor.getColumnIndex(COLUMN_CREDENTIAL_ID));
                    String key = cursor
                            .getString(cursor.getColumnIndex(COLUMN_PERMISSION_KEY));
                    Long startDateTimeUtc = cursor
                            .getLong(cursor.getColumnIndex(COLUMN_START_DATE_TIME_UTC));
                    Long endDateTimeUtc = cursor
                            .getLong(cursor.getColumnIndex(COLUMN_END_DATE_TIME_UTC));

                    // Create the object from the data from the
                    // database
                    token.CredentialId = credentialId;
                    token.Key = key;
                    // A stored 0 maps back to null, matching the encoding in saveAccessTokens. A
                    // date exactly at the epoch therefore also reads back as null.
                    token.StartDateTimeUtc = (startDateTimeUtc != 0) ? new Date(
                            startDateTimeUtc) : null;
                    token.EndDateTimeUtc = (endDateTimeUtc != 0) ? new Date(endDateTimeUtc)
                            : null;

                    accessTokens.add(token);
                } while (cursor.moveToNext());
            }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            log.e(getName(), LOG_TAG, "Error reading access tokens from local storage",
                    e);
        }
        // If an exception occurs, the tokens read before it are still returned.
        return accessTokens;
    }

    protected void createLocalAuthorizationStorage() {
        // The table is created only when absent, so an existing table keeps its schema and rows.
        if (!storage.objectExists(TABLE_NAME, ObjectType.Table)) {
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append("CREATE TABLE " + TABLE_NAME + "( ");
            strBuilder.append(COLUMN_CREDENTIAL_ID + " INTEGER  NOT NULL, ");
            strBuilder.append(COLUMN_PERMISSION_KEY + " TEXT NOT NULL, ");
            strBuilder.append(COLUMN_START_DATE_TIME_UTC + " DATETIME, ");
            strBuilder.append(COLUMN_END_DATE_TIME_UTC + " DATETIME, ");
            // The composite key allows at most one row per credential and permission key.
            strBuilder.append("PRIMARY KEY ( ");
            strBuilder.append(COLUMN_CREDENTIAL_ID + "," + COLUMN_PERMISSION_KEY);
            strBuilder.append(" )");
            strBuilder.append(");");
            storage.execSQL(strBuilder.toString());
        }
    }


    @Override
    public <T extends Permission> PermissionResult checkPermission(Class<T> permission)
            throws NotLoggedInException {
        // Checked before any token is examined, so a logged-out caller gets an exception rather
        // than Denied.
        if (!communication.isLoggedIn()) {
            throw new NotLoggedInException("Cannot check permissions when no user is logged in");
        }

        PermissionResult result = PermissionResult.Denied;
        String simpleName = permission.getSimpleName();

        if (!getAccessTokens().isEmpty()) {
            for (AccessToken token : getAccessTokens()) {

                // Only the part after the last dot is compared, so the key "x.y.ReportPermission"
                // gives "ReportPermission". A key without a dot is compared whole, because
                // lastIndexOf returns -1.
                String tokenValue = token.Key.substring(token.Key.lastIndexOf('.') + 1);

                // A SuperAdminPermission token grants every permission, whatever its dates.
                if (tokenValue.equals(SuperAdminPermission.class.getSimpleName())) {
                    //SuperAdmins has permission to do anything, so return here.
                    result = PermissionResult.Granted;
                    break;
                } else if (tokenValue.equals(simpleName)) {
                    // A missing start or end date leaves that side of the window unbounded.
                    Date startDateTime = new Date(Long.MIN_VALUE);
                    Date endDateTime = new Date(Long.MAX_VALUE);
                    if (token.StartDateTimeUtc != null) {
                        startDateTime = token.StartDateTimeUtc;
                    }
                    if (token.EndDateTimeUtc != null) {
                        endDateTime = token.EndDateTimeUtc;
                    }
                    Date nowDate = new Date();
                    // Both ends of the window count. With start 10:00 and end 12:00, a check at
                    // exactly 12:00 is Granted and one at 12:00:01 is Denied.
                    if ((nowDate.equals(startDateTime) || nowDate.after(startDateTime))
                            && (nowDate.equals(endDateTime) || nowDate.before(endDateTime))) {
                        result = PermissionResult.Granted;
                    }
                    // The first token whose name matches decides the result, so later tokens,
                    // including a later super-admin token, are not consulted.
                    break;
                }
            }

        }

        return result;
    }

    @Override
    public void dispose() {
        // Unsubscribes from login-status changes and clears the initialized flag; the in-memory
        // token list is left as it is.
        communication.removeOnLoginStatusListener(loginStatusListener);

        setInitialized(false);
    }
}
