package se.velrivio.core.communication;

/**
 * Contains information about upload and download. The resource identifier can be set here or later
 *
 */
public class TransferRequestArgs extends RequestArgs {

    private String resourceId;

    /**
     * The superclass null-checks path, priority and persistence. resourceId may be null and can be
     * set later.
     */
    public TransferRequestArgs(String path, String resourceId, QueuePriority queuePriority, Persistence persistence) {
        super(path, queuePriority, persistence);
        this.resourceId = resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceId() {
        return resourceId;
    }

}
