/*
 * Registry that passes a processed picture's UUID to every registered listener. register,
 * unregister and notifyListeners all lock the same set, so they can be called from different
 * threads. A listener added twice is kept once, because the set compares by equality.
 */
package dk.albedex.mwl.order.ppod;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import se.velrivio.core.ModuleBase;

public class CameraCroppedMediator extends ModuleBase implements ICameraCroppedMediator {
    private final Set<OnPictureCroppedListener> listeners = new HashSet<>();

    @Override
    public void initialize() throws Exception {
        setInitialized(true);
    }

    @Override
    public void dispose() {
        setInitialized(false);
    }

    @Override
    public void notifyListeners(final UUID guid) {
        // The lock is held while listeners run, so registration from another thread waits until
        // all listeners have returned.
        synchronized (listeners) {
            for (OnPictureCroppedListener listener : listeners) {
                listener.onPictureCropped(guid);
            }
        }
    }

    @Override
    public void register(OnPictureCroppedListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public void unregister(OnPictureCroppedListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
}
