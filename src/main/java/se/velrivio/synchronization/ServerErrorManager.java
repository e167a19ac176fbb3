/*
 * Turns error messages received from the communication layer into sync events for listeners. The
 * constructor subscribes a listener for ErrorMessage entities. Each arrival is cast and forwarded
 * through the inherited notifyOnSyncEventListeners with reason SERVER_ERROR, and any exception is
 * logged rather than thrown back to the communication layer. unregisterListener removes the same
 * listener instance, and the module's dispose calls it.
 */
package se.velrivio.synchronization;

import se.velrivio.core.Application;
import se.velrivio.core.communication.CommunicationBase;
import se.velrivio.core.communication.EntityBase;
import se.velrivio.core.communication.TypeReference;

public class ServerErrorManager extends SynchronizationHandler {
    public ServerErrorManager(TypeRegistry typeManager, GsonSerializer jsonSerializer, SynchronizationModule synchronizationModule, int maximumSizeForTransferObject) {
        super(typeManager, jsonSerializer, synchronizationModule, maximumSizeForTransferObject);
        // The field initializer below has already run here, because instance initializers execute
        // right after super(...) returns, so the listener registered is non-null.
        Application.getInstance().getCommunication().addOnReceiveListener(new TypeReference<ErrorMessage>() {}, onErrorMessageListener);
    }

    private CommunicationBase.OnReceiveListener<ErrorMessage> onErrorMessageListener = new CommunicationBase.OnReceiveListener() {
        @Override
        public void receive(EntityBase entity) {
            this.processErrorMessage((ErrorMessage)entity);
        }

        public void processErrorMessage(ErrorMessage incomingMessage) {
            // An IllegalArgumentException is logged at debug level with only its message, while
            // any other exception is logged in full.
            try {
                handleErrorMessage(incomingMessage);
            } catch (IllegalArgumentException iae) {
                SyncLogger.logDebug(getModuleName(), LogId.SYNC_D_2, "IllegalArgumentException when processing received error message", iae.getMessage());
            } catch (Exception e) {
                SyncLogger.logException(getModuleName(), LogId.SYNC_D_2, "Exception when processing received error message", e);
            }
        }
    };

    void unregisterListener() {
        Application.getInstance().getCommunication().removeOnReceiveListener(new TypeReference<ErrorMessage>() {}, onErrorMessageListener);
    }

    private void handleErrorMessage(ErrorMessage message) {
        // Entity counts are fixed at zero; only the message's object type, entity id, type,
        // session and information are forwarded.
        notifyOnSyncEventListeners(message.getObjectType(), message.getEntityId(), SyncEventReason.SERVER_ERROR, message.getType(), message.getSessionId(), message.getInformation(), 0, 0);
    }
}
