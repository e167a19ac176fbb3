/*
 * Options for a create call: the name of the originator type and a credential id, both settable
 * after construction.
 */
package se.velrivio.synchronization;

public class CreateArgs
{
	private String originatorType;
	private int credentialId;
    
    /**
     * Leaves credentialId at the int default of 0, so callers cannot tell it apart from an
     * explicit 0.
     */
    public CreateArgs(String originatorType)
    {
        this.originatorType = originatorType;
    }
    
    public CreateArgs(String originatorType, int credentialId)
    {
        this.originatorType = originatorType;
        this.credentialId = credentialId;
    }
	
    public String getOriginatorType()
    {
        return originatorType;
    }
	
    public void setOriginatorType(String originatorType)
    {
        this.originatorType = originatorType;
    }
	
    public int getCredentialId()
    {
        return credentialId;
    }
	
    public void setCredentialId(int credentialId)
    {
        this.credentialId = credentialId;
    }
}
