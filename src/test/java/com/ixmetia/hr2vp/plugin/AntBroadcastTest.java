package com.ixmetia.hr2vp.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dsi.ant.AntRadio;
import com.dsi.ant.channel.ipc.aidl.AntChannelCommunicatorAidl;
import com.dsi.ant.message.fromhost.BurstTransferDataMessageFromHost;
import com.dsi.ant.message.fromhost.MessageFromHostType;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The plugin as ANT+ sensors: what a display around the stand-in radio receives and asks. */
@RunWith(RobolectricTestRunner.class)
public class AntBroadcastTest {
    private Application app;
    private AntRadio radio;
    private Device strap, meter;
    private ServiceController<ANTHr> controller;
    private ANTHr.ChannelServiceComm comm;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        radio = AntRadio.reset(8);
        AntPlusStandIn.clear();
        strap = AntPlusStandIn.addDevice(DeviceType.HEARTRATE, 12345, "strap");
        meter = AntPlusStandIn.addDevice(DeviceType.BIKE_POWER, 555, "meter");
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
        ANTHrReceiver.setBroadcastOn(0);
        ANTHrReceiver.setANTBroadcastOn(1);
        ANTHrReceiver.setANTIds(40000, 40001, 40002);
        ANTHrReceiver.instance.setCadenceParam(0, 0, "", 0);
        ANTHrReceiver.instance.setPowerParam(5, 555, "");
        ANTHrReceiver.connected = 0;
        ANTHrReceiver.powerConnected = 0;
        StepsService.mLocation = null;
    }

    /** Starts a session as the game does; a client of the service listens to the channels. */
    private void start() {
        ANTHrReceiver.instance.demarrerHR();
        Intent started = shadowOf(app).getNextStartedService();
        controller = Robolectric.buildService(ANTHr.class, started).create().startCommand(0, 1);
        comm = (ANTHr.ChannelServiceComm) controller.get().onBind(started);
        comm.setOnChannelChangedListener(new ANTHr.ChannelChangedListener() {
            public void onChannelChanged(ChannelInfo info) {
                if (info.error) events.add(info.deviceNumber + " " + info.getErrorString());
            }

            public void onAllowAddChannel(boolean allow) {
            }
        });
    }

    private void ride(int seconds) {
        for (int i = 0; i < seconds; i++) {
            strap.heartRate(150);
            meter.power(210, 90);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private static int u16(byte[] p, int i) {
        return (p[i] & 0xFF) | (p[i + 1] & 0xFF) << 8;
    }

    private static int count(List<byte[]> pages, int page) {
        int n = 0;
        for (byte[] p : pages) if ((p[0] & 0x7F) == page) n++;
        return n;
    }

    private static byte[] first(List<byte[]> pages, int page) {
        for (byte[] p : pages) if ((p[0] & 0x7F) == page) return p;
        return null;
    }

    @Test
    public void powerChannelSendsTheSessionPowerAndCadence() {
        start();
        ride(22);
        AntChannelCommunicatorAidl ch = radio.find(11);
        assertEquals(40000, ch.getChannelId().getDeviceNumber());
        assertEquals(5, ch.getChannelId().getTransmissionType());
        assertEquals(8182, ch.getPeriod());
        assertEquals(57, ch.getRfFrequency());
        assertTrue(ch.sent.size() > 70);
        byte[] last = null;
        for (byte[] p : ch.sent) {
            if (p[0] != 0x10) continue;
            // what a display averages: accumulated power gained over the events counted
            if (last != null) assertEquals(u16(p, 6) * ((p[1] - last[1]) & 0xFF), (u16(p, 4) - u16(last, 4)) & 0xFFFF);
            last = p;
        }
        assertEquals(210, u16(last, 6));
        assertEquals(90, last[3]);
        assertEquals(2, count(ch.sent, 80));
        assertArrayEquals(new byte[] {80, -1, -1, 1, -1, 0, 1, 0}, first(ch.sent, 80));
        assertEquals(2, count(ch.sent, 81));
    }

    @Test
    public void powerChannelAnswersCalibrationAndPage80Requests() {
        start();
        ride(4);
        AntChannelCommunicatorAidl ch = radio.find(11);
        ch.receive(true, new byte[] {1, (byte) 0xAA, 0, 0, 0, 0, 0, 0});
        ride(1);
        assertArrayEquals(new byte[] {1, (byte) 0xAC, -1, -1, -1, -1, 0, 0}, first(ch.sent, 1));
        ch.receive(false, new byte[] {0x46, -1, -1, -1, -1, 2, 0x50, 1});
        ride(1);
        assertEquals(2, count(ch.sent, 80));
        ch.receive(true, new byte[] {0x46, -1, -1, -1, -1, (byte) 0x80, 0x50, 1});
        ride(1);
        assertEquals(80, ch.acked.get(0)[0]);
        assertEquals(1, ch.acked.size());
    }

    @Test
    public void heartRateChannelSendsTheSessionHeartBeats() {
        start();
        ride(38);
        AntChannelCommunicatorAidl ch = radio.find(120);
        assertEquals(40001, ch.getChannelId().getDeviceNumber());
        assertEquals(1, ch.getChannelId().getTransmissionType());
        assertEquals(8070, ch.getPeriod());
        List<byte[]> pages = ch.sent;
        for (int i = 1; i < pages.size(); i++) {
            // the toggle bit flips every 4 messages
            assertEquals(i % 4 == 0, (pages.get(i)[0] & 0x80) != (pages.get(i - 1)[0] & 0x80));
        }
        byte[] first = pages.get(4), last = pages.get(pages.size() - 1);
        assertEquals(150, last[7] & 0xFF);
        double seconds = ((u16(last, 4) - u16(first, 4)) & 0xFFFF) / 1024.0;
        assertEquals(150, ((last[6] - first[6]) & 0xFF) * 60 / seconds, 5);
        assertEquals(4, count(pages, 2));
        assertEquals(4, count(pages, 3));
        assertArrayEquals(new byte[] {(byte) 0x83, 1, 2, 1}, Arrays.copyOf(first(pages, 3), 4));
    }

    @Test
    public void speedChannelSendsTheSessionSpeedAndAnswersPage80Requests() {
        ANTHrReceiver.setMode(2);
        start();
        ride(10);
        AntChannelCommunicatorAidl ch = radio.find(0x7C);
        assertEquals(40002, ch.getChannelId().getDeviceNumber());
        byte[] p = ch.sent.get(ch.sent.size() - 1);
        assertEquals(ANTHr.powerSim.speed, p[4] + (p[5] & 0xFF) / 256f, 1 / 256f);
        assertEquals(0, count(ch.sent, 80));
        ch.receive(false, new byte[] {0x46, -1, -1, -1, -1, 2, 0x50, 1});
        ride(1);
        assertTrue(count(ch.sent, 80) > 0);
        ch.receive(true, new byte[] {0x46, -1, -1, -1, -1, (byte) 0x81, 0x50, 1});
        ride(1);
        assertEquals(80, ch.acked.get(0)[0]);
    }

    @Test
    public void heartBeatEventTimeKeepsCountingPast35Minutes() throws Exception {
        ANTHr service = Robolectric.buildService(ANTHr.class).create().get();
        ANTHrReceiver.connected = 1;
        for (int minute = 0; minute <= 40; minute++) {
            service.sendHRBroadcast(120);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        }
        long ms = service.lastBeatTimestamp - service.firstBeatTimestamp;
        assertTrue(ms > 35 * 60 * 1000);
        assertEquals(ms * 1024 / 1000, service.heartBeatEventTime);
    }

    @Test
    public void burstPacketWithTheLastFlagIsTheLastOne() {
        assertTrue(new BurstTransferDataMessageFromHost(0xA0, new byte[8]).isLastMessage());
        assertFalse(new BurstTransferDataMessageFromHost(0x20, new byte[8]).isLastMessage());
    }

    @Test
    public void failedCommandAndChannelDeathReachTheListener() {
        radio.failNext = MessageFromHostType.OPEN_CHANNEL;
        start();
        ride(6);
        assertEquals(List.of("40000 ANT Command Failed"), events);
        assertNull(radio.find(11));
        assertEquals(7, radio.getNumChannelsAvailable());
        radio.find(120).kill();
        assertEquals("40001 Channel Death", events.get(1));
        assertEquals(8, radio.getNumChannelsAvailable());
    }

    @Test
    public void clearAllChannelsAndOnDestroyReleaseTheChannels() {
        ANTHrReceiver.setMode(2);
        start();
        ride(8);
        assertEquals(5, radio.getNumChannelsAvailable());
        AntChannelCommunicatorAidl ch = radio.find(11);
        comm.clearAllChannels();
        assertEquals(8, radio.getNumChannelsAvailable());
        int sent = ch.sent.size();
        ride(1);
        assertEquals(sent, ch.sent.size());

        ANTHrReceiver.setBroadcastOn(1);
        start();
        ride(8);
        assertEquals(5, radio.getNumChannelsAvailable());
        controller.destroy();
        assertEquals(8, radio.getNumChannelsAvailable());
    }
}
