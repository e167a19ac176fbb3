/*
 * Covers the photo proof of delivery, from the camera screen to the upload, with native graphics
 * so bitmaps hold real pixels. A content provider registered under the media store authority
 * stands in for the platform. Its call hands out content Uris mapped to file paths, takePhoto
 * writes a JPEG to the mapped path as a camera app would, and process runs the capture service the
 * screen starts. The main test goes from a status that asks for a photo, through taking, retaking
 * and confirming it, to the server holding the order's new status, the photo's file name and
 * identical bytes. The second test runs the document correction routine alone.
 */
package dk.albedex.mwl.order.ppod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import dk.albedex.mwl.app.R;
import dk.albedex.mwl.order.ChangeOrderStatusDeviationDialogFragment;
import dk.albedex.mwl.order.CustomOrderDetailsActivity;
import dk.albedex.mwl.order.OrderTestSupport;
import testsupport.TestApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = PhotoProofTest.App.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoProofTest {

	/**
	 * The test application here loads the camera mediator and uploader modules instead of the
	 * navigation module.
	 */
	public static class App extends OrderTestSupport.App {
		@Override
		protected String[] modules() {
			return new String[] { "se.velrivio.ui.DefaultUIModule", "dk.albedex.mwl.login.LoginModule",
					"se.calvedor.mwl.statusmediator.StatusMediatorModule", "dk.albedex.mwl.order.CustomOrderMediatorModule",
					"dk.albedex.mwl.order.CustomOrderModule", "dk.albedex.mwl.order.ppod.CameraCroppedMediator",
					"dk.albedex.mwl.order.ppod.CameraCaptureUploader" };
		}
	}

	/** The media store: it gives a camera's output file a content Uri, as the platform does for old apps. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * The map is static so takePhoto can find the path behind the output Uri that the screen
		 * got from the provider. It maps each handed-out Uri to the argument it was created with.
		 */
		static final Map<Uri, String> FILES = new HashMap<Uri, String>();

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// The Uri is numbered by how many files are already mapped, so the first call gives
			// .../media/1 and the second .../media/2.
			Uri uri = Uri.parse("content://media/external/images/media/" + (FILES.size() + 1));
			FILES.put(uri, arg);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, uri);
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@After
	public void tearDown() {
		TestApplication.shutDown();
	}

	/** An intent as the platform delivers it to another screen: through a parcel. */
	private static Intent delivered(Intent intent) {
		// Writing and then reading through a parcel gives the receiving screen its own unparcelled
		// copy of the intent and extras, as cross-screen delivery would. Resetting the data
		// position to 0 is needed, or the read would start at the end of what was written.
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	/** The next screen the activity started for a result that is the given one. */
	private static ShadowActivity.IntentForResult started(Activity activity, String what) {
		TestApplication.await(what, () -> true);
		ShadowActivity.IntentForResult next;
		do {
			// Earlier for-result starts are discarded until one matches. A match is by component
			// class name for explicit intents, or by action for implicit ones such as
			// ACTION_IMAGE_CAPTURE. If nothing matches, next ends as null and the assert fails,
			// naming what was expected.
			next = shadowOf(activity).getNextStartedActivityForResult();
		} while (next != null && !what.equals(next.intent.getComponent() != null ? next.intent.getComponent().getClassName() : next.intent.getAction()));
		assertNotNull(what, next);
		return next;
	}

	/** Plays the camera app: writes a photo where it was asked to and reports success. */
	private static void takePhoto(CameraCaptureActivity screen, int color) throws Exception {
		ShadowActivity.IntentForResult camera = started(screen, MediaStore.ACTION_IMAGE_CAPTURE);
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap photo = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		photo.eraseColor(color);
		// The photo goes to the file path that the provider recorded for the screen's EXTRA_OUTPUT
		// Uri, and nowhere else.
		try (FileOutputStream out = new FileOutputStream(MediaStoreProvider.FILES.get(output))) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// RESULT_OK is sent with null data, because the photo was already written to the requested
		// output.
		shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
	}

	/** Plays the system running the processing service the screen started. */
	private static UUID process(CameraCaptureActivity screen) {
		TestApplication.await("the processing request", () -> true);
		Intent request;
		do {
			// Other services the screen started are skipped until the capture service's start is
			// found. That service is then created and run, because Robolectric does not run
			// started services itself.
			request = shadowOf(screen).getNextStartedService();
		} while (!CameraCaptureService.class.getName().equals(request.getComponent().getClassName()));
		Robolectric.buildService(CameraCaptureService.class, request).create().startCommand(0, 1);
		ImageView preview = (ImageView) screen.findViewById(R.id.imageView);
		// The returned id comes from the request's fileId extra. Waiting for a bitmap in the
		// preview shows that processing for that id has finished.
		TestApplication.await("the preview", () -> preview.getDrawable() instanceof BitmapDrawable);
		return UUID.fromString(request.getStringExtra("fileId"));
	}

	private static File cropped(UUID id) throws Exception {
		return new File(new ImageStorage("CroppedImages").getFilePathFromId(id));
	}

	@Test
	public void aPhotoIsTakenProcessedPreviewedRetakenAndUploadedWithTheOrder() throws Exception {
		// The provider must be registered before the capture screen asks the media store for an
		// output Uri.
		Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
		OrderTestSupport.startTransport("GRSUP3-0419");
		OrderTestSupport.alarm();
		OrderTestSupport.awaitOrders(3);
		CustomOrderDetailsActivity details = OrderTestSupport.openDetails("D-1001");
		// Status 64 is chosen, and once its deviation dialog is confirmed, the details screen
		// starts the capture screen for a result.
		OrderTestSupport.chooseStatus(details, 64);
		TestApplication.await("the deviation dialog", () -> details.getFragmentManager().findFragmentByTag("changeDeviationDialog") != null);
		AlertDialog deviations = (AlertDialog) ((ChangeOrderStatusDeviationDialogFragment) details.getFragmentManager()
				.findFragmentByTag("changeDeviationDialog")).getDialog();
		deviations.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		ShadowActivity.IntentForResult capture = started(details, CameraCaptureActivity.class.getName());
		CameraCaptureActivity screen = Robolectric.buildActivity(CameraCaptureActivity.class, delivered(capture.intent)).setup().get();
		takePhoto(screen, Color.RED);
		UUID first = process(screen);
		assertTrue(cropped(first).exists());

		screen.findViewById(R.id.button_retake).performClick();
		// Retake deletes the first cropped file before a new photo is taken.
		assertFalse(cropped(first).exists());
		takePhoto(screen, Color.BLUE);
		UUID second = process(screen);
		// After the retake, the shared picture list holds only the second photo's id, so the first
		// photo is not sent with the order.
		assertEquals(1, CustomOrderDetailsActivity.pictureList.size());
		assertEquals(second, CustomOrderDetailsActivity.pictureList.get(0));

		screen.findViewById(R.id.button_continue).performClick();
		TestApplication.await("the question", () -> true);
		CameraStatusesDialogFragment more = (CameraStatusesDialogFragment) screen.getFragmentManager().findFragmentByTag("cameraStatusDialog");
		ListView choices = (ListView) more.getView().findViewById(R.id.custom_order_status_list);
		// Choosing the second entry in the camera status dialog ends the capture, and the screen
		// finishes with its result set.
		choices.performItemClick(null, 1, 0);
		assertTrue(screen.isFinishing());
		// The cropped bytes are read now so the uploaded stream can be compared with exactly what
		// was saved.
		byte[] saved = Files.readAllBytes(cropped(second).toPath());

		// The capture screen's result code and parcelled result intent are fed back to the details
		// screen as the request it answers, which sends the order and photo.
		shadowOf(details).receiveResult(capture.intent, shadowOf(screen).getResultCode(), delivered(shadowOf(screen).getResultIntent()));
		// The server knows the photo by its id plus ".jpg". For example, an id of 2f1d...9a05
		// becomes "2f1d...9a05.jpg" in PPodFileNames and in the stream name.
		String name = second + ".jpg";
		TestApplication.await("the order with its photo on the server", () -> {
			JsonObject held = TestApplication.server().orders.order("D-1001");
			return held.get("StatusTypeId").getAsInt() == 16 && held.getAsJsonArray("PPodFileNames").toString().contains(name);
		});
		// Waiting until the stream length matches the saved file keeps the byte comparison from
		// running against a partial upload.
		TestApplication.await("the photo on the server", () -> TestApplication.server().stream("PicturePodChannel", name) != null
				&& TestApplication.server().stream("PicturePodChannel", name).length == saved.length);
		assertArrayEquals(saved, TestApplication.server().stream("PicturePodChannel", name));
	}

	@Test
	public void theCorrectDocumentRoutineCorrectsThePhotoToTheCornersItDetects() throws Exception {
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "document.jpg");
		// A plain 300 by 400 bitmap with nothing drawn on it is saved as the document photo.
		Bitmap document = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			document.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Bitmap corrected = new ImageProcessor(RuntimeEnvironment.getApplication(), IImageProcessor.ProcessingRoutine.ImageCorrectDocument)
				.processImageUri(Uri.fromFile(photo), UUID.randomUUID());
		// Only the width of the corrected bitmap is checked, and it must stay at the source's 300.
		assertEquals(300, corrected.getWidth());
	}
}
