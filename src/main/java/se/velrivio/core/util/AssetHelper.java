package se.velrivio.core.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Handles asset files.
 */
public class AssetHelper {

	/**
	 * Get whether an asset exist within the assets folder.
	 *
	 * @param assetName   The file name of the asset.
	 * @return True if the asset exists, false otherwise.
	 */
	public static boolean assetExist(Context context, String assetName) {
		boolean exist = false;
		try {
			// Existence means open succeeds. Any IOException, not only a missing asset, gives
			// false.
			context.getAssets().open(assetName).close();
			exist = true;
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
	public static void copyAsset(Context context, String assetName, File destination) throws IOException {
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
	public static InputStream getAssetInputStream(Context context, String assetName) {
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
