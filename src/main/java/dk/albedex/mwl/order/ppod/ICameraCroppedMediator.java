/*
 * Contract for passing a processed picture's UUID to registered listeners.
 */
package dk.albedex.mwl.order.ppod;

import java.util.UUID;

public interface ICameraCroppedMediator {
    void notifyListeners(final UUID guid);

    void register(OnPictureCroppedListener listener);

    void unregister(OnPictureCroppedListener listener);
}
