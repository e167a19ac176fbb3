package se.velrivio.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHelper
{
	/**
	 * Copies an inputStream to an existing or new file at the supplied location.
	 * @param in The inputstream to copy from.
	 * @param file The file to copy to.
	 * @throws IOException
	 */
	public static void copyInputStreamToFile(InputStream in, File file) throws IOException
	{
		// A null stream does nothing: the destination is neither created nor emptied.
		if (in != null)
		{
			if (!file.exists())
			{
				file.createNewFile();
			}
			// Opened without append, so any existing content is replaced.
			OutputStream out = new FileOutputStream(file);
			try
			{
				byte[] buf = new byte[1024];
				int len = 0;
				while ((len = in.read(buf))!= -1)
				{
					out.write(buf, 0, len);
				}
			}
			finally
			{
				// The caller's input stream is closed here too and cannot be reused afterwards.
				try
				{
					in.close();
				}
				finally
				{
					out.close();
				}
			}
		}
	}

	/**
	 * Copies a file to an existing or new file at the supplied location.
	 * @param inputFile The file to copy from.
	 * @param destinationFile The file to copy to.
	 * @throws IOException
	 */
	public static void copyFile(File inputFile, File destinationFile) throws IOException
	{
		InputStream in = null;
		OutputStream out = null;
		if (!destinationFile.exists())
		{
			destinationFile.createNewFile();
		}
		in = new FileInputStream(inputFile);
		try
		{
			// Opened without append, so the destination's existing content is replaced.
			out = new FileOutputStream(destinationFile);
			byte[] buf = new byte[1024];
			int len = 0;
			while ((len = in.read(buf)) != -1)
			{
				out.write(buf, 0, len);
			}
		}
		finally
		{
			try
			{
				in.close();
			}
			finally
			{
				if (out != null)
				{
					out.close();
				}
			}
		}
	}

	/**
	 * Renames a file.
	 *
	 * <p>Note that the file will be renamed to a file with the same parent directory as the given file.
	 *
	 * @param file The file to rename.
	 * @param newName The new name of the file.
	 * @throws IOException if the file could not be renamed.
	 */
	public static void renameFile(File file, String newName) throws IOException
	{
		// The new file keeps the old parent directory. renameTo only reports false on failure,
		// which is turned into an IOException.
		String oldPath = FileHelper.stripFileNameFromPath(file.getPath());
		File newFile = file.getParentFile() == null ? new File(newName) : new File(oldPath + File.separator + newName);
		if (!file.renameTo(newFile))
		{
			throw new IOException("Failed to rename file");
		}
	}

	public static String stripFileNameFromPath(String path)
	{
		// Example: "/data/a.txt" gives "/data". A path without a separator comes back unchanged.
		int index = path.lastIndexOf(File.separator);
		return index >= 0 ? path.substring(0, index) : path;
	}

	/**
	 * Generates a unique file name using the given path and the given file name template,
	 * by replacing "%d" by the lowest possible integer such that the resulting file name is unique.
	 * @param path The path to generate the file name for
	 * @param fileNameTemplate Template of the file including a "%d" parameter that will be replaced by the first unique integer
	 * @return Unique file name
	 */
	public static String generateUniqueFileName(String path, String fileNameTemplate)
	{
		String positionPlaceholder = "%d";

		if (!fileNameTemplate.contains(positionPlaceholder))
		{
			throw new IllegalArgumentException("fileNameTemplate must contain '" + positionPlaceholder + "' placeholder");
		}

		int i = 0;
		// The placeholder is first removed entirely, so "log%d.txt" tries "log.txt", then
		// "log1.txt", "log2.txt" and so on. Every "%d" in the template gets the same number.
		String fileName = fileNameTemplate.replace(positionPlaceholder, "");

		// path is joined without a separator, so it must end with one. Only the file name is
		// returned, not the full path.
		File file = new File(path + fileName);
		while(file.exists())
		{
			fileName = fileNameTemplate.replace(positionPlaceholder, Integer.toString(++i));
			file = new File(path + fileName);
		}

		return fileName;
	}
}
