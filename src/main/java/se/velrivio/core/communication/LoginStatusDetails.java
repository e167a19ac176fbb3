/*
 * Snapshot of one login event handed to login status listeners: the status, credential id,
 * authorization text, and the background and online flags; nothing changes it after construction.
 */
package se.velrivio.core.communication;

public class LoginStatusDetails {

    private LoginStatus status;
    private int credentialId;
    private String authorizationInformation;
    private boolean background;
    private boolean online;

    /**
     * Every argument is stored as given except the authorization text.
     */
    public LoginStatusDetails(LoginStatus status, int credentialId, boolean background, String authorizationInformation, boolean online) {
        this.status = status;
        this.credentialId = credentialId;
        this.background = background;

        // A null authorization string is stored as empty, so getAuthorizationInformation never
        // returns null and callers need no null check.
        if (authorizationInformation == null) {
            authorizationInformation = "";
        }

        this.authorizationInformation = authorizationInformation;
        this.online = online;
    }

    public int getCredentialId() {
        return credentialId;
    }

    public LoginStatus getStatus() {
        return status;
    }

    public String getAuthorizationInformation() {
        return authorizationInformation;
    }

    public boolean isBackground() {
        return background;
    }

    public boolean isOnline() {
        return online;
    }
}
