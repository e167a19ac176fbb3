/*
 * Runs one worker thread that drives a poll-and-ack cycle against a server queue through
 * HttpTransport. It asks for a poll and waits on waitLock until onSendStatus reports that the send
 * finished. A message that arrives through the registered receive listener sets an ack of its id
 * as the next step, and a new poll follows the ack. pollState is shared by the worker, the receive
 * callback and onSendStatus: -2 polls, -3 acks, and null ends the inner loop. Long polling starts
 * the next cycle at once, while regular polling waits pollIntervalMillis between cycles.
 */
package se.velrivio.core.communication;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import se.velrivio.core.log.LogBase;

class QueueMessagePoller {

    private final boolean longPolling;
    private final int pollIntervalMillis;

    private CommunicationBase communication;
    private LogBase log;
    private HttpTransport transport;
    private EntitySerializer serializer;

    /**
     * Read by the worker loop; cleared by stopPolling and when login or connection is lost.
     */
    private volatile boolean running;

    // -2: poll for a message, -3: send ack of the last message, null: idle
    private Integer pollState;


    private CommunicationBase.OnReceiveListener<QueueMessage> receiveListener;
    private List<CommunicationClient.MessageListener> receivers;

    private static final String LONG_POLLING_TYPE = "longPolling";

    private Thread pollerThread;
    /**
     * Id of the last delivered message, used as the ack id and to drop an immediate repeat; an
     * older id seen again is delivered.
     */
    private volatile int lastMessageId;
    private final String workerName = "QueueMessageWorker";

    /**
     * waitLock guards the worker's waits and is notified by onSendStatus, while startLock
     * serialises start and stopPolling.
     */
    private Object waitLock = new Object();
    private Object startLock = new Object();

    void addMessageListener(CommunicationClient.MessageListener listener) {
        synchronized (receivers) {
            receivers.add(listener);
        }
    }

    void removeMessageListener(CommunicationClient.MessageListener listener) {
        synchronized (receivers) {
            receivers.remove(listener);
        }
    }

    /**
     * Regular polling, which waits pollIntervalMillis after each empty poll.
     */
    public QueueMessagePoller(CommunicationBase communication, LogBase log, HttpTransport transport, EntitySerializer serializer, int pollIntervalMillis) {
        this(communication, log, transport, serializer, false, pollIntervalMillis);
    }

    /**
     * Long polling with no interval wait between cycles.
     */
    public QueueMessagePoller(CommunicationBase communication, LogBase log, HttpTransport transport, EntitySerializer serializer) {
        this(communication, log, transport, serializer, true, 0);
    }

    private QueueMessagePoller(CommunicationBase communication, LogBase log, HttpTransport transport, EntitySerializer serializer, boolean longPolling, int pollIntervalMillis) {
        this.running = true;
        this.lastMessageId = 0;
        this.pollState = null;
        this.longPolling = longPolling;
        this.pollIntervalMillis = pollIntervalMillis;
        this.communication = communication;
        this.log = log;
        this.transport = transport;
        this.serializer = serializer;
        this.receivers = new ArrayList<>();

        this.receiveListener = new CommunicationBase.OnReceiveListener<QueueMessage>() {

            @Override
            public void receive(QueueMessage serverEntity) {
                handleMessage(serverEntity  );
            }

            public void handleMessage(QueueMessage queueMessage) {
                handleQueueMessage(queueMessage);
            }
        };

        // Registration happens at construction, so stop must be called to remove the listener
        // again.
        this.communication.addOnReceiveListener(new TypeReference<QueueMessage>() {}, receiveListener);
    }

    /**
     * Example: if id 5 arrives twice in a row, the second copy is logged and dropped. pollState is
     * set to -3 in both cases, so the server still gets an ack.
     */
    private void handleQueueMessage(QueueMessage message) {
        if(lastMessageId != message.Id) {
            log.d(QueueMessagePoller.getLogTag(), "PF_COM", "Queue message received", "Received queue message with messageId: " + message.Id);
            notifyReceivers(UriHelper.convertEntityListType(message.TypeInfo), message.Data);

            lastMessageId = message.Id;
        } else {
            log.d(QueueMessagePoller.getLogTag(), "PF_COM", "Duplicate queue message ignored", "The same message was received twice from the queue service. It will be discarded and not be delivered again to listeners. Ignored message ID: " + message.Id);
        }
        pollState = -3;
    }

    /**
     * POISONED_MESSAGE falls through into SENT, and other statuses do nothing. After a finished
     * poll, pollState becomes null unless a message set it to -3; after a finished ack it becomes
     * -2 for the next poll. Either way the worker is woken.
     */
    void onSendStatus(int action, SendStatus status) {
        switch (status) {
            case POISONED_MESSAGE:
                // Handled the same way as a sent message

            case SENT:
                if(action == -2) {
                    // Poll finished; go idle unless an ack is pending
                    if(pollState != null && pollState != -3) {
                        pollState = null;
                    }

                    synchronized (waitLock) {
                        waitLock.notify();
                    }
                } else if (action == -3) {
                    pollState = -2;

                    synchronized (waitLock) {
                        waitLock.notify();
                    }
                }

                break;
        }
    }

    /**
     * Ends the worker thread and unregisters the receive listener added in the constructor.
     */
    public void stop() {
        stopPolling();
        communication.removeOnReceiveListener(new TypeReference<QueueMessage>() {}, this.receiveListener);
    }

    /**
     * The worker holds waitLock for its whole run and releases it only inside wait, so
     * onSendStatus and stopPolling get the lock only while the worker waits.
     */
    private void runPolling() {
        try {

            synchronized (this.waitLock) {

                while(this.running) {
                    //Initial state
                    pollState = -2;

                    while (pollState != null) {
                        // Losing login or connection ends the thread; start must be called again
                        // to resume.
                        if(!canPoll()) {
                            running = false;
                            pollerThread = null;
                            return;
                        }

                        switch (pollState) {
                            case -3:
                                this.sendAck(this.lastMessageId);
                                break;
                            case -2:
                                this.requestPoll();
                                break;
                        }

                        // Each step sends one request and waits for onSendStatus. An interrupt
                        // from stopPolling or from a failed send ends the wait with
                        // InterruptedException.
                        waitLock.wait();
                    }

                    if(!this.longPolling) {
                        String message = String.format("Server queue is empty. Queue message poller will check for new messages on the server queue in %s milliseconds", this.pollIntervalMillis);
                        this.log.d(QueueMessagePoller.getLogTag(), "PF_COM", "Queue message poller waiting", message);
                        // Only regular polling pauses here; an interrupt or a notify on waitLock
                        // ends the pause early.
                        waitLock.wait(this.pollIntervalMillis);
                    }
                }
            }

        } catch (InterruptedException e) {
            this.log.d(QueueMessagePoller.getLogTag(), "PF_COM", "Queue message polling interrupted", "Stopping queue message poller");
        }
    }

    private boolean canPoll() {
        return transport.getLoginStatus() == LoginStatus.LOGGED_IN && transport.getConnectionStatus() == ConnectionStatus.CONNECTED;
    }

    /**
     * Does nothing while the previous thread is alive. Otherwise it starts a new non-daemon thread
     * with running set again.
     */
    void start() {
        synchronized (startLock) {
            if (this.pollerThread != null && this.pollerThread.isAlive()) {
                log.d(getLogTag(), "PF_COM", "Queue message poller not started", "The queue message poller was not started since its thread was already running.");
            } else {
                pollState = null;
                this.log.d(getLogTag(), "PF_COM", "Starting queue message poller", "Starting worker thread for queue message poller. polling type: " + (this.longPolling ? "long" : "regular"));
                this.running = true;
                this.pollerThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        QueueMessagePoller.this.runPolling();
                    }
                }, workerName);
                this.pollerThread.setDaemon(false);
                this.pollerThread.start();
            }
        }
    }

    /**
     * Setting running to false stops the loop between cycles. Interrupting under waitLock reaches
     * the worker while it is inside wait.
     */
    void stopPolling() {
        synchronized (this.startLock) {
            this.log.d(getLogTag(), "PF_COM", "Stopping queue message poller", "Stopping worker thread for queue message poller.");
            this.running = false;
            synchronized (waitLock) {
                if (this.pollerThread != null) {
                    this.pollerThread.interrupt();
                    this.pollerThread = null;
                }
            }
        }
    }

    private void sendAck(int id)  {
        QueueMessage qp = new QueueMessage();
        qp.Id = id;
        try {
            this.log.d(getLogTag(), "PF_COM", "Sending queue message ack", "Sending ack of message id " + id);

            String msgData = this.serializer.serialize(qp);

            // Sends only an object carrying the id, with action -3, which onSendStatus later
            // reports back.
            transport.sendQueueMessage(-3, msgData, null);
        } catch (NotLoggedInException | UnsupportedEncodingException | NotConnectedException e) {
            // No send status will arrive; end the poller thread instead of waiting for one
            this.log.d(getLogTag(), "PF_COM", "Sending queue message ack failed", e);
            // Setting the interrupt flag makes the next waitLock.wait throw at once, which ends
            // runPolling.
            Thread.currentThread().interrupt();
        }
    }

    private void requestPoll() {
        try {
            // A null operation asks for a regular poll.
            String operation = this.longPolling ? QueueMessagePoller.LONG_POLLING_TYPE : null;

            transport.sendQueueMessage(-2, null, operation);
        } catch (NotLoggedInException | UnsupportedEncodingException | NotConnectedException e) {
            // No send status will arrive; end the poller thread instead of waiting for one
            this.log.d(getLogTag(), "PF_COM", "Queue poll request failed", e);
            Thread.currentThread().interrupt();
        }
    }


    /**
     * Listeners are called in turn while the list is locked. An exception from one is logged, and
     * the rest still get the message.
     */
    private void notifyReceivers(String typeInfo, String data) {
        synchronized (this.receivers) {
            for (CommunicationClient.MessageListener l : this.receivers) {
                try {
                    l.onMessage(typeInfo, data);
                } catch(Exception e) {
                    // Exceptions from receivers are logged and ignored
                    this.log.d(QueueMessagePoller.getLogTag(), "PF_COM", "Queue message poller received exception when calling receivers.", e);
                }
            }
        }
    }

    private static String getLogTag() {
        return "QueueMessagePoller";
    }
}
