package se.velrivio.core.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import se.velrivio.core.Application;

/**
 * Handles asset files.
 *
 * @deprecated Use {@link AssetHelper} instead
 */
@Deprecated
public class AssetFileHelper {

	/**
	 * Read once, when the class is first used, so Application.getInstance() must already hold a
	 * context by then.
	 */
	static Context context = Application.getInstance().getContext();

	/**
	 * Get whether an asset exist within the assets folder.
	 *
	 * @param assetName   The file name of the asset.
	 * @return True if the asset exists, false otherwise.
	 */
	@Deprecated
	public static boolean assetExist(String assetName) {
		boolean exist = false;
		try {
			// Existence means open succeeds. Any IOException, not only a missing asset, gives
			// false.
			InputStream in = context.getAssets().open(assetName);
			exist = true;
			in.close();
		} catch (IOException ex) {
			//No actions be taken.
		}
		return exist;
	}

	/**
	 * Copies the asset to the specified location.
	 *
	 * @param assetName   The file name of the asset.
	 * @param destination The file to write to.
	 * @throws IOException
	 */
	@Deprecated
	public static void copyAsset(String assetName, File destination) throws IOException {
		//Create the destination file if it doesn't exist.
		if (!destination.exists()) {
			// FileHelper would also create the file. Existing content is replaced, not appended
			// to.
			destination.createNewFile();
		}
		//Copy the asset to the destination file.
		InputStream source = context.getAssets().open(assetName);
		FileHelper.copyInputStreamToFile(source, destination);
	}

	/**
	 * Get an InputStream for the asset.
	 *
	 * @param assetName   The file name of the asset.
	 * @return InputStream for the asset or null if an exception occur.
	 */
	@Deprecated
	public static InputStream getAssetInputStream(String assetName) {
		InputStream returnStream = null;
		try {
			// Null on any IOException; otherwise the caller must close the returned stream.
			returnStream = context.getAssets().open(assetName);
		} catch (IOException ex) {
			//null will be returned.
		}
		return returnStream;
	}
}
