package app.device;

/** Run on the UI thread by handleDisconnection(). Mode 0 tells the activity the link is gone. */
public final class DisconnectedNotifier implements Runnable {
    public final DeviceCleaner listener;
    public final int mode;

    public DisconnectedNotifier(DeviceCleaner listener, int mode) {
        this.listener = listener;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 0) listener.activity.onDisconnected();
    }
}
