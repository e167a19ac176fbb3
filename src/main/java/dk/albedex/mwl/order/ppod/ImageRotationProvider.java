package dk.albedex.mwl.order.ppod;

import android.net.Uri;

import com.alvizo.docimageproc.Metaimage;

/**
 * Tells how far a captured photo must be turned clockwise to stand upright: 0, 90, 180 or 270
 * degrees, from the EXIF orientation of the file behind a file Uri.
 */
public class ImageRotationProvider {

    public int getRotation(Uri fileUri) {
        return (int) new Metaimage(null, fileUri.getPath()).getOrientationAngle();
    }
}
