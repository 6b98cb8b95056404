/*
 * Receives broadcast intents carrying sensor status and readings, and copies them into static
 * fields that the rest of the app reads, mirroring cadence, power and erg-mode state into
 * SmartBandManager. Static setters collect user settings, and demarrerHR packs them, plus the
 * instance's sensor IDs, into the start intent for the ANTHr service and, in some configurations,
 * StepsService. The scanner methods open the multi-device search screen with a device-type filter.
 * setContext must run before any scanner or demarrerHR call, because they all use the shared
 * static context. stopperHR and adjustScale reach the running service through its static reference
 * and do nothing if it is absent.
 */
package com.ixmetia.hr2vp.plugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import com.ixmetia.hr2vp.plugin.multidevicesearch.Activity_MultiDeviceSearchSampler;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

import java.util.EnumSet;

public class ANTHrReceiver extends BroadcastReceiver {
    public final String TAG = "HRService";
    public static Context context;

    /**
     * Intent extra keys shared with the sending service; KEY_ANTTYPE carries one of the TAG* codes
     * below, and the others carry the payload of a TAGSPEED or TAGSPEEDCONNECTED message.
     */
    public static final String KEY_CADENCE = "bike.bipr.hrservice.stridecadence";
    public static final String KEY_DISTANCE = "bike.bipr.hrservice.distance";
    public static final String KEY_KCAL = "bike.bipr.hrservice.kcal";
    public static final String KEY_NBPAS = "bike.bipr.hrservice.nbpas";
    public static final String KEY_ANTTYPE = "bike.bipr.hrservice.anttype";
    public static final String KEY_ANTTYPE_CADENCE = "bike.bipr.hrservice.anttypecadence";
    public static final String KEY_STRIDETYPE = "bike.bipr.hrservice.stridetype";
    public static final String ACTION_STOP_STEPS_SERVICE = "ACTION_STOP_STEPS_SERVICE";
    /**
     * Instance fields, unlike most state here, so they reach demarrerHR only when setCadenceParam
     * and setPowerParam were called on the same object that starts the service.
     */
    public int numIdCadence = 0;
    public int numIdPower = 0;

    public static final String KEY_SPEED = "bike.bipr.hrservice.stridespeed";
    public static final String KEY_NUM = "bike.bipr.hrservice.iddevice";
    public static final String KEY_STRIDE_FOUND = "bike.bipr.hrservice.stridefound";
    public static final String KEY_HR = "bike.bipr.hrservice.heartrate";

    /**
     * Message codes read from the KEY_ANTTYPE extra in onReceive; an intent without that extra
     * yields 0, which matches none of them and is ignored.
     */
    public static final int TAGHR = 1;
    public static final int TAGSPEED = 2;
    public static final int TAGSPEEDCONNECTED = 3;
    public static final int TAGDISCONNECTED = 4;
    public static final int TAGHRCONNECTED = 5;
    public static final int TAGCADDISCONNECTED = 6;
    public static final int TAGCADCONNECTED = 7;
    public static final int TAGPOWDISCONNECTED = 8;
    public static final int TAGPOWCONNECTED = 9;

    /**
     * Static fields hold the latest readings and settings for the whole process, so every instance
     * and every caller sees and overwrites the same values.
     */
    public static int nbpas;
    public static int kcal;
    public static int distance;
    public static float speed;
    public static int cadence;
    public static Activity activiteEnCours;
    public static ANTHrReceiver instance;


    public static int ergMode = 1;
    public static int hr = 1;

    public static int powerCadenceModulation;

    public static Boolean strideFound = false;
    public static String macAdressCadence="";
    public static String macAdressPower="";

    public static int trainer_command = 0;

    /**
     * HR and stride device numbers, set by the constructor or by setHRId and setStrideId; only
     * numId is passed on to the service, as the KEY_NUM extra.
     */
    public int numId;
    public int numIdStride;
    public static int strideTrouve = 0;
    public static int cadenceTrouve = 0;
    public static int powerTrouve = 0;
    public static int HRTrouve = 0;

    /**
     * Connection type sent as EXTRA_TYPE; it is static, so each constructor call or setType
     * replaces it for all instances.
     */
    public static int type = 14;
    public static int connected = 0;

    public static int cadenceConnected = 0;
    public static int powerConnected = 0;
    public static int cadenceType = 0;
    public static int powerType = 0;
    public static Boolean dependancesTrouvees;

    public static int stravaAuto;
    public static String stravaToken;

    public static float hrmin;
    public static float hrmax;
    public static float ftp;
    public static float ka;
    public static float consigneTrainerUnity = 0.5f;
    public static float energie;
    public static long lastDonneeTimestamp = 0;
    /**
     * Reachable only through setPurchased and read only when demarrerHR sends it as
     * EXTRA_PURCHASED.
     */
    private static int purchased = 0;
    public static float poids = 70;
    public static int power = 0;
    public static int vpower = 0;
    public static int time1 = 0;
    public static int mode = 1;
    public static int gps = 1;
    public static int broadcast = 0;
    public static int broadcastPower = 0;
    public static int broadcastANT = 0;
    public static int numIdBroadcastHR = 40001;
    public static int numIdBroadcastPower = 40000;
    public static int numIdBroadcastSpeed = 40002;
    public static float distancef = 0;

    /**
     * Device info stays at -1 until a TAGHR message flags manufacturer or model info; demarrerHR
     * resets it to -1 at each start.
     */
    public static int hardwareVersion = -1;
    public static int softwareVersion = -1;
    public static int modelNumber = -1;
    public static int manufacturerID = -1;
    public static int serialNumber = -1;

    public static String text = "";

    /**
     * Also overwrites the static type, so creating any instance changes the value sent by every
     * later demarrerHR.
     */
    public ANTHrReceiver(int id, int idVitesse, int type){
        this.numId = id;
        this.numIdStride = idVitesse;
        ANTHrReceiver.type = type;
    }

    public ANTHrReceiver(){

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int actionReceiver=intent.getIntExtra(KEY_ANTTYPE, 0);
        switch (actionReceiver) {
            case TAGDISCONNECTED:
                connected = 0;
                break;
            // HR connection state is kept only here, while the cadence and power cases also copy
            // their flag into SmartBandManager.
            case TAGHRCONNECTED:
                connected = 1;
                break;
            case TAGCADDISCONNECTED:
                cadenceConnected=0;
                SmartBandManager.cadenceConnected=0;
                break;
            case TAGCADCONNECTED:
                cadenceConnected=1;
                SmartBandManager.cadenceConnected=1;
                break;
            case TAGPOWDISCONNECTED:
                powerConnected=0;
                SmartBandManager.powerConnected=0;
                break;
            case TAGPOWCONNECTED:
                powerConnected=1;
                SmartBandManager.powerConnected=1;
                break;
            // A heart-rate message carries a full snapshot, so cadence, power, speed, distance and
            // energy are all replaced; any extra that is absent resets its field to 0 rather than
            // keeping the old value.
            case TAGHR:
                connected = 1;
                hr = intent.getIntExtra("EXTRA_HR_VALUE", 0);
                lastDonneeTimestamp = System.currentTimeMillis();
                hr = intent.getIntExtra("EXTRA_HR_VALUE", 0);
                cadence = intent.getIntExtra("EXTRA_CADENCE_VALUE", 0);
                power = intent.getIntExtra("EXTRA_POWER_VALUE", 0);
                vpower = intent.getIntExtra("EXTRA_VPOWER_VALUE", 0);
                time1 = intent.getIntExtra("EXTRA_TIME_VALUE", 0);
                speed = intent.getFloatExtra("EXTRA_SPEED_VALUE", 0);
                // The same extra feeds both fields: a distance of 12.7 gives distance 12 after
                // truncation and distancef 12.7.
                distance = (int)intent.getFloatExtra("EXTRA_DISTANCE_VALUE", 0);
                distancef = intent.getFloatExtra("EXTRA_DISTANCE_VALUE", 0);
                energie = intent.getFloatExtra("EXTRA_ENERGIE_VALUE", 0);
                // This replaces the wall-clock time stored a few lines earlier, so the timestamp
                // comes from the sender, or is 0 if that extra is missing.
                lastDonneeTimestamp = intent.getLongExtra("EXTRA_TIMESTAMP_VALUE", 0);
                // Manufacturer and model fields change only when their flag is true; otherwise the
                // last received values, or -1, remain.
                if(intent.getBooleanExtra("EXTRA_MANUFACTURER_INFO", false)){
                    manufacturerID = intent.getIntExtra("EXTRA_MANUFACTURER_ID", -1);
                    serialNumber =  intent.getIntExtra("EXTRA_SERIAL_NUMBER", -1);
                }
                if(intent.getBooleanExtra("EXTRA_MODEL_INFO", false)){
                    hardwareVersion =  intent.getIntExtra("EXTRA_HARDWAREV", -1);
                    softwareVersion =  intent.getIntExtra("EXTRA_SOFTWAREV", -1);
                    modelNumber =  intent.getIntExtra("EXTRA_MODELN", -1);
                }
                break;
            // Speed-type messages use the KEY_* extra names instead of the EXTRA_* names used by
            // the heart-rate case.
            case TAGSPEED:
                speed = intent.getFloatExtra(KEY_SPEED, 0);
                cadence = intent.getIntExtra(KEY_CADENCE, 0);
                distance = intent.getIntExtra(KEY_DISTANCE, 0);
                kcal = intent.getIntExtra(KEY_KCAL, 0);
                nbpas = intent.getIntExtra(KEY_NBPAS, 0);
                break;
            case TAGSPEEDCONNECTED:
                strideFound = intent.getBooleanExtra(KEY_STRIDE_FOUND,false);
                break;
            default:
                break;
        }
    }

    /**
     * Keeps this class and SmartBandManager in step; setting ergMode directly would update only
     * this class.
     */
    public static void setErgMode(int erg) {
        ergMode = erg;
        SmartBandManager.ergMode=erg;
    }

    /**
     * Selecting a cadence sensor marks it disconnected in both classes and zeroes cadence until a
     * TAGCADCONNECTED message and new readings arrive.
     */
    public void setCadenceParam(int cadenceType1, int numIdCad, String macadress, int powerCadenceModul) {
        cadenceConnected = 0;
        SmartBandManager.cadenceConnected = 0;
        cadenceType = cadenceType1;
        numIdCadence = numIdCad;
        powerCadenceModulation = powerCadenceModul;
        cadence = 0;
        macAdressCadence = macadress;
    }

    /**
     * Unlike setCadenceParam, this zeroes power and vpower but leaves powerConnected as it was.
     */
    public void setPowerParam(int powerType1, int numIdPow, String macadress) {
        powerType = powerType1;
        numIdPower = numIdPow;
        power = 0;
        macAdressPower = macadress;
        vpower = 0;
    }

    public static void setType(final int ty) {
    type=ty;
    }

    /**
     * These four methods only reset the matching found counter to 0.
     */
    public static void enregistreStride() {
        strideTrouve=0;
    }

    public static void enregistreHR() {
        HRTrouve=0;
    }

    public static void enregistreCadence() {
        cadenceTrouve=0;
    }

    public static void enregistrePower() {
        powerTrouve=0;
    }

    /**
     * Stores the context in both this class and SmartBandManager; the scanners and demarrerHR
     * start intents from it.
     */
    public void setContext(Context appcontext) {
        context = appcontext;
        SmartBandManager.context = appcontext;
        Log.i(TAG, "Application context set.");
    }

    /**
     * Both strings are parsed before the null check, so non-numeric input throws
     * NumberFormatException even when an instance already exists; after the first call the
     * arguments are otherwise ignored.
     */
    public static void createInstance(String code,String codeStride, int typeconnect) {
        int num = Integer.parseInt(code);
        int idstride = Integer.parseInt(codeStride);
        Log.d("ANTHR", "ID :"+ Integer.toString(num));
        if (instance==null) {
            instance = new ANTHrReceiver(num, idstride, typeconnect);
        }

    }

    /**
     * Power type 8 keeps the value locally in consigneTrainerUnity, 9 passes it to
     * SmartBandManager, and any other type drops it.
     */
    public static void setTrainerValue(float val) {
        if(powerType==8) {
            consigneTrainerUnity = val;
        }


        if (powerType==9) {
            SmartBandManager.setTrainerValue(val);
        }
    }

    /**
     * Each scanner fills a SparseArray of candidate types and adds only chosen entries to the
     * filter set; here index 7 is STRIDE_SDM, so the search shows only stride sensors.
     */
    public static void scannerStride() {
        EnumSet<DeviceType> ts = EnumSet.noneOf(DeviceType.class);
        SparseArray<DeviceType> selectedDeviceTypes = new SparseArray<>();
        selectedDeviceTypes.put(0, DeviceType.HEARTRATE);
        selectedDeviceTypes.put(7, DeviceType.STRIDE_SDM);
        ts.add(selectedDeviceTypes.get(7));
        // The filter EnumSet is serializable and travels inside a Bundle under the bundle key,
        // which the search activity is expected to unpack.
        Intent intent = new Intent(context, Activity_MultiDeviceSearchSampler.class);
        Bundle tb = new Bundle();
        tb.putSerializable("bike.bipr.hrservice.multidevicesearch.filter", ts);
        intent.putExtra("bike.bipr.hrservice.multidevicesearch.bundle", tb);
        context.startActivity(intent);
    }

    public static void scannerCadence() {
        EnumSet<DeviceType> ts = EnumSet.noneOf(DeviceType.class);
        SparseArray<DeviceType> selectedDeviceTypes = new SparseArray<>();
        selectedDeviceTypes.put(0, DeviceType.BIKE_POWER);
        selectedDeviceTypes.put(1, DeviceType.CONTROLLABLE_DEVICE);
        selectedDeviceTypes.put(2, DeviceType.FITNESS_EQUIPMENT);
        selectedDeviceTypes.put(3, DeviceType.BLOOD_PRESSURE);
        selectedDeviceTypes.put(4, DeviceType.GEOCACHE);
        selectedDeviceTypes.put(5, DeviceType.ENVIRONMENT);
        selectedDeviceTypes.put(6, DeviceType.WEIGHT_SCALE);
        selectedDeviceTypes.put(7, DeviceType.HEARTRATE);
        selectedDeviceTypes.put(8, DeviceType.BIKE_SPDCAD);
        selectedDeviceTypes.put(9, DeviceType.BIKE_CADENCE);
        selectedDeviceTypes.put(10, DeviceType.BIKE_SPD);
        selectedDeviceTypes.put(11, DeviceType.STRIDE_SDM);
        // Index 9 is BIKE_CADENCE and 8 is BIKE_SPDCAD, so the search lists cadence and combined
        // speed-cadence sensors.
        ts.add(selectedDeviceTypes.get(9));
        ts.add(selectedDeviceTypes.get(8));
        Intent intent = new Intent(context, Activity_MultiDeviceSearchSampler.class);
        Bundle tb = new Bundle();
        tb.putSerializable("bike.bipr.hrservice.multidevicesearch.filter", ts);
        intent.putExtra("bike.bipr.hrservice.multidevicesearch.bundle", tb);
        context.startActivity(intent);
    }

    public static void scannerPower() {
        EnumSet<DeviceType> ts = EnumSet.noneOf(DeviceType.class);
        SparseArray<DeviceType> selectedDeviceTypes = new SparseArray<>();
        selectedDeviceTypes.put(0, DeviceType.BIKE_POWER);
        selectedDeviceTypes.put(1, DeviceType.CONTROLLABLE_DEVICE);
        selectedDeviceTypes.put(2, DeviceType.FITNESS_EQUIPMENT);
        selectedDeviceTypes.put(3, DeviceType.BLOOD_PRESSURE);
        selectedDeviceTypes.put(4, DeviceType.GEOCACHE);
        selectedDeviceTypes.put(5, DeviceType.ENVIRONMENT);
        selectedDeviceTypes.put(6, DeviceType.WEIGHT_SCALE);
        selectedDeviceTypes.put(7, DeviceType.HEARTRATE);
        selectedDeviceTypes.put(8, DeviceType.BIKE_SPDCAD);
        selectedDeviceTypes.put(9, DeviceType.BIKE_CADENCE);
        selectedDeviceTypes.put(10, DeviceType.BIKE_SPD);
        selectedDeviceTypes.put(11, DeviceType.STRIDE_SDM);
        // Index 0 is BIKE_POWER and 2 is FITNESS_EQUIPMENT, so both power meters and trainers
        // appear.
        ts.add(selectedDeviceTypes.get(0));
        ts.add(selectedDeviceTypes.get(2));
        Intent intent = new Intent(context, Activity_MultiDeviceSearchSampler.class);
        Bundle tb = new Bundle();
        tb.putSerializable("bike.bipr.hrservice.multidevicesearch.filter", ts);
        intent.putExtra("bike.bipr.hrservice.multidevicesearch.bundle", tb);
        context.startActivity(intent);
    }

    public static void scannerHR() {
        EnumSet<DeviceType> ts = EnumSet.noneOf(DeviceType.class);
        SparseArray<DeviceType> selectedDeviceTypes = new SparseArray<>();
        selectedDeviceTypes.put(0, DeviceType.BIKE_POWER);
        selectedDeviceTypes.put(1, DeviceType.CONTROLLABLE_DEVICE);
        selectedDeviceTypes.put(2, DeviceType.FITNESS_EQUIPMENT);
        selectedDeviceTypes.put(3, DeviceType.BLOOD_PRESSURE);
        selectedDeviceTypes.put(4, DeviceType.GEOCACHE);
        selectedDeviceTypes.put(5, DeviceType.ENVIRONMENT);
        selectedDeviceTypes.put(6, DeviceType.WEIGHT_SCALE);
        selectedDeviceTypes.put(7, DeviceType.HEARTRATE);
        selectedDeviceTypes.put(8, DeviceType.BIKE_SPDCAD);
        selectedDeviceTypes.put(9, DeviceType.BIKE_CADENCE);
        selectedDeviceTypes.put(10, DeviceType.BIKE_SPD);
        selectedDeviceTypes.put(11, DeviceType.STRIDE_SDM);
        // Index 7 is HEARTRATE in this table, unlike scannerStride, which puts HEARTRATE at index
        // 0.
        ts.add(selectedDeviceTypes.get(7));
        Intent intent = new Intent(context, Activity_MultiDeviceSearchSampler.class);
        Bundle tb = new Bundle();
        tb.putSerializable("bike.bipr.hrservice.multidevicesearch.filter", ts);
        intent.putExtra("bike.bipr.hrservice.multidevicesearch.bundle", tb);
        context.startActivity(intent);
    }

    /**
     * Device info, hr and time1 are cleared first so values from an earlier session are not shown
     * before the new service reports.
     */
    public void demarrerHR() {

        manufacturerID = -1;
        modelNumber = -1;
        softwareVersion = -1;
        hardwareVersion = -1;
        serialNumber = -1;

        hr=0;
        time1=0;

        // Clears the static GATT server reference in StepsService before the services are started.
        StepsService.btGattServer = null;

        // Every setting is copied into the intent at this moment, so setters called after
        // demarrerHR do not reach the running service until the next start.
        Intent intent = new Intent(context, ANTHr.class);
        intent.putExtra(KEY_NUM, numId);
        intent.putExtra("EXTRA_BROADCAST_ON", broadcast);
        intent.putExtra("EXTRA_BROADCAST_POWER_ON", broadcastPower);
        intent.putExtra("EXTRA_ANTBROADCAST_ON", broadcastANT);
        intent.putExtra("EXTRA_FTP", ftp);
        intent.putExtra("EXTRA_HRMAX", hrmax);
        intent.putExtra("EXTRA_HRMIN", hrmin);
        intent.putExtra("EXTRA_POIDS", poids);
        intent.putExtra("EXTRA_STRAVA_AUTO", stravaAuto);
        intent.putExtra("EXTRA_STRAVA_TOKEN", stravaToken);
        intent.putExtra("EXTRA_MODE", mode);
        intent.putExtra("EXTRA_GPS", gps);
        intent.putExtra("EXTRA_TYPE", type);
        intent.putExtra("EXTRA_PURCHASED", purchased);

        intent.putExtra("EXTRA_KA", ka);

        intent.putExtra("EXTRA_POWERID", numIdBroadcastPower);
        intent.putExtra("EXTRA_HRID", numIdBroadcastHR);
        intent.putExtra("EXTRA_SPEEDID", numIdBroadcastSpeed);
        intent.putExtra("EXTRA_AS_SENSOR", true);

        intent.putExtra("EXTRA_CADENCE_TYPE", cadenceType);
        intent.putExtra("EXTRA_CADENCEID", numIdCadence);

        intent.putExtra("EXTRA_POWER_TYPE", powerType);
        intent.putExtra("EXTRA_POWERSENSORID", numIdPower);

        intent.putExtra("EXTRA_POWERMODULATION", powerCadenceModulation);

        // From API 26 on, a service started while the app may be in the background has to be
        // started as a foreground service; older versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }

        // StepsService is needed only when broadcasting is on, the cadence type is 3 or the power
        // type is 6; it also receives the MAC addresses, which the ANTHr intent does not carry.
        if ((broadcast == 1) || (cadenceType == 3) || (powerType == 6)) {
            Intent stepsIntent = new Intent(context, StepsService.class);
            stepsIntent.putExtra("EXTRA_BROADCAST_ON", broadcast);
            stepsIntent.putExtra("EXTRA_BROADCAST_POWER_ON", broadcastPower);
            stepsIntent.putExtra("EXTRA_MODE", mode);
            stepsIntent.putExtra("EXTRA_TYPE", type);

            stepsIntent.putExtra("EXTRA_CADENCE_TYPE", cadenceType);
            stepsIntent.putExtra("EXTRA_CADENCEID", numIdCadence);

            stepsIntent.putExtra("EXTRA_POWERMODULATION", powerCadenceModulation);
            stepsIntent.putExtra("EXTRA_CADENCEMACID", macAdressCadence);

            stepsIntent.putExtra("EXTRA_POWER_TYPE", powerType);
            stepsIntent.putExtra("EXTRA_POWERSENSORID", numIdPower);
            stepsIntent.putExtra("EXTRA_POWERMACID", macAdressPower);

            context.startService(stepsIntent);
        }

    }

    public static void setPurchased(int purchase) {
        purchased = purchase;
    }

    public void setStrideId(int idstride) {
        this.numIdStride = idstride;
    }

    public void setHRId(int idhr) {
        this.numId = idhr;
    }

    public static void setGps(int gpsi) {
        gps = gpsi;
    }

    public static void setMode(int modei) {
        mode = modei;
    }

    public static void setBroadcastPowerOn(int broadcastPoweri) {
        broadcastPower = broadcastPoweri;
    }

    /**
     * Power broadcasting is forced to follow this flag: 1 turns it on and any other value turns it
     * off, so setBroadcastPowerOn must be called after this method for its value to stick.
     */
    public static void setBroadcastOn(int broadcasti) {
        broadcast = broadcasti;
        if(broadcasti==1){
            broadcastPower=1;
        }else
            broadcastPower=0;
    }

    /**
     * Device numbers for broadcasting; by default power is 40000, HR 40001 and speed 40002, and
     * demarrerHR sends them as EXTRA_POWERID, EXTRA_HRID and EXTRA_SPEEDID.
     */
    public static void setANTIds(int powerId, int hrId, int speedId) {
        numIdBroadcastPower = powerId;
        numIdBroadcastHR = hrId;
        numIdBroadcastSpeed = speedId;
    }

    public static void setANTBroadcastOn(int ANTbroadcasti) {
        broadcastANT = ANTbroadcasti;
    }

    /**
     * Integer settings are stored as floats and sent that way; for example setFtp(250) sends 250.0
     * as EXTRA_FTP.
     */
    public static void setFtp(int ftpi) {
        ftp = ftpi;
    }

    public static void setHrmin(int hrmini) {
        hrmin = hrmini;
    }

    public static void setHrmax(int hrmaxi) {
        hrmax = hrmaxi;
    }

    public static void setStravaAuto(int stravai) {
        stravaAuto = stravai;
    }

    public static void setStravaToken(String stravat) {
        stravaToken = stravat;
    }

    public static void setKa(float kai) {
        ka = kai;
    }

    /**
     * Overrides the default weight of 70, sent as EXTRA_POIDS.
     */
    public static void setWeight(int poidsi) { poids = poidsi; }

    /**
     * Forwards to the running ANTHr service through its static reference; when no service is
     * running nothing happens, and any exception it throws is discarded.
     */
    public void adjustScale(float factor) {
        if (ANTHr.anthrservice!=null) {
            try{
                ANTHr.anthrservice.adjustScale(factor);
            }catch (Exception e) {
            }
        }
    }


    /**
     * Zeroes hr first, then asks the ANTHr service to stop, discarding any exception it throws.
     */
    public void stopperHR(float ks) {
        hr = 0;
        if (ANTHr.anthrservice!=null) {
            try{
                ANTHr.anthrservice.stopperHR(ks);
            }catch (Exception e) {
            }
        }


        // StepsService is stopped through its static instance; when that is null it was never
        // started or is already gone, and only a log line is written.
        if (StepsService.instanceStepsService!=null) {
            StepsService.instanceStepsService.forceStopService();
        }else
            Log.d(TAG, "Instance stepservice null");
    }
}
