/*
 * Captures proof-of-delivery photos for one order with the system camera and attaches them to that
 * order. The camera writes to a timestamped file; on success saveImage assigns a UUID, measures
 * the preview view and starts CameraCaptureService with the file and the preview size. The
 * service's result arrives through croppedMediator, registered only between onResume and onPause,
 * as onPictureCropped, which shows the preview and enables retake. The static
 * CustomOrderDetailsActivity.pictureList collects kept picture ids; finishing in the status dialog
 * rotates and attaches each one, then returns the orders with the original extras as the result.
 */
package dk.albedex.mwl.order.ppod;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import dk.albedex.mwl.order.CustomOrderDetailsActivity;
import dk.albedex.mwl.order.CustomOrderItem;
import dk.albedex.mwl.order.R;
import dk.albedex.order.DeviationCode;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import javax.inject.Inject;

import se.calvedor.mwl.common.Type;
import se.velrivio.ui.ActivityBase2;

public class CameraCaptureActivity extends ActivityBase2 implements
    OnPictureCroppedListener, ICameraStatusesDialogFragmentListener {

  /**
   * The only media type getOutputMediaFile accepts; any other value yields no file.
   */
  private static final int MEDIA_TYPE_IMAGE = 1;
  private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    public static final String EXTRA_ORDERLIST = "orderlist";
    public static final String EXTRA_EXTERNAL_ID = "externalId";
    /**
     * Key "order" carries the status Type, not an order.
     */
    public static final String EXTRA_STATUS = "order";
    public static final String EXTRA_DEVIATION = "deviation";

    @Inject
  ICameraCroppedMediator croppedMediator;

  /**
   * Saved and restored with the instance state so the capture target survives recreation of the
   * activity.
   */
  private Uri fileUri; // file url to store image/video
  private ImageView img;
  private Matrix matrix = new Matrix();
  /**
   * Set by saveImage and cleared on retake, on a zero-size preview or on choosing another picture;
   * while set, further OK results from the camera are ignored.
   */
  private boolean processing;
  private ImageStorage imageStorage;
  private ImageStorage previewImageStorage;
  /**
   * Id of the current capture, shared with the service, both storages and pictureList; null until
   * the first saveImage.
   */
  private UUID fileId;
  private ScaleGestureDetector scaleGestureDetector;
  private View.OnClickListener retakeButtonOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Deletes the cropped file for the current id and drops the id from pictureList before
      // reopening the camera; if the path lookup fails, the trace is printed and the delete
      // skipped.
      File file = null;
      try {
        file = new File(imageStorage.getFilePathFromId(fileId));
      } catch (IOException e) {
        e.printStackTrace();
      }
      if (file != null) file.delete();

        CustomOrderDetailsActivity.pictureList.remove(fileId);
      processing = false;
      startCameraApp();
    }
  };
  private View.OnClickListener continueButtonOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      CameraStatusesDialogFragment newFragment = CameraStatusesDialogFragment.newInstance();
      newFragment.show(getFragmentManager(), "cameraStatusDialog");
    }
  };
    private View.OnClickListener rotateImageButtonOnClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // Rotates only the ImageView, 90 degrees per tap; stored files are not changed by
            // this.
            float currentRotation = img.getRotation();
            img.setRotation(currentRotation+90f);
        }
    };
  private ProgressDialog processPictureProgressDialog;
    private ArrayList<CustomOrderItem> orders;
    private String currentOrderId;
    private Type status;
    private DeviationCode deviation;

    @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

      Intent i = getIntent();
      // Status, deviation, orders and order id are carried untouched into the result intent when
      // the user finishes.
      status = (Type) i.getParcelableExtra(EXTRA_STATUS);
      deviation = (DeviationCode) i.getSerializableExtra(EXTRA_DEVIATION);
      orders = i.getParcelableArrayListExtra(EXTRA_ORDERLIST);
      currentOrderId = i.getStringExtra(EXTRA_EXTERNAL_ID);

    // Two separate storages: CroppedImages is read when attaching and deleting, PreviewImages when
    // showing the preview.
    imageStorage = new ImageStorage("CroppedImages");
    previewImageStorage = new ImageStorage("PreviewImages");
    setTitle(currentOrderId);
    setContentView(R.layout.activity_camera_capture);

    img = (ImageView) findViewById(R.id.imageView);
    initializeControls();
    scaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());

    // A fresh start opens the camera at once; a recreated activity restores the pending file, flag
    // and id instead of starting a new capture.
    if (savedInstanceState == null) {
      startCameraApp();
    } else {
      fileUri = savedInstanceState.getParcelable("selectedImage");
      processing = savedInstanceState.getBoolean("processing");
      String fileIdString = savedInstanceState.getString("fileId");
      fileId = fileIdString != null ? UUID.fromString(fileIdString) : null;
    }
    processPictureProgressDialog = new ProgressDialog(this);
    processPictureProgressDialog.setMessage(getString(R.string.processing_image_message));
  }

  private void initializeControls() {
    Button retakeButton = (Button) findViewById(R.id.button_retake);
    retakeButton.setText(R.string.retake_button_text);
    retakeButton.setTextColor(this.getResources().getColor(R.color.btn_fg_retake));
    retakeButton.setOnClickListener(retakeButtonOnClickListener);
    // Retake stays inert until a preview is shown in onPictureCropped.
    retakeButton.setClickable(false);

    Button continueButton = (Button) findViewById(R.id.button_continue);
    continueButton.setText(R.string.continue_button_text);
    continueButton.setTextColor(this.getResources().getColor(R.color.btn_fg_continue));
    continueButton.setOnClickListener(continueButtonOnClickListener);

        ImageButton rotateImageButton = (ImageButton) findViewById(R.id.rotate_cropped_picture_btn);
        rotateImageButton.setOnClickListener(rotateImageButtonOnClickListener);

  }

  @Override public boolean onTouchEvent(MotionEvent ev) {
    // Every touch goes to the pinch detector and is reported as consumed.
    scaleGestureDetector.onTouchEvent(ev);
    return true;
  }

  private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    @Override public boolean onScale(ScaleGestureDetector detector) {
      scaleImage(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(), true);
      img.setImageMatrix(matrix);
      return true;
    }
  }

  /*
   * Scales the image matrix by the given factor, clamped to the allowed scale range
   */
  private void scaleImage(double factor, float focusX, float focusY, boolean translate) {
    // currentScale is fixed at 1, so the clamp limits each gesture step's factor, not the matrix's
    // accumulated scale. With translate true the range is 0.75 to 3.75: a factor of 5 becomes 3.75
    // and 0.5 becomes 0.75; with translate false it is 1 to 3.
    float originalScale = 1;
    float minScale = originalScale * 1;
    float maxScale = originalScale * 3;
    float minScaleLimit = minScale * 0.75f;
    float maxScaleLimit = maxScale * 1.25f;
    float minScaleAbsolute = minScaleLimit;
    float maxScaleAbsolute = maxScaleLimit;
    if (!translate) {
      minScaleAbsolute = minScale;
      maxScaleAbsolute = maxScale;
    }
    float currentScale = originalScale;
    float newScale = (float)(currentScale * factor);
    if (newScale > maxScaleAbsolute) {
      factor = maxScaleAbsolute / currentScale;
    } else if (newScale < minScaleAbsolute) {
      factor = minScaleAbsolute / currentScale;
    }

    // postScale composes onto the existing matrix around the gesture's focus point.
    matrix.postScale((float)factor, (float)factor, focusX, focusY);
  }

  private void startCameraApp() {
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
    // No file means the storage directory could not be created; the activity gives up rather than
    // start the camera without an output.
    if (fileUri == null) {
      Toast.makeText(this, getString(R.string.image_capture_failed), Toast.LENGTH_LONG).show();
      finish();
      return;
    }
    intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
    // EXTRA_OUTPUT makes the camera app write the full image to fileUri, so onActivityResult reads
    // nothing from the returned data.
    intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
  }

  /**
   * Create a file Uri for saving an image or video
   */
  private static Uri getOutputMediaFileUri(int type) {
    File mediaFile = getOutputMediaFile(type);
    return mediaFile != null ? Uri.fromFile(mediaFile) : null;
  }

  /**
   * Create a File for saving an image or video
   */
  private static File getOutputMediaFile(int type) {
    // Files go under the public Pictures directory in an "Acme" folder, named by time to the
    // second.
    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_PICTURES), "Acme");

    // Create the storage directory if it does not exist
    if (!mediaStorageDir.exists()) {
      if (!mediaStorageDir.mkdirs()) {
        Log.d("CameraCaptureActivity", "failed to create directory");
        return null;
      }
    }

    // Create a media file name
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    File mediaFile;
    if (type == MEDIA_TYPE_IMAGE) {
      mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
    } else {
      return null;
    }

    return mediaFile;
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable("selectedImage", fileUri);
    outState.putBoolean("processing", processing);
    outState.putString("fileId", fileId != null ? fileId.toString() : null);
  }

  /**
   * Receiving activity result method will be called after closing the camera
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // if the result is capturing Image
    if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
      // RESULT_OK starts processing only once. A cancel finishes the whole activity, and any other
      // failure shows a toast only when nothing is in progress.
      if (resultCode == RESULT_OK && !processing) {
        saveImage();
      } else if (resultCode == RESULT_CANCELED) {
        finish();
      } else if (!processing) {
        Toast.makeText(this, getString(R.string.image_capture_failed), Toast.LENGTH_LONG)
            .show();
      }
    }
  }

  @Override protected void onResume() {
    super.onResume();
    // Registering here and unregistering in onPause means crop results are delivered only while
    // the activity is in the foreground.
    croppedMediator.register(this);

    // Re-shows a preview that finished while paused or before recreation; if the preview is not
    // stored yet, only a warning is logged.
    if (fileId != null) onPictureCropped(fileId);
  }

  @Override protected void onPause() {
    super.onPause();
    croppedMediator.unregister(this);
  }

  public void saveImage() {
    processing = true;
    fileId = UUID.randomUUID();
    // Posting to the view defers the measurement to a later pass of the UI thread, giving the
    // ImageView a chance to be laid out first.
    img.post(new Runnable() {
      @Override public void run() {
        processPictureProgressDialog.show();
        onPostImageView();
      }
    });
  }

  private void onPostImageView() {
    int width = img.getWidth();
    int height = img.getHeight();

    // A view with no size gives no preview dimensions, so processing resets and the user can
    // capture again.
    if (width == 0 || height == 0) {
      Toast.makeText(this, getString(R.string.toast_show_image_width_or_height_is_zero),
          Toast.LENGTH_SHORT).show();
      processPictureProgressDialog.dismiss();
      processing = false;
    } else {
      sendCaptureImageToService(width, height);
    }
  }

  private void sendCaptureImageToService(int width, int height) {
      // Added before the service starts, so the id is in pictureList even if the service's result
      // never arrives.
      CustomOrderDetailsActivity.pictureList.add(fileId);

    Intent i = new Intent(this, CameraCaptureService.class);
    i.putExtra("fileId", fileId != null ? fileId.toString() : null);
    i.putExtra("fileUri", fileUri);
    i.putExtra("previewWidth", width);
    i.putExtra("previewHeight", height);

    startService(i);
  }

  private void saveImageToDisk(UUID fileid) {
    try {
      File imgFile = new File(imageStorage.getFilePathFromId(fileid));
        ExifInterface exif = new ExifInterface(imgFile.getAbsolutePath());
        String imageWidth = exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
        String imageLength = exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
        Integer width = Integer.parseInt(imageWidth);
        Integer legnth = Integer.parseInt(imageLength);
        // A landscape image is turned 90 degrees into portrait, e.g. EXIF 4000 by 3000 becomes
        // 3000 by 4000. It is saved back under the same id with 100 passed as the quality.
        if (width > legnth ){
            Bitmap myBitmap = imageStorage.getBitmap(fileid);
            Matrix mMatrix = new Matrix(); mMatrix.postRotate(90);
            Bitmap bmpRotate = Bitmap.createBitmap(myBitmap,0,0,myBitmap.getWidth(), myBitmap.getHeight(),
                    mMatrix, true);
            imageStorage.saveImageToDisk(fileid, bmpRotate, 100);
        }

        // Only the first order whose external id equals currentOrderId gets the file name, which
        // is the id plus ".jpg".
        for (CustomOrderItem order : orders) {
            if (order.getExternalId().equals(currentOrderId)) {
                order.addPodFileName(fileid.toString() + ".jpg");
                break;
            }
        }

    } catch (IOException e) {
      // Read or write failures are shown with the exception message; the caller's loop still goes
      // on to the remaining pictures.
      Toast toast =
          Toast.makeText(getApplicationContext(),
              String.format(getString(R.string.toast_show_upload_error_exception), e.getMessage()),
              Toast.LENGTH_LONG);
      toast.show();
    }
  }

  @Override public void onPictureCropped(UUID pictureId) {
    if (img == null) {
      Log.e("CameraCaptureActivity", "ImageView is null");
      return;
    }
    try {
      Bitmap bitmap = previewImageStorage.getBitmap(pictureId);
      // A null bitmap leaves the progress dialog showing and retake disabled.
      if (bitmap == null) {
        Log.w("CameraCapture", "Image not found in preview image storage");
      } else {
        img.setImageBitmap(bitmap);
        Button retakeButton = (Button) findViewById(R.id.button_retake);
        retakeButton.setClickable(true);
        processPictureProgressDialog.dismiss();
      }
    } catch (IOException e) {
      Log.e("CameraCapture", "Error reading preview image", e);
    }
  }

  @Override public void onChosenCameraStatus(int chosenItem) {
    switch(chosenItem) {
      // Choice 0 takes another picture; earlier ids stay in pictureList.
      case 0:
        processing = false;
        startCameraApp();
        break;
      // Choice 1 attaches every id in the shared pictureList, not only the current capture, and
      // then returns RESULT_OK.
      case 1:
          for (UUID fileId : CustomOrderDetailsActivity.pictureList) {
              saveImageToDisk(fileId);
          }
          Intent resultIntent = new Intent();
          resultIntent.putExtra(EXTRA_DEVIATION, deviation);
          resultIntent.putExtra(EXTRA_STATUS, status);
          resultIntent.putExtra(EXTRA_ORDERLIST, orders);
          resultIntent.putExtra(EXTRA_EXTERNAL_ID, currentOrderId);
          setResult(RESULT_OK, resultIntent);
          finish();
        break;
      default:
        break;
    }

  }


}
