package dk.albedex.mwl.order.ppod;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.IOException;

public class PreviewImageScaler {

    /**
     * Returns a rotated and scaled bitmap from the original bitmap.
     *
     * @param source      the original bitmap to scale
     * @param boundWidth  the preview box width
     * @param boundHeight the preview box height
     * @param rotation    the degrees to rotate the image
     * @return the rotated and scaled bitmap
     */
    public Bitmap createDisplayBitmap(Bitmap source, int boundWidth, int boundHeight, float rotation) throws IOException {
        // Compute the dimensions of the rotated image
        double radians = rotation * Math.PI / 180.0;
        double cos = Math.abs(Math.cos(radians));
        double sin = Math.abs(Math.sin(radians));

        int originalWidth = source.getWidth();
        int originalHeight = source.getHeight();

        // This is the dimension of the bounding box after it has been rotated
        int rotatedWidth1 = (int) (boundWidth * cos + boundHeight * sin);
        int rotatedHeight1 = (int) (boundWidth * sin + boundHeight * cos);

        // The target width and height should fulfill two things
        // 1) It should fit within the rotated bounding box
        // 2) It should preserve the original aspect ratio
        int targetWidth;
        int targetHeight;
        // Compares aspect ratios by cross-multiplying instead of dividing. For a 1000x500 source
        // and a 300x400 box, 400000 > 150000, so the width is bound: 300x150.
        if (originalWidth * rotatedHeight1 > originalHeight * rotatedWidth1) {
            targetWidth = rotatedWidth1;
            // Integer division truncates, so the result can be up to one pixel short.
            targetHeight = originalHeight * targetWidth / originalWidth;
        } else {
            targetHeight = rotatedHeight1;
            targetWidth = originalWidth * targetHeight / originalHeight;
        }

        // Compute the scaling of the original bitmap required to fill
        // the target dimensions
        float scale1 = (float) targetWidth / (float) originalWidth;

        Matrix transform = new Matrix();
        transform.postScale(scale1, (float) targetHeight / (float) originalHeight);
        // Matrix post-operations apply in call order, so the image is scaled first and then
        // rotated.
        transform.postRotate(rotation);

        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), transform, true);
    }
}
