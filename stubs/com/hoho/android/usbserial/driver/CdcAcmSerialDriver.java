// Stand-in for the USB serial library, which no registry serves; written from this app's calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * A CDC-ACM device, as GNSS receivers present themselves, and its one port: set up through the
 * control interface and read from the bulk IN endpoint of the data interface.
 */
public final class CdcAcmSerialDriver implements UsbSerialDriver, UsbSerialPort {
    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface dataInterface;
    private UsbEndpoint readEndpoint;
    private UsbRequest request;

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(this);
    }

    @Override
    public void open(UsbDeviceConnection connection) throws IOException {
        int count = device.getInterfaceCount();
        dataInterface = device.getInterface(count - 1);
        for (int i = 0; i < count; i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                dataInterface = device.getInterface(i);
                break;
            }
        }
        if (!connection.claimInterface(dataInterface, true)) throw new IOException("Cannot claim the data interface");
        for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = dataInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                readEndpoint = endpoint;
            }
        }
        if (readEndpoint == null) throw new IOException("No bulk IN endpoint");
        request = new UsbRequest();
        if (!request.initialize(connection, readEndpoint)) throw new IOException("Cannot set up the read request");
        this.connection = connection;
    }

    /** Sends SET_LINE_CODING (0x20, class request to an interface) to the control interface. */
    @Override
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) stopBits, (byte) parity, (byte) dataBits};
        if (connection.controlTransfer(0x21, 0x20, 0, device.getInterface(0).getId(), coding, coding.length, 5000) < 0) {
            throw new IOException("SET_LINE_CODING failed");
        }
    }

    @Override
    public int read(byte[] dest, int timeout) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(dest, 0, Math.min(dest.length, readEndpoint.getMaxPacketSize()));
        if (!request.queue(buffer)) throw new IOException("USB read failed");
        try {
            if (connection.requestWait(timeout) != request) throw new IOException("USB read failed");
        } catch (TimeoutException e) {
            request.cancel();
            return 0;
        }
        return buffer.position();
    }

    @Override
    public void close() {
        // Closing a port that was never opened just returns here, and the UsbDeviceConnection
        // given to open is not closed below. The library's port instead throws an IOException when
        // it is not open, and closes the connection itself.
        if (connection == null) return; // not opened
        request.close();
        connection.releaseInterface(dataInterface);
    }
}
