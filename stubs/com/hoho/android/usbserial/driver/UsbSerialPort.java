// Stand-in for the USB serial library, which no registry serves; written from this app's calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.Closeable;
import java.io.IOException;

/** One serial port of a USB device. The constants are CDC line-coding values. */
public interface UsbSerialPort extends Closeable {
    int DATABITS_8 = 8;
    int STOPBITS_1 = 0;
    int PARITY_NONE = 0;

    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /** Reads at most one packet into dest; returns its length, or 0 when the timeout passes first. */
    int read(byte[] dest, int timeout) throws IOException;
}
