package se.velrivio.core.log;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

import javax.inject.Inject;

import se.velrivio.core.Application;
import se.velrivio.core.Injector;
import se.velrivio.core.communication.CommunicationBase;
import se.velrivio.core.settings.SettingsBase;
import se.velrivio.core.storage.StorageBase;

public class LogDifferential extends LogBase {
	static final String HEADER_LINE = "Time;Level;CustomLevel;Source;Id;Header;Description;Dump";
	static final String FIELD_SEPARATOR = ";\u0003";
	static final String ITEM_MARKER = "LogItem\u0003";
	private final Context context;

	static final int FIELD_COUNT = 8;

	@Inject
	CommunicationBase communication;

	private final SettingsBase settings;
	private LogBase[][] levelBases;
	private final StorageBase storage;

	public static void writeLog(File file,
			LogItem item) {
		Log.d("LogDifferential.writeLog()", "Trying to write to templog");

		FileWriter writer = null;
		try {
			if (file.exists())
				writer = new FileWriter(file, true);
			else {
				writer = new FileWriter(file, false);
				writer.append(HEADER_LINE).append("\r\n");
			}
			writer.append(ITEM_MARKER).append("\r\n");
			writer.append(item.toString(FIELD_SEPARATOR)).append("\r\n");
		} catch (Exception e) {
			Log.e("LogDifferential.writeLog()", e.getMessage(), e);
		} finally {
			if (writer != null)
				try {
					writer.close();
				} catch (IOException e) {
					Log.e("LogDifferential.writeLog()", e.getMessage(), e);
				}
		}
	}

	@Deprecated
	public static void moveTemporaryLog(File file)
			throws IOException {
		moveTemporaryLog(Application.getInstance().getLog(), file);
	}
	
	public static void moveTemporaryLog(LogBase targetLog, File file)
			throws IOException {
		if (file.exists()) {
			FileReader fileReader = new FileReader(file);
			BufferedReader reader = new BufferedReader(fileReader);
			try {
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.contains(HEADER_LINE))
						continue;
					if (line.contains(ITEM_MARKER)) {
						if (sb.length() > 0) {
							replayLog(targetLog, sb.toString());
							sb.setLength(0);
						}
					} else
						sb.append(line).append("\r\n");
				}
				if (sb.length() > 0)
					replayLog(targetLog, sb.toString());
				Log.d("LogDifferential.moveTemporaryLog()",
						"Temporary log successfully written to VelriVio Log.");
			} finally {
				reader.close();
			}

			if (!file.delete())
				targetLog.w("LogDifferntial", "PF_Log",
						"Error deleting file",
						"Could not delete temporary log file after writing it to VelriVio Log");
		}

	}

	private static void replayLog(LogBase targetLog, String string) {
		String[] items = string.split(ITEM_MARKER);
		for (String item : items) {
			String[] fields = item.split(FIELD_SEPARATOR, FIELD_COUNT);
			if (fields.length >= FIELD_COUNT) {
				targetLog
						.write(new LogItem(fields[3],
								LogLevel.valueOf(fields[1].toUpperCase(Locale.ENGLISH)),
								fields[4], fields[5], fields[6], fields[7],
								Integer.parseInt(fields[2])));
			}
		}
	}

	public LogDifferential(Context context, SettingsBase settings,
			StorageBase storage) {
		this.settings = settings;
		this.context = context;
		this.storage = storage;
	}

	@Override
	public void initialize() throws Exception {
		((Injector) context).inject(this);
		LogBase[] bases = new LogBase[LogStorageType.values().length];
		LocalDatabaseWriter databaseWriter = new LocalDatabaseWriter(settings,
				storage);
		databaseWriter.initialize();

		LocalFileWriter fileWriter = new LocalFileWriter(context, settings);
		fileWriter.initialize();

		LogcatWriter logcatWriter = new LogcatWriter();
		logcatWriter.initialize();

		RemoteWriter remoteWriter = new RemoteWriter(communication);
		remoteWriter.initialize();

		bases[LogStorageType.LOCALDB.ordinal()] = databaseWriter;
		bases[LogStorageType.LOCALFILE.ordinal()] = fileWriter;
		bases[LogStorageType.LOGCAT.ordinal()] = logcatWriter;
		bases[LogStorageType.REMOTE.ordinal()] = remoteWriter;

		levelBases = new LogBase[LogLevel.values().length][];

		for (LogLevel level : LogLevel.values()) {
			String defaultDestination = level.equals(LogLevel.DEBUG) ? LogStorageType.IGNORE
					.settingsName()
					: LogStorageType.LOCALDB.settingsName()
							+ ";" + LogStorageType.LOGCAT.settingsName();

			String destinationList = settings.read(getName(),
					level.settingsName(), defaultDestination, true);

			String[] destinations = destinationList.split(";");

			LogBase[] myBases = new LogBase[destinations.length];

			for (int i = 0; i < destinations.length; i++) {
				for (LogStorageType storageType : LogStorageType.values()) {
					if (storageType.settingsName().equals(destinations[i])) {
						myBases[i] = bases[storageType.ordinal()];
					}
				}
			}
			levelBases[level.ordinal()] = myBases;
		}

		setInitialized(true);
	}

	@Override
	public void dispose() {
		setInitialized(false);
	}

	@Override
	public void write(LogItem logItem) {
		for (LogBase base : levelBases[logItem.getLogLevel().ordinal()])
			if (base != null)
				base.write(logItem);
	}
}
