/*
 * The main screen wires the device dialog, the two session dialogs and the disconnect button, and
 * it owns the ConnectionManager and the DeviceCleaner. A session opens name.ubx, publishes the
 * stream in sessionOut and runs a CountDownTimer. While the stream is set, handleData appends each
 * packet to it. onFinish closes the stream and clears the field under the same lock. A disconnect
 * from the button ends in onDisconnected, which updates the status line and releases a device
 * dialog that is still waiting.
 */
package com.example.rawx;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.device.ConnectionManager;
import app.device.CountdownListener;
import app.device.DeviceCleaner;
import app.device.StaticSettingsListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.function.Consumer;

/** The main screen: device and session dialogs, session recording and the housekeeping menu. */
public class MainActivity extends FragmentActivity implements CountdownListener, StaticSettingsListener {
    DeviceCleaner deviceCleaner;
    public ConnectionManager connectionManager;
    /**
     * The open device dialog, or null after its onDismiss has run; onDisconnected and
     * getDeviceDialog read it.
     */
    UnifiedDeviceDialogFragment deviceDialog;
    private TextView status;
    /**
     * Volatile so that shouldHandleData can read it without the lock; writes and the close in
     * onFinish both hold the activity's monitor, so a write cannot race the close.
     */
    private volatile FileOutputStream sessionOut;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        status = findViewById(R.id.status);
        deviceCleaner = new DeviceCleaner(this);
        // Built after deviceCleaner because the manager takes it.
        connectionManager = new ConnectionManager(this, deviceCleaner);
        findViewById(R.id.devices_button).setOnClickListener(v -> {
            deviceDialog = new UnifiedDeviceDialogFragment();
            deviceDialog.show(getSupportFragmentManager(), "devices");
        });
        findViewById(R.id.countdown_button).setOnClickListener(v -> {
            CountdownDialogFragment dialog = new CountdownDialogFragment();
            dialog.listener = this;
            dialog.show(getSupportFragmentManager(), "countdown");
        });
        findViewById(R.id.static_button).setOnClickListener(v -> {
            StaticSettingsDialogFragment dialog = new StaticSettingsDialogFragment();
            dialog.listener = this;
            dialog.show(getSupportFragmentManager(), "static");
        });
        findViewById(R.id.disconnect_button).setOnClickListener(v -> {
            connectionManager.disconnect();
            // onDisconnected is also called here directly, so the status line changes and a
            // waiting device dialog is released.
            onDisconnected();
        });
    }

    @Override
    protected void onDestroy() {
        // Fragments go first: a device dialog that still waits disconnects while the executor runs.
        super.onDestroy();
        connectionManager.cleanup();
    }

    public static boolean shouldHandleData(MainActivity activity) {
        // Reads without the lock, so a true result can be stale by the time data arrives;
        // handleData checks again under the lock.
        return activity.sessionOut != null;
    }

    /** Appends a received packet to the running session's file. Transport threads call this. */
    public static void handleData(MainActivity activity, byte[] data) {
        // Uses the same monitor as onFinish, so the null check and the write see one stream that
        // is still open.
        synchronized (activity) {
            if (activity.sessionOut == null) return;
            try {
                activity.sessionOut.write(data);
            } catch (IOException e) {
                Log.e("MainActivity", "Error recording data", e);
            }
        }
    }

    public static UnifiedDeviceDialogFragment getDeviceDialog(MainActivity activity) {
        return activity.deviceDialog;
    }

    public void showStatus(String text) {
        status.setText(text);
    }

    public void onDisconnected() {
        showStatus("Disconnected");
        // Only a dialog still waiting for data is told; one that was already accepted or closed is
        // left alone.
        if (deviceDialog != null && deviceDialog.waitingForData) deviceDialog.stopWaiting("Connection closed");
    }

    @Override
    public void onCountdownSet(int countdownSeconds, String siteName, boolean autoSaveEnabled,
            boolean verticalStakingEnabled, double instrumentHeight) {
        startSession(siteName, countdownSeconds, autoSaveEnabled, verticalStakingEnabled, instrumentHeight);
    }

    @Override
    public void onStaticSettingsSet(String pointName, int duration, boolean autoSaveEnabled,
            boolean verticalStakingEnabled, double instrumentHeight) {
        startSession(pointName, duration, autoSaveEnabled, verticalStakingEnabled, instrumentHeight);
    }

    /** Records received bytes to name.ubx for the given seconds; the file is kept only with auto save. */
    private void startSession(String name, int seconds, boolean autoSave, boolean verticalStaking, double height) {
        // The name is used as typed, so a point named A1 records to A1.ubx in the app's external
        // files directory, and any earlier file of that name is truncated.
        File file = new File(getExternalFilesDir(null), name + ".ubx");
        FileOutputStream out;
        try {
            out = new FileOutputStream(file);
        } catch (IOException e) {
            showStatus("Cannot record to " + file.getName());
            return;
        }
        // Set without the lock; an older session's timer will not clear this stream, because its
        // onFinish compares against its own stream first.
        sessionOut = out;
        // seconds * 1000L widens to long before multiplying, so 90 s becomes 90000 ms, with a tick
        // every 1000 ms.
        new CountDownTimer(seconds * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Adding 999 before dividing rounds up, so 4001 ms left shows 5 s and 999 ms shows
                // 1 s.
                showStatus(String.format(Locale.US, "Recording %s: %d s left, instrument height %.2f m, vertical staking %s",
                        file.getName(), (millisUntilFinished + 999) / 1000, height, verticalStaking ? "on" : "off"));
            }

            @Override
            public void onFinish() {
                synchronized (MainActivity.this) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        Log.e("MainActivity", "Error closing " + file, e);
                    }
                    // Clears the field only if no newer session replaced it, so a second session
                    // started meanwhile keeps recording.
                    if (sessionOut == out) sessionOut = null;
                }
                if (autoSave) {
                    showStatus("Session saved: " + file.getName());
                } else {
                    // Without auto save the bytes are discarded by deleting the closed file.
                    file.delete();
                    showStatus("Session ended, not saved (auto save off): " + file.getName());
                }
            }
        }.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.clear_all) {
            deviceCleaner.clearAllDevicePreferences();
        } else if (id == R.id.clear_saved) {
            deviceCleaner.clearUnifiedDevices();
        } else if (id == R.id.clear_legacy_tcp) {
            deviceCleaner.clearLegacyTcpDevices();
        } else if (id == R.id.log_legacy_tcp) {
            deviceCleaner.logLegacyTcpDevices();
        } else if (id == R.id.list_preferences) {
            deviceCleaner.listSharedPreferences();
        } else if (id == R.id.forget_device) {
            askForTerm(item.getTitle(), deviceCleaner::removeFromAllPreferencesAsync);
        } else if (id == R.id.forget_legacy_tcp) {
            // The legacy TCP removal returns whether anything matched, and that choice picks the
            // toast text.
            askForTerm(item.getTitle(), term -> Toast.makeText(this, deviceCleaner.removeLegacyTcpReferences(term)
                    ? "Removed legacy TCP device: " + term : "No legacy TCP device matches: " + term,
                    Toast.LENGTH_SHORT).show());
        } else {
            // Items not handled here go to the superclass, and its result is returned instead of
            // true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void askForTerm(CharSequence title, Consumer<String> action) {
        EditText input = new EditText(this);
        // Cancel has no listener, so it only closes the prompt; OK passes the raw text, possibly
        // empty, to the action.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> action.accept(input.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
