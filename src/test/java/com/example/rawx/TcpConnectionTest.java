/*
 * Robolectric tests of the TCP link against a real ServerSocket on the loopback interface. Before
 * each test, the server is bound to a free port and the device dialog is opened. Each test then
 * types host:port and presses Connect, or picks a saved entry. The server side accepts and either
 * writes UBX_FRAME or closes at once. The checks cover acceptance and saving under the typed
 * address, the status line, what the peer sees after Disconnect, and rejection of an address
 * without a port.
 */
package com.example.rawx;

import static com.example.rawx.TestSupport.UBX_FRAME;
import static com.example.rawx.TestSupport.status;
import static com.example.rawx.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TcpConnectionTest {
    private ServerSocket server;
    private String address;
    private MainActivity activity;
    private UnifiedDeviceDialogFragment dialog;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and address records the host:port it got.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // accept() gives up after 5 s instead of blocking the test forever if the app never
        // connects.
        server.setSoTimeout(5000);
        address = server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dialog = TestSupport.openDeviceDialog(activity);
    }

    private void type(String typed) {
        ((EditText) dialog.requireDialog().findViewById(R.id.tcp_address)).setText(typed);
        dialog.requireDialog().findViewById(R.id.tcp_connect).performClick();
    }

    private Socket acceptedPeer() throws Exception {
        type(address);
        // Idles the main looper until the app has started its connect thread, so the accept below
        // has a connection to take.
        waitFor(() -> activity.connectionManager.tcpService.connectThread != null);
        Socket peer = server.accept();
        peer.getOutputStream().write(UBX_FRAME);
        waitFor(() -> activity.connectionManager.accepted);
        return peer;
    }

    @Test
    public void ubxDataGetsTheTypedLinkAcceptedAndSaved() throws Exception {
        acceptedPeer();
        assertNull(MainActivity.getDeviceDialog(activity));
        assertTrue(status(activity), status(activity).contains(address));
        // The typed address is saved under itself as both key and value in unified_devices.
        assertEquals(address, activity.getSharedPreferences("unified_devices", Context.MODE_PRIVATE).getString(address, null));
    }

    @Test
    public void peerClosingASavedDeviceShowsDisconnected() throws Exception {
        activity.getSharedPreferences("unified_devices", Context.MODE_PRIVATE).edit().putString("Base", address).commit();
        TestSupport.pick(TestSupport.openDeviceDialog(activity), "Base");
        waitFor(() -> activity.connectionManager.tcpService.connectThread != null);
        // The connection is accepted and closed without data, so the app sees end of stream from a
        // saved device.
        server.accept().close();
        waitFor(() -> status(activity).equals("Disconnected"));
        assertNull(activity.connectionManager.activeDevice);
    }

    @Test
    public void disconnectButtonClosesTheSocket() throws Exception {
        Socket peer = acceptedPeer();
        activity.findViewById(R.id.disconnect_button).performClick();
        // Once the app closes its socket, read returns -1; the timeout turns a missing close into
        // a failure instead of a hang.
        peer.setSoTimeout(5000);
        assertEquals(-1, peer.getInputStream().read());
        assertEquals("Disconnected", status(activity));
    }

    @Test
    public void malformedAddressConnectsNothing() {
        // "receiver" has no ":port" part, so a toast is expected and nothing may be connected or
        // saved.
        type("receiver");
        assertEquals("Enter the address as host:port", ShadowToast.getTextOfLatestToast());
        assertNull(activity.connectionManager.activeDevice);
        assertTrue(activity.getSharedPreferences("unified_devices", Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
