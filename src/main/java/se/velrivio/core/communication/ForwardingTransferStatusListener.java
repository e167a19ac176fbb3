/*
 * Passes each progress and status callback to delegate when one is set and drops it while delegate
 * is null, so the target can be swapped or cleared at any time.
 */
package se.velrivio.core.communication;

class ForwardingTransferStatusListener implements CommunicationBase.OnTransferStatusListener {
	CommunicationBase.OnTransferStatusListener delegate;

	public void onProgress(long current, TransferInfo info) {
		if (delegate != null) {
			delegate.onProgress(current, info);
		}
	}

	public void onStatusChanged(TransferStatus status, TransferInfo info) {
		if (delegate != null) {
			delegate.onStatusChanged(status, info);
		}
	}
}
