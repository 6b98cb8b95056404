/*
 * Checks the game's three Bluetooth LE scans against Robolectric's fake adapter, from the
 * permission check to the address that gets stored. setUp builds a bare host activity, binds the
 * SmartBandManager instance to it and clears the static found flags that both tests read. The
 * first test seeds scan results and then runs each scan in turn. For each one it builds the list
 * screen that the scan started, reads its rows and taps one. The second test runs a scan with no
 * permission granted.
 */
package com.ixmetia.hr2vp.plugin;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static android.os.Looper.getMainLooper;
import static com.ixmetia.hr2vp.plugin.SmartBandManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.*;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

/** The game's Bluetooth LE sensor search: SmartBandManager.scanner* and DeviceScanActivity. */
@RunWith(RobolectricTestRunner.class)
public class BleScanTest {
    Activity game;

    @Before
    public void setUp() {
        // A plain Activity stands in for the game; scans start their screens from it, so
        // getNextStartedActivity on its shadow yields them.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The instance is static, so setContext must follow createInstance before any scan can
        // start an activity.
        createInstance(1, "");
        instance.setContext(game);
        // These flags are static and outlive a test, so each starts at 0 and the final counts of
        // exactly 1 stay meaningful.
        bandTrouve = 0; cadenceTrouve = 0; powerTrouve = 0;
    }

    @Test
    public void scanListsFoundDevicesAndReportsTheTappedOne() {
        // Both nearby-device permissions are granted here; the other test leaves them out to reach
        // the settings branch.
        shadowOf(game.getApplication()).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = game.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        String[] macs = {"00:11:22:33:44:0A", "00:11:22:33:44:0B"};
        for (int i = 0; i < 3; i++) {                       // the first strap advertises twice
            BluetoothDevice d = adapter.getRemoteDevice(macs[i % 2]);
            shadowOf(d).setName("Sensor " + i % 2);
            // Result i gets rssi -60 - i and timestamp i; for i = 2, i % 2 is 0, so the third
            // result repeats MAC ...0A and the list must still show each address once.
            shadowOf(scanner).addScanResult(new ScanResult(d, null, -60 - i, i));
        }
        // k picks band, cadence and power in that order, and the tapped row follows k % 2, so band
        // and power choose ...0A and cadence chooses ...0B.
        Runnable[] scans = {SmartBandManager::scannerBand, SmartBandManager::scannerCadence, SmartBandManager::scannerPower};
        for (int k = 0; k < 3; k++) {
            scans[k].run();
            // Each scan is expected to start the list screen, and building it from that intent
            // makes it show the seeded results.
            DeviceScanActivity screen = Robolectric.buildActivity(DeviceScanActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
            ListView list = screen.findViewById(R.id.device_list);
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < list.getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " " + ((TextView) row.findViewById(android.R.id.text2)).getText());
            }
            // A set is compared because row order is not fixed; the size check below catches
            // duplicates that the set would hide.
            assertEquals(Set.of("Sensor 0 " + macs[0], "Sensor 1 " + macs[1]), new HashSet<>(rows));
            assertEquals(2, rows.size());
            int tap = rows.indexOf("Sensor " + k % 2 + " " + macs[k % 2]);
            list.performItemClick(null, tap, tap);
            // The tap's handling is posted to the main looper, so the looper runs before the
            // screen is checked for finishing.
            shadowOf(getMainLooper()).idle();
            assertTrue(screen.isFinishing());
        }
        // Each scan set its own flag once and kept the MAC of the row tapped for it.
        assertEquals(1, bandTrouve);
        assertEquals(macs[0], macAdress);
        assertEquals(1, cadenceTrouve);
        assertEquals(macs[1], macAdressCadence);
        assertEquals(1, powerTrouve);
        assertEquals(macs[0], macAdressPower);
    }

    @Test
    public void withoutPermissionTheSettingsOpenInstead() {
        // No permission is granted, so the scan is expected to show the toast and open location
        // settings instead of the list screen.
        scannerCadence();
        assertEquals("You need grant nearby devices permission in order to scan for BLE devices", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());
        // A second null read proves that only the settings screen was started.
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
