package com.example.rawx;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Drives the main screen and the device dialog as a user does. */
final class TestSupport {
    /** A UBX NAV frame with a 4-byte payload. */
    static final byte[] UBX_FRAME = {(byte) 0xB5, 0x62, 0x01, 0x07, 0x04, 0x00, 1, 2, 3, 4, 0x16, 0x5A};

    private TestSupport() {
    }

    static UnifiedDeviceDialogFragment openDeviceDialog(MainActivity activity) {
        activity.findViewById(R.id.devices_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return MainActivity.getDeviceDialog(activity);
    }

    static void pick(UnifiedDeviceDialogFragment dialog, String text) {
        ListView list = dialog.requireDialog().findViewById(R.id.device_list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().contains(text)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        fail("No device " + text);
    }

    static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    /** Lets the main looper's clock run until the condition holds, for up to 5 s of real time. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("Timed out");
            Thread.sleep(10);
        }
    }
}
