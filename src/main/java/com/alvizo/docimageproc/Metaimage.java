/*
 * Wraps an Android Bitmap together with capture metadata: orientation, ISO, flash mode, device
 * platform and a strong-shadows flag. DocImageProc passes this object as a whole to its native
 * calls. Each constructor stores the bitmap and then fills the metadata from one source: fixed
 * defaults, EXIF tags read from a file path, or the media store orientation of a content Uri plus
 * EXIF from that Uri's resolved file path. Both EXIF loaders share flashModeFromExif and
 * imageOrientationFromExif to turn raw tag integers into the nested enums. getOrientationAngle
 * turns the stored orientation back into degrees, and the setters can overwrite any field after
 * construction.
 */
package com.alvizo.docimageproc;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;

/**
 * JAVA Metaimage Interface class
 */
public class Metaimage
{
    /**
     * The caller's Bitmap is held by reference, and getBitmap returns that same reference.
     */
    private Bitmap bitmap;

    /**
     * EXIF ISO.
     */
    private int iso;

    /**
     * EXIF Flash mode.
     */
    private FlashMode flashMode;

    /**
     * Device platform.
     */
    private DevicePlatform devicePlatform;

    /**
     * Metaimage rotation.
     */
    private ImageOrientation orientation;

    /**
     * Use strong illuminance mode.
     */
    private boolean strongShadows;



    /**
     * EXIF ISO.
     */
    public int getIso()
    {
        return this.iso;
    }
    /**
     * EXIF ISO.
     */
    public void setIso(int iso)
    {
        this.iso = iso;
    }

    /**
     * EXIF Flash mode.
     */
    public FlashMode getFlashMode()
    {
        return this.flashMode;
    }
    /**
     * EXIF Flash mode.
     */
    public void setFlashMode(FlashMode flashMode)
    {
        this.flashMode = flashMode;
    }

    /**
     * Device platform.
     */
    public DevicePlatform getDevicePlatform()
    {
        return this.devicePlatform;
    }

    /**
     * Device platform.
     */
    public void setDevicePlatform(DevicePlatform devicePlatform)
    {
        this.devicePlatform = devicePlatform;
    }

    /**
     * Metaimage rotation.
     */
    public ImageOrientation getOrientation()
    {
        return this.orientation;
    }

    /**
     * Metaimage rotation.
     */
    public void setOrientation(ImageOrientation orientation)
    {
        this.orientation = orientation;
    }

    /**
     * Use strong illuminance mode.
     */
    public boolean getStrongShadows()
    {
        return this.strongShadows;
    }

    /**
     * Use strong illuminance mode.
     */
    public void setStrongShadows(boolean strongShadows)
    {
        this.strongShadows = strongShadows;
    }

    /**
     * Image bitmap.
     */
    public Bitmap getBitmap(){
        return this.bitmap;
    }
    /**
     * Image bitmap.
     */
    public void setBitmap(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }

    /**
     * Reads no metadata, so the result is IO_Up, ISO 0 and FM_Undefinded whatever the bitmap
     * actually came from.
     */
    public Metaimage(Bitmap bitmap)
    {
        this.bitmap = bitmap;

        loadMedataFromDevice();
    }

    /**
     * If the path cannot be read as EXIF, the IOException is only logged. Orientation and flash
     * mode then stay null and ISO stays 0, while devicePlatform is still set.
     */
    public Metaimage(Bitmap bitmap, String path)
    {
        this.bitmap = bitmap;

        loadMetadataFromPath(path);
    }

    /**
     * Creates a Metaimage wrapper around an Android bitmap
     * @param bitmap The image bitmap
     * @param cr Content resolver used to read image metadata from Uri
     * @param metadataUri Uri of image that will serve as a source for image metadata
     */
    public Metaimage(Bitmap bitmap, ContentResolver cr, Uri metadataUri)
    {
        // Orientation comes first from the media store; EXIF is used for orientation only when the
        // store reports none, and always supplies ISO and flash.
        this.bitmap = bitmap;

        loadMetadataFromUri(cr, metadataUri);
    }

    /**
     * Returns image rotation angle in degrees.
     *
     * @return Rotation of image in degrees
     */
    public float getOrientationAngle(){
        // Starts at 0 so that a null orientation, and any mirrored value that falls to the default
        // branch, yields 0 degrees. IO_Right gives 90 and IO_Left gives 270, matching the reverse
        // mapping in imageOrientationFromExif.
        float rotation = 0;
        if (orientation != null){
        switch (orientation){
            case IO_Up:
                rotation = 0.0f;
                break;
            case IO_Down:
                rotation = 180.0f;
                break;
            case IO_Left:
                rotation = 270.0f;
                break;
            case IO_Right:
                rotation = 90.0f;
                break;
            default:
                break;}
        }
        return rotation;
    }
    private void loadMetadataFromPath(String path)
    {
        // Set before the try so the platform is recorded even when reading EXIF fails.
        devicePlatform = DevicePlatform.DevicePlatformAndroid;
        try
        {
            ExifInterface exif = new ExifInterface(path);
            // A missing tag defaults to ORIENTATION_NORMAL, which maps to IO_Up.
            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            this.orientation = imageOrientationFromExif(exifOrientation);


            this.iso = exif.getAttributeInt(ExifInterface.TAG_ISO, 0);

            // -1 stands for an absent flash tag, so flashModeFromExif returns FM_Undefinded
            // without logging a warning.
            int exifFlash = exif.getAttributeInt(ExifInterface.TAG_FLASH, -1);
            this.flashMode = flashModeFromExif(exifFlash);
        }
        catch (IOException e){
            Log.e("ImageSDK", "Unable to get image exif", e);
        }
    }

    private void loadMetadataFromUri(ContentResolver cr, Uri metadataUri)
    {
        devicePlatform = DevicePlatform.DevicePlatformAndroid;

        // getOrientationAngleFromMediaStore returns -1 when it gets no cursor or no row; -1
        // matches no case below, which leaves orientation null until the EXIF fallback. A
        // non-negative angle other than the four listed also leaves orientation unchanged, and the
        // fallback is then skipped.
        int angle = getOrientationAngleFromMediaStore(cr, metadataUri);
        switch (angle){
            case 0:
                this.orientation = ImageOrientation.IO_Up;
                break;
            case 90:
                this.orientation = ImageOrientation.IO_Right;
                break;
            case 180:
                this.orientation = ImageOrientation.IO_Down;
                break;
            case 270:
                this.orientation = ImageOrientation.IO_Left;
                break;
        }

        try
        {
            // A null path, returned whenever the lookup throws, skips all EXIF reading; ISO and
            // flash mode then keep their defaults of 0 and null.
            String path = getRealPathFromURI(cr, metadataUri);
            if (path == null)
            {
                Log.e("ImageSDK", String.format("Failed to load metadata for image %s", metadataUri.toString()));
            }
            else
            {
                ExifInterface exif = new ExifInterface(path);
                // Fall back to EXIF orientation when the media store has none
                if( angle < 0 ) {
                    int exifOrienation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    this.orientation = imageOrientationFromExif(exifOrienation);
                }

                this.iso = exif.getAttributeInt(ExifInterface.TAG_ISO, 0);

                int exifFlash = exif.getAttributeInt(ExifInterface.TAG_FLASH, -1);
                this.flashMode = flashModeFromExif(exifFlash);
            }
        }
        catch (IOException e){
            Log.e("ImageSDK", "Unable to get image exif", e);
        }
    }

    private void loadMedataFromDevice()
    {
        // Every field is assigned explicitly here, unlike the other loaders, which can leave
        // orientation and flash mode null.
        devicePlatform = DevicePlatform.DevicePlatformAndroid;
        orientation = ImageOrientation.IO_Up;
        iso = 0;
        flashMode = FlashMode.FM_Undefinded;
    }

    /**
     * Reads the DATA column of the first row. Any exception, such as the NullPointerException from
     * a null cursor, is logged and turns into a null return. The finally block closes the cursor
     * on both the success path and the failure path.
     */
    public static String getRealPathFromURI(ContentResolver cr, Uri contentUri)
    {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = cr.query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
        catch( Exception ex ){
            Log.e("ImageSDK", String.format( "Cannot retrieve real path for URI %s.",
                    contentUri.toString()));
            ex.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Catches nothing; a null cursor or an empty result gives -1, which callers treat as no stored
     * orientation.
     */
    public static int getOrientationAngleFromMediaStore(ContentResolver cr, Uri imageUri) {
        String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
        Cursor c = cr.query(imageUri, projection, null, null, null);
        int result = -1;
        if (c != null) {
            if (c.moveToFirst()) {
                result = c.getInt(0);
            }
            c.close();
        }
        return result;
    }

    /**
     * -1 is the callers' marker for an absent tag. A value in neither list below also gives
     * FM_Undefinded but logs a warning with the value as eight hex digits; for example, 2 logs
     * 0x00000002.
     */
    private Metaimage.FlashMode flashModeFromExif(int exifFlash){
        FlashMode flashMode;
        switch(exifFlash){
            case -1:
                flashMode = FlashMode.FM_Undefinded;
                break;
            // EXIF flash values in which the flash fired
            case 0x1:
            case 0x5:
            case 0x7:
            case 0x9:
            case 0xD:
            case 0xF:
            case 0x19:
            case 0x1D:
            case 0x1F:
            case 0x41:
            case 0x45:
            case 0x47:
            case 0x49:
            case 0x4D:
            case 0x4F:
            case 0x59:
            case 0x5D:
            case 0x5F:
                flashMode = FlashMode.FM_Fired;
                break;
            // EXIF flash values in which the flash did not fire
            case 0x0:
            case 0x8:
            case 0x10:
            case 0x14:
            case 0x18:
            case 0x20:
            case 0x30:
            case 0x50:
            case 0x58:
                flashMode = FlashMode.FM_NotFired;
                break;
            default:
                flashMode = FlashMode.FM_Undefinded;
                Log.w("ImageSDK", String.format("Undefinded Exif flash mode 0x%08x", exifFlash));
                break;
        }
        return flashMode;
    }

    /**
     * Works in two steps: EXIF code to degrees, then degrees to enum. Any EXIF code other than the
     * four pure rotations leaves rotation at 0 and yields IO_Up, so the mirrored enum values are
     * never produced here.
     */
    private Metaimage.ImageOrientation imageOrientationFromExif(int exifOrientation){
        int rotation = 0;
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                rotation = 0;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;
        }

        ImageOrientation orientation;
        switch(rotation){
            case 90:
                orientation = ImageOrientation.IO_Right;
                break;
            case 180:
                orientation = ImageOrientation.IO_Down;
                break;
            case 270:
                orientation = ImageOrientation.IO_Left;
                break;
            case 0:
            default:
                orientation = ImageOrientation.IO_Up;
                break;
        }
        return orientation;
    }

    /**
     * Image orientations.
     */
    public enum ImageOrientation {
        /**Image is in default orientation.*/
        IO_Up,
        /**Image must be rotated 180 degrees.*/
        IO_Down,
        /**Image must be rotated 90 degrees to right (clockwise).*/
        IO_Left,
        /**Image must be rotated 90 degrees to left (counterclockwise).*/
        IO_Right,
        /**Image must be mirrored.*/
        IO_UpMirrored,
        /**Image must be mirrored and rotated 180 degrees.*/
        IO_DownMirrored,
        /**Image must be mirrored and rotated 90 degrees to right (clockwise).*/
        IO_LeftMirrored,
        /**Image must be mirrored and rotated 90 degrees to left (counterclockwise).*/
        IO_RightMirrored
    }

    /**
     * Every loader in this class sets DevicePlatformAndroid; the other values can be set only
     * through setDevicePlatform.
     */
    public enum DevicePlatform {
	    DevicePlatformUnknown,
	    DevicePlatformPhone4,
	    DevicePlatformPhone4S,
	    DevicePlatformPhone5,
	    DevicePlatformPad,
        DevicePlatformAndroid
    }

    /**
     * FM_Undefinded covers both an absent flash tag and a tag value that neither list in
     * flashModeFromExif recognises.
     */
    public enum FlashMode {
        FM_Undefinded,
	    FM_NotFired,
	    FM_Fired
    }
}
