/*
 * Runs whole sensor sessions through StepsService while Robolectric plays the radio. Fake LE
 * devices answer a connect with one service, and helpers push sensor notifications, confirm server
 * services and record what the GATT server sends. Each test sets SmartBandManager's static
 * settings, starts the service with start, connects devices with connect and feeds bytes with
 * send, then advances the main looper with idle or seconds. The statics in SmartBandManager,
 * StepsService and ANTHr carry over between tests, so setUp resets them first. The tests then
 * check the game-facing values (hr, power, cadence, time1), closed links, server output and the
 * phone's name.
 */
package com.ixmetia.hr2vp.plugin;

import static android.bluetooth.BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
import static android.os.Looper.getMainLooper;
import static com.ixmetia.hr2vp.plugin.SmartBandManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.*;
import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.AntRadio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.*;

/** Bluetooth LE sessions as the game runs them; the tests play the sensors, the phone's stack and the GATT clients. */
@RunWith(RobolectricTestRunner.class)
public class BleSessionTest {
    /**
     * Fixed addresses for the heart strap, the power meter and the cadence sensor; the plugin is
     * told which device to open by these MACs.
     */
    static final String STRAP = "00:11:22:33:44:01", METER = "00:11:22:33:44:02", CAD = "00:11:22:33:44:03";
    Application app;
    BluetoothAdapter adapter;
    /**
     * Kept so a test can deliver a second start to the same live service or destroy it.
     */
    ServiceController<StepsService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The broadcast tests expect this name to be saved and given back.
        adapter.setName("Pixel");
        // Static handles from an earlier test are cleared so this test's service does not reuse
        // them.
        ANTHr.anthrservice = null;
        StepsService.btGattServer = null;
        // Baseline settings that the individual tests override: broadcast and ANT off, bike mode,
        // ERG on, FTP 250, heart-rate range 60 to 190, no power or cadence sensor, trial mode.
        setBroadcastOn(0); setMode(MODE_BIKE); setGps(0); setFtp(250); setHrmin(60); setHrmax(190); setErgMode(1);
        setPowerParam(0, 0, ""); setCadenceParam(0, 0, "", 0); setPurchased(0); setANTBroadcastOn(0);
        hr = 0; time1 = 0; connected = 0; trainer_command = 0;
    }

    /**
     * Mirrors the game's start. startBandService is expected to request StepsService, and that
     * intent creates the service and delivers start id 1. Type 1 with a MAC is a strap session;
     * type 0 with an empty MAC runs without one.
     */
    StepsService start(int type, String mac) {
        createInstance(type, mac);
        instance.setContext(app);
        instance.startBandService();
        controller = Robolectric.buildService(StepsService.class, shadowOf(app).getNextStartedService());
        return controller.create().startCommand(0, 1).get();
    }

    /** A sensor in range, known to the stack; its GATT answers come later on the main thread, as on a phone. */
    BluetoothDevice sensor(String mac, BluetoothGattService service) {
        BluetoothDevice d = adapter.getRemoteDevice(mac);
        shadowOf(d).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // The interceptor runs when the plugin opens a link: it adds the service so discovery
        // finds it and then wraps the plugin's callback.
        shadowOf(d).setGattConnectionInterceptor(g -> {
            shadowOf(g).addDiscoverableService(service);
            BluetoothGattCallback cb = shadowOf(g).getGattCallback();
            Handler h = new Handler(Looper.getMainLooper());
            // Every answer is posted to the main looper instead of reaching the plugin inside its
            // own GATT call. The plugin's ordering is therefore exercised only when the looper
            // runs.
            shadowOf(g).setGattCallback(new BluetoothGattCallback() {
                public void onConnectionStateChange(BluetoothGatt g, int s, int n) { h.post(() -> cb.onConnectionStateChange(g, s, n)); }
                public void onServicesDiscovered(BluetoothGatt g, int s) { h.post(() -> cb.onServicesDiscovered(g, s)); }
                public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int s) { h.post(() -> cb.onCharacteristicRead(g, c, v, s)); }
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) { h.post(() -> cb.onCharacteristicWrite(g, c, s)); }
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) { h.post(() -> cb.onDescriptorWrite(g, d, s)); }
                public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v) { h.post(() -> cb.onCharacteristicChanged(g, c, v)); }
            });
        });
        return d;
    }

    /**
     * Each characteristic gets a client config descriptor, so the plugin can enable notifications
     * on any of them.
     */
    static BluetoothGattService service(String uuid, String... chars) {
        BluetoothGattService s = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String c : chars) {
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.fromString(c), 0x3A, 0x11);  // read, write, notify, indicate
            ch.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BTLE_CHARACTERISTIC_CONFIG), 0x11));
            s.addCharacteristic(ch);
        }
        return s;
    }

    /**
     * The last link opened for the device is used, so after a reconnect it is the new client; idle
     * then runs the posted connection, discovery and descriptor-write callbacks.
     */
    BluetoothGatt connect(BluetoothDevice d) {
        List<BluetoothGatt> gatts = shadowOf(d).getBluetoothGatts();
        BluetoothGatt g = gatts.get(gatts.size() - 1);      // the newest link
        shadowOf(g).notifyConnection(d.getAddress());
        idle();
        return g;
    }

    /**
     * Values given as ints are narrowed to bytes: 200 becomes -56 and is read back as 200 only if
     * the receiver treats it as unsigned.
     */
    void send(BluetoothGatt g, String charUuid, int... bytes) {
        byte[] v = new byte[bytes.length];
        for (int i = 0; i < v.length; i++) v[i] = (byte) bytes[i];
        // This relies on every fake device offering exactly one service.
        BluetoothGattCharacteristic c = g.getServices().get(0).getCharacteristic(UUID.fromString(charUuid));
        c.setValue(v);
        // This goes through the wrapping callback, so the value is only posted; idle delivers it.
        shadowOf(g).getGattCallback().onCharacteristicChanged(g, c, v);
        idle();
    }

    static void idle() {   // bounded, so an operation that repeats itself fails the test instead of hanging it
        ShadowLooper l = shadowOf(getMainLooper());
        // 200 tasks is the cap; a loop that is still busy after that leaves the looper unidle, and
        // the test's assertions fail.
        for (int i = 0; i < 200 && !l.isIdle(); i++) l.runOneTask();
    }

    /**
     * Advances the fake clock, running every task that falls due in that span; a task repeating
     * every second runs n times.
     */
    static void seconds(int n) { shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(n)); }

    /** Plays the stack under the GATT server: records each notification sent as "address=bytes". */
    static List<String> sentBy(BluetoothGattServer server) throws Exception {
        // The proxy replaces the server's binder. For sendNotification, argument 1 is the address
        // and argument 4 the value; every other call returns 0, false or null to match its return
        // type.
        List<String> sent = new ArrayList<>();
        Class<?> api = Class.forName("android.bluetooth.IBluetoothGatt");
        ReflectionHelpers.setField(server, "mService", Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[]{api}, (p, m, a) -> {
            if (m.getName().equals("sendNotification")) sent.add(a[1] + "=" + Arrays.toString((byte[]) a[4]));
            return m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null;
        }));
        ReflectionHelpers.setField(server, "mServerIf", 1);
        return sent;
    }

    /** The stack confirms each service the plugin adds; returns their UUIDs in the order added. */
    static List<String> serviceChain(BluetoothGattServer server) {
        // Each pass takes the first service not yet confirmed and reports it added. The plugin is
        // expected to add the next service only after that callback, so the loop walks the chain
        // in order and stops once a confirmation adds nothing new.
        List<String> chain = new ArrayList<>();
        for (BluetoothGattService s; (s = server.getServices().stream().filter(x -> !chain.contains(x.getUuid().toString())).findFirst().orElse(null)) != null; ) {
            chain.add(s.getUuid().toString());
            shadowOf(server).getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, s);
        }
        return chain;
    }

    /**
     * Acts as a client writing the enable-notification value to the characteristic's config
     * descriptor. Returns the characteristic's value as it stands afterwards, for comparison with
     * what gets sent.
     */
    static byte[] subscribe(BluetoothGattServer server, BluetoothDevice client, String service, String chr) {
        BluetoothGattCharacteristic c = server.getService(UUID.fromString(service)).getCharacteristic(UUID.fromString(chr));
        shadowOf(server).getGattServerCallback().onDescriptorWriteRequest(client, 1,
                c.getDescriptor(UUID.fromString(BTLE_CHARACTERISTIC_CONFIG)), false, true, 0, ENABLE_NOTIFICATION_VALUE);
        return c.getValue();
    }

    @Test
    public void strapSessionFeedsTheGameUntilStopped() {
        BluetoothDevice strap = sensor(STRAP, service(BTLE_HR_SERVICE, BTLE_HR_CHARACTERISTIC));
        start(1, STRAP);
        BluetoothGatt g = connect(strap);
        // Connecting sets connected, and the last write is the one that enables heart-rate
        // notifications.
        assertEquals(1, connected);
        assertArrayEquals(ENABLE_NOTIFICATION_VALUE, shadowOf(g).getLatestWrittenBytes());
        send(g, BTLE_HR_CHARACTERISTIC, 0x00, 130, 0x01);   // 8-bit value; the last byte is not part of it
        seconds(1);
        assertEquals(130, hr);
        send(g, BTLE_HR_CHARACTERISTIC, 0x01, 0x2C, 0x01);  // 16-bit value
        seconds(2);
        // Flag bit 0 selects a 16-bit little-endian value: 0x2C, 0x01 gives 0x012C = 300.
        assertEquals(300, hr);
        assertEquals(2, time1);
        assertTrue(power > 0);

        // Stopping should close the link, clear connected, unregister the receiver and save the
        // file; idle runs the posted steps.
        stopBandService(1f);
        idle();
        assertTrue(shadowOf(g).isClosed());
        assertEquals(0, connected);
        assertFalse(receiverRegistered);
        assertTrue(StepsService.fileSaved);
    }

    @Test
    public void stopEndsTheLoopAndTheNextStartFollowsTheNewStrap() {
        BluetoothDevice strap = sensor(STRAP, service(BTLE_HR_SERVICE, BTLE_HR_CHARACTERISTIC));
        start(1, STRAP);
        send(connect(strap), BTLE_HR_CHARACTERISTIC, 0, 148);
        seconds(5);
        stopBandService(1f);
        idle();
        int time = time1, dist = distance, watts = power;
        seconds(3);
        // Three more seconds change nothing and hr reads 0, so the loop has really stopped.
        assertEquals(List.of(0, time, dist, watts), List.of(hr, time1, distance, power));

        createInstance(1, STRAP);                           // the service is still alive: it gets the new start
        instance.setContext(app);
        instance.startBandService();
        // Start id 2 goes to the same controller, that is, to the service that is still running.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        send(connect(strap), BTLE_HR_CHARACTERISTIC, 0, 97);
        seconds(2);
        assertEquals(97, hr);
        assertEquals(1, time1);                             // counted again from 0
        // The new session at 97 bpm yields less power than the 148 bpm session ended with.
        assertTrue(power > 0 && power < watts);
    }

    @Test
    public void trialEndsTheSessionAt900sAndTheServiceAt960sUnlessPurchased() {
        BluetoothDevice strap = sensor(STRAP, service(BTLE_HR_SERVICE, BTLE_HR_CHARACTERISTIC));
        // The same session runs twice: first in trial mode, then purchased.
        for (int purchased = 0; purchased <= 1; purchased++) {
            setPurchased(purchased);
            StepsService service = start(1, STRAP);
            send(connect(strap), BTLE_HR_CHARACTERISTIC, 0, 150);
            // Past 900 s only the trial run has saved its file.
            seconds(905);
            assertEquals(purchased == 0, StepsService.fileSaved);
            // By 965 s only the trial service has stopped itself.
            seconds(60);
            assertEquals(purchased == 0, shadowOf(service).isStoppedBySelf());
            // The first service is destroyed before the next run starts a fresh one.
            controller.destroy();
        }
    }

    @Test
    public void powerMeterAndCadenceSensorJoinTheStrapUntilDestroyed() {
        setPowerParam(6, 0, METER);
        setCadenceParam(3, 0, CAD, 0);
        BluetoothDevice strap = sensor(STRAP, service(BTLE_HR_SERVICE, BTLE_HR_CHARACTERISTIC));
        BluetoothDevice meter = sensor(METER, service(BTLE_POWER_SERVICE, BTLE_POWER_CHARACTERISTIC));
        BluetoothDevice cad = sensor(CAD, service(BTLE_CADENCE_SERVICE, BTLE_CADENCE_CHARACTERISTIC));
        start(1, STRAP);
        BluetoothGatt g = connect(strap);
        send(g, BTLE_HR_CHARACTERISTIC, 0, 120);            // heart rate first, then the power meter
        BluetoothGatt pg = connect(meter);
        assertEquals(1, powerConnected);
        send(g, BTLE_HR_CHARACTERISTIC, 0, 121);            // then the cadence sensor
        BluetoothGatt cg = connect(cad);
        assertEquals(1, cadenceConnected);

        send(pg, BTLE_POWER_CHARACTERISTIC, 0x20, 0, 200, 0, 10, 0, 0x00, 0x04);   // crank data: 2 turns in 2 s
        // Crank revolutions go from 10 to 12 and event time from 0x0400 to 0x0C00, that is
        // 2048/1024 = 2 s. Two turns in 2 s gives 60 rpm, and bytes 2-3 give the 210 W.
        send(pg, BTLE_POWER_CHARACTERISTIC, 0x20, 0, 210, 0, 12, 0, 0x00, 0x0C);
        seconds(1);
        assertEquals(210, power);
        assertEquals(60, cadence);
        send(cg, BTLE_CADENCE_CHARACTERISTIC, 0x03, 1, 0, 0, 0, 0, 0, 20, 0, 0x00, 0x04);   // wheel data first: 3 turns in 2 s
        // Flags 0x03 put 6 bytes of wheel data first, so the crank revolutions are at byte 7: 20
        // to 23 over the same 2 s gives 3 turns in 2 s, which is 90 rpm.
        send(cg, BTLE_CADENCE_CHARACTERISTIC, 0x03, 9, 0, 0, 0, 0, 0, 23, 0, 0x00, 0x0C);
        seconds(1);
        // The cadence sensor's 90 replaces the meter's 60.
        assertEquals(90, cadence);

        controller.destroy();                               // destroy closes all three links
        idle();
        assertEquals(List.of(true, true, true), List.of(shadowOf(g).isClosed(), shadowOf(pg).isClosed(), shadowOf(cg).isClosed()));
    }

    @Test
    public void droppedCadenceSensorReconnectsOnANewLink() {
        setCadenceParam(3, 0, CAD, 0);
        BluetoothDevice strap = sensor(STRAP, service(BTLE_HR_SERVICE, BTLE_HR_CHARACTERISTIC));
        BluetoothDevice cad = sensor(CAD, service(BTLE_CADENCE_SERVICE, BTLE_CADENCE_CHARACTERISTIC));
        start(1, STRAP);
        BluetoothGatt g = connect(strap);
        send(g, BTLE_HR_CHARACTERISTIC, 0, 120);
        // The cadence sensor connects only after the second heart-rate reading.
        BluetoothGatt cg = connect(cad);
        shadowOf(cg).notifyDisconnection(CAD);              // out of range a while
        idle();
        // A disconnect alone clears cadenceConnected.
        assertEquals(0, cadenceConnected);
        send(g, BTLE_HR_CHARACTERISTIC, 0, 121);            // the next heart rate connects it again
        assertFalse(shadowOf(connect(cad)).isClosed());     // a closed client cannot connect on a phone
        assertEquals(1, cadenceConnected);
    }

    @Test
    public void antHeartBeatTimeKeepsPacePast35Minutes() {
        AntRadio radio = AntRadio.reset(8);
        setPurchased(1);
        setANTBroadcastOn(1);
        BluetoothDevice strap = sensor(STRAP, service(BTLE_HR_SERVICE, BTLE_HR_CHARACTERISTIC));
        start(1, STRAP);
        // ANTHr is started from the intent that the session start requested.
        Robolectric.buildService(ANTHr.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        BluetoothGatt g = connect(strap);
        for (int t = 0; t <= 2160; t++) {                   // 36 minutes, one reading a second
            send(g, BTLE_HR_CHARACTERISTIC, 0, 120);
            seconds(1);
        }
        List<byte[]> pages = radio.find(120).sent;
        byte[] p = pages.get(pages.size() - 1);
        // After 2160 s the expected time is 2160 * 1024 = 2211840, which is 49152 in 16 bits; the
        // mask keeps the difference correct across the wrap, and 2048 means 2 s.
        int lag = (2160 * 1024 - ((p[4] & 0xFF) | (p[5] & 0xFF) << 8)) & 0xFFFF;   // event time, 1/1024 s, 16 bits
        assertTrue("lag " + lag, lag < 2048);
    }

    @Test
    public void ftmsTrainerIsDrivenThroughItsControlPoint() {
        setPowerParam(6, 0, METER);
        BluetoothGattService ftms = service(BTLE_FITNESS_SERVICE, BTLE_FITNESS_BIKE_CHAR, BTLE_FITNESS_BIKE_RESISTANCE_RANGE, BTLE_FITNESS_BIKE_CONTROL_POINT);
        // The resistance range is min 0, max 200, step 10, each as a little-endian 16-bit value.
        ftms.getCharacteristic(UUID.fromString(BTLE_FITNESS_BIKE_RESISTANCE_RANGE)).setValue(new byte[]{0, 0, (byte) 200, 0, 10, 0});
        BluetoothDevice trainer = sensor(METER, ftms);
        start(0, "");                                       // no strap
        BluetoothGatt tg = connect(trainer);
        // The test expects powerType 9 once the fitness service is found on the meter's address.
        assertEquals(9, powerType);
        assertArrayEquals(new byte[]{0x00}, shadowOf(tg).getLatestWrittenBytes());   // request control
        send(tg, BTLE_FITNESS_BIKE_CONTROL_POINT, 0x80, 0x00, 0x01);                  // granted
        assertArrayEquals(new byte[]{0x07}, shadowOf(tg).getLatestWrittenBytes());   // start

        setTrainerValue(250.7f);
        // Opcode 0x05 takes the target power in watts, little-endian; 250.7 is truncated to 250.
        assertArrayEquals(new byte[]{0x05, (byte) 250, 0}, shadowOf(tg).getLatestWrittenBytes());
        setErgMode(0);
        setTrainerValue(55);                                // 55 % of the range read: 0..200 by 10
        // Opcode 0x04 carries the resistance level; 55 % of the maximum 200 gives 110.
        assertArrayEquals(new byte[]{0x04, 110}, shadowOf(tg).getLatestWrittenBytes());
        activateResistanceVariation();
        idle();
        // Activating resistance variation first sends request control again.
        assertArrayEquals(new byte[]{0x00}, shadowOf(tg).getLatestWrittenBytes());

        // Flags 0x44 are followed by speed 0x0E10, cadence 180 in half-rpm units (90 rpm) and
        // power 230.
        send(tg, BTLE_FITNESS_BIKE_CHAR, 0x44, 0, 0x10, 0x0E, 180, 0, 230, 0);   // speed, cadence 180/2, power
        assertEquals(230, StepsService.powerSim.power, 0);
        send(tg, BTLE_FITNESS_BIKE_CHAR, 0x54, 0, 0x10, 0x0E, 160, 0, 1, 2, 3, 240, 0);   // + 3-byte distance
        seconds(2);
        assertEquals(240, power);
        // 160 half-rpm gives 80 rpm; the 3-byte distance sits before the power, so power reads
        // 240.
        assertEquals(80, cadence);
        assertEquals(1, connected);                         // type 0 runs on the clock alone
        assertEquals(1, time1);
    }

    @Test
    public void powerMeterFlagsPlaceTheCrankData() {
        setPowerParam(6, 0, METER);
        BluetoothDevice meter = sensor(METER, service(BTLE_POWER_SERVICE, BTLE_POWER_CHARACTERISTIC));
        start(0, "");
        BluetoothGatt pg = connect(meter);
        String pc = BTLE_POWER_CHARACTERISTIC;
        // Crank revolutions go from 10 to 11 and event time from 0x0400 to 0x0800, one turn in 1
        // s, which is 60 rpm.
        send(pg, pc, 0x21, 0, 150, 0, 50, 10, 0, 0x00, 0x04);        // pedal balance byte first
        send(pg, pc, 0x21, 0, 150, 0, 50, 11, 0, 0x00, 0x08);
        assertEquals(60, StepsService.cadence);
        // Flags 0x34 add torque (2 bytes) and wheel data (6 bytes) before the crank. Revolutions
        // go 11 to 13 while time goes 0x0800 to 0x0C00, 1 s, giving 120 rpm.
        send(pg, pc, 0x34, 0, 150, 0, 0, 0, 0, 0, 0, 0, 0, 0, 13, 0, 0x00, 0x0C);   // torque and wheel data first
        assertEquals(120, StepsService.cadence);
        send(pg, pc, 0x20, 0, 150, 0, 1, 0, 0x00, 0x01);              // counters wrapped: no value
        assertEquals(120, StepsService.cadence);
        // From 1 at 0x0100 to 2 at 0x0500 is one turn in 1 s, which is 60 rpm.
        send(pg, pc, 0x20, 0, 150, 0, 2, 0, 0x00, 0x05);
        assertEquals(60, StepsService.cadence);
        seconds(6);
        send(pg, pc, 0x20, 0, 150, 0, 2, 0, 0x00, 0x05);              // crank still for more than 5 s
        assertEquals(0, StepsService.cadence);
        // Power keeps the last reported 150 even though cadence has dropped to 0.
        assertEquals(150, StepsService.powerSim.power, 0);
    }

    @Test
    public void broadcastRenamesThePhoneAndServesGattClients() throws Exception {
        setBroadcastOn(1);
        setMode(MODE_RUN);
        BluetoothDevice strap = sensor(STRAP, service(BTLE_HR_SERVICE, BTLE_HR_CHARACTERISTIC));
        start(1, STRAP);
        // Broadcasting renames the adapter and saves the old name in preferences.
        assertEquals("HR2VP", adapter.getName());
        assertEquals("Pixel", UnityPreferences.getPreferenceString("HR2VPDeviceName"));
        BluetoothGattServer server = StepsService.btGattServer;
        List<String> sent = sentBy(server);
        // In run mode the running speed service takes the place of cadence in the chain.
        assertEquals(List.of(BTLE_POWER_SERVICE, BTLE_BATTERY_SERVICE, BT_RSC_SERVICE_UUID, BTLE_HR_SERVICE), serviceChain(server));
        assertEquals(1, shadowOf(StepsService.bluetoothLeAdvertiser).getAdvertisementRequestCount());
        StepsService.callback.onStartSuccess(StepsService.settings);   // advertising: then the strap
        send(connect(strap), BTLE_HR_CHARACTERISTIC, 0, 140);

        BluetoothDevice client = adapter.getRemoteDevice("00:AA:BB:CC:DD:01");
        byte[] pw = subscribe(server, client, BTLE_POWER_SERVICE, BTLE_POWER_CHARACTERISTIC);
        byte[] hrm = subscribe(server, client, BTLE_HR_SERVICE, BTLE_HR_CHARACTERISTIC);
        byte[] rsc = subscribe(server, client, BT_RSC_SERVICE_UUID, BT_RSC_MEASUREMENT_CHAR_UUID);
        seconds(1);
        String to = client.getAddress() + "=";
        // One notification per subscribed characteristic goes to the client, in subscription
        // order, carrying those values.
        assertEquals(List.of(to + Arrays.toString(pw), to + Arrays.toString(hrm), to + Arrays.toString(rsc)), sent);
        // Power is read little-endian from bytes 2-3.
        assertEquals((int) StepsService.powerSim.power, (pw[2] & 0xFF) | pw[3] << 8);
        assertTrue(StepsService.powerSim.power > 0);
        assertArrayEquals(new byte[]{0, (byte) 140}, hrm);
        // Bytes 1-2 hold the speed times 256, little-endian.
        assertEquals((int) (StepsService.powerSim.speed * 256), (rsc[1] & 0xFF) | (rsc[2] & 0xFF) << 8);

        String[] reads = {BTLE_BATTERY_CHAR, BT_DEVICE_APPEARNCE_CHAR_UUID, BTLE_POWER_FEATURE, BTLE_SENSOR_LOCATION, BT_RSC_FEATURE_CHAR_UUID, BTLE_CADENCE_FEATURE};
        byte[][] answers = {{64}, {(byte) 0x84, 4}, {0, 0, 0, 0}, {14}, {0, 0}, {}};
        // Each read request must be answered with the fixed value listed for it, checked against
        // the latest recorded response.
        for (int i = 0; i < reads.length; i++) {
            shadowOf(server).getGattServerCallback().onCharacteristicReadRequest(client, i, 0, new BluetoothGattCharacteristic(UUID.fromString(reads[i]), 2, 1));
            List<byte[]> responses = shadowOf(server).getResponses();
            assertArrayEquals(reads[i], answers[i], responses.get(responses.size() - 1));
        }

        controller.destroy();                               // end: name given back, server and advertising stopped
        assertEquals("Pixel", adapter.getName());
        assertTrue(shadowOf(server).isClosed());
        assertNull(StepsService.btGattServer);
        adapter.setName("HR2VP");                           // left renamed, e.g. after a crash
        // resetDeviceName gives back the name saved in preferences.
        resetDeviceName();
        assertEquals("Pixel", adapter.getName());
    }

    @Test
    public void cadenceSensorAddsTheCadenceServiceToTheChain() throws Exception {
        setBroadcastOn(1);
        setCadenceParam(3, 0, CAD, 0);
        start(0, "");
        BluetoothGattServer server = StepsService.btGattServer;
        List<String> sent = sentBy(server);
        // With a cadence sensor configured, the cadence service takes the running speed service's
        // place.
        assertEquals(List.of(BTLE_POWER_SERVICE, BTLE_BATTERY_SERVICE, BTLE_CADENCE_SERVICE, BTLE_HR_SERVICE), serviceChain(server));
        byte[] csc = subscribe(server, adapter.getRemoteDevice("00:AA:BB:CC:DD:01"), BTLE_CADENCE_SERVICE, BTLE_CADENCE_CHARACTERISTIC);
        seconds(1);
        // A single subscriber gets exactly one notification.
        assertEquals(1, sent.size());
        assertEquals(0x02, csc[0]);                         // crank data present
    }

    @Test
    public void gattOperationsWaitTheirTurn() throws Exception {
        setBroadcastOn(1);
        setPowerParam(6, 0, METER);
        BluetoothDevice meter = sensor(METER, service(BTLE_POWER_SERVICE, BTLE_POWER_CHARACTERISTIC));
        start(0, "");
        BluetoothGattServer server = StepsService.btGattServer;
        List<String> sent = sentBy(server);
        serviceChain(server);
        StepsService.callback.onStartSuccess(StepsService.settings);
        BluetoothDevice a = adapter.getRemoteDevice("00:AA:BB:CC:DD:01"), b = adapter.getRemoteDevice("00:AA:BB:CC:DD:02");
        String pw = "=" + Arrays.toString(subscribe(server, a, BTLE_POWER_SERVICE, BTLE_POWER_CHARACTERISTIC));
        subscribe(server, b, BTLE_POWER_SERVICE, BTLE_POWER_CHARACTERISTIC);
        seconds(1);                                         // a is notified, b waits its turn
        BluetoothGatt pg = connect(meter);                  // the meter connects meanwhile: its discovery waits too
        // Only a has been notified so far.
        assertEquals(List.of(a.getAddress() + pw), sent);
        GattServerCallback cb = (GattServerCallback) shadowOf(server).getGattServerCallback();
        // Completing a's notification lets b's go out.
        cb.onNotificationSent(a, BluetoothGatt.GATT_SUCCESS);
        assertEquals(List.of(a.getAddress() + pw, b.getAddress() + pw), sent);
        // The meter's discovery is still queued behind the notifications.
        assertTrue(pg.getServices().isEmpty());
        cb.onNotificationSent(b, BluetoothGatt.GATT_SUCCESS);
        idle();
        // Once b completes, the queued discovery runs.
        assertFalse(pg.getServices().isEmpty());            // discovered once, then notifications enabled
        assertArrayEquals(ENABLE_NOTIFICATION_VALUE, shadowOf(pg).getLatestWrittenBytes());
        // The pending list is empty and the busy flag is clear, so nothing is left waiting.
        assertTrue(StepsService.listeAFaireTypes.isEmpty());
        assertFalse(StepsService.isBusy);
    }
}
