package com.alvizo.docimageproc;

import android.app.Application;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import java.io.Closeable;
import java.nio.IntBuffer;

/**
 * Class for getting document image from original image. Any instance of this class must be freed via {@link #close()} method.
 */
public class DocImageProc implements Closeable {
    private Application application;
    private SurfaceTexture surfaceTexture;
    private IntBuffer textures;
    private Surface surface;
    static boolean libraryLoaded = false;
    private long eglDisplay, eglContext, eglSurface;
    private long aWindow;
    /**
     * validate() requires this to be true. The Java code here only initializes it to false.
     */
    private boolean eglOK = false;

    static {
        // A load failure is only logged, so the class still loads. Callers see the failure through
        // validate(), and methods that check it return null.
        try {
            System.loadLibrary("DocImageProc");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError ex) {
            Log.d("ImageSDK", "Cannot load native library");
        }
    }

    /**
     * Creates DocImageProc object.
     *
     * @param application Application object.
     */
    public DocImageProc(Application application) {
        this.application = application;
        // With a null application, init still creates the texture and surface but skips
        // nativeInit(), so validate() stays false.
        init();
    }

    /**
     * Check validation of library.
     *
     * @return {@code True} if library is valid, {@code false} otherwise.
     */
    public boolean validate() {
        return (libraryLoaded && eglOK && application != null);
    }

    /**
     * Library initialization call. Must be called before processing.
     */
    private void init() {

        // One texture name backs the SurfaceTexture, which backs the Surface. close() releases
        // them in the reverse order.
        textures = IntBuffer.allocate(1);
        GLES20.glGenTextures(textures.capacity(), textures);
        surfaceTexture = new SurfaceTexture(textures.get(0));
        surface = new Surface(surfaceTexture);
        // nativeInit runs only when the native library loaded and an application was given.
        if (libraryLoaded && application != null) {
            this.nativeInit();
            Log.d("ImageSDK", "Package ID for DocImageProc is " + application.getApplicationContext().getPackageName());
        }
    }

    /**
     * Library native deinitialization call. Frees resources.
     */
    @Override
    public void close() {
        // The native side is closed first, then the Surface, its SurfaceTexture, and finally the
        // texture. Those fields are nulled, so a second close() repeats only nativeClose().
        if (libraryLoaded) {
            this.nativeClose();
        }
        if (surface != null) {surface.release(); surface = null;}
        if (surfaceTexture != null) {surfaceTexture.release(); surfaceTexture = null;}
        if (textures != null) {GLES20.glDeleteTextures(textures.capacity(), textures); textures = null;}
    }

    /**
     * Retrieving image size processing capability of library.
     *
     * @param imgsize Source image size.
     * @return Supported size
     */
    public Point supportImageSize(Point imgsize) {
        // Returns null when not valid. A null imgsize throws NullPointerException.
        if (validate() == false) {
            return null;
        }
        return nativeSupportImageSize((int)imgsize.x, (int)imgsize.y);
    }

    /**
     * Correct document image.
     *
     * @param sourceBitmap Pointer to Metaimage object.
     * @param corners Object of {@link Corners} class. Detected corners of edges
     *                of document or another angular rectangular object.
     * @return Metaimage object containing corrected image of document
     */
    public Metaimage correctDocument(Metaimage sourceBitmap, Corners corners) {
        if (validate() == false) {
            return null;
        }
        // Flattens the corners as x,y pairs in Corners index order: {ulx, uly, urx, ury, blx, bly,
        // brx, bry}. For example, points[1] = (100, 20) gives c[2] = 100 and c[3] = 20.
        int[] c = new int[8];
        for (int i = 0; i < 8; i++) {
            if (i % 2 == 0){
                c[i] = (int)corners.points[i / 2].x;
            }
            else{
                c[i] = (int)corners.points[i / 2].y;
            }
        }
        return nativeCorrectDocument(sourceBitmap, c);
    }

    /**
     * Detects corners of document in the image.
     *
     * @param sourceBitmap Pointer to JAVA Metaimage object.
     * @param needPreview  Return preview or not.
     * @param docCorners   Corners of document.
     * @return {@code true} if detect corners maybe success, in that case {@code docCorners} contains detected corners
     */
    public boolean detectDocumentCorners(Metaimage sourceBitmap, boolean needPreview, PxDocCorners docCorners) {
        if (validate() == false) {
            return false;
        }
        return nativeDetectDocumentCorners(sourceBitmap, needPreview, docCorners);
    }

    /**
     * Generates image copy without rotation according to metadata.
     * <p>
     * Rotation angle is defined by {@link Metaimage#getOrientation() Metaimage interface}.
     * Generated image will be in IO_Up state.
     *
     * @param sourceBitmap Pointer to Metaimage object.
     * @return Metaimage object containing copy of the image without metarotation.
     */
    public Metaimage imageWithoutRotation(Metaimage sourceBitmap) {
        if (validate() == false) {
            return null;
        }
        return nativeImageWithoutRotation(sourceBitmap);
    }

    /**
     * Generates image copy in original state.
     *
     * @param sourceBitmap Pointer to Metaimage object.
     * @return Metaimage object containing copy of the original image
     */
    public Metaimage imageOriginal(Metaimage sourceBitmap) {
        if (validate() == false) {
            return null;
        }
        return nativeImageOriginal(sourceBitmap);
    }

    /**
     * Binarize document image as Black&White image.
     *
     * @param sourceBitmap Pointer to Metaimage object.
     * @return Metaimage object containing binarized Black&White image.
     */
    public Metaimage imageBWBinarization(Metaimage sourceBitmap) {
        if (validate() == false) {
            return null;
        }
        return nativeImageBWBinarization(sourceBitmap);
    }

    /**
     * Binarize document image as Grayscale image.
     *
     * @param sourceBitmap Pointer to Metaimage object.
     * @return Metaimage object containing binarized grayscale image.
     */
    public Metaimage imageGrayBinarization(Metaimage sourceBitmap) {
        if (validate() == false) {
            return null;
        }
        return nativeImageGrayBinarization(sourceBitmap);
    }

    /**
     * Color document quality improvement.
     *
     * @param sourceBitmap Pointer to Metaimage object.
     * @return Metaimage object containing improved color image.
     */
    public Metaimage imageColorBinarization(Metaimage sourceBitmap) {
        if (validate() == false) {
            return null;
        }
        return nativeImageColorBinarization(sourceBitmap);
    }
    /**
     * Corrects document
     *
     * @param src Source image
     * @param corners Corners
     * @return Corrected image
     */
    private native Metaimage nativeCorrectDocument(Metaimage src, int[] corners);
    /**
     * Detects document corners in the image.
     *
     * @param src  source image
     * @param mode whether a preview is needed
     * @param pts  Object for storing detected corners.
     * @return true - Success detected; false - Fail detected.
     */
    private native boolean nativeDetectDocumentCorners(Metaimage src, boolean mode, PxDocCorners pts);

    private native Metaimage nativeImageWithoutRotation(Metaimage src);

    private native Metaimage nativeImageOriginal(Metaimage src);

    private native Metaimage nativeImageBWBinarization(Metaimage src);

    private native Metaimage nativeImageGrayBinarization(Metaimage src);

    private native Metaimage nativeImageColorBinarization(Metaimage src);

    private native Point nativeSupportImageSize(int srcwidth, int srcheight);
    // Native
    private native void nativeInit();
    native void nativeClose();

}
