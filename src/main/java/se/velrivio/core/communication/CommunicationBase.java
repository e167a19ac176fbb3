package se.velrivio.core.communication;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.ExecutionException;

import se.velrivio.core.CoreBase;

/**
 * Base class for VelriVio NET Communication
 * 
 */
public abstract class CommunicationBase extends CoreBase {

    /**
     * Listener interface for login status updates
     */
    public interface OnLoginStatusListener {
        /**
         * @param loginStatusDetails
         *            The current login status as {@link LoginStatusDetails}
         */
        void onLoginStatus(LoginStatusDetails loginStatusDetails);
    }

    /**
     * Listener interface for connection status updates
     */
    public interface OnConnectionStatusListener {
        /**
         * @param connectionStatus
         *            The new {@link ConnectionStatus}
         */
        void onConnectionStatus(ConnectionStatus connectionStatus);
    }

    /**
     *  Listener interface for message receive events
     *
     */
    public interface OnReceiveListener<T extends EntityBase> {
        /**
         * @param message
         * The received message
         */
        void receive(T message);
    }

    /**
     * getResumeStartPos is asked where to continue for a path and a possibly null resourceId; per
     * ResponseInfo, a start position of 0 means the transfer begins from the start.
     */
    public interface OnDownloadListener {
        /**
         * @param resourceId
         *            A unique identifier for the resource, used for getting range and resuming another download session, can be null.
         */
        long getResumeStartPos(String path, String resourceId);

        /**
         * Will be called continuously through the duration of the download
         * session. It is also responsible for closing the stream.
         * @param responseStream
         *            The response stream, its responsibility of the implementer to close this stream, so it can be reused.
         * @param responseInfo
         * Information about the current transfer.
         */
        void receive(InputStream responseStream, ResponseInfo responseInfo) throws IOException;
    }

    /**
     * Used for both downloads and uploads; instances are registered per identifier through the add
     * status listener methods below.
     */
    public interface OnTransferStatusListener {

        /**
         * Called when download or upload progresses, also for a restarted or
         * a resumed transfer the count will be relative to the total length of
         * the downloaded file.
         * @param count Number of bytes transferred.
         * @param transferInfo Information about the current transfer.
         * 
         */
        void onProgress(long count, TransferInfo transferInfo);

        /**
         * Called when the transfer has finished with a completed status, otherwise
         * the transfer will be restarted or resumed depending on {@link OnDownloadListener#getResumeStartPos(String, String)}.<br>
         * Will be called even if the file already exists locally or the download fails due to an exception.<br>
         * To differ between the different outcomes the TransferStatus parameter
         * is used.
         * @param status
         * The TransferStatus containing information about if and how the transfer succeeded.
         * @param transferInfo
         * Information about the current download.
         */
        void onStatusChanged(TransferStatus status, TransferInfo transferInfo);

    }

    /**
     * Subclasses may override this limit; 819200 is 800 * 1024. send declares
     * MaxMessageSizeException for messages larger than the allowed size.
     */
    public int getMaxMessageSize() {
        return 819200;
    }

    public abstract void addOnLoginStatusListener(OnLoginStatusListener listener);

    public abstract void removeOnLoginStatusListener(OnLoginStatusListener listener);

    public abstract void addOnConnectionStatusListener(OnConnectionStatusListener listener);

    public abstract void removeOnConnectionStatusListener(OnConnectionStatusListener listener);

    public abstract void connect();

    public abstract void disconnect();

    public abstract EntitySerializer getSerializer();

    public abstract String getSessionGuid();

    public abstract int getCredentialId();

    public abstract ConnectionStatus getConnectionStatus();

    /**
     * authenticationInformation comes before username; both are Strings, so swapped arguments
     * still compile.
     */
    public abstract void login(String authenticationInformation, String username);

    public abstract void logout();

    /**
     * Listen to received events
     * 
     * @param collectionType
     * The type of the received messages
     * @param onReceiveListener
     * The event handler
     */
    public abstract <T extends EntityBase> void addOnReceiveListener(TypeReference<T> collectionType,
                                                                     OnReceiveListener<T> onReceiveListener);

    /**
     * Listen to received events
     * 
     * @param path
     * The path to listen to data on (For example Journey/36b66f3b-80b5-3375-9687-7ffcc359d8d8)
     * @param collectionType
     * The type to deserialize received data to.
     * @param onReceiveListener
     * The event handler
     */
    public abstract <T extends EntityBase> void addOnReceiveListener(String path,
                                                                     TypeReference<T> collectionType,
                                                                     OnReceiveListener<T> onReceiveListener);

    /**
     * Stop listening to received events
     * 
     * @param collectionType
     * The type of the received messages
     * @param onReceiveListener
     * The event handler
     */
    public abstract <T extends EntityBase> void removeOnReceiveListener(TypeReference<T> collectionType,
                                                                        OnReceiveListener<T> onReceiveListener);

    /**
     * Stop listening to received events
     * 
     * @param path
     * The path to stop listen to data on (For example Journey/36b66f3b-80b5-3375-9687-7ffcc359d8d8)
     * @param onReceiveListener
     * The event handler
     */
    public abstract <T extends EntityBase> void removeOnReceiveListener(String path,
                                                                        OnReceiveListener<T> onReceiveListener);

    public abstract boolean isLoggedIn();

    public abstract boolean isConnected();

    /**
     * Priority and persistence come from args here, not from a SendPriority as in the deprecated
     * overload below.
     */
    public abstract void send(EntityBase message, RequestArgs args)
            throws NotLoggedInException,
            MaxMessageSizeException;

    /**
     * In DataMessageBase, SYS and IF_POSSIBLE map to CONNECTION_SESSION persistence and the other
     * values to UNTIL_DELIVERED.
     */
    @Deprecated
    public abstract void send(EntityBase message, RequestArgs args, SendPriority sendPriority)
        throws NotLoggedInException,
               MaxMessageSizeException;

    /**
     * A query carries no entity, so only NotLoggedInException is declared and not the size limit.
     */
    public abstract void query(RequestArgs args) throws NotLoggedInException;

    @Deprecated
    public abstract void query(RequestArgs args, SendPriority sendPriority) throws NotLoggedInException;

    /**
     * Listeners are keyed by a caller-chosen identifier, and removal needs only that identifier.
     */
    public abstract void addOnDownloadListener(String identifier,
                                               OnDownloadListener onDownloadListener);

    public abstract void addOnDownloadStatusListener(String identifier,
                                                     OnTransferStatusListener stateChangedListener);


    public abstract void removeOnDownloadListener(String identifier);

    public abstract void removeOnDownloadStatusListener(String identifier);

    public abstract void addOnUploadStatusListener(String identifier,
                                                   OnTransferStatusListener stateChangedListener);

    public abstract void removeOnUploadStatusListener(String identifier);

    /**
     * download takes no identifier but upload does; both declare ExecutionException and
     * InterruptedException, so callers must handle interruption.
     */
    public abstract void download(TransferRequestArgs transfer)
        throws NotLoggedInException,
               ExecutionException,
               InterruptedException;

    public abstract void upload(String identifier, TransferRequestArgs transfer)
        throws NotLoggedInException,
               ExecutionException,
               InterruptedException;

    public abstract void setServerURI(URI serverUri);

    public abstract URI getServerURI();

    public abstract CommunicationInformation getCommunicationInformation();

    public abstract String getClientId();

}
