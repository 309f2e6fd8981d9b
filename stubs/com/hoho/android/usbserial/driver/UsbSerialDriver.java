// Stand-in for the USB serial library, which no registry serves; written from this app's calls.
package com.hoho.android.usbserial.driver;

import java.util.List;

/** A USB device driven as serial ports. */
public interface UsbSerialDriver {
    List<UsbSerialPort> getPorts();
}
