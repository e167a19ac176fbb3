/*
 * Loads an image from a content URI, scales it to a size the document-image SDK accepts, and runs
 * one processing routine on it, returning the bitmap or null. processImageUri decodes the stream
 * and calls createScaledBitmap, then checks the bitmap's config. cropStuff then opens a
 * DocImageProc, dispatches on the routine fixed at construction through cropBitmapWithRoutine, and
 * closes the SDK. The smart-crop routines detect the document corners, then correct or straighten
 * the page and binarize it. They also draw the corner outline when the SDK reports it is not in
 * smart-crop mode. Each call opens two SDK instances, one for scaling and one for processing.
 */
package dk.albedex.mwl.order.ppod;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;

import com.alvizo.docimageproc.Corners;
import com.alvizo.docimageproc.DocImageProc;
import com.alvizo.docimageproc.Metaimage;
import com.alvizo.docimageproc.PxDocCorners;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class ImageProcessor implements IImageProcessor {

    /**
     * Fixed for this processor's lifetime; it selects the branch both in cropBitmapWithRoutine and
     * inside smartCrop.
     */
    private final IImageProcessor.ProcessingRoutine routine;
    private final Application application;

    public ImageProcessor(Application application, ProcessingRoutine routine) {
        this.application = application;
        this.routine = routine;
    }

    @Override
    public Bitmap processImageUri(Uri fileUri, UUID guid) throws IOException {
        if(fileUri == null) {
            throw new NullPointerException("sourceUri");
        }
        Bitmap bitmap;
        InputStream imageInputStream = null;
        try {
            // load image, scaled down to a size the SDK supports
            imageInputStream = application.getContentResolver().openInputStream(fileUri);
            // decodeStream gives null for data it cannot decode, and createScaledBitmap passes
            // null through, so such a file ends as "Invalid bitmap config".
            bitmap = createScaledBitmap(BitmapFactory.decodeStream(imageInputStream));

            // check that bitmap is valid
            if (bitmap == null || bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                throw new IllegalStateException("Invalid bitmap config");
            }

            // Strong-shadow handling is never turned on from here.
            bitmap = cropStuff(bitmap, false);
            return bitmap;
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(String.format("Image at Uri \"%s\" not found", fileUri), e);
        } finally {
            // The stream is closed whether decoding and processing succeed or throw.
            if (imageInputStream != null) {
                imageInputStream.close();
            }
        }
    }

    /**
     * Opens one SDK instance per call and closes it in finally even if processing throws; the
     * result is null whenever the routine yields nothing.
     */
    private Bitmap cropStuff(Bitmap bitmap, boolean strongShadows) {
        Bitmap result = null;

        PxDocCorners docCorners = new PxDocCorners();
        Metaimage image;

        image = new Metaimage(bitmap);
        image.setStrongShadows(strongShadows);
        DocImageProc sdk = null;
        try {
            sdk = new DocImageProc(application);

            result = cropBitmapWithRoutine(sdk, routine, image, docCorners);
        } finally {
            if (sdk != null)
                sdk.close();
        }

        return result;
    }

    /**
     * All three SmartCrop values share smartCrop, which reads the routine field, not this
     * parameter, to pick the binarization; cropStuff passes that same field, so both agree.
     */
    private Bitmap cropBitmapWithRoutine(DocImageProc sdk, ProcessingRoutine routine, Metaimage image, PxDocCorners docCorners) {
        Bitmap result = null;
        switch (routine) {
            case ImageOriginalImage:
                result = getBitmapOrNull(sdk.imageOriginal(image));
                break;
            case ImageDetectDocCorners:
                result = getBitmapOrNull(detectCorners(sdk, image, docCorners));
                break;
            case ImageCorrectDocument:
                // Correction runs only when corners are found; otherwise the result is null.
                result = getBitmapOrNull(sdk.detectDocumentCorners(image, false, docCorners) ?
                        sdk.correctDocument(image, docCorners.createCorners()) : null);
                break;
            case ImageBWBinarization:
                result = getBitmapOrNull(sdk.imageBWBinarization(image));
                break;
            case ImageGrayBinarization:
                result = getBitmapOrNull(sdk.imageGrayBinarization(image));
                break;
            case ImageColorBinarization:
                result = getBitmapOrNull(sdk.imageColorBinarization(image));
                break;
            case SmartCropBWBinarization:
            case SmartCropGrayBinarization:
            case SmartCropColorBinarization:
                result = getBitmapOrNull(smartCrop(sdk, image, docCorners));
                break;
        }
        return result;
    }

    private Bitmap getBitmapOrNull(Metaimage metaimage) {
        return metaimage == null ? null : metaimage.getBitmap();
    }

    /**
     * Returns a copy with the detected outline drawn, or null when no corners are found.
     */
    private Metaimage detectCorners(DocImageProc sdk, Metaimage image, PxDocCorners docCorners) {
        return sdk.detectDocumentCorners(image, false, docCorners) ?
                drawDocumentCorners(image, docCorners) : null;
    }

    /**
     * Returns null when no corners are found or the correct or straighten step yields nothing. In
     * smart-crop mode the page is corrected with the detected corners; otherwise it is only
     * straightened, and the outline is drawn on the binarized result.
     */
    private Metaimage smartCrop(DocImageProc sdk, Metaimage image, PxDocCorners docCorners) {
        Metaimage result = null;
        if (sdk.detectDocumentCorners(image, false, docCorners)) {
            Corners corners = docCorners.createCorners();

            Metaimage croppedImage = docCorners.isSmartCropMode ?
                    sdk.correctDocument(image, corners) : sdk.imageWithoutRotation(image);

            if (croppedImage != null) {
                switch (routine) {
                    case SmartCropBWBinarization:
                        result = sdk.imageBWBinarization(croppedImage);
                        break;
                    case SmartCropGrayBinarization:
                        result = sdk.imageGrayBinarization(croppedImage);
                        break;
                    case SmartCropColorBinarization:
                        result = sdk.imageColorBinarization(croppedImage);
                        break;
                }
            }

            // A null binarization result stays null here, because drawDocumentCorners returns null
            // for null input.
            if (!docCorners.isSmartCropMode) {
                result = drawDocumentCorners(result, docCorners);
            }

        }
        return result;
    }

    /**
     * Asks the SDK for a supported size and rescales only when it differs from the original. For
     * example, if the SDK maps 4000 x 3000 to 2000 x 1500, a filtered copy of that size is
     * returned; otherwise the same bitmap comes back. Any exception yields null, which
     * processImageUri reports as an invalid bitmap.
     */
    private Bitmap createScaledBitmap(final Bitmap bitmap) {

        if (bitmap == null)
            return null;

        DocImageProc sdk = new DocImageProc(application);
        try {
            final Point from = new Point(bitmap.getWidth(), bitmap.getHeight());
            final Point to = sdk.supportImageSize(from);

            if (!from.equals(to)) {
                // Scale bitmap if necessary
                Log.d("ImageSDK", String.format("Image (%d x %d) too large, scale to (%d x %d)", from.x, from.y, to.x, to.y));
                return Bitmap.createScaledBitmap(bitmap, to.x, to.y, true);
            }
        } catch (Exception e) {
            return null;
        } finally {
            sdk.close();
        }
        return bitmap;
    }


    /**
     * Draws onto a new ARGB_8888 bitmap rotated to the image's orientation, leaving the input
     * bitmap as it was. Null input gives null; null corners return the input unchanged.
     */
    private Metaimage drawDocumentCorners(final Metaimage input, final PxDocCorners corners) {
        if (input == null)
            return null;
        if (corners == null)
            return input;

        Matrix m = new Matrix();

        // Any other orientation leaves the matrix unrotated.
        switch (input.getOrientation()) {
            case IO_Right:
                m.postRotate(90);
                break;
            case IO_Left:
                m.postRotate(270);
                break;
            case IO_Down:
                m.postRotate(180);
                break;
        }

        RectF bounds = new RectF(0, 0, input.getBitmap().getWidth(), input.getBitmap().getHeight());
        // Rotation moves the bounds off the origin, so the matrix is shifted back by their
        // top-left corner. Example: a 400 x 300 image turned 90 degrees maps to x from -300 to 0
        // and y from 0 to 400; shifting by +300 gives a 300 x 400 canvas starting at the origin.
        m.mapRect(bounds);
        m.postTranslate(-bounds.left, -bounds.top);

        Metaimage result = new Metaimage(Bitmap.createBitmap(Math.round(bounds.width()),
                Math.round(bounds.height()), Bitmap.Config.ARGB_8888));

        Canvas canvas = new Canvas(result.getBitmap());
        canvas.drawBitmap(input.getBitmap(), m, null);

        final Paint paintCorners = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintCorners.setColor(Color.RED);
        paintCorners.setStyle(Paint.Style.FILL);
        // A black shadow with blur radius 10, offset 10 pixels right and down, sits under each red
        // line.
        paintCorners.setShadowLayer(10.0f, 10.0f, 10.0f, Color.BLACK);

        // One percent of the input width, using integer division, so inputs under 100 pixels wide
        // get width 0, which Paint draws as a hairline.
        int lineWidth = input.getBitmap().getWidth() / 100;
        paintCorners.setStrokeWidth(lineWidth);

        // The corner points are used as given, without the rotation matrix; the four lines close
        // the outline UL, UR, BR, BL.
        canvas.drawLine(corners.ptUL.x, corners.ptUL.y, corners.ptUR.x, corners.ptUR.y, paintCorners);
        canvas.drawLine(corners.ptUR.x, corners.ptUR.y, corners.ptBR.x, corners.ptBR.y, paintCorners);
        canvas.drawLine(corners.ptBR.x, corners.ptBR.y, corners.ptBL.x, corners.ptBL.y, paintCorners);
        canvas.drawLine(corners.ptBL.x, corners.ptBL.y, corners.ptUL.x, corners.ptUL.y, paintCorners);

        Log.d("ImageSDK", String.format("Document corners: UL(%d %d), UR(%d %d), BL(%d %d), BR(%d %d)",
                corners.ptUL.x, corners.ptUL.y, corners.ptUR.x, corners.ptUR.y,
                corners.ptBL.x, corners.ptBL.y, corners.ptBR.x, corners.ptBR.y));

        return result;
    }
}
