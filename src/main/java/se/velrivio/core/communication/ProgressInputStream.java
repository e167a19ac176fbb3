/*
 * Wraps an input stream and counts the bytes read or skipped. After each read that returns data it
 * passes the running total and the current TransferInfo to a progress listener. Listener
 * exceptions are caught and logged under the communication's name, so the read itself still
 * returns. setTransferInfo changes which info later progress calls report.
 */
package se.velrivio.core.communication;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import se.velrivio.core.log.LogBase;

class ProgressInputStream extends FilterInputStream {
	
	private final CommunicationBase.OnTransferStatusListener listener;
	private TransferInfo transferInfo;
	private final CommunicationBase communication;
	private final LogBase log;

	private long bytesRead = 0;

	ProgressInputStream(InputStream in, CommunicationBase.OnTransferStatusListener onTransferStatus, TransferInfo ti, CommunicationBase communication, LogBase log) {
		super(in);

        this.log = log;
		this.communication = communication;
		this.listener = onTransferStatus;
		this.transferInfo = ti;
	}

    void setTransferInfo(TransferInfo transferInfo) {
        this.transferInfo = transferInfo;
    }

	@Override
	public int read() throws IOException {
		int res = super.read();
		
		if(res >= 0) {
			bytesRead ++;
			notifyProgress();
		} else if(res == -1) {
			notifyEnd();
		}
		
		return res;
	}
	
	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		int res = super.read(buffer, byteOffset, byteCount);
		
		// A read of zero bytes neither adds to the count nor notifies the listener.
		if(res > 0) {
			bytesRead += res;
			notifyProgress();
		} else if(res == -1) {
			notifyEnd();
		}
		
		return res;
	}

	@Override
	public long skip(long byteCount) throws IOException {
		long res = super.skip(byteCount);
		// Skipped bytes add to the total but do not trigger a progress call.
		bytesRead += res;
		return res;
	}

	private void notifyProgress() {
		if(listener != null) {
			try {
				listener.onProgress(bytesRead, transferInfo);
			}catch (Exception e) {
				String message = String.format("Error when calling stream progress listener onRead with path: %1$s, resourceId: %2$s" ,transferInfo.getPath(), transferInfo.getResourceId());
				log.e(this.communication.getName(), "PF_COM", message, e);
			}
		}
	}

	private void notifyEnd() {
		// Nothing is reported when the end of the stream is reached
	}
}
