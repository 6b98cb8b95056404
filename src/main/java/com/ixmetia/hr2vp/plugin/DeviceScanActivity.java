/*
 * Starts a Bluetooth LE scan as soon as the activity is created and lists each device once, in the
 * order found. mDevices and mRows grow together, so a list position indexes both of them. Tapping
 * a row stops the scan and broadcasts an intent addressed to SmartBandManager, whose action is
 * chosen from the boolean extras the activity was started with; the activity then finishes.
 * onDestroy also stops the scan.
 */
package com.ixmetia.hr2vp.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the Bluetooth LE devices a scan finds (name and address). A tap reports the chosen
 * address to SmartBandManager, as a power, cadence or heart-rate sensor depending on how the
 * activity was started, and closes the list.
 */
@SuppressLint("MissingPermission")
public class DeviceScanActivity extends Activity {
    /**
     * Runs parallel to mRows: index i in both lists is the same device, which onItemClick relies
     * on.
     */
    private final List<BluetoothDevice> mDevices = new ArrayList<>();
    private final List<Map<String, String>> mRows = new ArrayList<>();
    private SimpleAdapter mAdapter;
    private BluetoothLeScanner mScanner;

    /**
     * A scan reports the same device many times, and BluetoothDevice equality compares addresses,
     * so each address is listed only once.
     */
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if (device == null || mDevices.contains(device)) {
                return;
            }
            String name = device.getName();
            // Falls back to the advertised name when the device has no cached name; if neither
            // exists, the row shows "Unknown device".
            if (name == null && result.getScanRecord() != null) {
                name = result.getScanRecord().getDeviceName();
            }
            Map<String, String> row = new HashMap<>();
            row.put("name", name != null ? name : "Unknown device");
            row.put("address", device.getAddress());
            mDevices.add(device);
            mRows.add(row);
            // The adapter reads mRows directly, so it only needs to be told that the list changed.
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.d("HR2VP plugin ", "BLE scan failed: " + errorCode);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // Without an adapter, a toast is shown and the activity finishes before any layout is set.
        if (adapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_device_scan);
        ListView list = findViewById(R.id.device_list);
        mAdapter = new SimpleAdapter(this, mRows, android.R.layout.simple_list_item_2,
                new String[]{"name", "address"}, new int[]{android.R.id.text1, android.R.id.text2});
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                select(mDevices.get(position));
            }
        });
        // getBluetoothLeScanner returns null while Bluetooth is off, and in that case the list
        // stays empty.
        mScanner = adapter.getBluetoothLeScanner();
        if (mScanner != null) {
            mScanner.startScan(mScanCallback);
        } else {
            Log.d("HR2VP plugin ", "No BLE scanner, is Bluetooth on?");
        }
    }

    private void select(BluetoothDevice device) {
        stopScan();
        Intent intent = new Intent(this, SmartBandManager.class);
        // EXTRA_ISPOWER takes precedence over EXTRA_ISCADENCE; with neither extra set, the
        // selection is sent as a heart-rate band.
        if (getIntent().getBooleanExtra(SmartBandManager.EXTRA_ISPOWER, false)) {
            intent.setAction(SmartBandManager.INTENT_NEW_POWER_SELECTED);
        } else if (getIntent().getBooleanExtra(SmartBandManager.EXTRA_ISCADENCE, false)) {
            intent.setAction(SmartBandManager.INTENT_NEW_CADENCE_SELECTED);
        } else {
            intent.setAction(SmartBandManager.INTENT_NEW_BAND_SELECTED);
        }
        intent.putExtra(SmartBandManager.EXTRA_SMARTBAND_MAC_ADRESS, device.getAddress());
        Log.d("HR2VP plugin ", "Selected " + device.getAddress());
        sendBroadcast(intent);
        finish();
    }

    /**
     * Clearing mScanner makes a second call, from select and then onDestroy, do nothing.
     */
    private void stopScan() {
        if (mScanner != null) {
            mScanner.stopScan(mScanCallback);
            mScanner = null;
        }
    }

    @Override
    protected void onDestroy() {
        stopScan();
        super.onDestroy();
    }
}
