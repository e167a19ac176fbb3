package se.velrivio.core.communication;

public class ResponseInfo {

    /**
     * No setters, so the values are fixed once built.
     */
    public String getPath() {
        return path;
    }
    public String getResourceId() {
        return resourceId;
    }
    public long getTransferStartPos() {
        return transferStartPos;
    }
    public long getContentLength() {
        return contentLength;
    }

    private String path;
    private String resourceId;
    private long transferStartPos;
    private long contentLength;

    /**
     * Constructor
     * @param path
     * The path to the resource.
     * @param resourceId
     * A unique identifier for the resource, used for getting range and resuming another download session, can be null.
     * @param transferStartPos
     * The start position of the transfer, will be 0 if starting a download from the beginning.
     * @param contentLength
     * The length of the resource.
     */
    public ResponseInfo(String path, String resourceId, long transferStartPos, long contentLength) {
        // Stored as given without checks: path and resourceId may be null, and positions are not
        // compared with contentLength.
        this.path = path;
        this.resourceId = resourceId;
        this.transferStartPos = transferStartPos;
        this.contentLength = contentLength;
    }

}
