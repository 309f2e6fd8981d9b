/*
 * Gathers bonded Bluetooth devices (when the adapter is on), attached USB devices and saved TCP
 * entries into one list, and hands the chosen entry to ConnectionManager.connect. A typed address
 * is parsed, saved with its own text as both key and value, and connected the same way. After a
 * connect the dialog stays open with waitingForData set. ConnectionAcceptedRunnable clears the
 * flag and dismisses the dialog once the link is accepted. onDisconnected clears it through
 * stopWaiting. A dismiss while the flag is still set disconnects.
 */
package com.example.rawx;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.device.ConnectedDevice;
import app.device.TcpDeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lists the paired Bluetooth devices, the attached USB devices and the saved TCP devices, or takes
 * a typed host:port, and waits after a connect until ConnectionManager accepts the data.
 */
public class UnifiedDeviceDialogFragment extends DialogFragment {
    /**
     * Set on each connect and cleared by ConnectionAcceptedRunnable, stopWaiting and onDismiss;
     * volatile because the flag is shared with code outside this fragment.
     */
    public volatile boolean waitingForData;
    public volatile ConnectedDevice selectedDevice;
    /**
     * Reset to false on every connect.
     */
    public volatile boolean firstPacketLogged;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MainActivity activity = (MainActivity) requireActivity();
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_devices, null);
        ListView list = view.findViewById(R.id.device_list);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, listDevices(activity)));
        list.setOnItemClickListener((parent, item, position, id) ->
                connect((ConnectedDevice) parent.getItemAtPosition(position)));
        EditText address = view.findViewById(R.id.tcp_address);
        view.findViewById(R.id.tcp_connect).setOnClickListener(v -> connectTyped(address.getText().toString().trim()));
        return new AlertDialog.Builder(activity).setTitle("Devices").setView(view).create();
    }

    private static List<ConnectedDevice> listDevices(MainActivity activity) {
        List<ConnectedDevice> devices = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) {
            // Only bonded (paired) devices are listed; with no adapter, or with the adapter off,
            // the list has no Bluetooth entries.
            for (BluetoothDevice device : adapter.getBondedDevices()) devices.add(new ConnectedDevice(device));
        }
        for (UsbDevice device : activity.connectionManager.usbManager.getDeviceList().values()) {
            devices.add(new ConnectedDevice(device));
        }
        // Each saved preference maps a name to a host:port string; entries that do not parse are
        // skipped without notice.
        for (Map.Entry<String, ?> entry : activity.getSharedPreferences("unified_devices", Context.MODE_PRIVATE).getAll().entrySet()) {
            TcpDeviceInfo device = TcpDeviceInfo.parse(entry.getKey(), String.valueOf(entry.getValue()));
            if (device != null) devices.add(new ConnectedDevice(device));
        }
        return devices;
    }

    private void connectTyped(String address) {
        // The typed text serves as both name and address, so host:5000 gives a device named
        // host:5000 with port 5000; text with no colon, an empty host or a port outside 1..65535
        // gives null.
        TcpDeviceInfo device = TcpDeviceInfo.parse(address, address);
        if (device == null) {
            Toast.makeText(requireContext(), "Enter the address as host:port", Toast.LENGTH_SHORT).show();
            return;
        }
        // Keyed by its own text, so connecting to the same address again overwrites the saved
        // entry instead of adding a duplicate.
        requireActivity().getSharedPreferences("unified_devices", Context.MODE_PRIVATE).edit().putString(device.name, address).apply();
        connect(new ConnectedDevice(device));
    }

    private void connect(ConnectedDevice device) {
        // The fields are set before connect is called, so data that arrives at once finds the
        // dialog waiting for this device.
        selectedDevice = device;
        firstPacketLogged = false;
        waitingForData = true;
        requireDialog().setTitle("Waiting for data from " + device);
        ((MainActivity) requireActivity()).connectionManager.connect(device);
    }

    void stopWaiting(String reason) {
        waitingForData = false;
        requireDialog().setTitle(reason);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        MainActivity activity = (MainActivity) requireActivity();
        // A dismiss before the link was accepted tears down the pending connection; after
        // acceptance the flag is already false, so the link stays up.
        if (waitingForData) {
            waitingForData = false;
            activity.connectionManager.disconnect();
        }
        // Cleared so that onDisconnected no longer reaches a closed dialog.
        activity.deviceDialog = null;
    }
}
