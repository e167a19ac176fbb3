/*
 * Converts each log item into a LogEntity and queues it on the communication layer as a
 * normal-priority request that is kept until delivered. A failure to queue is reported to logcat
 * and the item is dropped.
 */
package se.velrivio.core.log;

import android.util.Log;

import java.util.Date;

import se.velrivio.core.communication.CommunicationBase;
import se.velrivio.core.communication.Persistence;
import se.velrivio.core.communication.QueuePriority;
import se.velrivio.core.communication.RequestArgs;

class RemoteWriter extends LogBase {
	private CommunicationBase communication;

	RemoteWriter(CommunicationBase communication) {
		this.communication = communication;
	}

	@Override
	public void write(LogItem logItem) {
		LogEntity entity = new LogEntity();
		entity.Body = logItem.getBody();
		entity.CustomLevel = logItem.getCustomLevel();
		entity.Dump = logItem.getDump();
		entity.Header = logItem.getHeader();
		entity.Id = logItem.getId();
		entity.Source = logItem.getSource();
		// Numeric level, from Information 0 to Debug 3.
		entity.Level = logItem.getLogLevel().getValue();
		// Date.UTC takes the local clock fields (year minus 1900, zero-based month) as if they
		// were UTC and returns epoch milliseconds, which are wrapped as "/Date(ms)/".
		entity.Time = "/Date("
				+ Date.UTC(logItem.getTime().getYear(), logItem.getTime()
						.getMonth(), logItem.getTime().getDate(), logItem
						.getTime().getHours(), logItem.getTime().getMinutes(),
						logItem.getTime().getSeconds()) + ")/";
		
		try {
			RequestArgs requestArgs = new RequestArgs(
					LogEntity.class.getSimpleName(), QueuePriority.NORMAL,
					Persistence.UNTIL_DELIVERED);
			communication.send(entity, requestArgs);
		} catch (Exception e) {
			Log.e(getName(), e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void initialize() throws Exception {
		setInitialized(true);
	}

	@Override
	public void dispose() {
		setInitialized(false);
	}
}
