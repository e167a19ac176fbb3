/*
 * Arguments for SynchronizedStorageBase.update: the originator type is copied into the resulting
 * UPDATED change event, and the credential id travels along to the storage's onUpdate. The
 * one-argument constructor leaves credentialId at 0.
 */
package se.velrivio.synchronization;

public class UpdateArgs {
    private String originatorType;
    private int credentialId;

    public UpdateArgs(String originatorType) {
        this.originatorType = originatorType;
    }

    public UpdateArgs(String originatorType, int credentialId) {
        this.originatorType = originatorType;
        this.credentialId = credentialId;
    }

    public String getOriginatorType() {
        return originatorType;
    }

    public void setOriginatorType(String originatorType) {
        this.originatorType = originatorType;
    }

    public int getCredentialId() {
        return credentialId;
    }

    public void setCredentialId(int credentialId) {
        this.credentialId = credentialId;
    }
}
