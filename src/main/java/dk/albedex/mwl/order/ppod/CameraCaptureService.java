/*
 * Background worker that turns one captured photo into a processed full image and a smaller
 * preview, both stored under the photo's UUID. Each intent carries the id, the photo URI and the
 * preview size. onHandleIntent reads the rotation, runs the smart-crop colour routine and saves
 * the result. It then builds and saves a rotated preview, and posts the id to the mediator on the
 * main thread so registered listeners can pick the images up. Intents are handled one after
 * another on the IntentService worker thread.
 */
package dk.albedex.mwl.order.ppod;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import java.util.UUID;

import javax.inject.Inject;

import se.velrivio.core.Injector;

public class CameraCaptureService extends IntentService {
    /**
     * Intent extra keys; if any of the four is missing, onHandleIntent throws
     * IllegalStateException.
     */
    public static final String EXTRA_FILE_ID = "fileId";
    public static final String EXTRA_FILE_URI = "fileUri";
    public static final String EXTRA_PREVIEW_WIDTH = "previewWidth";
    public static final String EXTRA_PREVIEW_HEIGHT = "previewHeight";
    private ImageProcessor imageProcessor;
    private ImageStorage imageStorage;
    private ImageStorage previewImageStorage;
    private Handler mainHandler;
    private ImageRotationProvider imageRotationProvider;

    @Inject
    ICameraCroppedMediator cameraCroppedMediator;
    private PreviewImageScaler previewImageScaler;

    public CameraCaptureService() {
        super("CameraCaptureService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound to the main looper so mediator listeners are called on the main thread rather than
        // the worker thread.
        mainHandler = new Handler(getMainLooper());
        // The application object must implement Injector; injection fills cameraCroppedMediator
        // before any intent is handled.
        try {
            ((Injector) getApplication()).inject(this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        imageProcessor = new ImageProcessor(getApplication(), IImageProcessor.ProcessingRoutine.SmartCropColorBinarization);
        // The same storage name CameraCaptureUploader reads from, so uploads find the cropped
        // files written here.
        imageStorage = new ImageStorage("CroppedImages");
        previewImageScaler = new PreviewImageScaler();
        previewImageStorage = new ImageStorage("PreviewImages");
        imageRotationProvider = new ImageRotationProvider();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String id = intent.getStringExtra(EXTRA_FILE_ID);
        if(id == null) {
            throw new IllegalStateException("extra id is not set");
        }

        final Uri fileUri = intent.getParcelableExtra(EXTRA_FILE_URI);
        if(fileUri == null) {
            throw new IllegalStateException("extra file uri is not set");
        }

        // -1 marks a missing width or height, so -1 itself cannot be passed as a preview size.
        int width = intent.getIntExtra(EXTRA_PREVIEW_WIDTH, -1);
        if(width == -1)
            throw new IllegalStateException("extra width is not set");

        int height = intent.getIntExtra(EXTRA_PREVIEW_HEIGHT, -1);
        if(height == -1)
            throw new IllegalStateException("extra height is not set");

        // id must be a UUID string; otherwise fromString throws IllegalArgumentException outside
        // the try below.
        final UUID fileId = UUID.fromString(id);
        try {
            // Rotation is read from the original file and applied only to the preview; the full
            // image is saved without it.
            int rotationInDegrees = imageRotationProvider.getRotation(fileUri);
            Bitmap bitmap = imageProcessor.processImageUri(fileUri, fileId);
            imageStorage.saveImageToDisk(fileId, bitmap, 50);

            Bitmap previewBitmap = previewImageScaler.createDisplayBitmap(bitmap, width, height, rotationInDegrees);
            previewImageStorage.saveImageToDisk(fileId, previewBitmap, 50);
            // Posted only after both files are saved, so listeners can load either image by id.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    cameraCroppedMediator.
                            notifyListeners(fileId);
                }
            });
        } catch (final Exception e) {
            // Any failure in reading, processing or saving shows the exception message as a long
            // toast, and listeners are not notified for this id.
            Toast.makeText(
                    CameraCaptureService.this,
                    String.format("CameraCaptureService.onHandleIntent(Intent): %s", e.getMessage()),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        imageProcessor = null;
    }
}
