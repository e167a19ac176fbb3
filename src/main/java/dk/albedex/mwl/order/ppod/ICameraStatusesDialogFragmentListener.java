/*
 * Callback for the host of the camera status dialog, given the chosen position.
 */
package dk.albedex.mwl.order.ppod;

public interface ICameraStatusesDialogFragmentListener {
    void onChosenCameraStatus(int position);
}
