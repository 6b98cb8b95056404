package com.ixmetia.hr2vp.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.garmin.fit.DateTime;
import com.garmin.fit.Decode;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.RecordMesg;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import strava.StravaStandIn;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    /**
     * Three hundred records, one second apart; records() switches heart rate every 30, giving five
     * blocks at each level.
     */
    private static final int N = 300;
    private Application app;
    private StravaStandIn strava;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SmartBandManager.context = app;
        // AsyncTasks run on the calling thread, so the database, FIT file and upload are complete
        // before any assertion reads them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        strava = new StravaStandIn("tok");
        SqliteExport.stravaUploadUrl = strava.url();
        ANTHr.handler = null;
    }

    @After
    public void tearDown() {
        strava.stop();
    }

    /**
     * Builds N records from start in seconds: distance 8 per second, heart rate 100 for 30 s then
     * 150, power 2·hr−80 (120 or 220), cadence 85, latitude 45 rising 1e-4 a second, longitude
     * 5.5, altitude cycling 100 to 106.
     */
    private static List<Enregistrement> records(long start) {
        List<Enregistrement> l = new ArrayList<>();
        for (int i = 0; i < N; i++) {
            // i / 30 % 2 is 0 for records 0–29 and 1 for 30–59, so record 40 has hr 150 and power
            // 220.
            int hr = 100 + (i / 30 % 2) * 50;
            l.add(new Enregistrement(start + i, i * 8f, hr * 2 - 80, hr, 85, 45 + i * 1e-4, 5.5, 100 + i % 7));
        }
        return l;
    }

    // A steady ride's records whose power is what the model gives at ftp, some heart rates missing if asked.
    private static List<Enregistrement> modelRide(long start, float ftp, boolean dropouts) {
        List<Enregistrement> l = new ArrayList<>();
        for (int i = 0; i < N; i++) {
            // Heart rate is a triangle wave of period 60: 160 at i = 0, 100 at i = 30, 158 at i =
            // 59.
            l.add(new Enregistrement(start + i, i * 8f, 0, 100 + Math.abs(i * 2 % 120 - 60), 85, 0, 0, 0));
        }
        PowerOptim model = new PowerOptim(N, 90, 180);   // the session's: hrmin is rest plus a quarter of the reserve
        // The model is sized, filled and given its FTP before initialisation; computeVPower then
        // fills the static PowerOptim.vpower.
        model.setSize(N);
        model.fillArrays(l);
        model.setFTP(ftp);
        model.initialisationVariables();
        model.computeVPower(N);
        // Each record takes the model power 10 samples ahead, so the last 10 keep power 0.
        for (int i = 0; i + 10 < N; i++) l.get(i).puissance = Math.round(PowerOptim.vpower[i + 10]);
        if (dropouts) for (int i = 19; i < N; i += 30) l.get(i).frequenceCardiaque = 0;
        return l;
    }

    // A session's end as the ANT service runs it: ANTHr.stopperHR on the live PowerSimul.
    private void endAntSession(List<Enregistrement> recs, boolean measuredPower, int gps, int auto, String token, float ks) {
        PowerSimul sim = new PowerSimul(250, 60, 180, 70, 1, gps, 14, 1, 1);
        sim.listeEnregistrement = recs;
        // False marks power as simulated; such a session gets no ftp_estimate, as the last test
        // shows.
        sim.powerAlreadyPos = measuredPower;
        sim.timeInZone1 = 11;
        sim.timeInZone7 = 77;
        ANTHr.powerSim = sim;
        ANTHr.stravaAuto = auto;
        ANTHr.stravaToken = token;
        // Static and shared between sessions, so it is reset for stopperHR to save this one.
        ANTHr.fileSaved = false;
        // ks scales distance: in the first test ks 2 doubles every distance in the database and
        // the FIT file.
        Robolectric.buildService(ANTHr.class).get().stopperHR(ks);
    }

    private List<RecordMesg> decode(InputStream in) {
        List<RecordMesg> out = new ArrayList<>();
        Decode decode = new Decode();
        MesgBroadcaster b = new MesgBroadcaster(decode);
        b.addListener((RecordMesg m) -> out.add(m));
        assertTrue(decode.read(in, b, b));
        return out;
    }

    private SQLiteDatabase db() {
        // Read-only without a create flag, so this throws if no session was ever saved.
        return SQLiteDatabase.openDatabase(app.getDatabasePath("hr2vp.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    @Test
    public void sessionEndWritesRowsAndFitFileAndUploadsIt() {
        List<Enregistrement> recs = records(1_000_000_000L);
        endAntSession(recs, true, 1, 1, "tok", 2f);

        try (SQLiteDatabase db = db();
             Cursor c = db.rawQuery("SELECT start, duration, distance, i1, i7, type, ftp_estimate, mean_power FROM session", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // The start is stored as seconds × 1000 plus DateTime.OFFSET.
            assertEquals(1_000_000_000_000L + DateTime.OFFSET, c.getLong(0));
            // Last minus first timestamp: 299 s for 300 records.
            assertEquals(N - 1, c.getLong(1));
            // The last distance, 299 × 8 = 2392, doubled by ks 2 to 4784.
            assertEquals((N - 1) * 16f, c.getFloat(2), 0.01f);
            assertEquals(11, c.getInt(3));
            assertEquals(77, c.getInt(4));
            assertEquals(14, c.getInt(5));
            assertFalse(c.isNull(6));
            // The records average 170 W.
            assertTrue(c.getFloat(7) > 100);
            try (Cursor r = db.rawQuery("SELECT power, heart_rate FROM record WHERE timestamp = ?",
                    new String[]{String.valueOf(1_000_000_040_000L + DateTime.OFFSET)})) {
                assertTrue(r.moveToFirst());
                assertEquals(recs.get(40).puissance, r.getInt(0));
                assertEquals(recs.get(40).frequenceCardiaque, r.getInt(1));
            }
            assertEquals(N, DatabaseUtils.queryNumEntries(db, "record"));
        }

        assertEquals(1, strava.files.size());
        assertEquals("fit", strava.dataTypes.get(0));
        List<RecordMesg> fit = decode(new ByteArrayInputStream(strava.files.get(0)));
        assertEquals(N, fit.size());
        for (int i = 0; i < N; i += 37) {
            Enregistrement e = recs.get(i);
            RecordMesg m = fit.get(i);
            // The raw FIT timestamp equals the record's own timestamp.
            assertEquals(e.timestamp, (long) m.getTimestamp().getTimestamp());
            assertEquals(e.distance * 2, m.getDistance(), 0.01f);
            assertEquals(e.puissance, (int) m.getPower());
            assertEquals(e.frequenceCardiaque, (int) m.getHeartRate());
            assertEquals(e.cadence, (int) m.getCadence());
            // Positions are semicircles, degrees × 2^31 / 180, so latitude 45 gives 536870912.
            assertEquals(Math.round(e.latitude * 2147483648.0 / 180), (long) m.getPositionLat());
            assertEquals(Math.round(e.longitude * 2147483648.0 / 180), (long) m.getPositionLong());
            // FIT stores altitude in 0.2 m steps.
            assertEquals(e.altitude, m.getAltitude(), 0.2);
        }
    }

    @Test
    public void ftpEstimateFindsTheFtpThatMadeThePower() {
        // With clean heart rate the estimate must be exactly the FTP the power came from.
        endAntSession(modelRide(4_000_000L, 95, false), true, 0, 0, "tok", 1f);
        endAntSession(modelRide(5_000_000L, 250, true), true, 0, 0, "tok", 1f);
        try (SQLiteDatabase db = db(); Cursor c = db.rawQuery("SELECT ftp_estimate FROM session ORDER BY id", null)) {
            c.moveToFirst();
            assertEquals(95f, c.getFloat(0), 0f);
            c.moveToNext();
            // a heart rate missing every 30 s is held, not taken as a drop to 0
            assertEquals(250f, c.getFloat(0), 10f);
        }
    }

    @Test
    public void noRecordsNoPowerNoGpsWrongTokenAndStravaOff() throws Exception {
        ShadowLog.clear();
        // Neither an empty nor a null list writes a database, a FIT file or an upload.
        endAntSession(new ArrayList<>(), true, 1, 1, "tok", 1f);
        endAntSession(null, true, 1, 1, "tok", 1f);
        assertFalse(app.getDatabasePath("hr2vp.db").exists());
        assertEquals(0, app.getFilesDir().list((d, n) -> n.endsWith(".fit")).length);

        // simulated power only, no GPS, a token Strava refuses
        endAntSession(records(2_000_000L), false, 0, 1, "wrong", 1f);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("Strava upload 401")));
        List<RecordMesg> fit;
        // Named session_ plus the first record's timestamp.
        try (InputStream in = Files.newInputStream(new File(app.getFilesDir(), "session_2000000.fit").toPath())) {
            fit = decode(in);
        }
        assertEquals(N, fit.size());
        assertNull(fit.get(5).getPositionLat());
        // Record 5's distance is 5 × 8 = 40 at ks 1.
        assertEquals(40f, fit.get(5).getDistance(), 0.01f);

        // the Bluetooth service's end of session with Strava off
        StepsService.powerSim = new PowerSimul(250, 60, 180, 70, 1, 0, 1, 1, 1);
        StepsService.powerSim.listeEnregistrement = records(3_000_000L);
        StepsService.powerSim.powerAlreadyPos = true;
        StepsService.stravaAuto = 0;
        StepsService.stravaToken = "tok";
        StepsService.fileSaved = false;
        Robolectric.buildService(StepsService.class).get().stopService(1f);
        assertTrue(new File(app.getFilesDir(), "session_3000000.fit").exists());
        assertEquals(0, strava.files.size());

        try (SQLiteDatabase db = db(); Cursor c = db.rawQuery("SELECT ftp_estimate FROM session ORDER BY id", null)) {
            // Only the two sessions with records were saved: the simulated-power one without an
            // estimate, then the measured one.
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertTrue(c.isNull(0));
            c.moveToNext();
            assertFalse(c.isNull(0));
        }
    }
}
