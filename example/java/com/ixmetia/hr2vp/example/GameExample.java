/*
 * Runs one simulated ride under Robolectric. It reads the transport, an optional Strava token and
 * a list of heart rates from system properties, configures the plugin's static receiver, and has
 * Robolectric build the service that the receiver asks Android to start. Each rate is then fed to
 * the strap and followed by one second of both real and Robolectric time, and the plugin's static
 * outputs are printed. After the stop call it reads back whatever the export left: session rows in
 * SQLite, any .fit files and the Strava upload lines in the log.
 */
package com.ixmetia.hr2vp.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusStandIn;
import com.ixmetia.hr2vp.plugin.ANTHr;
import com.ixmetia.hr2vp.plugin.ANTHrReceiver;
import com.ixmetia.hr2vp.plugin.SmartBandManager;
import com.ixmetia.hr2vp.plugin.SqliteExport;
import com.ixmetia.hr2vp.plugin.StepsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.UUID;

import strava.StravaStandIn;

/**
 * Does the game's part, and no more, under Robolectric: calls the plugin's entry points as the Unity
 * game does, lets Android start the services the plugin asks for, and plays the heart-rate strap
 * (ANT+ stand-in or Robolectric's Bluetooth), one heart rate a second in real time. Started by example/run.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * The same address names the simulated device in bleStrap and is given to
     * SmartBandManager.createInstance, so the plugin connects to the strap built here.
     */
    private static final String STRAP = "00:11:22:33:44:01";

    @Test
    public void play() throws Exception {
        // Only the exact value "ble" takes the Bluetooth branch; any other value, including the
        // default "ant", takes the ANT+ branch.
        String path = System.getProperty("example.path", "ant");
        String token = System.getProperty("example.token", "");
        // Rates may be separated by spaces, commas or both, so "70, 80 90" gives three rates. At
        // least one rate must be given, because an empty property leaves a single empty element
        // for Integer.parseInt.
        String[] rates = System.getProperty("example.hr", "").trim().split("[ ,]+");
        // setup() drives the activity through create, start and resume, so the plugin gets a live
        // activity context.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Application app = game.getApplication();
        // AsyncTask work now runs inline on the calling thread, so it has finished before the next
        // step reads its results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        StravaStandIn strava = null;
        // With a token, the export's upload URL is pointed at strava.url(); without one, the URL
        // is left unchanged.
        if (!token.isEmpty()) {
            strava = new StravaStandIn(token);
            SqliteExport.stravaUploadUrl = strava.url();
        }
        // Auto upload is passed as an int flag, which is 1 only when a token was given.
        int stravaAuto = token.isEmpty() ? 0 : 1;

        if (path.equals("ble")) {
            // The device, its service and its connection interceptor must exist before
            // startBandService so that they are ready when the plugin's service connects.
            BluetoothDevice device = bleStrap(app);
            SmartBandManager.createInstance(1, STRAP);
            SmartBandManager.instance.setContext(game);
            // Both paths use the same rider settings: FTP 250, heart rate range 60 to 190, weight
            // 70 and GPS off.
            SmartBandManager.setFtp(250);
            SmartBandManager.setHrmin(60);
            SmartBandManager.setHrmax(190);
            SmartBandManager.setWeight(70);
            SmartBandManager.setGps(0);
            SmartBandManager.setStravaAuto(stravaAuto);
            SmartBandManager.setStravaToken(token);
            // Robolectric records the startService intent but does not run the service, so the
            // next line builds StepsService from that intent.
            SmartBandManager.instance.startBandService();
            // Calling create() and then startCommand(0, 1) replays the lifecycle Android would
            // run, with flags 0 and start id 1.
            Robolectric.buildService(StepsService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            // This is the first GATT opened on the device; the interceptor has already wrapped its
            // callback.
            BluetoothGatt strap = shadowOf(device).getBluetoothGatts().get(0);
            // The connection event is posted to the main looper by the wrapper, and idle() then
            // runs it along with any callbacks that it leads to.
            shadowOf(strap).notifyConnection(STRAP);
            shadowOf(Looper.getMainLooper()).idle();
            BluetoothGattCharacteristic hrm = strap.getService(UUID.fromString(SmartBandManager.BTLE_HR_SERVICE))
                    .getCharacteristic(UUID.fromString(SmartBandManager.BTLE_HR_CHARACTERISTIC));
            for (String rate : rates) {
                // This is a Heart Rate Measurement value whose flags byte 0 means an 8-bit rate
                // follows, so 72 gives {0, 72}. The cast keeps only the low 8 bits, so 180 is sent
                // as 0xB4.
                byte[] value = {0, (byte) Integer.parseInt(rate)};
                hrm.setValue(value);
                // The wrapped callback only posts the call; the plugin sees the new rate when
                // second() idles the main looper.
                shadowOf(strap).getGattCallback().onCharacteristicChanged(strap, hrm, value);
                second();
                // The plugin's static fields are printed after every simulated second.
                System.out.printf("hr=%d power=%d vpower=%d speed=%.2f distance=%d time=%d connected=%d%n",
                        SmartBandManager.hr, SmartBandManager.power, SmartBandManager.vpower, SmartBandManager.speed,
                        SmartBandManager.distance, SmartBandManager.time1, SmartBandManager.connected);
            }
            // The looper idle after the branch lets work posted by the stop run before the
            // database is read.
            SmartBandManager.stopBandService(1f);
        } else {
            // Registers heart rate device 1; from then on, strap.heartRate sets the rate that this
            // device reports.
            AntPlusStandIn.Device strap = AntPlusStandIn.addDevice(DeviceType.HEARTRATE, 1, "strap");
            ANTHrReceiver.createInstance("1", "0", 14);
            ANTHrReceiver.instance.setContext(game);
            ANTHrReceiver.setFtp(250);
            ANTHrReceiver.setHrmin(60);
            ANTHrReceiver.setHrmax(190);
            ANTHrReceiver.setWeight(70);
            ANTHrReceiver.setGps(0);
            ANTHrReceiver.setStravaAuto(stravaAuto);
            ANTHrReceiver.setStravaToken(token);
            // demarrerHR asks for ANTHr to be started, and the next line builds and runs ANTHr the
            // same way as StepsService.
            ANTHrReceiver.instance.demarrerHR();
            Robolectric.buildService(ANTHr.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            for (String rate : rates) {
                strap.heartRate(Integer.parseInt(rate));
                second();
                System.out.printf("hr=%d power=%d vpower=%d speed=%.2f distance=%d time=%d connected=%d%n",
                        ANTHrReceiver.hr, ANTHrReceiver.power, ANTHrReceiver.vpower, ANTHrReceiver.speed,
                        ANTHrReceiver.distance, ANTHrReceiver.time1, ANTHrReceiver.connected);
            }
            ANTHrReceiver.instance.stopperHR(1f);
        }
        // Drains main-looper work still pending after the stop, such as the export, before its
        // output is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The database file exists only if the export wrote something.
        File db = app.getDatabasePath("hr2vp.db");
        if (db.exists()) {
            // Both the database and the cursor are closed by try-with-resources. The subquery adds
            // the total record count to every session row.
            try (SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor session = sql.rawQuery("SELECT duration, distance, mean_power, ftp_estimate, "
                         + "(SELECT COUNT(*) FROM record) FROM session", null)) {
                while (session.moveToNext()) {
                    // ftp_estimate may be NULL, and in that case it is printed as "-".
                    System.out.printf("export: session duration=%ds distance=%.1fm mean power=%.1fW ftp estimate=%s records=%d%n",
                            session.getLong(0), session.getDouble(1), session.getDouble(2),
                            session.isNull(3) ? "-" : session.getString(3), session.getInt(4));
                }
            }
        } else {
            System.out.println("export: nothing written");
        }
        // Lists only the files in the app's files directory whose names end with .fit.
        for (File fit : app.getFilesDir().listFiles((dir, name) -> name.endsWith(".fit"))) {
            System.out.println("export: FIT file " + fit.getName() + " (" + fit.length() + " bytes)");
        }
        // Upload results are read back from the plugin's log tag, which includes a trailing space.
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("HR2VP plugin ")) {
            if (log.msg.startsWith("Strava upload")) {
                System.out.println("strava: " + log.msg);
            }
        }
        // strava is non-null only when a token was given.
        if (strava != null) {
            strava.stop();
        }
    }

    /** A real second as well as Robolectric's, so the records carry a ride's wall-clock times. */
    private static void second() throws InterruptedException {
        // Sleeping first moves the wall clock on; idleFor then runs every main-looper task that
        // falls due within the next Robolectric second, including any delayed work the plugin
        // posted.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A strap in range with its heart-rate service; its GATT answers come on the main thread, as on a phone. */
    private static BluetoothDevice bleStrap(Application app) {
        // Enabling the adapter and marking the device as LE lets the plugin treat this address as
        // a reachable BLE device.
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(STRAP);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // Builds a heart rate service with one notifying measurement characteristic and its
        // configuration descriptor, so the plugin can discover the characteristic and write the
        // descriptor.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SmartBandManager.BTLE_HR_SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic hrm = new BluetoothGattCharacteristic(UUID.fromString(SmartBandManager.BTLE_HR_CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        hrm.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(SmartBandManager.BTLE_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(hrm);
        // Runs when the plugin connects: it makes the service discoverable on that GATT and wraps
        // the callback the plugin passed in.
        shadowOf(device).setGattConnectionInterceptor(g -> {
            shadowOf(g).addDiscoverableService(service);
            BluetoothGattCallback plugin = shadowOf(g).getGattCallback();
            Handler main = new Handler(Looper.getMainLooper());
            // Each forwarded call is posted to the main looper, so it runs only when the test
            // idles that looper, on the main thread. Only these four callbacks are forwarded; the
            // base class leaves every other callback empty.
            shadowOf(g).setGattCallback(new BluetoothGattCallback() {
                public void onConnectionStateChange(BluetoothGatt g, int s, int n) { main.post(() -> plugin.onConnectionStateChange(g, s, n)); }
                public void onServicesDiscovered(BluetoothGatt g, int s) { main.post(() -> plugin.onServicesDiscovered(g, s)); }
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) { main.post(() -> plugin.onDescriptorWrite(g, d, s)); }
                public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v) { main.post(() -> plugin.onCharacteristicChanged(g, c, v)); }
            });
        });
        return device;
    }
}
