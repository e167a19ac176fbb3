/*
 * Writes log items to a local file whose directory is chosen by settings. initialize must be
 * called before write: it reads the size limit, the retention period and the storage choice, then
 * deletes .log files that have not been modified within that period. When the active file outgrows
 * the limit, write renames it to a random name and starts a new one. Errors are reported to logcat
 * and not rethrown.
 */
package se.velrivio.core.log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.util.Date;
import java.util.UUID;

import se.velrivio.core.settings.SettingsBase;

/**
 * Appends ';'-separated lines to VelriVio.log in the app's internal or external files directory,
 * starting with a header line whenever a new file begins.
 */
class LocalFileWriter extends LogBase {
	private Context context;
	private SettingsBase settings;
	/**
	 * Limit in bytes, derived from the kilobyte setting in initialize.
	 */
	private int maxFileSize;
	private boolean useInternalStorage;

	LocalFileWriter(Context context, SettingsBase settings)
			throws SettingsBase.ReadException {
		this.context = context;
		this.settings = settings;
	}

	@Override
	public String getName() {
		return "LogLocalFile";
	}

	@Override
	public void write(LogItem logItem) {
		FileWriter writer = null;
		try {
			final File file = new File(getDirectory(), "VelriVio.log");
			if (file.exists()) {
				// Size is checked before appending, so a file can pass the limit by one line; with
				// the default 102,400 bytes, a file of 102,401 bytes is rotated on the next write.
				if (file.length() > maxFileSize) {
					// The UUID name keeps rotated files distinct and still ends in ".log", so
					// deleteOldFiles removes them once they age out.
					file.renameTo(new File(getDirectory(), UUID.randomUUID().toString() + ".log"));
					file.createNewFile();
					writer = new FileWriter(file, true);
					writer.append("Time;Level;CustomLevel;Source;Id;Header;Description;Dump\r\n");
					writer.append(logItem.toString(";") + "\r\n");
				} else {
					writer = new FileWriter(file, true);
					writer.append(logItem.toString(";") + "\r\n");
				}
			} else {
				writer = new FileWriter(file, true);
				writer.append("Time;Level;CustomLevel;Source;Id;Header;Description;Dump\r\n");
				writer.append(logItem.toString(";") + "\r\n");
			}
		} catch (Exception e) {
			Log.e(getName(), e.toString());
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
					Log.e(getName(), e.toString());
				}
			}
		}
	}
	
	private File getDirectory() {
		// getExternalFilesDir can return null when external storage is unavailable, which is why
		// deleteOldFiles checks for null.
		return useInternalStorage ? context.getFilesDir() : context.getExternalFilesDir(null);
	}
	
	private long daysToMillis(int days) {
		// The 24L literal makes the product long; 7 days gives 604,800,000 ms.
		return days * 24L * 60 * 60 * 1000;
	}
	
	private void deleteOldFiles(int maxLogHistoryInDays) {
		File directory = getDirectory();
		if (directory == null)
			return;
		File[] files = directory.listFiles(new LogFileFilter());
		Date now = new Date();
		// Age is measured from the last modification, so the active file survives as long as it
		// keeps receiving writes.
		for (File file : files)
			if ((now.getTime() - file.lastModified()) > daysToMillis(maxLogHistoryInDays))
				file.delete();
	}
	
	private class LogFileFilter implements FileFilter {
		@Override
		public boolean accept(File pathname) {
			return pathname.getPath().endsWith(".log");
		}
	}

	@Override
	public void initialize() throws Exception {
		// With the default of 100 KB the limit becomes 102,400 bytes.
		maxFileSize = settings.read(getName(), "MaxFileSizeInKb", 100, true) * 1024;
		final int maxLogHistoryInDays = settings.read(getName(), "MaxLogHistoryInDays", 7, true);
		// The storage location must be known before deleteOldFiles, because that method calls
		// getDirectory.
		useInternalStorage = settings.read(getName(), "UseInternalStorage", true, true);
		
		deleteOldFiles(maxLogHistoryInDays);

		
		setInitialized(true);
	}

	@Override
	public void dispose() {
		setInitialized(false);
	}
}
