/*
 * Queues stored cropped images for upload on a named channel and deletes each local file when the
 * channel reports a status change for it. initialize registers the status listener and must run
 * before deletions can happen; dispose removes it. Files are found by UUID in the same
 * "CroppedImages" storage the capture service writes to.
 */
package dk.albedex.mwl.order.ppod;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import se.calvedor.mwl.util.Log;
import se.velrivio.core.ModuleBase;
import se.velrivio.core.communication.CommunicationBase;
import se.velrivio.core.communication.Persistence;
import se.velrivio.core.communication.QueuePriority;
import se.velrivio.core.communication.TransferInfo;
import se.velrivio.core.communication.TransferRequestArgs;
import se.velrivio.core.communication.TransferStatus;

public class CameraCaptureUploader extends ModuleBase {
    private ImageStorage imageStorage;
    /**
     * Used both as the upload target and as the key for registering and removing the status
     * listener.
     */
    private static final String STREAM_PATH = "PicturePodChannel";
    private final CommunicationBase communication;

    /**
     * Progress reports are ignored; only status changes act.
     */
    CommunicationBase.OnTransferStatusListener uploadStatusListener = new CommunicationBase.OnTransferStatusListener() {
        @Override
        public void onProgress(long sent, TransferInfo transfer) {

        }

        // The file is deleted on every status change, not only on delivery. The resource id is
        // the file's UUID followed by ".jpg" (see upload), which finds the path.
        @Override
        public void onStatusChanged(TransferStatus status, TransferInfo transferInfo) {
            try {
                // A resource id that is not a UUID plus ".jpg" makes fromString throw
                // IllegalArgumentException, which this catch does not handle.
                File file = new File(imageStorage.getFilePathFromId(UUID.fromString(transferInfo.getResourceId().replace(".jpg", ""))));
                file.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    @Inject
    public CameraCaptureUploader(CommunicationBase communication) {
        this.communication = communication;
        imageStorage = new ImageStorage("CroppedImages");
    }

    /**
     * Each id is queued on its own; a failure for one is logged and the rest are still queued.
     */
    public void uploadFiles(List<UUID> fileList) {
        for (UUID connection : fileList) {
            upload(connection);
        }
    }

    private void upload(UUID fileName) {
        // onStatusChanged strips this ".jpg" suffix to recover the UUID and find the file again.
        String resName = fileName.toString() + ".jpg";
        TransferRequestArgs transfer = new TransferRequestArgs(STREAM_PATH, resName, QueuePriority.HIGH, Persistence.UNTIL_DELIVERED);

        try {
            // Only queueing happens inside this try; the delivery outcome arrives later through
            // uploadStatusListener.
            communication.upload(this.imageStorage.getFilePathFromId(fileName), transfer);
        } catch (Exception ex) {
            Log.error("Failed to upload image: " + resName + " Exception: " + ex.getMessage());
        }
    }

    @Override
    public void initialize() throws Exception {
        communication.addOnUploadStatusListener(STREAM_PATH, uploadStatusListener);
        setInitialized(true);
    }

    @Override
    public void dispose() {
        communication.removeOnUploadStatusListener(STREAM_PATH);
    }
}
