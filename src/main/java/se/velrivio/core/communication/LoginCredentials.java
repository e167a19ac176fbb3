/*
 * Keeps offline login credentials in a local table, one row per username, holding a salted,
 * repeatedly SHA-1 hashed password, a failed-attempt counter with the start of its window, a
 * last-login time and a blocked flag. The constructor creates the table or adds the blocked
 * column, clears every row's failed-attempt state and clamps the attempt and window limits.
 * checkLogin finds the row, compares hashes, updates the counters or sets the blocked flag, and
 * returns a LoginStatusDetails. saveCredentials inserts or overwrites a row with a new salt and
 * cleared counters, while deleteOldestLogins and countCredentials prune and count rows.
 */
package se.velrivio.core.communication;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import se.velrivio.R;
import se.velrivio.core.storage.ObjectType;
import se.velrivio.core.storage.StorageBase;
import se.velrivio.core.storage.StorageQueryParameter;

class LoginCredentials {

    private static final String TABLE_NAME = "PMC_Communication_Login_Credentials";

    private static final String ID_COLUMN = "_id";
    private static final String CREDENTIAL_ID_COLUMN = "CredentialId";
    private static final String USERNAME_COLUMN = "Username";
    private static final String PASSWORD_COLUMN = "Password";
    private static final String PASSWORD_SALT_COLUMN = "PasswordSalt";
    private static final String FAILED_ATTEMPT_COUNT_COLUMN = "FailedPasswordAttemptCount";
    private static final String FAILED_ATTEMPT_WINDOW_START_COLUMN = "FailedPasswordAttemptWindowStart";
    private static final String LAST_LOGIN_DATE_COLUMN = "LastLoginDate";
    private static final String BLOCKED_COLUMN = "Blocked";

    /**
     * Clamped to 5..60 minutes and kept in milliseconds; an attempt past the limit blocks only if
     * it falls within this span after the window start.
     */
    private long lockoutWindowMillis;
    /**
     * Clamped to 0..10, with negative input mapped to 2; a value of 0 makes the first wrong
     * password block the user.
     */
    private long maxFailedAttempts;

    /**
     * Extra SHA-1 rounds after the salted hash; changing it makes every stored hash stop matching.
     */
    private static final int HASH_ITERATIONS = 100;

    private StorageBase storage;
    private Context context;

    /**
     * Order matters: the table and its Blocked column must exist before resetFailedAttempts
     * updates it. Each construction restarts every counter and window, while blocked flags are
     * kept.
     */
    LoginCredentials(Context context, StorageBase storage, int maxFailedAttempts, long lockoutWindowMins) {
        this.context = context;
        this.storage = storage;
        createOrUpdateTable();
        resetFailedAttempts();
        setMaxFailedAttempts(maxFailedAttempts);
        setLockoutWindow(lockoutWindowMins);
    }

    /**
     * Example: -1 gives 2, 15 gives 10 and 3 stays 3.
     */
    private void setMaxFailedAttempts(long maxFailedAttempts) {
        if(maxFailedAttempts < 0) {
            this.maxFailedAttempts = 2;
        } else if (maxFailedAttempts > 10) {
            this.maxFailedAttempts = 10;
        } else {
            this.maxFailedAttempts = maxFailedAttempts;
        }
    }

    /**
     * Example: 2 gives 300000 ms, 90 gives 3600000 ms and 10 gives 600000 ms; lockoutWindowMins is
     * a long, so the product is computed as a long.
     */
    private void setLockoutWindow(long lockoutWindowMins) {
        if (lockoutWindowMins < 5) {
            this.lockoutWindowMillis = 1000 * 60 * 5;
        } else if (lockoutWindowMins > 60) {
            this.lockoutWindowMillis = 1000 * 60 * 60;
        } else {
            this.lockoutWindowMillis = 1000 * 60 * lockoutWindowMins;
        }
    }

    private void createOrUpdateTable() {

        // A new table gets the full schema. An existing one only gets the Blocked column if it is
        // absent, and DEFAULT (0) lets NOT NULL hold for rows already stored.
        if(!storage.objectExists(TABLE_NAME, ObjectType.Table)) {

            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE ").append(TABLE_NAME).append(" (")
                    .append(ID_COLUMN).append(" integer PRIMARY KEY AUTOINCREMENT,")
                    .append(CREDENTIAL_ID_COLUMN).append(" INT NOT NULL,")
                    .append(USERNAME_COLUMN).append(" TEXT NOT NULL,")
                    .append(PASSWORD_COLUMN).append(" BLOB NOT NULL,")
                    .append(PASSWORD_SALT_COLUMN).append(" BLOB NOT NULL,")
                    .append(FAILED_ATTEMPT_COUNT_COLUMN).append(" INT NOT NULL,")
                    .append(FAILED_ATTEMPT_WINDOW_START_COLUMN).append(" INT NOT NULL,")
                    .append(LAST_LOGIN_DATE_COLUMN).append(" INT NOT NULL,")
                    .append(BLOCKED_COLUMN).append(" BIT NOT NULL DEFAULT (0))");

            storage.execSQL(sb.toString());

        } else {

            StorageQueryParameter obj = new StorageQueryParameter();
            obj.setObjectName(BLOCKED_COLUMN);
            obj.setParentName(TABLE_NAME);
            obj.setObjectType(ObjectType.Column);

            if (!storage.objectExists(obj)) {

                StringBuilder sb = new StringBuilder();
                sb.append("ALTER TABLE").append(" ")
                        .append(TABLE_NAME).append(" ")
                        .append("ADD COLUMN").append(" ")
                        .append(BLOCKED_COLUMN).append(" ")
                        .append("BIT NOT NULL DEFAULT (0)");

                storage.execSQL(sb.toString());
            }
        }
    }

    LoginStatusDetails checkLogin(String username, String password) {

        Cursor cur = null;
        LoginStatusDetails details;

        try {

            // The limit "1" returns at most one row, so only the first match for the username is
            // checked.
            cur = this.storage.query(false, TABLE_NAME, null, USERNAME_COLUMN + " =?", new String[]{username}, null, null, null, "1");

            if (cur.moveToFirst()) {
                int id = cur.getInt(cur.getColumnIndex(ID_COLUMN));
                int credentialId = cur.getInt(cur.getColumnIndex(CREDENTIAL_ID_COLUMN));

                byte[] pwd = cur.getBlob(cur.getColumnIndex(PASSWORD_COLUMN));
                byte[] salt = cur.getBlob(cur.getColumnIndex(PASSWORD_SALT_COLUMN));
                int failedAttemptCount = cur.getInt(cur.getColumnIndex(FAILED_ATTEMPT_COUNT_COLUMN));
                long failedAttemptWindowStart = cur.getLong(cur.getColumnIndex(FAILED_ATTEMPT_WINDOW_START_COLUMN));

                boolean blocked = cur.getInt(cur.getColumnIndex(BLOCKED_COLUMN)) > 0;

                // The entered password is hashed with the stored salt and the same iteration
                // count, so it can be compared byte for byte with the stored hash.
                byte[] encryptedPwd = hashPassword(password, salt, HASH_ITERATIONS);
                boolean passwordMatches = Arrays.equals(encryptedPwd, pwd);

                // Verify the entered password
                if (!passwordMatches) { // Login Failed

                    // With a limit of 0, any wrong password sets the blocked flag at once and no
                    // counter is kept.
                    if (maxFailedAttempts == 0) {
                        // Set flag to block user
                        setBlocked(id, true);
                    } else {
                        // Increase failed attempt counter
                        failedAttemptCount++;

                        // Example with a limit of 3: the fourth wrong password makes the count 4.
                        // If the window began within lockoutWindowMillis the user is blocked,
                        // otherwise the count restarts at 1 with a new window start. When
                        // blocking, the count is not written.
                        if (failedAttemptCount > maxFailedAttempts) {
                            // Block the user if the failed attempt was within the lockout window
                            if (failedAttemptWindowStart != 0 && (TimeUnit.NANOSECONDS.toMillis(System.nanoTime()) - failedAttemptWindowStart) <= lockoutWindowMillis) {
                                // Set flag to block user
                                setBlocked(id, true);
                            } else {
                                // Outside the lockout window so we allow the user to make another attempt. It will not reset the blocked flag
                                // Reset both attempt count and window start.
                                updateFailedAttempts(id, 1, TimeUnit.NANOSECONDS.toMillis(System.nanoTime()));
                            }

                        } else {

                            // 0 means no window is open, as set by the constructor or
                            // saveCredentials, so the first failure stamps the start.
                            if (failedAttemptWindowStart == 0) {
                                // Beginning of lockout window so we save a timestamp of when it starts
                                failedAttemptWindowStart = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                            }

                            updateFailedAttempts(id, failedAttemptCount, failedAttemptWindowStart);
                        }
                    }
                }

                // blocked holds the value read before this attempt. A wrong password that has just
                // set the flag therefore gets the plain error with no reason, and the blocked
                // reason appears from the next attempt on. A correct password also leaves the
                // failed-attempt counters as they are.
                if (passwordMatches && !blocked) {
                    // The login was successful and the user is not blocked
                    details = new LoginStatusDetails(LoginStatus.LOGGED_IN, credentialId, false, null, false);
                    // Note: It will NOT reset the blocking flag
                    updateLastLoginDate(id, System.currentTimeMillis());
                } else if (blocked) {
                    String reason = this.context.getResources().getString(R.string.velrivio_offline_login_user_blocked);
                    details = new LoginStatusDetails(LoginStatus.LOGIN_ERROR, -1, false, reason, false);
                } else {
                    details = new LoginStatusDetails(LoginStatus.LOGIN_ERROR, -1, false, null, false);
                }
            } else {
                // An unknown username gets the same error as a wrong password, with credential id
                // -1 and no reason.
                details = new LoginStatusDetails(LoginStatus.LOGIN_ERROR, -1, false, null, false);
            }

        } finally {
            // The cursor is closed even when hashing or a storage call throws.
            if (cur != null) {
                cur.close();
            }
        }

        return details;
    }

    // NOTE: Will NOT update the last login date
    private void setBlocked(int id, boolean blocked) {
        // Now we update storage data
        ContentValues row = new ContentValues();
        row.put(ID_COLUMN, id);
        // SQLite stores the boolean as 1 or 0, which checkLogin reads back with getInt() > 0.
        row.put(BLOCKED_COLUMN, blocked);
        storage.update(TABLE_NAME, row, ID_COLUMN + "=?", new String[]{Integer.toString(id)});
    }

    // NOTE: Will NOT update the last login date or blocked status
    private void updateFailedAttempts(int id, int failedAttemptCount, long failedWindowStart) {
        // Now we update storage data
        ContentValues row = new ContentValues();
        row.put(ID_COLUMN, id);
        row.put(FAILED_ATTEMPT_COUNT_COLUMN, failedAttemptCount);
        row.put(FAILED_ATTEMPT_WINDOW_START_COLUMN, failedWindowStart);
        storage.update(TABLE_NAME, row, ID_COLUMN + "=?", new String[]{Integer.toString(id)});
    }

    // NOTE: Will NOT update the blocked state or failed attempts
    private void updateLastLoginDate(int id, long epochMilli) {
        // Now we update storage data
        ContentValues row = new ContentValues();
        row.put(LAST_LOGIN_DATE_COLUMN, epochMilli);
        storage.update(TABLE_NAME, row, ID_COLUMN + "=?", new String[]{Integer.toString(id)});
    }

    // NOTE: Will NOT update the last login date or blocked status
    private void resetFailedAttempts() {
        // A null where clause updates every row in the table.
        ContentValues tempRow = new ContentValues();
        tempRow.put(FAILED_ATTEMPT_COUNT_COLUMN, 0);
        tempRow.put(FAILED_ATTEMPT_WINDOW_START_COLUMN, 0);
        storage.update(TABLE_NAME, tempRow, null, null);
    }

    void saveCredentials(String username, String password, int credentialId) {

        // Every save draws a new salt, so saving the same password again stores a different hash.
        byte[] salt = createSalt();
        byte[] hashedPwd = hashPassword(password, salt, HASH_ITERATIONS);

        int id = -1;

        // Check if we need to update or add the credentials
        Cursor cur = null;
        try {

            // Only the id column is read, and only to choose between insert and update.
            cur = this.storage.query(false, TABLE_NAME, new String[]{ID_COLUMN}, USERNAME_COLUMN + "=?", new String[]{username}, null, null, null, null);

            if (cur.moveToFirst()) {
                id = cur.getInt(0);
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        // Saving clears the counters, the window start and the blocked flag and stamps the last
        // login time, so saving again unblocks a user.
        ContentValues row = new ContentValues();
        row.put(CREDENTIAL_ID_COLUMN, credentialId);
        row.put(PASSWORD_COLUMN, hashedPwd);
        row.put(PASSWORD_SALT_COLUMN, salt);
        row.put(FAILED_ATTEMPT_COUNT_COLUMN, 0);
        row.put(FAILED_ATTEMPT_WINDOW_START_COLUMN, 0);
        row.put(LAST_LOGIN_DATE_COLUMN, System.currentTimeMillis());
        row.put(BLOCKED_COLUMN, 0);

        // id stays -1 when no row has this username. The username is then added to the row and
        // inserted; otherwise every row with that username is overwritten in place.
        if (id == -1) {
            // new
            row.put(USERNAME_COLUMN, username);
            storage.insert(TABLE_NAME, row);
        } else {
            // update
            storage.update(TABLE_NAME, row, USERNAME_COLUMN + "=?", new String[]{username});
        }
    }

    /**
     * Keeps the rows with the newest last-login dates. It reads the N newest dates, takes the
     * smallest of them (the last row in descending order) and deletes rows older than it. Example
     * with N=2 and dates 50, 40, 40, 10: the cut-off is 40 and only 10 is deleted, so ties can
     * leave more than N rows. Zero or a negative N empties the table.
     */
    void deleteOldestLogins(int numberOfLoginsToSave) {
        if (numberOfLoginsToSave <= 0) {
            storage.delete(TABLE_NAME, null, null);
        } else {
            Cursor cur = null;
            try {

                cur = this.storage.query(false, TABLE_NAME, new String[]{LAST_LOGIN_DATE_COLUMN}, null, null, null, null, LAST_LOGIN_DATE_COLUMN + " DESC", Integer.toString(numberOfLoginsToSave));

                // moveToLast fails only on an empty result, and then nothing is deleted.
                if (cur.moveToLast()) {
                    long lastUsed = cur.getLong(0);
                    storage.delete(TABLE_NAME, LAST_LOGIN_DATE_COLUMN + " < ?", new String[]{Long.toString(lastUsed)});
                }

            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        }
    }

    int countCredentials() {
        // Stays 0 if the cursor has no row.
        int count = 0;
        Cursor cur = null;
        try {
            cur = storage.rawQuery("SELECT COUNT(*) FROM " +TABLE_NAME, null);

            if (cur.moveToFirst()) {
                count = cur.getInt(0);
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return count;
    }

    private byte[] createSalt() {

        SecureRandom r = new SecureRandom();

        // 12 random bytes per salt, stored in their own column next to the hash.
        byte[] result = new byte[12];

        r.nextBytes(result);

        return result;
    }

    /**
     * Computes SHA-1 over the salt followed by the UTF-8 bytes of the password, then hashes the
     * 20-byte digest again nrOfIterations times; with 100 iterations that makes 101 SHA-1 passes.
     * Saving and checking must use the same salt and count.
     */
    private byte[] hashPassword(String str, byte[] salt, int nrOfIterations) {

        MessageDigest sha1e = null;
        try {
            sha1e = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        byte[] digest = null;

        sha1e.reset();
        sha1e.update(salt);

        try {
            digest = sha1e.digest(str.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Hash the password X times
        for (int i = 0; i < nrOfIterations; i++) {
            sha1e.reset();
            digest = sha1e.digest(digest);
        }

        return digest;
    }
}
