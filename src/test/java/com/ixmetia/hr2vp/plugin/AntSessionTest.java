package com.ixmetia.hr2vp.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusStandIn;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusStandIn.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AntSessionTest {
    private Application app;
    private ServiceController<ANTHr> controller;
    private Device strap;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AntPlusStandIn.clear();
        strap = AntPlusStandIn.addDevice(DeviceType.HEARTRATE, 12345, "strap");
        ANTHrReceiver.instance = null;
        ANTHrReceiver.createInstance("12345", "0", 14);
        ANTHrReceiver.instance.setContext(app);
        ANTHrReceiver.setFtp(250);
        ANTHrReceiver.setHrmin(60);
        ANTHrReceiver.setHrmax(180);
        ANTHrReceiver.setWeight(70);
        ANTHrReceiver.setKa(1);
        ANTHrReceiver.setMode(1);
        ANTHrReceiver.setGps(0);
        ANTHrReceiver.setPurchased(0);
        ANTHrReceiver.setStravaAuto(0);
        ANTHrReceiver.setANTBroadcastOn(0);
        ANTHrReceiver.setErgMode(1);
        ANTHrReceiver.instance.setCadenceParam(0, 0, "", 0);
        ANTHrReceiver.instance.setPowerParam(0, 0, "");
        ANTHrReceiver.connected = 0;
        ANTHrReceiver.powerConnected = 0;
        ANTHrReceiver.time1 = 0;
        ANTHrReceiver.consigneTrainerUnity = 0.5f;
        ANTHr.consigneCourante = 0.5f;
        StepsService.mLocation = null;
    }

    private ANTHr start() {
        ANTHrReceiver.instance.demarrerHR();
        Intent started = shadowOf(app).getNextStartedService();
        controller = Robolectric.buildService(ANTHr.class, started).create().startCommand(0, 1);
        idle(0);
        return controller.get();
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The strap beats at bpm once a second, and the power meter or trainer follows if given. */
    private void ride(int seconds, int bpm, Device other, int watts, int rpm) {
        for (int i = 0; i < seconds; i++) {
            strap.heartRate(bpm);
            if (other != null && other.type == DeviceType.BIKE_POWER) other.power(watts, rpm);
            else if (other != null && other.type == DeviceType.FITNESS_EQUIPMENT) other.trainer(watts, rpm);
            else if (other != null) other.cadence(rpm);
            idle(1);
        }
    }

    @Test
    public void heartRateSessionGivesValuesBackToTheGameUntilStopped() {
        strap.info(1, 4242, 2, 3, 5);
        start();
        ride(30, 150, null, 0, 0);
        assertEquals(150, ANTHrReceiver.hr);
        assertEquals(1, ANTHrReceiver.connected);
        assertTrue(ANTHrReceiver.vpower > 100);
        assertEquals(ANTHrReceiver.vpower, ANTHrReceiver.power);
        assertTrue(ANTHrReceiver.speed > 0 && ANTHrReceiver.distance > 0 && ANTHrReceiver.energie > 0);
        assertTrue(ANTHrReceiver.time1 >= 28);
        assertEquals(1, ANTHrReceiver.manufacturerID);
        assertEquals(4242, ANTHrReceiver.serialNumber);
        assertEquals(2, ANTHrReceiver.hardwareVersion);
        assertEquals(3, ANTHrReceiver.softwareVersion);
        assertEquals(5, ANTHrReceiver.modelNumber);

        strap.state(DeviceState.SEARCHING);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ANTHrReceiver.connected);

        ANTHrReceiver.instance.stopperHR(1f);
        int time = ANTHrReceiver.time1;
        idle(5);
        assertEquals(time, ANTHrReceiver.time1);
    }

    @Test
    public void cadenceSensorOfType1And2FeedsTheCadence() {
        for (int type = 1; type <= 2; type++) {
            Device sensor = AntPlusStandIn.addDevice(type == 2 ? DeviceType.BIKE_SPDCAD : DeviceType.BIKE_CADENCE, 700 + type, "cad");
            ANTHrReceiver.instance.setCadenceParam(type, 700 + type, "", 0);
            start();
            ride(3, 140, sensor, 0, 80 + type);
            assertEquals(80 + type, ANTHrReceiver.cadence);
            assertEquals(1, ANTHrReceiver.cadenceConnected);
            ANTHrReceiver.instance.stopperHR(1f);
        }
    }

    @Test
    public void powerMeterReplacesTheEstimate() {
        Device meter = AntPlusStandIn.addDevice(DeviceType.BIKE_POWER, 555, "meter");
        ANTHrReceiver.instance.setPowerParam(5, 555, "");
        start();
        ride(10, 150, meter, 210, 90);
        assertEquals(210, ANTHrReceiver.power);
        assertTrue(ANTHrReceiver.vpower > 0 && ANTHrReceiver.vpower != 210);
        assertEquals(90, ANTHrReceiver.cadence);
        assertEquals(1, ANTHrReceiver.powerConnected);
    }

    @Test
    public void trainerTakesTargetPowerInErgModeAndResistanceOtherwise() {
        Device trainer = AntPlusStandIn.addDevice(DeviceType.FITNESS_EQUIPMENT, 888, "trainer");
        ANTHrReceiver.instance.setPowerParam(8, 888, "");
        start();
        ANTHrReceiver.setTrainerValue(200);
        ride(3, 140, trainer, 180, 85);
        assertEquals(180, ANTHrReceiver.power);
        assertEquals(85, ANTHrReceiver.cadence);
        assertEquals(200f, trainer.targetPower.floatValue(), 0f);

        ANTHrReceiver.setErgMode(0);
        ANTHrReceiver.setTrainerValue(0.3f);
        ride(2, 140, trainer, 180, 85);
        assertEquals(0.3f, trainer.basicResistance.floatValue(), 1e-6f);
    }

    @Test
    public void aSecondStartEndsTheRunningLoopAndSubscribesTheTrainerAgain() {
        Device trainer = AntPlusStandIn.addDevice(DeviceType.FITNESS_EQUIPMENT, 888, "trainer");
        ANTHrReceiver.instance.setPowerParam(8, 888, "");
        start();
        ride(3, 140, trainer, 180, 85);
        PowerSimul first = ANTHr.powerSim;
        ANTHrReceiver.instance.demarrerHR();
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        int records = first.listeEnregistrement.size();
        ride(3, 140, trainer, 150, 80);
        assertEquals(records, first.listeEnregistrement.size());
        assertEquals(150, ANTHrReceiver.power);
        assertEquals(80, ANTHrReceiver.cadence);
    }

    @Test
    public void gpsGivesSpeedAndDistance() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ANTHrReceiver.setGps(1);
        start();
        ride(2, 140, null, 0, 0);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.0);
        fix.setLongitude(5.0);
        fix.setSpeed(5f);
        fix.setAltitude(300);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        int before = ANTHrReceiver.distance;
        ride(10, 140, null, 0, 0);
        assertEquals(5f, ANTHrReceiver.speed, 0f);
        assertEquals(50, ANTHrReceiver.distance - before, 6);
        Location higher = new Location(fix);
        higher.setAltitude(305);
        higher.setTime(System.currentTimeMillis());
        higher.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(higher);
        ride(2, 140, null, 0, 0);
        // the climb counts, not the height the ride started at
        assertEquals(5, ANTHr.powerSim.cumulativeAscent, 0);
    }

    @Test
    public void adjustScaleScalesThePowerEstimate() {
        start();
        ride(40, 150, null, 0, 0);
        int base = ANTHrReceiver.vpower;
        ANTHrReceiver.instance.adjustScale(2f);
        ride(40, 150, null, 0, 0);
        assertEquals(2 * base, ANTHrReceiver.vpower, base * 0.05);
    }

    @Test
    public void notificationStopActionStopsTheService() throws Exception {
        ANTHr service = start();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        notification.contentIntent.send();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(ANTHrReceiver.ACTION_STOP_STEPS_SERVICE, stop.getAction());
        controller.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void trialEndsTheSessionAt900sAndTheServiceAt960sUnlessPurchased() {
        for (int purchased = 0; purchased <= 1; purchased++) {
            ANTHrReceiver.setPurchased(purchased);
            ANTHr service = start();
            ride(1, 150, null, 0, 0);
            idle(905);
            assertEquals(purchased == 0, ANTHr.fileSaved);
            idle(60);
            assertEquals(purchased == 0, shadowOf(service).isStoppedBySelf());
            controller.destroy();
            int time = ANTHrReceiver.time1;
            idle(5);
            assertEquals(time, ANTHrReceiver.time1);
        }
    }

    @Test
    public void lostHeartRateIsResetToZeroAfterSeuilVitesseNulle() {
        start();
        ride(5, 150, null, 0, 0);
        assertEquals(150, ANTHrReceiver.hr);
        idle((int) (PowerSimul.seuilVitesseNulle / 1000) + 2);
        assertEquals(0, ANTHrReceiver.hr);
    }

    @Test
    public void strapNotFoundIsReportedAndNoSessionRuns() {
        AntPlusStandIn.clear();
        start();
        assertEquals("HR: SEARCH_TIMEOUT", ShadowToast.getTextOfLatestToast());
        idle(5);
        assertEquals(0, ANTHrReceiver.connected);
        assertEquals(0, ANTHrReceiver.time1);
    }
}
