/*
 * Holds the plugin's shared static state (user settings, sensor addresses, connection flags and
 * live readings) and receives the broadcasts that update it. A host sets the context and settings
 * through the static setters, calls createInstance, then calls startBandService. That method
 * starts StepsService with the settings as extras, registers the instance for the actions in
 * makeGattDataIntentFilter, and starts ANTHr when an ANT feature is selected. onReceive then
 * updates the shared fields from connection, selection and value broadcasts, and power samples are
 * turned into a speed that is integrated into distance. stopBandService disconnects, stops both
 * services and unregisters the receiver; the scanner methods open DeviceScanActivity once a
 * permission check passes.
 */
package com.ixmetia.hr2vp.plugin;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.util.List;
import java.util.UUID;

/*
 * C'est la classe principale coté Android. 
 * Elle sert à lancer la localisation (du point de vu Android), puis lance le service StepService
 * pour la connexion BLE, puis lance ANTHR. Elle contient quasiment toutes les variables globales
 * les plus importantes du projet.
 */
public class SmartBandManager extends BroadcastReceiver {

	
	/**
	 * Every field here is static, so all instances, the receiver and other classes read and write
	 * the same copies. distance always holds the whole-metre part of distancef.
	 */
	public static int distance=0;
	public static int gps=1;
	public static float poids=70;
	public static float speed=0;
	public static float energie=0;
	public static float distancef=0;
	public static int nbpas=0;
	/**
	 * Holds the epoch milliseconds of the last sample and starts at class-load time, so the first
	 * power sample integrates from then. If it is 0, the next power or HR sample skips its update
	 * and only stores a new stamp.
	 */
	public static long lastDonneeTimestamp=System.currentTimeMillis(); 
	public static float ftp=0;
	public static float hrmin=0;
	public static float hrmax=0;
	public static float ka;
	private static int purchased=0;
	public static int mode=1;
	public static String macAdress="";
	public static String macAdressCadence="";
	public static String macAdressPower="";
	public static int stravaAuto=0;
	public static String stravaToken;
	public static int heartRate=0;
	public static int heartRateOn=0;
	public static int cadence=0;
	public static int power=0;
	public static int vpower=0;
	public static int time1=0;
	public static boolean printDebug=false;
	public static List listeDonnees;
	public static long seuilVitesseNulle=6000;

	
	public long deltaTMax = 8000;//8 secondes
	private long deltaTMin = 200;
	/**
	 * Metres per step, used only to turn distancef into nbpas.
	 */
	private float stepLength= 0.647f;//longueur d'un pas, commune à tout le monde
	private int tailleTamponMax=8;
	
	public static final String TAG = "HR2VP plugin ";

	/**
	 * Must be set through setContext or setContext2 before startBandService, stopBandService,
	 * resetDeviceName or any scanner, because each of them uses it directly.
	 */
	public static Context context;
	/**
	 * The receiver object that startBandService registers and stopBandService unregisters;
	 * createInstance replaces it.
	 */
	public static SmartBandManager instance;


	
	public static final int MODE_BIKE = 1;
	public static final int MODE_RUN = 2;
	public static final int MODE_FITNESS = 3;
	public static final String EXTRA_GPS = "EXTRA_GPS";
	public static final String EXTRA_SMARTBAND_MAC_ADRESS = "EXTRA_SMARTBAND_MAC_ADRESS";
	public static final String EXTRA_POIDS = "EXTRA_POIDS";
	public static final String EXTRA_FTP = "EXTRA_FTP";
	public static final String EXTRA_HRMAX = "EXTRA_HRMAX";
	public static final String EXTRA_HRMIN = "EXTRA_HRMIN";
	public static final String EXTRA_KA = "EXTRA_KA";
	public static final String EXTRA_ANTBROADCAST_ON = "EXTRA_ANTBROADCAST_ON";
	public static final String EXTRA_PURCHASED = "EXTRA_PURCHASED";

	public static final String EXTRA_STRAVA_AUTO = "EXTRA_STRAVA_AUTO";
	public static final String EXTRA_STRAVA_TOKEN = "EXTRA_STRAVA_TOKEN";
	public static final String EXTRA_TIMESTAMP_VALUE = "EXTRA_TIMESTAMP_VALUE";
	public static final String EXTRA_CADENCE_VALUE = "EXTRA_CADENCE_VALUE";
	public static final String EXTRA_AS_SENSOR = "EXTRA_AS_SENSOR";
	/**
	 * Connected flags are 1 or 0, set from the connect and disconnect broadcasts in onReceive. The
	 * Trouve flags become 1 when a device selection broadcast arrives.
	 */
	public static int cadenceConnected=0;
	public static int cadenceTrouve=0;
	public static int cadenceType=0;
	public static int numIdCadence;
	public static int powerConnected=0;
	public static int powerTrouve=0;
	public static int powerType=0;
	public static int numIdPower;
	public static final String EXTRA_CADENCE_TYPE = "EXTRA_CADENCE_TYPE";
	public static final String EXTRA_POWER_TYPE = "EXTRA_POWER_TYPE";
	public static final String EXTRA_CADENCEID = "EXTRA_CADENCEID";
	public static final String EXTRA_POWERSENSORID = "EXTRA_POWERSENSORID";
	public static final String EXTRA_POWERMODULATION = "EXTRA_POWERMODULATION";
	public static final String EXTRA_ISCADENCE = "EXTRA_ISCADENCE";
	public static final String EXTRA_ISPOWER = "EXTRA_ISPOWER";
	public static final String EXTRA_CADENCEMACID = "EXTRA_CADENCEMACID";
	public static final String EXTRA_POWERMACID = "EXTRA_POWERMACID";

	public static final String EXTRA_HARDWAREV = "EXTRA_HARDWAREV";
	public static final String EXTRA_SOFTWAREV = "EXTRA_SOFTWAREV";
	public static final String EXTRA_MODELN = "EXTRA_MODELN";
	public static final String EXTRA_MODEL_INFO = "EXTRA_MODEL_INFO";
	public static final String EXTRA_MANUFACTURER_ID = "EXTRA_MANUFACTURER_ID";
	public static final String EXTRA_MANUFACTURER_INFO = "EXTRA_MANUFACTURER_INFO";
	public static final String EXTRA_SERIAL_NUMBER = "EXTRA_SERIAL_NUMBER";

	
	/**
	 * Sent to both services as EXTRA_POWERMODULATION; setCadenceParam sets it.
	 */
	public static int powerCadenceModulation=0;
	public static int type=1;
	
	public static final String INTENT_RESET_SPEED = "com.ixmetia.hr2vp.RESET_SPEED";
	public static final String INTENT_NEW_BAND_SELECTED = "com.ixmetia.hr2vp.SMART_BAND_NEW_SELECTION";
	public static final String INTENT_NEW_CADENCE_SELECTED = "com.ixmetia.hr2vp.CADENCE_NEW_SELECTION";
	public static final String INTENT_NEW_POWER_SELECTED = "com.ixmetia.hr2vp.POWER_NEW_SELECTION";
	public static final String INTENT_HR2VP_TICK = "com.ixmetia.hr2vp.TICK";
	public static final String INTENT_NEW_SET_VALUES = "com.ixmetia.hr2vp.SMART_BAND_NEW_SET_VALUES";
    public static final String EXTRA_SPEED_VALUE = "EXTRA_SPEED_VALUE";
    public static final String EXTRA_HR_VALUE = "EXTRA_HR_VALUE";
    public static final String EXTRA_POWER_VALUE = "EXTRA_POWER_VALUE";
    public static final String EXTRA_VPOWER_VALUE = "EXTRA_VPOWER_VALUE";
    public static final String EXTRA_TIME_VALUE = "EXTRA_TIME_VALUE";

    public static final String EXTRA_DISTANCE_VALUE = "EXTRA_DISTANCE_VALUE";
    public static final String EXTRA_ENERGIE_VALUE = "EXTRA_ENERGIE_VALUE";

	
	
	public static final String INTENT_NEW_HR_VALUE = "com.ixmetia.hr2vp.SMART_BAND_NEW_HR_VALUE";

	public static final String INTENT_NEW_POWER_VALUE = "com.ixmetia.hr2vp.SMART_BAND_NEW_POWER_VALUE";

	public static final String EXTRA_MODE = "EXTRA_MODE";
	public static final String EXTRA_TYPE = "EXTRA_TYPE";
	public static final String EXTRA_BROADCAST_ON = "EXTRA_BROADCAST_ON";
	public static final String EXTRA_BROADCAST_POWER_ON = "EXTRA_BROADCAST_POWER_ON";

	public static final String EXTRA_POWERID = "EXTRA_POWERID";
	public static final String EXTRA_HRID = "EXTRA_HRID";
	public static final String EXTRA_SPEEDID = "EXTRA_SPEEDID";
	/**
	 * Operation type codes. In this class, setTrainerValue passes SET_ERGOMETER_VALUE or
	 * SET_RESISTANCE_VALUE to StepsService.creeOperation.
	 */
	public static final int READ_CHAR = 1;
	public static final int WRITE_CHAR = 2;
	public static final int READ_DESC = 3;
	public static final int WRITE_DESC = 4;
	public static final int SEND_NOTIF = 5;
	public static final int DISCOVER_SERV= 6;
	public static final int WRITE_DESC_IND = 7;
	public static final int NOTIFY_CLIENT = 8;
	public static final int NOTIFY_HR_CLIENT = 9;
	public static final int NOTIFY_SPEED_CLIENT = 10;
	public static final int NOTIFY_CADENCE_CLIENT = 11;
	/**
	 * When it is 1, setTrainerValue queues ergometer target commands; any other value makes it
	 * queue resistance commands.
	 */
	public static int ergMode=1;

	public static final int REQUEST_CONTROL= 12;
	public static final int SET_RESISTANCE_VALUE= 13;
	public static final int START_TRAINER= 14;
	public static final int SET_ERGOMETER_VALUE= 15;

	
	
	// GATT Services / Characteristics UUID
	public static final String BTLE_HR_SERVICE = "0000180d-0000-1000-8000-00805f9b34fb";
	/**
	 * These are Bluetooth SIG 16-bit assigned numbers written into the base UUID; for example,
	 * 2a37 is the heart rate measurement characteristic. The footpod and running speed service
	 * constants hold the same 1814 value.
	 */
	public static final String BTLE_HR_CHARACTERISTIC = "00002a37-0000-1000-8000-00805f9b34fb";
	public static final String BTLE_BATTERY_SERVICE = "0000180f-0000-1000-8000-00805f9b34fb";
	public static final String BTLE_BATTERY_CHAR = "00002a19-0000-1000-8000-00805f9b34fb";
	public static final String BTLE_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
	public static final String BTLE_POWER_SERVICE = "00001818-0000-1000-8000-00805f9b34fb";
	public static final String BTLE_POWER_CHARACTERISTIC = "00002a63-0000-1000-8000-00805f9b34fb";
	public static final String BTLE_POWER_FEATURE =  "00002a65-0000-1000-8000-00805f9b34fb";
	public static final String BTLE_SENSOR_LOCATION = "00002a5d-0000-1000-8000-00805f9b34fb";
	public static final String BTLE_FOOTPOD_SERVICE = "00001814-0000-1000-8000-00805f9b34fb";
	public static final String BTLE_CADENCE_SERVICE = "00001816-0000-1000-8000-00805f9b34fb";
	public static final String BTLE_CADENCE_CHARACTERISTIC = "00002a5b-0000-1000-8000-00805f9b34fb";
	public static final String BTLE_CADENCE_FEATURE = "00002a5c-0000-1000-8000-00805f9b34fb";
	public static final String BTLE_FITNESS_SERVICE = "00001826-0000-1000-8000-00805f9b34fb";
	public static final String BTLE_FITNESS_BIKE_CHAR = "00002ad2-0000-1000-8000-00805f9b34fb";
	public static final String BTLE_FITNESS_BIKE_RESISTANCE_RANGE = "00002ad6-0000-1000-8000-00805f9b34fb";
	public static final String BTLE_FITNESS_BIKE_CONTROL_POINT = "00002ad9-0000-1000-8000-00805f9b34fb";
	public static final String BT_RSC_MEASUREMENT_CHAR_UUID = "00002a53-0000-1000-8000-00805f9b34fb";
	public static final String BT_RSC_SERVICE_UUID = "00001814-0000-1000-8000-00805f9b34fb";

	public static final String BT_GENERIC_ACCESS_SERVICE_UUID ="00001800-0000-1000-8000-00805f9b34fb";
	public static final String BT_DEVICE_APPEARNCE_CHAR_UUID= "00002a01-0000-1000-8000-00805f9b34fb";
	public static final String BT_RSC_FEATURE_CHAR_UUID="00002a54-0000-1000-8000-00805f9b34fb";

	/**
	 * Both start empty and are not written in this class.
	 */
	public static String bandServiceUUID= "";
	public static String bandCharacteristicUUID= "";
	

	
	public static int hr;
	
	
	public static final String ACTION_STOP_STEPS_SERVICE ="ACTION_STOP_STEPS_SERVICE";
	
	 // Code to manage Service lifecycle.
    public static Service mservice=null;
    /**
     * Only logs connect and disconnect events; it keeps no binder or service reference.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            name.getClassName();
            Log.d(TAG, "Service connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "Service disconnected");
        }
    };
	public static int ble_scan_all_device=0;
	public static boolean receiverRegistered=false;
	public static int bandTrouve =0;
	public static boolean wantToDisconnect=false;
	public static boolean mServiceDiscovered=false;
	/**
	 * Counts failed connections; resetConnexionFail puts it back to 0.
	 */
	public static int nbConnexionFail=0;
	public static int strideTrouve=0;
	
	public static int connected=0;
	public static int connectedCadence=0;
	public static int connectedPower=0;
	public static int HRTrouve=0;
	/**
	 * The last integer trainer target queued by setTrainerValue. A new target equal to it is not
	 * sent again.
	 */
	public static int trainer_command=0;

	public static int broadcast=0;
	public static int broadcastPower=0;
	public static int broadcastANT=0;
	/**
	 * Default ANT broadcast device numbers. setANTIds replaces them, and startBandService passes
	 * them to ANTHr.
	 */
	public static int numIdBroadcastPower=40000;
	public static int numIdBroadcastHR=40001;
	public static int numIdBroadcastSpeed=40002;
	

	/**
	 * Clears the registration flag so the next startBandService treats the new instance as
	 * unregistered and registers it.
	 */
	public static void createInstance(int type, String mac) {
		instance = new SmartBandManager(type, mac);
		receiverRegistered=false;
	}

	public SmartBandManager(){

	}

	/**
	 * Writes the shared static type and macAdress, so building an instance changes these values
	 * for every reader.
	 */
	public SmartBandManager(int type, String mac){
		this.type=type;
		this.macAdress=mac;
	}

	/**
	 * Mirrors the mode into ANTHrReceiver so both the BLE and ANT trainer paths use the same
	 * choice.
	 */
	public static void setErgMode(int mode) {
		ergMode=mode;
		ANTHrReceiver.ergMode=mode;
	}

	/**
	 * Resets the connection flags in both classes and clears the last cadence. A stale reading is
	 * not kept after the sensor changes, and the flag waits for a fresh connect broadcast.
	 */
	public static void setCadenceParam(int type, int id, String mac, int modulation) {
		cadenceConnected=0;
		ANTHrReceiver.cadenceConnected=0;
		cadenceType=type;
		macAdressCadence=mac;
		powerCadenceModulation=modulation;
		numIdCadence=id;
		cadence=0;
	}
	/**
	 * Does nothing unless powerType is 9; only that type forwards to StepsService.
	 */
	public static void activateResistanceVariation() {
		Log.d(TAG,"Activate resistance V");
		if (powerType==9) {
			StepsService.activateResistance();
		}
	}
	/**
	 * powerType 8 hands the raw float to ANTHrReceiver. powerType 9 queues a GATT write to the
	 * fitness machine control point. Any other type does nothing.
	 */
	public static void setTrainerValue(float value) {
		int command;
		if (powerType==8) {

			ANTHrReceiver.setTrainerValue(value);
		}
		if (powerType==9) {
			// The value is truncated. For example, 150.7 becomes 150, and a later 150.2 also gives
			// 150, so it matches trainer_command and nothing is queued.
			command=(int)value;
			if (command!=trainer_command)
				if (StepsService.ftms_control_granted==1){
					trainer_command=command;	
					
					
					if (ergMode==1)
						StepsService.creeOperation(SmartBandManager.SET_ERGOMETER_VALUE, StepsService.instanceStepsService.mBluetoothGattPower, UUID.fromString(BTLE_FITNESS_BIKE_CONTROL_POINT), UUID.fromString(BTLE_FITNESS_SERVICE));
					else
						StepsService.creeOperation(SmartBandManager.SET_RESISTANCE_VALUE, StepsService.instanceStepsService.mBluetoothGattPower, UUID.fromString(BTLE_FITNESS_BIKE_CONTROL_POINT), UUID.fromString(BTLE_FITNESS_SERVICE));
					// Both branches ask StepsService to process its next operation. The busy
					// branch first logs the type of each queued operation.
					if (StepsService.isBusy==false) {
						StepsService.traiteProchaineOperation();
					}
					else {	
						for (int callIndex=0; callIndex<StepsService.listeAFaireTypes.size(); callIndex++){
							Log.d(TAG,"Busy "+Integer.toString(StepsService.listeAFaireTypes.get(callIndex)));
    		
						}
						StepsService.traiteProchaineOperation();
					}
				}
		}
		
	}

	/**
	 * Clears power and vpower so a reading from the previous sensor is not shown, and mirrors the
	 * type into ANTHrReceiver.
	 */
	public static void setPowerParam(int type, int id, String mac) {
		if (printDebug)
			Log.d(TAG, "ANT+ power ID in Smartbandmanager : "+Integer.toString(id));
			

		powerType=type;
		ANTHrReceiver.powerType=type;
		macAdressPower=mac;
		numIdPower=id;
		power=0;
		vpower=0;
	}

	/**
	 * Clearing the flag before a scan means a later 1 shows that a power selection broadcast
	 * arrived after this call.
	 */
	public static void enregistrePower() {
		powerTrouve =0;		
	}
	public static void enregistreCadence() {
		cadenceTrouve=0;		
	}
	
	public static void setKa(float ka2) {
		ka=ka2;	
	}
	
	/**
	 * Stores a copy of the string rather than the caller's reference.
	 */
	public static void setMacAdress(String mac) {
		macAdress=new String(mac);
	}
	
	public static void setPurchased(int p) {
		purchased=p;
	}
	
	
	/**
	 * Needs context and instance to be set first. It clears the elapsed time and heart rate, then
	 * passes the current static settings to StepsService as extras, so setters called later do not
	 * reach the running service.
	 */
	public void startBandService(){

		time1=0;
		hr=0;

		
		Intent intent = new Intent(context, com.ixmetia.hr2vp.plugin.StepsService.class);
		intent.putExtra(EXTRA_SMARTBAND_MAC_ADRESS, macAdress);
		intent.putExtra(EXTRA_BROADCAST_ON, broadcast);
		intent.putExtra(EXTRA_BROADCAST_POWER_ON, broadcastPower);
		intent.putExtra(EXTRA_FTP, ftp);
		intent.putExtra(EXTRA_HRMAX, hrmax);
		intent.putExtra(EXTRA_HRMIN, hrmin);
		intent.putExtra(EXTRA_POIDS, poids);
		intent.putExtra(EXTRA_STRAVA_AUTO, stravaAuto);
		intent.putExtra(EXTRA_STRAVA_TOKEN, stravaToken);
		intent.putExtra(EXTRA_MODE, mode);
		intent.putExtra(EXTRA_GPS, gps);
		intent.putExtra(EXTRA_TYPE, type);
		intent.putExtra(EXTRA_KA, ka);
		intent.putExtra(EXTRA_PURCHASED, purchased);
		intent.putExtra(EXTRA_CADENCE_TYPE, cadenceType);
		intent.putExtra(EXTRA_CADENCEMACID, macAdressCadence);
		intent.putExtra(EXTRA_POWERMODULATION, powerCadenceModulation);
		intent.putExtra(EXTRA_POWER_TYPE, powerType);
		intent.putExtra(EXTRA_POWERMACID, macAdressPower);
		
		


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startService(intent);
		} else {
			context.startService(intent);
		}
		
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 on, the receiver is registered as not exported, so broadcasts from other
            // apps are not delivered to it.
            context.registerReceiver(instance, makeGattDataIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(instance, makeGattDataIntentFilter());
        }
        // Set after registering so that stopBandService unregisters this receiver exactly once.
        receiverRegistered=true;

        
	     // ANTHr starts only for the ANT broadcast switch, cadence types 1 or 2, or power types 5
	     // or 8. For example, powerType 9 with cadenceType 0 and broadcastANT 0 starts only
	     // StepsService.
	     if (broadcastANT==1|| cadenceType==1|| cadenceType==2|| powerType==5|| powerType==8) {

				Intent intent2 = new Intent(context, com.ixmetia.hr2vp.plugin.ANTHr.class);
				intent2.putExtra(EXTRA_BROADCAST_ON, broadcast);
				intent2.putExtra(EXTRA_BROADCAST_POWER_ON, broadcastPower);

				intent2.putExtra(EXTRA_MODE, mode);
				intent2.putExtra(EXTRA_TYPE, type);	
				intent2.putExtra(EXTRA_ANTBROADCAST_ON, broadcastANT);

                intent2.putExtra(EXTRA_POWERID, numIdBroadcastPower);
                intent2.putExtra(EXTRA_HRID, numIdBroadcastHR);
                intent2.putExtra(EXTRA_SPEEDID, numIdBroadcastSpeed);
                // Always false from this class; the broadcast device numbers above go with it.
                intent2.putExtra(EXTRA_AS_SENSOR, false);
                
                intent2.putExtra(EXTRA_CADENCE_TYPE, cadenceType);
				intent2.putExtra(EXTRA_CADENCEMACID, macAdressCadence);
				intent2.putExtra(EXTRA_CADENCEID, numIdCadence);
				intent2.putExtra(EXTRA_POWERMODULATION, powerCadenceModulation);
				intent2.putExtra(EXTRA_POWERSENSORID, numIdPower);
				intent2.putExtra(EXTRA_POWER_TYPE, powerType);
				intent2.putExtra(EXTRA_POWERMACID, macAdressPower);
                

				
				context.startService(intent2);

		}

	}
	
	/**
	 * Takes effect only on the next startBandService, because the IDs are read when the ANTHr
	 * intent is built.
	 */
	public static void setANTIds(int power, int HR, int speed) {
		
		numIdBroadcastPower=power;
		numIdBroadcastHR=HR;
		numIdBroadcastSpeed=speed;
	}
	
	/**
	 * wantToDisconnect is set before disconnect() so the service can tell a requested disconnect
	 * from a lost link. The receiver is unregistered only while the flag says it is registered,
	 * because unregistering a receiver twice throws IllegalArgumentException.
	 */
	public static void stopBandService(float ks) {
		// Clears the heart rate before the services stop, so readers do not see the last value.
		hr=0;
		Log.d(TAG, "Smartbandmanager stop service");
		if (StepsService.instanceStepsService!=null){
			wantToDisconnect=true;
			StepsService.instanceStepsService.disconnect();
			StepsService.instanceStepsService.stopService(ks);
		} else
			Log.d(TAG, "Instance stepservice null");
		if (receiverRegistered) {
			receiverRegistered=false;
			context.unregisterReceiver(instance);
		}

		// The ANT service is unbound from its radio and stopped only if its static reference is
		// set.
		if (ANTHr.anthrservice!=null){
					ANTHr.anthrservice.doUnbindAntRadioService();
					ANTHr.anthrservice.stopSelf();
					
		}

	}
	
	/**
	 * Forwards to the running StepsService and does nothing when no instance exists.
	 */
	public static void adjustScale(float value) {
		
		if (StepsService.instanceStepsService!=null) {
			StepsService.instanceStepsService.adjustScale(value);
		}
		
	}
	
	public static void resetConnexionFail() {
		
		 nbConnexionFail=0;
	}
	public static void enregistreBand() {
		bandTrouve=0;
	}

	/**
	 * Creates a new SimpleLocation before the permission check, so it is replaced even when no
	 * scan starts. The intent carries EXTRA_ISPOWER; scannerCadence sets EXTRA_ISCADENCE, and
	 * scannerBand sets neither.
	 */
	public static void scannerPower() {
		StepsService.mLocation = new SimpleLocation(context, false, false, 1000);
		
		// A return of 1 from PermManager means the scan activity may start. Any other value shows
		// a toast and opens settings.
		if (PermManager.isBluetoothPermGranted(context)==1) {
			Intent intent = new Intent(context, com.ixmetia.hr2vp.plugin.DeviceScanActivity.class);
			
        	Log.i(TAG, "Scan for Cadence.");
        	intent.putExtra(EXTRA_ISPOWER, true);

			context.startActivity(intent);
		}
		else
	    {
			Log.d(TAG, "No location permission");
			// Above API 30 the message asks for the nearby devices permission; on older versions
			// it asks to turn on location.
			if (PermManager.getAPI() > Build.VERSION_CODES.R) {
    	  	    Toast.makeText(context,"You need grant nearby devices permission in order to scan for BLE devices", Toast.LENGTH_LONG).show();
			}
			else
	    	  	Toast.makeText(context,"You need to activate location in order to use GPS or scan for BLE devices", Toast.LENGTH_LONG).show();

            SimpleLocation.openSettings(context);
		}	
	}

	/**
	 * Same flow as scannerPower except for the extra. The scan activity is told to look for a
	 * cadence sensor through EXTRA_ISCADENCE.
	 */
	public static void scannerCadence() {
		StepsService.mLocation = new SimpleLocation(context, false, false, 1000);
		
		if (PermManager.isBluetoothPermGranted(context)==1) {
			Intent intent = new Intent(context, com.ixmetia.hr2vp.plugin.DeviceScanActivity.class);
			
        	Log.i(TAG, "Scan for Cadence.");
        	intent.putExtra(EXTRA_ISCADENCE, true);

			context.startActivity(intent);
		}
		else
	    {
			Log.d(TAG, "No location permission");
			if (PermManager.getAPI() > Build.VERSION_CODES.R) {
    	  	    Toast.makeText(context,"You need grant nearby devices permission in order to scan for BLE devices", Toast.LENGTH_LONG).show();
			}
			else
	    	  	Toast.makeText(context,"You need to activate location in order to use GPS or scan for BLE devices", Toast.LENGTH_LONG).show();

            SimpleLocation.openSettings(context);
		}	
	}
	
	/**
	 * Logs the stored name, then renames the adapter only when a non-empty name is stored and the
	 * adapter still has the fixed name checked below.
	 */
	public static void resetDeviceName() {
		
		UnityPreferences.setContext(context);
		Log.d(TAG, "Stored device name:"+UnityPreferences.getPreferenceString("HR2VPDeviceName"));
	
		final BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
	        // Returns early without a manager; a missing adapter is only logged.
	        if (mBluetoothManager == null) {
	            Log.e(TAG, "Unable to initialize BluetoothManager.");
	            return;
	        }
	        

	        
	        final BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
	        if (mBluetoothAdapter == null) {
	            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
	        } else {
	        	String currentname=mBluetoothAdapter.getName();
				// le nom est restauré seulement si l'appareil porte encore le nom "HR2VP"
				if (UnityPreferences.getPreferenceString("HR2VPDeviceName").equals("")!=true && currentname.equals("HR2VP")) {
				
					 mBluetoothAdapter.setName(UnityPreferences.getPreferenceString("HR2VPDeviceName"));
					 Log.d(TAG, "Set new device name:"+UnityPreferences.getPreferenceString("HR2VPDeviceName"));
		        
				}
	        }
		}

	/**
	 * Starts the scan activity with no sensor-type extra, after the same permission handling as
	 * the other scanners.
	 */
	public static void scannerBand() {
		StepsService.mLocation = new SimpleLocation(context, false, false, 1000);
		
		if (PermManager.isBluetoothPermGranted(context)==1) {
			Intent intent = new Intent(context, com.ixmetia.hr2vp.plugin.DeviceScanActivity.class);
			
			Log.i(TAG, "Scan for Sensor.");

			context.startActivity(intent);
		}
		else	
	    {
			Log.d(TAG, "No location permission");
			if (PermManager.getAPI() > Build.VERSION_CODES.R) {
    	  	    Toast.makeText(context,"You need grant nearby devices permission in order to scan for BLE devices", Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(context,"You need to activate location in order to use GPS or scan for BLE devices", Toast.LENGTH_LONG).show();

            SimpleLocation.openSettings(context);
		}	
	}
	
	
	/**
	 * Returns the shared static address, which is the same for every instance.
	 */
	public String retourneAdresse(){
		return macAdress;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
        // Each block tests a distinct action string, so one intent matches at most one block.
        // Connect and disconnect events set the flag here and in ANTHrReceiver.
        if (intent.getAction().equals("com.ixmetia.bluetooth.le.ACTION_POW_CONNECTED")) {
        	powerConnected=1;
        	ANTHrReceiver.powerConnected=1;
        	powerConnected=1;
        	Log.d(TAG, "Power connected");
        }
        
        if (intent.getAction().equals("com.ixmetia.bluetooth.le.ACTION_POW_DISCONNECTED")) {
        	powerConnected=0;
        	ANTHrReceiver.powerConnected=0;
        	powerConnected=0;
        	Log.d(TAG, "Power disconnected");
        }
        
        
        if (intent.getAction().equals("com.ixmetia.bluetooth.le.ACTION_CAD_CONNECTED")) {
        	cadenceConnected=1;
        	ANTHrReceiver.cadenceConnected=1;
        	Log.d(TAG, "Cadence broadcast connected");
        }
        
        if (intent.getAction().equals("com.ixmetia.bluetooth.le.ACTION_CAD_DISCONNECTED")) {
        	cadenceConnected=0;
        	ANTHrReceiver.cadenceConnected=0;
        	Log.d(TAG, "Cadence broadcast disconnected");
        }
        
        // A selection broadcast carries the address under the same band extra key for all three
        // sensor kinds. It also sets the matching Trouve flag to 1.
        if (intent.getAction().equals(INTENT_NEW_BAND_SELECTED)) {
        	macAdress=intent.getStringExtra(EXTRA_SMARTBAND_MAC_ADRESS);
        	Log.d(TAG, "adresse Android studio : "+macAdress);
			bandTrouve=1;
        	}
        if (intent.getAction().equals(INTENT_NEW_CADENCE_SELECTED)) {
        	macAdressCadence=intent.getStringExtra(EXTRA_SMARTBAND_MAC_ADRESS);
        	Log.d(TAG, "adresse Cadence Android studio : "+macAdressCadence);
			cadenceTrouve=1;
        	}
        if (intent.getAction().equals(INTENT_NEW_POWER_SELECTED)) {
        	macAdressPower=intent.getStringExtra(EXTRA_SMARTBAND_MAC_ADRESS);
        	Log.d(TAG, "adresse Power Android studio : "+macAdressPower);
			powerTrouve=1;
        	}
        // A missing value extra counts as 0, which transformePuissance turns into a speed of 0.
        if (intent.getAction().equals(INTENT_NEW_POWER_VALUE)) {
        	int puissance=intent.getIntExtra(EXTRA_POWER_VALUE, 0);
        	traiteNouvelleDonneePower(puissance);
        	}
        
        if (intent.getAction().equals(INTENT_NEW_HR_VALUE)) {
        	int HR=intent.getIntExtra(EXTRA_HR_VALUE, 0);
        	traiteNouvelleDonneeHR(HR);
        	}
        // Replaces all live readings at once from the sender's values; any missing extra becomes
        // 0.
        if (intent.getAction().equals(INTENT_NEW_SET_VALUES)) {
        	lastDonneeTimestamp = System.currentTimeMillis();
        	hr = intent.getIntExtra(EXTRA_HR_VALUE, 0); 
        	power = intent.getIntExtra(EXTRA_POWER_VALUE, 0); 
			vpower = intent.getIntExtra(EXTRA_VPOWER_VALUE, 0); 
        	time1 = intent.getIntExtra(EXTRA_TIME_VALUE, 0);  
        	speed = intent.getFloatExtra(EXTRA_SPEED_VALUE,0); 
            // Stores the float distance and its truncated integer together. For example, 1234.9
            // gives distancef 1234.9 and distance 1234.
            distance = (int) (distancef = intent.getFloatExtra(EXTRA_DISTANCE_VALUE,0));
            energie =intent.getFloatExtra(EXTRA_ENERGIE_VALUE,0);
            // The clock stamp written at the top of this block is replaced by the sender's
            // timestamp, or by 0 if the extra is absent.
            lastDonneeTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP_VALUE, 0);
            cadence = intent.getIntExtra(EXTRA_CADENCE_VALUE, 0);
        	
            
            Log.d(TAG, "Set values received "+time1);        	
        	}
        
        if (intent.getAction().equals(INTENT_RESET_SPEED)) {
        	
        	Log.d(TAG, "Reset speed");
        	// Clears only speed and cadence; distance is left as it is.
        	resetSpeed();
        }
        
	}
	
	public static void setGps(int i){
		gps=i;
	}
	
	public static void setMode(int i){
		mode=i;
	}

	public static void setBroadcastPowerOn(int i){
		broadcastPower=i;
	}
	/**
	 * Also sets broadcastPower to the same on/off state. Call setBroadcastPowerOn after this
	 * method to choose a different power setting.
	 */
	public static void setBroadcastOn(int i){
		broadcast=i;
		
		if(i==1)
			broadcastPower=1;
		else
			broadcastPower=0;
		

	}
	
	public static void setANTBroadcastOn(int i){
		broadcastANT=i;
	}
	
	/**
	 * The int setting is stored as a float.
	 */
	public static void setFtp(int i){
		ftp=i;
	}
	public static void setHrmin(int i){
		hrmin=i;
	}
	public static void setHrmax(int i){
		hrmax=i;
	}
	
	public static void setStravaAuto(int i){
		stravaAuto=i;
	}
	public static void setStravaToken(String s){
		stravaToken=s;
	}
	
	public static void setWeight(int i){
		poids=i;
	}
	
	/**
	 * Logs the last sample time against the current time, then sets speed and cadence to zero.
	 */
	public static void resetSpeed(){
		
		Log.d(TAG, "Reset speed "+Long.toString(lastDonneeTimestamp)+" current:"+System.currentTimeMillis());
		speed=0;
		cadence=0;
	}
	
	/**
	 * Both forms are cleared together so that distance stays the truncated value of distancef.
	 */
	public static void resetDst(){
		distance=0;
		distancef=0;
	}
	

    /**
     * Sets only the shared context; setContext below also passes it to ANTHrReceiver.
     */
    public static void setContext2(Context c) {
    	context=c;
    }
    
    public void setContext(Context c) {
    	context=c;
    	ANTHrReceiver.context=c;
        Log.i(TAG, "Application context set.");
    }
	
	
    // Convertit une puissance en vitesse (m/s), plafonnée à 10
    public float transformePuissance(int puissance) {
    	// Example with puissance 200 and poids 70: 0.435 + 200*0.01141 = 2.717. Then 2.717/3.5 =
    	// 0.7763, times 1000 = 776.3, divided by 70 = 11.09, and 11.09/3.6 gives about 3.08 m/s.
    	float v;
    	v=0.435f+puissance*0.01141f;
    	v=v/3.5f;
    	v=v*1000;
    	v=v/poids;
    	// Any power below 10 gives a speed of 0.
    	if (puissance>=10.f)
    	{
	    	// The intermediate value is compared with 36, and 36/3.6 = 10. The cap is reached
	    	// exactly where the division would give 10, so the curve has no jump there.
	    	if (v<36) {
	    		return v/3.6f;
	    	}
	    	else
	    		return 10.0f;
    	}
    	else {
    		return 0.0f;
    	}
    }
    
	/**
	 * Needs a non-zero lastDonneeTimestamp to integrate. The speed from this sample is applied to
	 * the whole time since the previous sample of any kind, because HR samples also update the
	 * timestamp.
	 */
	public void traiteNouvelleDonneePower(int puissance) {	
		
		if (lastDonneeTimestamp!= 0 ) {
			speed=transformePuissance(puissance);
			// For example, 3.08 m/s over 1000 ms adds 3.08 m. An 8000 ms gap adds 24.64 m at the
			// same speed.
			distancef+=speed*(System.currentTimeMillis()-lastDonneeTimestamp)/1000;
			distance=(int)distancef;
			// Steps are derived from the total distance, not counted. For example, 100 m / 0.647 =
			// 154.6, which gives 154.
			nbpas=(int) (distancef/stepLength);
		}

		lastDonneeTimestamp = System.currentTimeMillis();
	}  
	
	/**
	 * When the timestamp is 0 the value is dropped, but the timestamp is still set, so the next
	 * sample is accepted.
	 */
	public void traiteNouvelleDonneeHR(int donnee) {	
		
		if (lastDonneeTimestamp!= 0 ) {
			hr=donnee;
		}

		lastDonneeTimestamp = System.currentTimeMillis();
		}  


	
	
	/**
	 * Lists every action onReceive checks. A new action needs an entry both here and there, or it
	 * never reaches the receiver.
	 */
	private static IntentFilter makeGattDataIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixmetia.bluetooth.le.ACTION_CAD_CONNECTED");
        intentFilter.addAction("com.ixmetia.bluetooth.le.ACTION_CAD_DISCONNECTED");
        intentFilter.addAction("com.ixmetia.bluetooth.le.ACTION_POW_CONNECTED");
        intentFilter.addAction("com.ixmetia.bluetooth.le.ACTION_POW_DISCONNECTED");

        intentFilter.addAction(SmartBandManager.INTENT_NEW_BAND_SELECTED);
        intentFilter.addAction(SmartBandManager.INTENT_NEW_CADENCE_SELECTED);
        intentFilter.addAction(SmartBandManager.INTENT_NEW_POWER_SELECTED);
        intentFilter.addAction(SmartBandManager.INTENT_NEW_POWER_VALUE);
        intentFilter.addAction(SmartBandManager.INTENT_NEW_HR_VALUE);
        intentFilter.addAction(SmartBandManager.INTENT_RESET_SPEED);
		intentFilter.addAction(SmartBandManager.INTENT_NEW_SET_VALUES);

        return intentFilter;
	}

}
