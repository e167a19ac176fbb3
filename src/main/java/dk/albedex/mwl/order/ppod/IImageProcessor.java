/*
 * Contract for turning an image URI into a processed bitmap, plus the routines an implementation
 * can be set to run.
 */
package dk.albedex.mwl.order.ppod;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.IOException;
import java.util.UUID;

public interface IImageProcessor {
    Bitmap processImageUri(Uri fileUri, UUID guid) throws IOException;

    public enum ProcessError {
        PE_NOERROR,                //No processing error
        PE_OUTOFMEMORY,            //Out of memory error
        PE_PROCESSING,            //Processing error
        PE_NODOCCORNERS            //Document corners not detected
    }

    /**
     * ImageProcessor handles every value except ImageNoProcessing, which has no case in its switch
     * and so yields null.
     */
    enum ProcessingRoutine {
        ImageNoProcessing,
        ImageOriginalImage,
        ImageDetectDocCorners,
        ImageCorrectDocument,
        ImageBWBinarization,
        ImageGrayBinarization,
        ImageColorBinarization,
        SmartCropBWBinarization,
        SmartCropGrayBinarization,
        SmartCropColorBinarization
    }
}
