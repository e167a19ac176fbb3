/*
 * Single-method callback that hands a file UUID to whoever implements it.
 */
package dk.albedex.mwl.order.ppod;

import java.util.UUID;

public interface OnPictureCroppedListener {
    void onPictureCropped(UUID fileId);
}
