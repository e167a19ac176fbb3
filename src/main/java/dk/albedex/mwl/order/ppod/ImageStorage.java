package dk.albedex.mwl.order.ppod;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Stores JPEG files named by UUID in one folder under the external storage root; each instance
 * uses the folder name it was given.
 */
public class ImageStorage {
    public static final String FOLDER_NAME_CROPPED = "CroppedImages";
    public static final String FOLDER_NAME_PREVIEW = "PreviewImages";

    private final String folderName;

    public ImageStorage(String folderName) {
        this.folderName = folderName;
    }

    /**
     * Get the image from disk and return it as a Bitmap object.
     * @param fileId
     *          the id of the image.
     */
    public Bitmap getBitmap(UUID fileId) throws IOException {
        if (fileId == null){
            throw new NullPointerException("fileId");
        }

        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, so
        // callers get null rather than an exception.
        return BitmapFactory.decodeFile(getFilePathFromId(fileId));
    }

    /**
     * Write the image to disk.
     * @param fileId The id of the image.
     * @param quality The jpeg quality measure from 0 to 100. 0 meaning compress for
     *                small size, 100 meaning compress for max quality.
     */
    public void saveImageToDisk(UUID fileId, Bitmap bitmap, int quality) throws IOException {
        if (fileId == null){
            throw new NullPointerException("fileId");
        }
        if (bitmap == null){
            throw new NullPointerException("bitmap");
        }

        // FileOutputStream truncates an existing file, so saving under an id already used replaces
        // that image.
        File file = new File(getFilePathFromId(fileId));
        writeImageFile(file, bitmap, quality);
    }

    public String getFilePathFromId(UUID fileId) throws IOException {
        if (fileId == null){
            throw new NullPointerException("fileId");
        }

        File storageDir = new File(
                Environment.getExternalStorageDirectory(),
                folderName
        );

        // Runs on every lookup, so even a read creates the folder. The result is ignored, so a
        // folder that cannot be created only shows up when opening the file fails.
        storageDir.mkdirs();

        // With folder "CroppedImages" this gives <external root>/CroppedImages/<uuid>.jpg.
        return String.format(
                "%s%s%s",
                storageDir.getAbsolutePath(),
                File.separator,
                fileId.toString() + ".jpg"
        );
    }

    private void writeImageFile(File file, Bitmap bitmap, int quality) throws IOException {
        FileOutputStream fileOutputStream = null;

        try {
            fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream);
        } finally {
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
    }
}
