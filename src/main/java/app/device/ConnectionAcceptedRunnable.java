package app.device;

import com.example.rawx.MainActivity;
import com.example.rawx.UnifiedDeviceDialogFragment;

/**
 * Posted to the main thread by checkUbxData. Mode 1 accepts the link: the dialog stops waiting,
 * the manager counts the link as accepted, the status line names the device and the dialog closes.
 */
public final class ConnectionAcceptedRunnable implements Runnable {
    public final UnifiedDeviceDialogFragment dialog;
    public final int mode;

    public ConnectionAcceptedRunnable(UnifiedDeviceDialogFragment dialog, int mode) {
        this.dialog = dialog;
        this.mode = mode;
    }

    @Override
    public void run() {
        // A dialog closed or stopped in the meantime has nothing left to accept.
        if (mode != 1 || !dialog.waitingForData) return;
        dialog.waitingForData = false;
        MainActivity activity = (MainActivity) dialog.requireActivity();
        activity.connectionManager.accepted = true;
        activity.connectionManager.connecting = false;
        activity.showStatus("Connected: " + dialog.selectedDevice);
        dialog.dismiss();
    }
}
