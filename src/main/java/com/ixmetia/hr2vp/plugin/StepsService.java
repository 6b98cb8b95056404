/*
 * Runs an Android background service that connects over Bluetooth LE to a heart-rate sensor, a
 * power meter or fitness bike, and a cadence sensor. It decodes their notifications into the
 * shared PowerSimul object, and can republish heart rate, power, speed and cadence through its own
 * GATT server and advertisement. onStartCommand reads the launch extras, builds or borrows the
 * PowerSimul, sets up the server and the foreground notification, then opens the first link. Each
 * connection triggers service discovery, and each discovery turns on notifications. GATT requests
 * that cannot go out at once wait in a static queue, which completion callbacks drain through
 * traiteProchaineOperation.
 */
package com.ixmetia.hr2vp.plugin;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;

	/**
	 * The service publishes itself in instanceStepsService from onCreate and onStartCommand, and
	 * static methods such as activateResistance and the envoiDonnees methods reach the power link
	 * and the server through that field and the static lists. Much of its state is static and
	 * shared with SmartBandManager, ANTHrReceiver and ANTHr, so two live instances would overwrite
	 * each other. The suppression removes per-call permission checks, so the Bluetooth permissions
	 * must already be granted when the service runs, or the platform throws a SecurityException.
	 */
	@SuppressLint("MissingPermission")
	public class StepsService extends Service {
		private final static String TAG = "HR2VP service";

		/**
		 * Fetched lazily by initialize. onCreate separately fills the static bluetoothManager, and
		 * that static copy is the one used to open the GATT server.
		 */
		private BluetoothManager mBluetoothManager;
		/**
		 * Written only by mGattUpdateReceiver when it receives the HR connected, disconnected and
		 * unavailable actions.
		 */
		private static boolean mConnected;
		private BluetoothAdapter mBluetoothAdapter;
		/**
		 * These hold the address last passed to a connect method for each link. A repeat call with
		 * the same address and a live handle reuses that handle with connect() instead of opening
		 * a second client.
		 */
		private String mBluetoothDeviceAddress;
		private String mBluetoothDeviceAddressCadence;

		private String mBluetoothDeviceAddressPower;
		/**
		 * There is one client handle per link: HR, cadence and power. All three share
		 * mGattCallback, which tells them apart by comparing the device address with the addresses
		 * held in SmartBandManager.
		 */
		protected BluetoothGatt mBluetoothGatt;
		protected BluetoothGatt mBluetoothGattCadence;
		protected BluetoothGatt mBluetoothGattPower;

		/**
		 * These are the local link states kept in the three mConnectionState fields. Their values
		 * 0, 1 and 2 equal BluetoothProfile's disconnected, connecting and connected constants,
		 * which onDestroy compares them against directly.
		 */
		private static final int STATE_DISCONNECTED = 0;
		private static final int STATE_CONNECTING = 1;
		private static final int STATE_CONNECTED = 2;

		/**
		 * These are the broadcast actions this service sends. Only those added in
		 * makeGattUpdateIntentFilter reach mGattUpdateReceiver, so the cadence and power actions
		 * are meant for other receivers.
		 */
		public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
		public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
		public final static String ACTION_BLUETOOTH_UNAVAILABLE = "com.example.bluetooth.le.ACTION_BLUETOOTH_UNAVAILABLE";
		public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
		public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
		public final static String ACTION_CAD_CONNECTED= "com.ixmetia.bluetooth.le.ACTION_CAD_CONNECTED";
		public final static String ACTION_CAD_DISCONNECTED= "com.ixmetia.bluetooth.le.ACTION_CAD_DISCONNECTED";
		public final static String ACTION_POW_CONNECTED= "com.ixmetia.bluetooth.le.ACTION_POW_CONNECTED";
		public final static String ACTION_POW_DISCONNECTED= "com.ixmetia.bluetooth.le.ACTION_POW_DISCONNECTED";
		public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

		/**
		 * Advertising and GATT server state is built in onStartCommand only when broadcast or
		 * broadcastPower is 1, and is shut down in onDestroy under the same condition.
		 */
		public static AdvertiseData advertiseData;
		public static AdvertiseCallback callback;
		public static BluetoothManager bluetoothManager;
		public static AdvertiseSettings settings;
		public static AdvertiseData scanResponseData;
		public static BluetoothLeAdvertiser bluetoothLeAdvertiser;
		public static BluetoothGattServer btGattServer;
		private GattServerCallback serverCallback;
		/**
		 * Each published service has its own list of subscribed clients. The lists are created in
		 * onStartCommand when broadcasting is on. The envoiDonnees methods notify entry 0 directly
		 * and queue every other entry by its index.
		 */
		public static List<BluetoothDevice> devicesConnected;
		public static List<BluetoothDevice> devicesConnectedHR;
		public static StepsService instanceStepsService;

		public static List<BluetoothDevice> devicesConnectedSp;
		public static List<BluetoothDevice> devicesConnectedCad;
		/**
		 * Five parallel lists form the pending GATT operation queue, and index 0 of each describes
		 * the same operation: its type, client index, client handle, service UUID and
		 * characteristic UUID. creeOperation appends to all five and traiteProchaineOperation
		 * removes the head from all five. They must always change together, or fields from
		 * different operations get paired.
		 */
		public static List<Integer> listeAFaireTypes;
		public static List<Integer> listeAFaireConnDevices;
		public static List<BluetoothGatt> listeAFaireDevices;
		public static List<UUID> listeAFaireServiceUUID;
		public static List<UUID> listeAFaireUUID;
		/**
		 * Guards the service walks in onServicesDiscovered and mGattUpdateReceiver so that only
		 * one runs at a time. A discovery result that arrives while it is true is ignored.
		 */
		public static boolean discovering = false;

		public static Boolean receiverRegistered = false;
		/**
		 * True while a GATT request is believed to be outstanding. Direct requests are sent only
		 * when it is false; otherwise they are queued. It is cleared when traiteProchaineOperation
		 * finds the queue empty, or when a discovery result is handled.
		 */
		public static boolean isBusy = false;
		/**
		 * cadence* holds the crank revolution count and event time from the last cadence-sensor
		 * reading, and pcadence* holds the same from crank data in power-meter readings. The time
		 * is in 1/1024 s units, as the rpm formula shows. onCreate sets both timestamps to -1, so
		 * the first reading only records a baseline.
		 */
		public static int cadence = 0;
		public static int cadenceRevolutions = 0;
		public static int cadenceTimestamp = 0;
		public static int pcadenceRevolutions = 0;
		public static int pcadenceTimestamp = 0;
		/**
		 * These hold the wall-clock milliseconds of the last cadence change. When more than 5000
		 * ms pass without a change, the next reading forces cadence to 0.
		 */
		public static long cadenceLastChangeTimestamp = 0;
		public static long pcadenceLastChangeTimestamp = 0;
		public static long powerLastChangeTimestamp = 0;
		public static Boolean fileSaved;
		public static boolean scanningBLE;
		public static PowerCalcRunnable powerCalcRunnable;
		/**
		 * Source kind from EXTRA_TYPE. Type 1 reads HR over BLE. Type 0 is handled as a fake HR
		 * source: no HR link is opened and the calculation loop starts at once. Type 14 borrows
		 * ANTHr.powerSim.
		 */
		public static int type = 1;
		public static int mode = 1;
		/**
		 * Instance copies of the sensor kinds from the launch intent. In the connect paths, 3
		 * means a BLE cadence sensor and 6 a BLE power meter. They are mirrored to
		 * SmartBandManager, and discovery can switch the SmartBandManager copy of powerType to 9
		 * for a fitness bike while this field stays 6.
		 */
		public int cadenceType = 0;
		public int powerType = 0;
		public static float ftp;
		public static float hrmin;
		public static float hrmax;
		public static String mDeviceAddress;
		public static String mDeviceCadenceAddress;
		public static String mDevicePowerAddress;
		public static float poids;
		public static int stravaAuto;
		public static int powerCadenceModulation;
		public static String stravaToken;
		private int mConnectionState = STATE_DISCONNECTED;
		private int mConnectionStateCadence = STATE_DISCONNECTED;
		private int mConnectionStatePower = STATE_DISCONNECTED;
		private int broadcast = 0;
		private int broadcastPower = 0;
		public static Context stravaPostUploadContext;
		public static String nomTelephone;
		public static PowerSimul powerSim;
		public static Handler handler;
		protected static SimpleLocation mLocation;
		/**
		 * These are the byte offsets of power and cadence in fitness-bike data notifications.
		 * onCharacteristicChanged recomputes them from each notification's flags and sets
		 * decalage_type_9_calcule to 1 once a notification has been seen.
		 */
		public static int decalage_type_9 = 14;
		public static int decalage_type_9_calcule = 0;
		public static int decalage_type_9_cad = 6;
		/**
		 * The resistance range is read from the bike in onCharacteristicRead, and
		 * SET_RESISTANCE_VALUE uses it to map trainer_command, taken as a percentage, onto device
		 * units. These defaults apply until that read succeeds.
		 */
		public static int min_resistance_range = 0;
		public static int max_resistance_range = 200;
		public static int increment_resitance_range = 1;
		/**
		 * Set to 1 when the bike answers a request-control write with a success result, and that
		 * answer also queues START_TRAINER.
		 */
		public static int ftms_control_granted = 0;

		private int broadcastANT = 0;
		public Boolean forceQuit = false;

		//Custom service
		public static String UUID_SERVICE_MILI = "0000fee0-0000-1000-8000-00805f9b34fb";
		/**
		 * Both fields are overwritten with the HR service and measurement characteristic UUIDs
		 * found at discovery. broadcastUpdate decodes a notification only when its UUID equals
		 * UUID_CHAR_REALTIME_STEPS, so discovery must have set it first.
		 */
		public static String UUID_CHAR_REALTIME_STEPS = "";

		/**
		 * Returns false when the platform gives no manager or no adapter. onStartCommand then
		 * stops the service for BLE source types. The manager is fetched once and reused, but the
		 * adapter is read again on every call.
		 */
		public boolean initialize() {
			if (mBluetoothManager == null) {
				mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				if (mBluetoothManager == null) {
					Log.e(TAG, "Unable to initialize BluetoothManager.");
					return false;
				}
			}
			mBluetoothAdapter = mBluetoothManager.getAdapter();
			if (mBluetoothAdapter == null) {
				Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
				return false;
			}
			return true;
		}

		//We check if we are still actively connected to all devices wanted
		private boolean checkDevicesConnection(){
			// Each of the three terms is true when that link is either not needed or connected. HR
			// is needed only for type 1, power unless powerType is 0, 5 or 8, and cadence only for
			// cadenceType 3. Example: type 1, powerType 6 and cadenceType 0, with HR connected and
			// power still connecting, gives true && false && true, which is false.
			return (!(SmartBandManager.type == 1) || mConnectionState == STATE_CONNECTED) &&
					((SmartBandManager.powerType == 0 || SmartBandManager.powerType == 5 || SmartBandManager.powerType == 8) || mConnectionStatePower == STATE_CONNECTED) &&
					(!(SmartBandManager.cadenceType == 3) || mConnectionStateCadence == STATE_CONNECTED);
		}

		//We check if all device we have MAC adress is in the BLE internal cache
		private boolean checkDevicesInBLECache(){
			//HR Bluetooth device cached check
			if(SmartBandManager.type == 1) {
				// getRemoteDevice returns an object for any well-formed address, even one the
				// stack has never seen. The DEVICE_TYPE_UNKNOWN test is therefore what shows that
				// the stack has no record of the device and a scan is still needed.
				final BluetoothDevice hrDevice = mBluetoothAdapter.getRemoteDevice(mDeviceAddress);
				if (hrDevice == null) {
					return false;
				} else if (hrDevice.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
					Log.d(TAG, "Device HR unknown the Bluetooth stack has been cleared. Need to continue scanning for devices");
					return false;
				}
			}

			//Power Bluetooth device cache check
			if(powerType == 6) {
				// Unlike the HR check, which reads SmartBandManager.type, this check and the
				// cadence one read the instance powerType and cadenceType fields set from the
				// launch intent.
				final BluetoothDevice pwDevice = mBluetoothAdapter.getRemoteDevice(mDevicePowerAddress);
				if (pwDevice == null) {
					return false;
				} else if (pwDevice.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
					Log.d(TAG, "Device Power unknown the Bluetooth stack has been cleared. Need to continue scanning for devices");
					return false;
				}
			}

			//Cadence Bluetooth device cache check
			if(cadenceType == 3) {
				final BluetoothDevice cadDevice = mBluetoothAdapter.getRemoteDevice(mDeviceCadenceAddress);
				if (cadDevice == null) {
					return false;
				} else if (cadDevice.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
					Log.d(TAG, "Device Cadence unknown the Bluetooth stack has been cleared. Need to continue scanning for devices");
					return false;
				}
			}
			return true;
		}

		//Stop scanning once all devices are in the BLE cache or connected
		private void checkStopScan() {

			// The scan stops as soon as every wanted device is known to the stack or every wanted
			// link is connected. The scanningBLE test keeps stopScan from being called on a scan
			// that is not running.
			if((checkDevicesInBLECache() || checkDevicesConnection()) && scanningBLE) {
				scanningBLE = false;
				scanner.stopScan(scanCallback);
				Log.d("HR2VP plugin ", "Stop scanning, all BLE devices in cache or connected");
			}
		}

		public void startBLEScan(){
			Log.d(TAG, "Device unknown the Bluetooth stack has been cleared. Need to start scanning for devices");
			// The early return keeps a second connect call from starting a parallel scan while one
			// is already in progress.
			if(scanningBLE) {
				Log.d(TAG, "Scan already started");
				return;
			}
			// The scanner is fetched again on every start. It is null when the adapter cannot
			// scan, for example with Bluetooth off, and then the else branch only logs.
			scanner = mBluetoothAdapter.getBluetoothLeScanner();
			if(scanner != null && !scanningBLE) {
				ScanSettings scanSettings = new ScanSettings.Builder()
						.setScanMode( ScanSettings.SCAN_MODE_BALANCED )
						.setCallbackType( ScanSettings.CALLBACK_TYPE_ALL_MATCHES )
						.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
						.setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
						.setReportDelay( 0L )
						.build();
				scanner.startScan(null, scanSettings,scanCallback);
				scanningBLE = true;
				Log.d("HR2VP plugin ", "scan started");
			}
			else
				Log.e("HR2VP plugin ","could not get scanner object");
		}

		/**
		 * Same as connect, except that it skips the unknown-device test and so never falls back to
		 * a scan. scanCallback calls it once an advertisement has shown that the device is in
		 * range and known. autoConnect is false, so this is a direct connection attempt.
		 * TRANSPORT_LE forces the LE transport on dual-mode devices from Android 6 on.
		 */
		public boolean forceconnect(final String address) {
			if (mBluetoothAdapter == null || address == null) {
				Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
				return false;
			}

			// Reusing the existing handle avoids opening a second client to the same device. If
			// connect() returns false, the caller gets false and no new handle is tried.
			if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
					&& mBluetoothGatt != null) {
				Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection. Forcing...");
				if (mBluetoothGatt.connect()) {
					mConnectionState = STATE_CONNECTING;
					
					return true;
				} else {
					return false;
				}
			}

			final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
			if (device == null) {
				Log.w(TAG, "Device not found.  Unable to connect.");
				return false;
			}
			Log.d(TAG, "Force HR connection");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					mBluetoothGatt = device.connectGatt(this, false, mGattCallback , BluetoothDevice.TRANSPORT_LE);
			} else {
				mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
			}
			Log.d(TAG, "Trying to create by force a new HR connection.");
			mBluetoothDeviceAddress = address;
			mConnectionState = STATE_CONNECTING;
			return true;
		}

		/**
		 * Returns true both when a connection attempt started and when it fell back to scanning.
		 * In the scan case no handle or address is stored and the state is left as it was.
		 * scanCallback later calls forceconnect when the device is seen.
		 */
		public boolean connect(final String address) {
			if (mBluetoothAdapter == null || address == null) {
				Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
				return false;
			}

			if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
					&& mBluetoothGatt != null) {
				Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
				if (mBluetoothGatt.connect()) {
					mConnectionState = STATE_CONNECTING;
					return true;
				} else {
					return false;
				}
			}

			final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
			if (device == null) {
				Log.w(TAG, "Device not found.  Unable to connect.");
				return false;
			}

			// A device of unknown type has no record in the stack, so a direct connect would have
			// nothing to reach. Scanning first lets the stack learn the device again.
			if(device.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN){
				startBLEScan();
			}
			else{
				Log.d(TAG, "Device known in the BLE cache or bonded");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					mBluetoothGatt = device.connectGatt(this, false, mGattCallback , BluetoothDevice.TRANSPORT_LE);
				} else {
					mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
				}

				Log.d(TAG, "Trying to create a new connection.");

				mBluetoothDeviceAddress = address;
				mConnectionState = STATE_CONNECTING;
			}
			return true;
		}

		/**
		 * Cadence counterpart of connect. It writes mBluetoothGattCadence and its own address and
		 * state, and it falls back to the same shared scan.
		 */
		public boolean connectCadence(final String address) {
			if (mBluetoothAdapter == null || address == null) {
				Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
				return false;
			}

			if (mBluetoothDeviceAddressCadence != null && address.equals(mBluetoothDeviceAddressCadence)
					&& mBluetoothGattCadence != null) {
				Log.d(TAG, "Trying to use an existing mBluetoothGatt for cadence connection.");
				if (mBluetoothGattCadence.connect()) {
					mConnectionStateCadence = STATE_CONNECTING;
					return true;
				} else {
					return false;
				}
			}

			final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
			if (device == null) {
				Log.w(TAG, "Device not found.  Unable to connect.");
				return false;
			}

			if(device.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN){
				startBLEScan();
			}
			else{
				Log.d(TAG, "Device known in the BLE cache or bonded");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					mBluetoothGattCadence = device.connectGatt(this, false, mGattCallback , BluetoothDevice.TRANSPORT_LE);
				} else {
					mBluetoothGattCadence = device.connectGatt(this, false, mGattCallback);
				}

				Log.d(TAG, "Trying to create a new cadence connection.");
				mBluetoothDeviceAddressCadence = address;
				mConnectionStateCadence = STATE_CONNECTING;
			}
			return true;
		}

		/**
		 * Cadence counterpart of forceconnect, reached from scanCallback once the cadence sensor
		 * has advertised.
		 */
		public boolean forceconnectCadence(final String address) {
			if (mBluetoothAdapter == null || address == null) {
				Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
				return false;
			}

			if (mBluetoothDeviceAddressCadence != null && address.equals(mBluetoothDeviceAddressCadence)
					&& mBluetoothGattCadence != null) {
				Log.d(TAG, "Trying to use an existing mBluetoothGatt for cadence connection.");
				if (mBluetoothGattCadence.connect()) {
					mConnectionStateCadence = STATE_CONNECTING;
					return true;
				} else {
					return false;
				}
			}

			final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
			if (device == null) {
				Log.w(TAG, "Device not found.  Unable to connect.");
				return false;
			}
			Log.d(TAG, "Forcing cadence connection");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					mBluetoothGattCadence = device.connectGatt(this, false, mGattCallback , BluetoothDevice.TRANSPORT_LE);
			} else {
				mBluetoothGattCadence = device.connectGatt(this, false, mGattCallback);
			}
			Log.d(TAG, "Trying to force a new cadence connection.");
			mBluetoothDeviceAddressCadence = address;
			mConnectionStateCadence = STATE_CONNECTING;
			return true;
		}

		/**
		 * Power counterpart of connect. It is also called after an unexpected power drop and from
		 * broadcastUpdate once HR data flows.
		 */
		public boolean connectPower(final String address) {
			if (mBluetoothAdapter == null || address == null) {
				Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
				return false;
			}

			if (mBluetoothDeviceAddressPower != null && address.equals(mBluetoothDeviceAddressPower)
					&& mBluetoothGattPower != null) {
				Log.d(TAG, "Trying to use an existing mBluetoothGatt for power connection.");
				if (mBluetoothGattPower.connect()) {
					mConnectionStatePower = STATE_CONNECTING;
					return true;
				} else {
					return false;
				}
			}

			final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
			if (device == null) {
				Log.w(TAG, "Device not found.  Unable to connect.");
				return false;
			}

			if(device.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN){
				Log.d(TAG, "Starting BLE scan for power");
				startBLEScan();
			}
			else{
				Log.d(TAG, "Device known in the BLE cache or bonded");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					mBluetoothGattPower = device.connectGatt(this, false, mGattCallback , BluetoothDevice.TRANSPORT_LE);
				} else {
					mBluetoothGattPower = device.connectGatt(this, false, mGattCallback);
				}

				Log.d(TAG, "Trying to create a new power connection.");
				mBluetoothDeviceAddressPower = address;
				mConnectionStatePower = STATE_CONNECTING;
			}
			return true;
		}

		/**
		 * Power counterpart of forceconnect, reached from scanCallback once the power meter has
		 * advertised.
		 */
		public boolean forceconnectPower(final String address) {
			if (mBluetoothAdapter == null || address == null) {
				Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
				return false;
			}
			Log.d(TAG, "Force connect power1");
			if (mBluetoothDeviceAddressPower != null && address.equals(mBluetoothDeviceAddressPower)
					&& mBluetoothGattPower != null) {
				Log.d(TAG, "Trying to use an existing mBluetoothGatt for power connection.");
				if (mBluetoothGattPower.connect()) {
					mConnectionStatePower = STATE_CONNECTING;
					return true;
				} else {
					return false;
				}
			}

			final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
			if (device == null) {
				Log.w(TAG, "Device not found.  Unable to connect.");
				return false;
			}
			Log.d(TAG, "Force connect power");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				mBluetoothGattPower = device.connectGatt(this, false, mGattCallback , BluetoothDevice.TRANSPORT_LE);
			} else {
				mBluetoothGattPower = device.connectGatt(this, false, mGattCallback);
			}

			Log.d(TAG, "Trying to force a new power connection.");
			mBluetoothDeviceAddressPower = address;
			mConnectionStatePower = STATE_CONNECTING;
			return true;
		}

		/**
		 * Disconnects only the first non-null handle, in the order HR, cadence, power. The
		 * resulting disconnect callback then either reconnects or calls close, depending on
		 * SmartBandManager.wantToDisconnect.
		 */
		public void disconnect() {
			if (mBluetoothAdapter == null) {
				Log.w(TAG, "BluetoothAdapter not initialized");
				return;
			}
			if(mBluetoothGatt != null)
				mBluetoothGatt.disconnect();
			else if(mBluetoothGattCadence != null)
				mBluetoothGattCadence.disconnect();
			else if(mBluetoothGattPower != null)
				mBluetoothGattPower.disconnect();
		}

		/**
		 * Only when neither the cadence nor the power link is still connected are all handles
		 * closed and nulled. Otherwise this call just disconnects one link, and the resulting
		 * disconnect callback calls close again while wantToDisconnect is true.
		 */
		public void close() {
			Log.d(TAG, "BTLE device closing properly...");

			if (mBluetoothGattCadence != null && mConnectionStateCadence == STATE_CONNECTED) {
				Log.d(TAG, "BTLE want to disconnect from cadence...");
				mBluetoothGattCadence.disconnect();
			}
			else if (mBluetoothGattPower != null && mConnectionStatePower == STATE_CONNECTED) {
				mBluetoothGattPower.disconnect();
			}
			else {
				// Neither peer link is still connected, so all three clients are released and
				// their references dropped. Later connect calls then open fresh handles instead of
				// reusing closed ones.
				if (mBluetoothGatt != null) {
					mBluetoothGatt.close();
				}
				mBluetoothGatt = null;

				if (mBluetoothGattCadence != null) {
					mBluetoothGattCadence.close();
				}
				if (mBluetoothGattPower != null) {
					mBluetoothGattPower.close();
				}
				mBluetoothGattCadence = null;
				mBluetoothGattPower = null;
			}
		}

		/**
		 * Reads go through the power link only, and the result arrives in onCharacteristicRead.
		 */
		public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
			if (mBluetoothAdapter == null || mBluetoothGattPower == null) {
				Log.w(TAG, "BluetoothAdapter not initialized");
				return;
			}
			mBluetoothGattPower.readCharacteristic(characteristic);
		}

		/**
		 * This only enables local delivery on the HR link. The sensor sends nothing until its
		 * configuration descriptor is also written, which is what the callers do next.
		 */
		public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
												  boolean enabled) {
			if (mBluetoothAdapter == null || mBluetoothGatt == null) {
				Log.w(TAG, "BluetoothAdapter not initialized");
				return;
			}
			if (mBluetoothGatt != null) {
				mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
			} else {
				Log.d(TAG, "mBluetooth Gatt null, unable to set characteristic notification");
			}
		}

		public void setCharacteristicNotificationCadence(BluetoothGattCharacteristic characteristic,
												  boolean enabled) {
			if (mBluetoothAdapter == null || mBluetoothGattCadence == null) {
				Log.w(TAG, "BluetoothAdapter cadence not initialized");
				return;
			}
			if (mBluetoothGattCadence != null) {
				mBluetoothGattCadence.setCharacteristicNotification(characteristic, enabled);
			} else {
				Log.d(TAG, "mBluetooth Gatt null, unable to set characteristic notification cadence");
			}
		}

		public void setCharacteristicNotificationPower(BluetoothGattCharacteristic characteristic,
														 boolean enabled) {
			if (mBluetoothAdapter == null || mBluetoothGattPower == null) {
				Log.w(TAG, "BluetoothAdapter cadence not initialized");
				return;
			}
			if (mBluetoothGattPower != null) {
				mBluetoothGattPower.setCharacteristicNotification(characteristic, enabled);
			} else {
				Log.d(TAG, "mBluetooth Gatt null, unable to set characteristic notification power");
			}
		}

		/**
		 * Each returns null when that link has no handle. Otherwise it returns the services cached
		 * by that link's last discovery, which is empty before discovery completes.
		 */
		public List<BluetoothGattService> getSupportedGattServices() {
			if (mBluetoothGatt == null) return null;

			return mBluetoothGatt.getServices();
		}
		public List<BluetoothGattService> getSupportedGattServicesPower() {
			if (mBluetoothGattPower == null) return null;

			return mBluetoothGattPower.getServices();
		}
		public List<BluetoothGattService> getSupportedGattServicesCadence() {
			if (mBluetoothGattCadence == null) return null;

			return mBluetoothGattCadence.getServices();
		}

		/**
		 * Shared by all three client handles, so each method first matches the device address
		 * against SmartBandManager.macAdress, macAdressCadence or macAdressPower. These callbacks
		 * run on a Binder thread, not on the main thread, which is why toasts are posted to the
		 * main looper.
		 */
		private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				super.onConnectionStateChange(gatt, status, newState);
				// The three connected checks are separate ifs, so a device whose address is
				// configured for several roles runs every matching block.
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					if((gatt.getDevice().getAddress().toLowerCase()).equals(SmartBandManager.macAdress.toLowerCase()) && type == 1) {
						mConnectionState = STATE_CONNECTED;
						SmartBandManager.connected = 1;
						broadcastUpdate(ACTION_GATT_CONNECTED);
						Log.i(TAG, "Connected to HR GATT server. Status: " + status);
						// Attempts to discover services after successful connection.
						Log.i(TAG, "Attempting to start service discovery:");
						// Discovery is itself a GATT request. It is sent only when no other
						// request is in flight, and otherwise queued as DISCOVER_SERV.
						if (!isBusy) {
							isBusy = true;
							mBluetoothGatt.discoverServices();
						}
						else {
							creeOperation(SmartBandManager.DISCOVER_SERV, mBluetoothGatt, null, null);
						}
					}

					if((gatt.getDevice().getAddress().toLowerCase()).equals(SmartBandManager.macAdressCadence.toLowerCase())) {
						ANTHrReceiver.cadenceConnected = 1;
						SmartBandManager.cadenceConnected = 1;
						mConnectionStateCadence = STATE_CONNECTED;
						broadcastUpdate(ACTION_CAD_CONNECTED);
						Log.d(TAG, "HR2VP Cadence sensor connected");
						if (!isBusy) { isBusy = true; mBluetoothGattCadence.discoverServices(); }
						else { creeOperation(SmartBandManager.DISCOVER_SERV, mBluetoothGattCadence, null, null); }
					}

					if((gatt.getDevice().getAddress().toLowerCase()).equals(SmartBandManager.macAdressPower.toLowerCase()) && powerType == 6) {
						broadcastUpdate(ACTION_POW_CONNECTED);
						SmartBandManager.powerConnected = 1;
						mConnectionStatePower = STATE_CONNECTED;
						ANTHrReceiver.powerConnected = 1;
						Log.d(TAG, "HR2VP Power sensor connected");
						if (!isBusy) { isBusy = true; mBluetoothGattPower.discoverServices(); }
						else { creeOperation(SmartBandManager.DISCOVER_SERV, mBluetoothGattPower, null, null); }
					}
					// Each new connection may mean that every wanted link is now up, which ends
					// any running scan.
					checkStopScan();
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED
						&& (gatt.getDevice().getAddress().toLowerCase()).equals(SmartBandManager.macAdress.toLowerCase())) {
					// The disconnect branches are chained with else, so a dropped device is
					// handled only by the first role it matches, with HR checked first.
					mConnectionState = STATE_DISCONNECTED;
					SmartBandManager.connected = 0;
					Log.i(TAG, "HR Disconnected from GATT server. Status: " + status);
					broadcastUpdate(ACTION_GATT_DISCONNECTED);

					// wantToDisconnect is false on an unexpected drop. The old client is closed
					// before connect is called, so a new handle replaces it, and connect may fall
					// back to a scan. When it is true the service is shutting down, and close
					// releases the links one at a time.
					if(!SmartBandManager.wantToDisconnect) {
						mBluetoothAdapter.cancelDiscovery();
						mBluetoothGatt.close();
						mBluetoothGatt = null;
						connect(SmartBandManager.macAdress);
						Log.i(TAG, "Try to reconnect " + SmartBandManager.macAdress);
					}
					else{
						Log.d(TAG, "Closing GATT server and service !");
						close();
					}
				}
				else if(newState == BluetoothProfile.STATE_DISCONNECTED
						&& (gatt.getDevice().getAddress().toLowerCase()).equals(SmartBandManager.macAdressCadence.toLowerCase())) {
					ANTHrReceiver.cadenceConnected = 0;
					SmartBandManager.cadenceConnected = 0;
					broadcastUpdate(ACTION_CAD_DISCONNECTED);
					mConnectionStateCadence = STATE_DISCONNECTED;
					SmartBandManager.connectedCadence =0;
					Log.i(TAG, "Cadence disconnected from GATT Cadence server.");
					// After an unexpected drop the cadence client is closed and cleared, but no
					// connect is issued here. The next HR reading in broadcastUpdate calls
					// connectCadence when cadenceType is 3, the cadence link is down and no power
					// connect is due first.
					if(!SmartBandManager.wantToDisconnect) {
						mBluetoothAdapter.cancelDiscovery();
						mBluetoothGattCadence.close();
						mBluetoothGattCadence = null;
						mConnectionStateCadence = STATE_DISCONNECTED;
						Log.i(TAG, "Try to reconnect cadence" + SmartBandManager.macAdressCadence);
					}
					else{
						Log.d(TAG, "Closing GATT server cadence and service !");
						close();
					}
				}
				else if(newState == BluetoothProfile.STATE_DISCONNECTED
						&& (gatt.getDevice().getAddress().toLowerCase()).equals(SmartBandManager.macAdressPower.toLowerCase())) {
					broadcastUpdate(ACTION_POW_DISCONNECTED);
					mConnectionStatePower = STATE_DISCONNECTED;
					SmartBandManager.connectedPower = 0;
					Log.i(TAG, "Power disconnected from GATT power server.");
					// The power link reconnects at once through connectPower, which may scan first
					// if the stack has forgotten the meter.
					if(!SmartBandManager.wantToDisconnect) {
						mBluetoothAdapter.cancelDiscovery();
						mBluetoothGattPower.close();
						mBluetoothGattPower = null;
						connectPower(SmartBandManager.macAdressPower);
						Log.i(TAG, "Try to reconnect power" + SmartBandManager.macAdressPower);
					}
					else{
						Log.d(TAG, "Closing GATT server power and service !");
						close();
					}
				}
				else{
					// Other transitions, including a disconnect from an address that matches no
					// role, are only logged.
					Log.i(TAG, "GATT server state : " + Integer.toString(newState));
				}
			}

			// For HR, the service walk is handed to mGattUpdateReceiver through
			// ACTION_GATT_SERVICES_DISCOVERED, which runs it on the main thread. For power and
			// cadence it runs here on the callback thread. Either way traiteProchaineOperation
			// follows, so a queued request, such as discovery for another link, goes next.
			@Override
			// New services discovered
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				super.onServicesDiscovered(gatt, status);
				int serviceCadencefound = 0;
				if((gatt.getDevice().getAddress().toLowerCase()).equals(SmartBandManager.macAdress.toLowerCase()) && type == 1) { //HR
					if (status == BluetoothGatt.GATT_SUCCESS) {
						broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
					} else {
						Log.w(TAG, "onServicesDiscovered received: " + status);
					}
					// isBusy is not cleared first: when the queue is empty
					// traiteProchaineOperation clears it, and otherwise it sends the next entry.
					StepsService.traiteProchaineOperation();
				}
				else{
					if((gatt.getDevice().getAddress().toLowerCase()).equals(SmartBandManager.macAdressPower.toLowerCase())) { //Power meter

						if (status == BluetoothGatt.GATT_SUCCESS) {
							// Discovery, the request that set isBusy, has completed, so clearing
							// it lets the first descriptor write below go out directly.
							if(!discovering) {
								isBusy = false;
								discovering = true;
								List<BluetoothGattService> gattServices = getSupportedGattServicesPower();

								Iterator<BluetoothGattService> serviceIter = gattServices.listIterator();
								int charfound = 0;
								while (serviceIter.hasNext()) {
									BluetoothGattService currentService = serviceIter.next();

									// The bike service is matched on its 16-bit UUID prefix, which
									// the log names FTMS. Once a bike data characteristic is
									// found, charfound stops both further bike matches and the
									// power-service fallback. The bike kind 9 is recorded in
									// SmartBandManager and ANTHrReceiver.
									if((currentService.getUuid().toString().substring(0, 8).toLowerCase()).equals("00001826") && charfound == 0) {
										Log.d(TAG, "FTMS bike detected");
										SmartBandManager.powerType = 9;
										ANTHrReceiver.powerType = 9;

										BluetoothGattCharacteristic characteristic = currentService.getCharacteristic(UUID.fromString(SmartBandManager.BTLE_FITNESS_BIKE_CHAR));
										if (characteristic != null) {
											Log.d(TAG, "Characteristic UUID FTMS trouve " + SmartBandManager.BTLE_FITNESS_BIKE_CHAR);
											setCharacteristicNotificationPower(characteristic, true);
											// Writing the notification value to this descriptor is
											// what makes the bike send data. Its completion in
											// onDescriptorWrite queues the resistance-range read,
											// and onCharacteristicRead then queues the
											// control-point set-up.
											BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(SmartBandManager.BTLE_CHARACTERISTIC_CONFIG));
											if (descriptor != null) {
												Log.d(TAG, "Descriptor power FTMS UUID trouve");
												if (!isBusy) {
													isBusy = true;
													descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
													mBluetoothGattPower.writeDescriptor(descriptor);
													Log.d(TAG, "Fin ecriture descriptor power FTMS");
												} else {
													creeOperation(SmartBandManager.WRITE_DESC, mBluetoothGattPower, characteristic.getUuid(), currentService.getUuid());
												}
											}
										}

										// The control point is only looked up and logged here. Its
										// indication descriptor is written later, either through
										// the WRITE_DESC_IND queued after the range read or
										// through activateResistance.
										if(characteristic != null) {
											BluetoothGattCharacteristic characteristicControl = currentService.getCharacteristic(UUID.fromString(SmartBandManager.BTLE_FITNESS_BIKE_CONTROL_POINT));
											if (characteristicControl != null) {
												Log.d(TAG, "Control point char found");
												BluetoothGattDescriptor descriptorControl = characteristicControl.getDescriptor(UUID.fromString(SmartBandManager.BTLE_CHARACTERISTIC_CONFIG));
												if (descriptorControl != null) {
													Log.d(TAG, "Descriptor UUID Control trouve");
												}
											}
											charfound = 1;
										}
										else{
											Log.d(TAG, "Characteristic nulle ");
										}
									}
								}

								// This is the fallback when no bike data characteristic was found.
								// It looks for the service logged as the power service (prefix
								// 00001818) and its measurement characteristic (00002a63).
								if(charfound == 0) {
									Iterator<BluetoothGattService> serviceIter2 = gattServices.listIterator();
									while (serviceIter2.hasNext()) {
										BluetoothGattService currentService = serviceIter2.next();

										if ((currentService.getUuid().toString().substring(0, 8).toLowerCase()).equals("00001818")) {
											Log.d(TAG, "Service power UUID trouve " + currentService.getUuid().toString().substring(0, 8).toLowerCase());
											Iterator<BluetoothGattCharacteristic> characteristicIter = currentService.getCharacteristics().listIterator();
											while (characteristicIter.hasNext()) {
												BluetoothGattCharacteristic characteristic = characteristicIter.next();
												if ((characteristic.getUuid().toString().substring(0, 8).toLowerCase()).equals("00002a63")) {
													Log.d(TAG, "Characteristic power UUID trouve " + characteristic.getUuid().toString().substring(0, 8).toLowerCase());

													if (characteristic == null) {
														Log.d(TAG, "Characteristic power nulle ");
													} else {
														setCharacteristicNotificationPower(characteristic, true);
														Iterator<BluetoothGattDescriptor> descriptorIter = characteristic.getDescriptors().listIterator();

														while (descriptorIter.hasNext()) {
															BluetoothGattDescriptor descriptor = descriptorIter.next();
															// 00002902 is the client characteristic
															// configuration descriptor, the one that turns
															// notifications on at the sensor. The same test
															// appears in the cadence and HR walks.
															if ((descriptor.getUuid().toString().substring(0, 8).toLowerCase()).equals("00002902")) {
																Log.d(TAG, "Descriptor UUID power trouve");

																if (!isBusy) {
																	isBusy = true;
																	descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
																	mBluetoothGattPower.writeDescriptor(descriptor);

																	Log.d(TAG, "Fin ecriture power descriptor");
																} else {
																	creeOperation(SmartBandManager.WRITE_DESC, mBluetoothGattPower, characteristic.getUuid(), currentService.getUuid());

																}
															}
														}
														charfound = 1;
													}
												}
											}
										}
									}
								}

								// A Toast must be shown from the main thread, so it is posted to a
								// main-looper Handler from this callback thread.
								if (charfound == 0){
									Log.d(TAG, "characteristic power non trouve");
									new Handler(getMainLooper()).post(() -> Toast.makeText(getApplicationContext(), "Your power sensor seems not to be compatible.", Toast.LENGTH_LONG).show());
								}
								else{
									Log.d(TAG, "characteristic power trouve");
								}

								// Reset so that the next discovery result, for another link, is
								// processed instead of ignored.
								discovering = false;
							}
						} else {
							Log.w(TAG, "onServicesDiscovered power received: " + status);
						}
					}
					else if((gatt.getDevice().getAddress().toLowerCase()).equals(SmartBandManager.macAdressCadence.toLowerCase())) { //Cadence sensor
						if (status == BluetoothGatt.GATT_SUCCESS) {
						Log.d(TAG, "Service cadence discovered...");
							if(!discovering) {
								isBusy = false;
								discovering = true;
								List<BluetoothGattService> gattServices = getSupportedGattServicesCadence();
								Log.d(TAG, "Services cadence decouverts");
								Iterator<BluetoothGattService> serviceIter = gattServices.listIterator();
								while (serviceIter.hasNext()) {
									BluetoothGattService currentService = serviceIter.next();

									// Cadence sensors are matched by the service prefix 00001816
									// and the measurement characteristic prefix 00002a5b, with the
									// same descriptor write or queueing as for power.
									if ((currentService.getUuid().toString().substring(0, 8).toLowerCase()).equals("00001816")) {
										Log.d(TAG, "Service cadence UUID trouve " + currentService.getUuid().toString().substring(0, 8).toLowerCase());
										Iterator<BluetoothGattCharacteristic> characteristicIter = currentService.getCharacteristics().listIterator();
										while (characteristicIter.hasNext()) {
											BluetoothGattCharacteristic characteristic = characteristicIter.next();
											if ((characteristic.getUuid().toString().substring(0, 8).toLowerCase()).equals("00002a5b")) {
												Log.d(TAG, "Characteristic cadence UUID trouve " + characteristic.getUuid().toString().substring(0, 8).toLowerCase());

												if (characteristic == null) {
													Log.d(TAG, "Characteristic cadence nulle ");
												} else {
													setCharacteristicNotificationCadence(characteristic, true);
													Iterator<BluetoothGattDescriptor> descriptorIter = characteristic.getDescriptors().listIterator();

													while (descriptorIter.hasNext()) {
														BluetoothGattDescriptor descriptor = descriptorIter.next();
														if ((descriptor.getUuid().toString().substring(0, 8).toLowerCase()).equals("00002902")) {
															Log.d(TAG, "Descriptor UUID cadence trouve");

															if(!isBusy) {
																isBusy = true;
																descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
																mBluetoothGattCadence.writeDescriptor(descriptor);
																Log.d(TAG, "Fin ecriture cadence descriptor");
															}
															else {
																creeOperation(SmartBandManager.WRITE_DESC, mBluetoothGattCadence, characteristic.getUuid(), currentService.getUuid());

															}

														}
													}
													serviceCadencefound = 1;
												}
											}
										}
									}
								}
								if (serviceCadencefound == 0){
									Log.d(TAG, "characteristic cadence non trouve");
									new Handler(getMainLooper()).post(() -> Toast.makeText(getApplicationContext(), "Your cadence sensor seems not to be compatible.", Toast.LENGTH_LONG).show());
								}
								else{
									Log.d(TAG, "characteristic cadence trouve");
								}

								discovering = false;
							}
						} else {
							Log.w(TAG, "onServicesDiscovered cadence received: " + status);
						}
					}
					// This runs for power and cadence alike, even when discovery failed, so a
					// failed discovery does not leave queued requests waiting.
					StepsService.traiteProchaineOperation();
				}
			}

			//Ecriture dans le serveur

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				// Only control-point writes are logged specially. Every write completion advances
				// the queue, which is how request control, start trainer and the resistance and
				// power commands follow one another.
				super.onCharacteristicWrite(gatt, characteristic, status);
				if(characteristic.getUuid().toString().toLowerCase().equals(SmartBandManager.BTLE_FITNESS_BIKE_CONTROL_POINT)){
					if(status == BluetoothGatt.GATT_SUCCESS){
						Log.d(TAG, "Write Control point char done");

					}
					else{
						Log.d(TAG, "Unable to write control point characteristic");
					}
				}
				StepsService.traiteProchaineOperation();
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

				super.onCharacteristicRead(gatt, characteristic, status);
				Log.d(TAG, "Characteristic read : " + characteristic.getUuid().toString().toLowerCase() + " status : " + Integer.toString(status));
				// Only a read of the resistance-range characteristic is handled, and only that
				// branch advances the queue.
				if(characteristic.getUuid().toString().toLowerCase().equals(SmartBandManager.BTLE_FITNESS_BIKE_RESISTANCE_RANGE)){
					if(status == BluetoothGatt.GATT_SUCCESS){
						// Layout of the range value: the minimum at offset 0 and the maximum at 2
						// as signed 16-bit, then the increment at 4 as unsigned 16-bit, all
						// little-endian. Example: bytes 00 00 C8 00 0A 00 give min 0, max 200 and
						// increment 10.
						min_resistance_range = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 0);
						max_resistance_range = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 2);
						increment_resitance_range = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 4);
						Log.d(TAG, "Min : " + Integer.toString(min_resistance_range) + "Max : " + Integer.toString(max_resistance_range) + "Increment : " + Integer.toString(increment_resitance_range));
					}
					// Queued even when the read failed, so control-point indications are still
					// enabled and the default range is used.
					creeOperation(SmartBandManager.WRITE_DESC_IND, mBluetoothGattPower, UUID.fromString(SmartBandManager.BTLE_FITNESS_BIKE_CONTROL_POINT), UUID.fromString(SmartBandManager.BTLE_FITNESS_SERVICE));
					StepsService.traiteProchaineOperation();
				}
			}

			@SuppressLint("MissingPermission")
			@Override //Receiving data from server during operation
			public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
				// HR notifications go to broadcastUpdate. For any other device the notification is
				// matched by characteristic UUID alone, so the bike, power and cadence blocks
				// below are independent checks.
				super.onCharacteristicChanged(gatt, characteristic);
				Log.d(TAG, "Char changed : " + characteristic.getUuid().toString());
				if((gatt.getDevice().getAddress().toLowerCase()).equals(SmartBandManager.macAdress.toLowerCase()) && type == 1) { //HR
					broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
				}
				else {
					if (SmartBandManager.BTLE_FITNESS_BIKE_CONTROL_POINT.equals(characteristic.getUuid().toString().toLowerCase())) {
						Log.d(TAG, "Indication from control point characteristic");
						byte[] val = characteristic.getValue();
						for(int i = 0; i < val.length; i++){
							Log.d(TAG, "val : " + Integer.toString(val[i]));

						}
						// In a control-point response, byte 1 holds the opcode being answered and
						// byte 2 the result, where 1 means success. A successful answer to opcode
						// 0 (request control) sets ftms_control_granted and queues START_TRAINER.
						// Answers to 4 (resistance) and 7 (start) are only logged.
						if (val.length >= 2) {
							switch (val[1]) {

								case 0:
									if (val[2] == 1) {
										ftms_control_granted = 1;
										Log.d(TAG, "Control granted");
									} else {
										ftms_control_granted = 0;
										Log.d(TAG, "Control not granted");
									}
									if(ftms_control_granted == 1){
										creeOperation(SmartBandManager.START_TRAINER, mBluetoothGattPower, characteristic.getUuid(), characteristic.getService().getUuid());
									}
									break;

								case 4:
									if(val[2] == 1){
										Log.d(TAG, "Command set to trainer");
									}
									else{
										Log.d(TAG, "Unable to set command to trainer");
									}
									break;
								case 7:
									if(val[2] == 1){
										Log.d(TAG, "Trainer started");
									}
									else{
										Log.d(TAG, "Trainer not started");
									}
									break;
							}
							// Both branches drain the queue. When idle it first pauses for one
							// second, and that pause blocks this callback thread.
							if (!isBusy) {
								SystemClock.sleep(1000);
								Log.d(TAG, "Control point next");
								StepsService.traiteProchaineOperation();
							}
							else {
								Log.d(TAG, "Busy...");
								StepsService.traiteProchaineOperation();
							}
						}

					}
					if (SmartBandManager.BTLE_FITNESS_BIKE_CHAR.equals(characteristic.getUuid().toString().toLowerCase())) {
						Log.d(TAG, "FTMS notif received ");
						decalage_type_9_calcule = 1;
						// The flags are the first two bytes, little-endian: byte 0 plus byte 1
						// times 256.
						final int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1) * 0x100;
						decalage_type_9 = 2;
						// When flag bit 6 is set, the power offset is rebuilt from the fields
						// before it. Start at 2 flag bytes, add 2 when bit 0 is clear, add 2 for
						// each set bit from 1 to 5, and add 1 more for bit 4, whose field is 3
						// bytes. Example: flag 0x0044 (bits 2 and 6) gives 2 + 2 + 2 = 6. Cadence
						// sits at 4, or at 6 when bit 1 adds a field before it.
						if(((flag >> 6) & 0x1) == 1){
							decalage_type_9 = 2;
							if((flag & 0x1) == 0){
								decalage_type_9 += 2;
							}
							for(int j = 1; j < 6; j++){
								if(((flag >> j) & 0x1) == 1){
									decalage_type_9 += 2;
								}
							}
							if(((flag >> 4) & 0x1) == 1){
								decalage_type_9 += 1;
							}
							decalage_type_9_calcule = 1;
							if(((flag >> 1) & 0x1) == 1){
								decalage_type_9_cad = 6;
							}
							else{
								decalage_type_9_cad = 4;
							}

						}
						// When bit 6 is clear, power is read at offset 2 and the cadence offset
						// keeps its previous value. The raw cadence is halved, so a raw 180 gives
						// 90.
						int powerinst = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, decalage_type_9);
						int cadinst = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, decalage_type_9_cad)/2;
						if(SmartBandManager.printDebug == true) { Log.d(TAG, "Valeur power bike FTMS: " + Integer.toString(powerinst)); }
						// powerAlreadyPos is set for every bike reading, whatever its power value.
						if(powerSim != null) {
							powerSim.powerAlreadyPos = true;
							powerSim.power = (powerinst);
							powerSim.cadence = cadinst;
							if(powerinst > 0) {
								powerSim.powerAlreadyPos = true;
							}
						}
					}

					if (SmartBandManager.BTLE_POWER_CHARACTERISTIC.equals(characteristic.getUuid().toString().toLowerCase())) {
						//Power received
						final int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
						Log.d(TAG, "Flag power : " + Integer.toString(flag));
						// Power measurement layout: 16-bit flags at offset 0, then instantaneous
						// watts at offset 2 as signed 16-bit.
						final int power = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 2);
						if(SmartBandManager.printDebug == true) { Log.d(TAG, "Valeur power : " + Integer.toString(power)); }
						if(powerSim != null) {
							powerSim.power = (power);
							if(power > 0) {
								powerSim.powerAlreadyPos = true;
							}

							// Flag bit 5 marks crank data as present. Its offset starts at 4,
							// after the flags and the power value, then grows by 1 for bit 0, by 2
							// for bit 2 and by 6 for bit 4. Example: flag 0x0031 (bits 0, 4 and 5)
							// gives 4 + 1 + 6 = 11, so revolutions are at 11 and the event time at
							// 13.
							if((flag & 1 << 5) != 0) {
								//Cadence data is available
								Log.d(TAG, "Cadence flag ok");
								int power_index = 4;
								if((flag & 1) != 0){
									//Pedal power balance
									power_index += 1;
								}
								if((flag & 1 << 2) != 0){
									//Accumulated torque
									power_index += 2;
								}
								if((flag & 1 << 4) != 0){
									//Wheel revolution
									power_index += 6;
								}
								//Crank revolution
								final int crankRevolutions = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, power_index);
								final int crankTimestamp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, power_index + 2);

								// Cadence updates only when the time moved forward and the count
								// did not fall. The rpm is the revolution difference times 60
								// times 1024, divided by the time difference in 1/1024 s. Example:
								// 3 revolutions over 1536 ticks give 3*60*1024/1536 = 120 rpm. A
								// reading where the 16-bit counters wrapped, or the first one
								// after onCreate set -1, only stores a new baseline.
								if (crankTimestamp > pcadenceTimestamp && crankRevolutions >= pcadenceRevolutions && pcadenceTimestamp != -1) {
									cadence = (crankRevolutions - pcadenceRevolutions) * 60 * 1024 / (crankTimestamp - pcadenceTimestamp);

									powerSim.cadence = cadence;
									pcadenceLastChangeTimestamp = System.currentTimeMillis();
									Log.d(TAG, "Cadence from power:" + Integer.toString(cadence));
								}

								pcadenceTimestamp = crankTimestamp;
								pcadenceRevolutions = crankRevolutions;

								// The baseline is stored on every reading. A stopped crank repeats
								// the same count and time, fails the test above, and once 5 s pass
								// without a change its cadence drops to 0.
								if(System.currentTimeMillis() - pcadenceLastChangeTimestamp > 5000){
									//If we haven't received any message for 5 second => cadence =0
									cadence = 0;
									powerSim.cadence = 0;
								}

							}
						}
					} //End power

					if (SmartBandManager.BTLE_CADENCE_CHARACTERISTIC.equals(characteristic.getUuid().toString().toLowerCase())) {
						// Flag bit 0 means that wheel data, a 4-byte count and a 2-byte time,
						// comes before the crank data. That moves the crank fields from offsets 1
						// and 3 to 7 and 9.
						final int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
						final boolean valide = (flag & 0x01) == 1;
						int crankRevolutions;
						int crankTimestamp;

						if (valide) {
							crankRevolutions = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 7);
							crankTimestamp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 9);
						} else {
							crankRevolutions = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1);
							crankTimestamp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 3);
						}

						// Same rule as for power-meter crank data, with its own baseline in
						// cadenceRevolutions and cadenceTimestamp. envoiDonneesPower and
						// envoiDonneesRun republish those two values.
						if (crankTimestamp > cadenceTimestamp && crankRevolutions >= cadenceRevolutions && cadenceTimestamp != -1) {
							cadence = (crankRevolutions - cadenceRevolutions) * 60 * 1024 / (crankTimestamp - cadenceTimestamp);
							powerSim.cadence = cadence;
							cadenceLastChangeTimestamp = System.currentTimeMillis();
						}
						cadenceTimestamp = crankTimestamp;
						cadenceRevolutions = crankRevolutions;

						if(System.currentTimeMillis() - cadenceLastChangeTimestamp > 5000){
							//If we haven't received any message for 5 second => cadence =0
							cadence = 0;
							powerSim.cadence = 0;

						}

						if(SmartBandManager.printDebug == true) { Log.d(TAG, "Valeur cadence : " + Integer.toString(cadence)+" "+Long.toString(System.currentTimeMillis())); }


					} //End cadence
				}
			} //End on characteristic changed

			@Override
			public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
				// A successful write of the control point's descriptor queues REQUEST_CONTROL. A
				// successful write of the bike data descriptor queues the resistance-range read.
				// Every completion, success or not, advances the queue.
				super.onDescriptorWrite(gatt, descriptor, status);
				Log.d(TAG, "Descriptor write : " + descriptor.getUuid().toString() + " status : " + Integer.toString(status));
				if (descriptor.getCharacteristic().getUuid().toString().toLowerCase().equals(SmartBandManager.BTLE_FITNESS_BIKE_CONTROL_POINT) && status == BluetoothGatt.GATT_SUCCESS) {
					creeOperation(SmartBandManager.REQUEST_CONTROL, mBluetoothGattPower, descriptor.getCharacteristic().getUuid(), descriptor.getCharacteristic().getService().getUuid());
				}
				if (descriptor.getCharacteristic().getUuid().toString().toLowerCase().equals(SmartBandManager.BTLE_FITNESS_BIKE_CHAR) && status == BluetoothGatt.GATT_SUCCESS) {
					creeOperation(SmartBandManager.READ_CHAR, mBluetoothGattPower, UUID.fromString(SmartBandManager.BTLE_FITNESS_BIKE_RESISTANCE_RANGE), UUID.fromString(SmartBandManager.BTLE_FITNESS_SERVICE));
				}
				StepsService.traiteProchaineOperation();
			}
		}; //End gatt callback

		/**
		 * Runs the operation at the head of the queue and removes it, or clears isBusy when the
		 * queue is empty. Each call sends at most one request and does not wait for it. The chain
		 * continues when a completion callback calls it again.
		 */
		public static void traiteProchaineOperation(){
			if(listeAFaireTypes.size() > 0) {
				// Set before dispatch, so a caller that checks isBusy queues its request instead
				// of sending it alongside this one.
				isBusy = true;
				switch (listeAFaireTypes.get(0)) {
					case SmartBandManager.READ_CHAR:
						BluetoothGatt readGatt = listeAFaireDevices.get(0);
						UUID readCharUUID = listeAFaireUUID.get(0);
						Log.d(TAG, "Next Operation read " + readCharUUID.toString().toLowerCase());
						// The service and characteristic are looked up in the client's cached
						// discovery results, so that link must have finished discovery before such
						// an operation runs.
						readGatt.readCharacteristic(readGatt.getService(listeAFaireServiceUUID.get(0)).getCharacteristic(readCharUUID));

						listeAFaireTypes.remove(0);
						listeAFaireUUID.remove(0);
						listeAFaireServiceUUID.remove(0);
						listeAFaireDevices.remove(0);
						break;
					case SmartBandManager.WRITE_DESC:
						Log.d(TAG, "Next Operation write desc");
						BluetoothGatt notifyGatt = listeAFaireDevices.get(0);
						UUID notifyCharUUID = listeAFaireUUID.get(0);
						UUID notifyServUUID = listeAFaireServiceUUID.get(0);
						notifyGatt.setCharacteristicNotification(notifyGatt.getService(notifyServUUID).getCharacteristic(notifyCharUUID), true);
						BluetoothGattDescriptor notifyDescriptor = notifyGatt.getService(notifyServUUID)
								.getCharacteristic(notifyCharUUID)
								.getDescriptor(UUID.fromString(SmartBandManager.BTLE_CHARACTERISTIC_CONFIG));
						// WRITE_DESC writes the notification value. WRITE_DESC_IND below is the
						// same except that it writes the indication value, which the control point
						// uses for its responses.
						notifyDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						notifyGatt.writeDescriptor(notifyDescriptor);

						Log.d(TAG, "Fin ecriture descriptor");

						listeAFaireTypes.remove(0);
						listeAFaireUUID.remove(0);
						listeAFaireServiceUUID.remove(0);
						listeAFaireDevices.remove(0);
						break;
					case SmartBandManager.WRITE_DESC_IND:
						Log.d(TAG, "Next Operation write desc ind");
						BluetoothGatt indicateGatt = listeAFaireDevices.get(0);
						UUID indicateCharUUID = listeAFaireUUID.get(0);
						UUID indicateServUUID = listeAFaireServiceUUID.get(0);
						indicateGatt.setCharacteristicNotification(indicateGatt.getService(indicateServUUID).getCharacteristic(indicateCharUUID), true);
						BluetoothGattDescriptor indicateDescriptor = indicateGatt.getService(indicateServUUID)
								.getCharacteristic(indicateCharUUID)
								.getDescriptor(UUID.fromString(SmartBandManager.BTLE_CHARACTERISTIC_CONFIG));
						indicateDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
						indicateGatt.writeDescriptor(indicateDescriptor);

						Log.d(TAG, "Fin ecriture descriptor");

						listeAFaireTypes.remove(0);
						listeAFaireUUID.remove(0);
						listeAFaireServiceUUID.remove(0);
						listeAFaireDevices.remove(0);
						break;
					// Types 8 to 11 send a server-side notification to the connected client at the
					// queued index. The characteristic to send is the GATT server's own.
					case SmartBandManager.NOTIFY_CLIENT:
						Log.d(TAG, "Next Operation notify ind");
						UUID powerCharUUID = listeAFaireUUID.get(0);
						UUID powerServUUID = listeAFaireServiceUUID.get(0);
						int powerClient = listeAFaireConnDevices.get(0);

						// powerClient indexes devicesConnected. Clients that disconnect between queuing
						// and running change which device an index points to.
						btGattServer.notifyCharacteristicChanged(devicesConnected.get(powerClient), btGattServer.getService(powerServUUID).getCharacteristic(powerCharUUID), false);
						listeAFaireTypes.remove(0);
						listeAFaireUUID.remove(0);
						listeAFaireServiceUUID.remove(0);
						listeAFaireDevices.remove(0);
						break;

					case SmartBandManager.NOTIFY_HR_CLIENT:
						Log.d(TAG, "Next Operation notify ind HR");
						UUID hrCharUUID = listeAFaireUUID.get(0);
						UUID hrServUUID = listeAFaireServiceUUID.get(0);
						int hrClient = listeAFaireConnDevices.get(0);

						// Same index rule as NOTIFY_CLIENT, applied to devicesConnectedHR. The
						// speed and cadence cases below use devicesConnectedSp and
						// devicesConnectedCad.
						btGattServer.notifyCharacteristicChanged(devicesConnectedHR.get(hrClient), btGattServer.getService(hrServUUID).getCharacteristic(hrCharUUID), false);
						listeAFaireTypes.remove(0);
						listeAFaireUUID.remove(0);
						listeAFaireServiceUUID.remove(0);
						listeAFaireDevices.remove(0);
						break;

					case SmartBandManager.NOTIFY_SPEED_CLIENT:
						Log.d(TAG, "Next Operation notify ind speed");
						UUID speedCharUUID = listeAFaireUUID.get(0);
						UUID speedServUUID = listeAFaireServiceUUID.get(0);
						int speedClient = listeAFaireConnDevices.get(0);

						btGattServer.notifyCharacteristicChanged(devicesConnectedSp.get(speedClient), btGattServer.getService(speedServUUID).getCharacteristic(speedCharUUID), false);
						listeAFaireTypes.remove(0);
						listeAFaireUUID.remove(0);
						listeAFaireServiceUUID.remove(0);
						listeAFaireDevices.remove(0);
						break;

					case SmartBandManager.NOTIFY_CADENCE_CLIENT:
						Log.d(TAG, "Next Operation notify ind cadence");
						UUID cadenceCharUUID = listeAFaireUUID.get(0);
						UUID cadenceServUUID = listeAFaireServiceUUID.get(0);
						int cadenceClient = listeAFaireConnDevices.get(0);

						btGattServer.notifyCharacteristicChanged(devicesConnectedCad.get(cadenceClient), btGattServer.getService(cadenceServUUID).getCharacteristic(cadenceCharUUID), false);
						listeAFaireTypes.remove(0);
						listeAFaireUUID.remove(0);
						listeAFaireServiceUUID.remove(0);
						listeAFaireDevices.remove(0);
						break;
					// DISCOVER_SERV carries only the client handle. Its UUID slots hold null and
					// are still removed, which keeps the lists aligned.
					case SmartBandManager.DISCOVER_SERV:
						Log.d(TAG, "Next Operation discover service");
						BluetoothGatt discoverGatt = listeAFaireDevices.get(0);
						discoverGatt.discoverServices();
						listeAFaireTypes.remove(0);
						listeAFaireUUID.remove(0);
						listeAFaireServiceUUID.remove(0);
						listeAFaireDevices.remove(0);
						break;
					case SmartBandManager.REQUEST_CONTROL:
						Log.d(TAG, "Next Operation request control");
						BluetoothGatt controlGatt = listeAFaireDevices.get(0);
						UUID controlCharUUID = listeAFaireUUID.get(0);
						UUID controlServUUID = listeAFaireServiceUUID.get(0);
						BluetoothGattCharacteristic controlPoint = controlGatt.getService(controlServUUID).getCharacteristic(controlCharUUID);
						// Opcode 0 asks the bike for control. The answer arrives as a
						// control-point indication, handled in onCharacteristicChanged.
						controlPoint.setValue(new byte[] { 0x00});
						controlGatt.writeCharacteristic(controlPoint);
						listeAFaireTypes.remove(0);
						listeAFaireUUID.remove(0);
						listeAFaireServiceUUID.remove(0);
						listeAFaireDevices.remove(0);
						break;
					case SmartBandManager.SET_RESISTANCE_VALUE:
						Log.d(TAG, "Next Operation set resistance");
						BluetoothGatt resistanceGatt = listeAFaireDevices.get(0);
						UUID resistanceCharUUID = listeAFaireUUID.get(0);
						UUID resistanceServUUID = listeAFaireServiceUUID.get(0);
						BluetoothGattCharacteristic resistanceControlPoint = resistanceGatt.getService(resistanceServUUID).getCharacteristic(resistanceCharUUID);
						int val_resistance = 0;
						// The command is scaled into the range and then rounded down to a whole
						// increment. Example: min 10, max 110, increment 10 and command 37 give
						// 37*100/100 = 37, then 10 + 3*10 = 40.
						val_resistance = (SmartBandManager.trainer_command*(max_resistance_range - min_resistance_range))/100;
						val_resistance = min_resistance_range + (val_resistance/increment_resitance_range) * increment_resitance_range;
						// Opcode 4 followed by one byte taken from the computed resistance.
						resistanceControlPoint.setValue(new byte[] { 0x04, (byte) (val_resistance)});
						resistanceGatt.writeCharacteristic(resistanceControlPoint);
						listeAFaireTypes.remove(0);
						listeAFaireUUID.remove(0);
						listeAFaireServiceUUID.remove(0);
						listeAFaireDevices.remove(0);
						break;
					case SmartBandManager.START_TRAINER:
						Log.d(TAG, "Next Operation start trainer");
						BluetoothGatt startGatt = listeAFaireDevices.get(0);
						UUID startCharUUID = listeAFaireUUID.get(0);
						UUID startServUUID = listeAFaireServiceUUID.get(0);
						BluetoothGattCharacteristic startControlPoint = startGatt.getService(startServUUID).getCharacteristic(startCharUUID);
						// Opcode 7 asks the bike to start. It is queued after control is granted.
						startControlPoint.setValue(new byte[] { 0x07} );
						startGatt.writeCharacteristic(startControlPoint);
						listeAFaireTypes.remove(0);
						listeAFaireUUID.remove(0);
						listeAFaireServiceUUID.remove(0);
						listeAFaireDevices.remove(0);
						break;
					case SmartBandManager.SET_ERGOMETER_VALUE:
						Log.d(TAG, "Next Operation set ergometer");
						BluetoothGatt ergometerGatt = listeAFaireDevices.get(0);
						UUID ergometerCharUUID = listeAFaireUUID.get(0);
						UUID ergometerServUUID = listeAFaireServiceUUID.get(0);
						BluetoothGattCharacteristic ergometerControlPoint = ergometerGatt.getService(ergometerServUUID).getCharacteristic(ergometerCharUUID);
						// Opcode 5 followed by the target power as 16-bit little-endian. For
						// example, a command of 250 is sent as 05 FA 00.
						ergometerControlPoint.setValue(new byte[] { 0x05, (byte) (SmartBandManager.trainer_command), (byte) (SmartBandManager.trainer_command >> 8) } );
						ergometerGatt.writeCharacteristic(ergometerControlPoint);
						listeAFaireTypes.remove(0);
						listeAFaireUUID.remove(0);
						listeAFaireServiceUUID.remove(0);
						listeAFaireDevices.remove(0);
						break;
					default:
						break;
				}

				// This list is trimmed here for every operation type.
				if(listeAFaireConnDevices.size() > 0) {
					listeAFaireConnDevices.remove(0);
				}
			}
			else{
				isBusy = false;
			}
		}

		/**
		 * Appends one operation to all five lists and sets isBusy, but does not start it: the
		 * caller or the next completion callback must call traiteProchaineOperation. deviceConn is
		 * optional. Its first value, a client index for the notify types, is stored, and 0 is
		 * stored when none is given.
		 */
		public static void creeOperation(int typeOperation, BluetoothGatt device, UUID charUUID, UUID servUUID, int... deviceConn){
			isBusy = true;
			listeAFaireTypes.add(typeOperation);
			listeAFaireDevices.add(device);
			listeAFaireUUID.add(charUUID);
			listeAFaireServiceUUID.add(servUUID);
			if(deviceConn.length == 0) {
				listeAFaireConnDevices.add(0);
			}
			else{
				listeAFaireConnDevices.add(deviceConn[0]);
			}
		}

		/**
		 * Queues the control-point indication write on the current power link and drains the queue
		 * at once. It needs instanceStepsService and a power link whose discovery found the
		 * fitness service. Because creeOperation has just set isBusy, the busy branch is the one
		 * taken; it logs the pending types before draining.
		 */
		public static void activateResistance(){
			BluetoothGatt gattPower = instanceStepsService.mBluetoothGattPower;
			BluetoothGattCharacteristic characteristicControl = gattPower.getService(
					UUID.fromString(SmartBandManager.BTLE_FITNESS_SERVICE)).getCharacteristic(
					UUID.fromString(SmartBandManager.BTLE_FITNESS_BIKE_CONTROL_POINT));
			BluetoothGattDescriptor descriptorControl = characteristicControl.getDescriptor(UUID.fromString(SmartBandManager.BTLE_CHARACTERISTIC_CONFIG));
			if (descriptorControl != null) {
				Log.d(TAG, "Descriptor UUID Control trouve");
				creeOperation(SmartBandManager.WRITE_DESC_IND, gattPower, characteristicControl.getUuid(), characteristicControl.getService().getUuid());
				if (!isBusy) {
					Log.d(TAG, "Activation resistance");
					StepsService.traiteProchaineOperation();
				}
				else {
					for(int i = 0; i < listeAFaireTypes.size(); ++i){
						Log.d(TAG, "Busy " + Integer.toString(listeAFaireTypes.get(i)));
					}
					StepsService.traiteProchaineOperation();
				}

			}
		}

		/**
		 * Shared by startBLEScan, checkStopScan and onDestroy. onCreate clears it.
		 */
		private static BluetoothLeScanner scanner;

		/**
		 * Each scan result is compared with the three wanted addresses, and a match starts a
		 * forced connect when that link is disconnected. With type 1, power and cadence connect
		 * only once HR is connected.
		 */
		private final ScanCallback scanCallback = new ScanCallback() {
			@Override
			public void onScanResult( int callbackType, ScanResult result )
			{
				final BluetoothDevice btDevice = result.getDevice();
				// checkStopScan runs first, so once everything is cached the scan ends even on an
				// unrelated advertisement.
				if(btDevice != null)
					checkStopScan();
				else
					Log.d (TAG, "Scan result device null");
				if(btDevice.getAddress().equals(mDeviceAddress)){
					Log.d(TAG, "HR scan result");
					if(mConnectionState == STATE_DISCONNECTED){
						Log.d(TAG, "Force connect HR" );
						forceconnect(mDeviceAddress);
					}
					checkStopScan();
				}
				if(btDevice.getAddress().equals(mDevicePowerAddress)){
					Log.d(TAG, "Power scan result");
					if(mConnectionStatePower == STATE_DISCONNECTED && (SmartBandManager.type != 1 || mConnectionState == STATE_CONNECTED)){
						forceconnectPower(mDevicePowerAddress);
					}
					checkStopScan();
				}
				if(btDevice.getAddress().equals(mDeviceCadenceAddress)){
					Log.d(TAG, "Cadence scan result");
					if(mConnectionStateCadence == STATE_DISCONNECTED && (SmartBandManager.type != 1 || mConnectionState == STATE_CONNECTED)){
						forceconnectCadence(mDeviceCadenceAddress);
					}
					checkStopScan();
				}
			}

			// startBLEScan uses a report delay of 0, so results arrive one at a time through
			// onScanResult. Batch results and scan failures are left empty.
			@Override
			public void onBatchScanResults( List<ScanResult> results )
			{
			}

			@Override
			public void onScanFailed( int errorCode )
			{
			}
		};

		/**
		 * Receives this service's own broadcasts once onStartCommand registers it, and runs on the
		 * main thread. The services-discovered action does the HR set-up here: it turns on
		 * notifications, starts the power-calculation loop and counts incompatible sensors.
		 */
		private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				if (ACTION_GATT_CONNECTED.equals(action)) {
					mConnected = true;
					if (SmartBandManager.type == 4) {
						Log.d(TAG, "Connecte, type 4");
					}
					Log.d(TAG, "Smartband Device connected");
				} else if (ACTION_GATT_DISCONNECTED.equals(action)) {
					mConnected = false;
					Log.d(TAG, "Smartband Device disconnected");
				} else if (ACTION_BLUETOOTH_UNAVAILABLE.equals(action)) {
					mConnected = true;
				} else if (ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
					Log.d(TAG, "Service discovered...");
					// discovering also shuts out a power or cadence walk that is running on the
					// callback thread at the same time.
					if (!discovering) {
						isBusy = false;
						discovering = true;
						List<BluetoothGattService> gattServices = getSupportedGattServices();
						Log.d(TAG, "Services decouverts");
						SmartBandManager.lastDonneeTimestamp = System.currentTimeMillis();
						int charfound = 0;
						if (gattServices != null && SmartBandManager.type == 1) {
							Iterator<BluetoothGattService> serviceIter = gattServices.listIterator();
							while (serviceIter.hasNext()) {
								BluetoothGattService currentService = serviceIter.next();

								// Matches the heart-rate service prefix 0000180d and the
								// measurement characteristic prefix 00002a37. The full UUIDs found
								// are stored, so that broadcastUpdate and SmartBandManager
								// recognise later notifications.
								if ((currentService.getUuid().toString().substring(0, 8).toLowerCase()).equals("0000180d")) {
									UUID_SERVICE_MILI = currentService.getUuid().toString().toLowerCase();
									SmartBandManager.bandServiceUUID = UUID_SERVICE_MILI;
									Log.d(TAG, "Service UUID trouve " + UUID_SERVICE_MILI);
									Iterator<BluetoothGattCharacteristic> characteristicIter = currentService.getCharacteristics().listIterator();
									while (characteristicIter.hasNext()) {
										BluetoothGattCharacteristic characteristic = characteristicIter.next();
										if ((characteristic.getUuid().toString().substring(0, 8).toLowerCase()).equals("00002a37")) {
											UUID_CHAR_REALTIME_STEPS = characteristic.getUuid().toString().toLowerCase();
											SmartBandManager.bandCharacteristicUUID = UUID_CHAR_REALTIME_STEPS;
											Log.d(TAG, "Characteristic UUID trouve " + UUID_CHAR_REALTIME_STEPS);

											if (characteristic == null) {
												Log.d(TAG, "Characteristic nulle " + UUID_CHAR_REALTIME_STEPS);
											} else {
												setCharacteristicNotification(characteristic, true);
												Iterator<BluetoothGattDescriptor> descriptorIter = characteristic.getDescriptors().listIterator();

												while (descriptorIter.hasNext()) {
													BluetoothGattDescriptor descriptor = descriptorIter.next();
													if ((descriptor.getUuid().toString().substring(0, 8).toLowerCase()).equals("00002902")) {
														Log.d(TAG, "Descriptor UUID trouve");

														if (!isBusy) {
															isBusy = true;
															descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
															if (mBluetoothGatt != null) {
																mBluetoothGatt.writeDescriptor(descriptor);
															}
															Log.d(TAG, "Fin ecriture descriptor");
														} else {
															creeOperation(SmartBandManager.WRITE_DESC, mBluetoothGatt, characteristic.getUuid(), currentService.getUuid());
														}
													}
												}
												Log.d(TAG, "Before Async calcul check");
												// The power calculation loop is only started once,
												// on the first successful HR setup. stopService and
												// onDestroy clear the handler.
												if (handler == null) {
													Log.d(TAG, "inside async calcul check");
													handler = new Handler();
													powerCalcRunnable = new PowerCalcRunnable(powerSim, handler);
													handler.postDelayed(powerCalcRunnable, 1000);
												}
												SmartBandManager.lastDonneeTimestamp = System.currentTimeMillis();
												charfound = 1;
											}
										}
									}
								}
							}
						}

						// When no HR measurement was found, the user is told and the failure is
						// counted. From the second failure on, while this handle still points at
						// the configured address, a preference records an incompatible sensor. The
						// link is then disconnected. A success resets the count.
						if (charfound == 0) {
							Log.d(TAG, "characteristic non trouve");
							Toast.makeText(SmartBandManager.context, "Your HR sensor seems not to be compatible.", Toast.LENGTH_LONG).show();
							SmartBandManager.nbConnexionFail++;
							if (mBluetoothGatt != null && SmartBandManager.nbConnexionFail >= 2
									&& mBluetoothGatt.getDevice().getAddress().toLowerCase().equals(SmartBandManager.macAdress.toLowerCase())) {
								UnityPreferences.setContext(SmartBandManager.context);
								UnityPreferences.setPreferenceInt("nonCompatibleHRSensorDetected", 1);
							}
							disconnect();
						} else {
							Log.d(TAG, "characteristic trouve");
							SmartBandManager.resetConnexionFail();
						}

						discovering = false;
					}
				}
			}
		};


		/**
		 * Only the connected, disconnected, unavailable and services-discovered actions change
		 * anything in mGattUpdateReceiver.
		 */
		private static IntentFilter makeGattUpdateIntentFilter() {
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ACTION_GATT_CONNECTED);
			intentFilter.addAction(ACTION_GATT_DISCONNECTED);
			intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
			intentFilter.addAction(ACTION_DATA_AVAILABLE);
			intentFilter.addAction(ACTION_BLUETOOTH_UNAVAILABLE);
			intentFilter.addAction("ACTION_STOP_STEPS_SERVICE");
			return intentFilter;
		}


		/**
		 * Starts the power-calculation loop without an HR link; onStartCommand uses it for type 0.
		 * The handler null check is the same guard as in the receiver and keeps a second loop from
		 * starting. new Handler() binds to the calling thread's looper, so it must be called on a
		 * thread that has one.
		 */
		public static void initialize_HR_service(){

			if (handler == null) {

				Log.d("HR2VP service", "inside async calcul check");

				handler = new Handler();
				powerCalcRunnable = new PowerCalcRunnable(powerSim, handler);
				handler.postDelayed(powerCalcRunnable, 1000);
			}
			SmartBandManager.lastDonneeTimestamp = System.currentTimeMillis();

		}

		/**
		 * Sends an implicit broadcast with no extras. mGattUpdateReceiver picks up the HR actions.
		 */
		private void broadcastUpdate(final String action) {
			final Intent intent = new Intent();
			intent.setAction(action);
			sendBroadcast(intent);
		}

		/**
		 * The reading is applied here directly, and the Intent built above is not sent. Types 0
		 * and 1 update HR and then start the next pending link. Type 6 only refreshes the data
		 * timestamp.
		 */
		private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
			final Intent intent = new Intent(this, SmartBandManager.class);
			intent.setAction(action);

			if (action.equals(ACTION_DATA_AVAILABLE)) {
				switch (SmartBandManager.type) {
					case 0://Fake HR
					case 1:
						if(SmartBandManager.printDebug == true) {
							Log.d("HR2VP service", "Reception donnee HR");
							Log.d("HR2VP service", "UUID_Char :" + UUID_CHAR_REALTIME_STEPS);
							Log.d("HR2VP service", characteristic.getUuid().toString().toLowerCase());
							Log.d("HR2VP service", Boolean.toString(UUID_CHAR_REALTIME_STEPS.equals(characteristic.getUuid().toString().toLowerCase())));
						}
						if (UUID_CHAR_REALTIME_STEPS.equals(characteristic.getUuid().toString().toLowerCase())) {
							int hr = 0;
							// Flag bit 0 selects a 16-bit HR value at offset 1; otherwise the
							// value is 8-bit. Example: bytes 00 48 give 72 bpm, and so do 01 48
							// 00.
							if (((characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)) & 0x1) == 1) {
								hr = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1);
							} else {
								hr = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
							}
							// A zero reading leaves hr unchanged, and oldHr keeps the value from
							// before the latest update.
							if(hr > 0 && powerSim != null){
								powerSim.oldHr = powerSim.hr;
							powerSim.hr = hr;
						}

							try {
								if (ANTHr.anthrservice != null) {
									// ANTHr.anthrservice keeps a running beat count. The first
									// reading only sets the start and last-beat times.
									if (ANTHr.anthrservice.lastBeatTimestamp == 0) {
										ANTHr.anthrservice.firstBeatTimestamp = System.currentTimeMillis();
										ANTHr.anthrservice.lastBeatTimestamp = System.currentTimeMillis();
										ANTHr.anthrservice.totalHRCount = 1;
									} else {

										// Example: hr 120 and 3000 ms since lastBeatTimestamp give
										// 3000*120/120000 = 3 beats added to totalHRCount.
										long interval = (System.currentTimeMillis() - ANTHr.anthrservice.lastBeatTimestamp);
										long beat = (interval * hr) / 120000;

										ANTHr.anthrservice.totalHRCount += (int) beat;

										// lastBeatTimestamp is moved forward by whole beats only,
										// keeping the remainder for the next reading. With the
										// example above it moves by 3*60000/120 = 1500 ms. A
										// reading of 0 gives no beats, and it does not move.
										ANTHr.anthrservice.lastBeatTimestamp += (hr == 0) ? 0 : beat * 60000 / hr;

										// The elapsed milliseconds are converted to 1/1024 s
										// units, so 1500 ms becomes 1536.
										ANTHr.anthrservice.heartBeatEventTime = (int) ((ANTHr.anthrservice.lastBeatTimestamp - ANTHr.anthrservice.firstBeatTimestamp) * 1024 / 1000);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}


							if(SmartBandManager.printDebug == true) {
								Log.d("HR2VP service", "Valeur : " + Integer.toString(hr));
							}

							if(powerSim != null) {
								powerSim.lastDonneeTimestamp = System.currentTimeMillis();
							}
						}
						// Once HR data flows, the power link opens, or else the cadence link, at
						// most one per reading. The state checks keep a link that is connecting or
						// connected from being opened again.
						if((SmartBandManager.type == 1 || type == 0) && powerType == 6 && mConnectionStatePower == STATE_DISCONNECTED){
							Log.d(TAG, "Connecting to power ");
							Log.d(TAG, mDevicePowerAddress);
							connectPower(mDevicePowerAddress);
						}
						else if((SmartBandManager.type == 1 || type == 0) && cadenceType == 3 && mConnectionStateCadence == STATE_DISCONNECTED){
							Log.d(TAG, "Connecting to cadence ");
							Log.d(TAG, mDeviceCadenceAddress);
							connectCadence(mDeviceCadenceAddress);
						}
						break;
					case 6:
						if(SmartBandManager.printDebug == true) {
							Log.d("HR2VP service", "Reception donnee Power");
							Log.d("HR2VP service", "UUID_Char :" + UUID_CHAR_REALTIME_STEPS);
							Log.d("HR2VP service", characteristic.getUuid().toString().toLowerCase());
							Log.d("HR2VP service", Boolean.toString(UUID_CHAR_REALTIME_STEPS.equals(characteristic.getUuid().toString().toLowerCase())));
						}
						if(UUID_CHAR_REALTIME_STEPS.equals(characteristic.getUuid().toString().toLowerCase())) {
							final int power = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 2);
							if (SmartBandManager.printDebug == true) {
								Log.d("HR2VP service", "Valeur : " + Integer.toString(power));
							}
							if (powerSim != null) {
								powerSim.lastDonneeTimestamp = System.currentTimeMillis();
							}
						}
						break;
				}
			}
		}

		public void adjustScale(final float scale){
			powerSim.adjustScale(scale);
		}

		public void forceStopService(){
			Log.d("HR2VP plugin ", "Force stop service");
			stopSelf();
		}

		/**
		 * Exports the recorded session once, guarded by fileSaved, for types 0 and 1, passing ks
		 * to the export. The finally block always stops the calculation loop by clearing the
		 * handler. Any exception while setting up the export is only logged.
		 */
		public void stopService(final float ks){
			Log.d("HR2VP plugin ", "Dans stop service");
			Log.d("HR2VP plugin ", "strava : " + stravaAuto);
			try {
				if (!fileSaved && (powerSim.type == 1 || powerSim.type == 0)) {
					fileSaved = true;
					new SqliteExport(stravaAuto, stravaToken, powerSim.gps, powerSim.type, ks, powerSim.powerAlreadyPos, powerSim.hrmin, powerSim.hrmax, powerSim.ftp, powerSim.timeInZone1,
							powerSim.timeInZone2, powerSim.timeInZone3, powerSim.timeInZone4, powerSim.timeInZone5, powerSim.timeInZone6, powerSim.timeInZone7).execute(powerSim.listeEnregistrement);
				}
			}
			catch (Exception e){
				Log.d("HR2VP plugin ", "Error in try catch stop service");
			}
			finally {
				if(handler != null) {
					handler.removeCallbacksAndMessages(null);
					handler = null;
				}
			}
		}

		/**
		 * The service is started, not bound, so binding returns no interface.
		 */
		@Override
		public IBinder onBind(Intent arg0) {
			return null;

		}

		/**
		 * Resets the links, the scan and the queue. The cadence timestamps go to -1, so the first
		 * readings only set baselines. The queue lists are created here, so static helpers such as
		 * creeOperation cannot run before a service instance exists.
		 */
		@Override
		public void onCreate() {
			Log.d("HR2VP service", "On create Service called");
			SmartBandManager.powerConnected = 0;
			ANTHrReceiver.powerConnected = 0;
			ANTHrReceiver.cadenceConnected = 0;
			SmartBandManager.cadenceConnected = 0;
			scanningBLE = false;
			if (mBluetoothGatt != null) {
				mBluetoothGatt.close();
			}
			mBluetoothGatt = null;

			if (mBluetoothGattCadence != null) {
				mBluetoothGattCadence.close();
			}
			if (mBluetoothGattPower != null) {
				mBluetoothGattPower.close();
			}
			scanner = null;
			handler = null;
			mConnectionState = STATE_DISCONNECTED;
			mConnectionStateCadence = STATE_DISCONNECTED;
			mBluetoothGattCadence = null;
			mBluetoothGattPower = null;
			mConnectionStatePower = STATE_DISCONNECTED;
			cadenceTimestamp = -1;
			pcadenceTimestamp = -1;
			instanceStepsService = this;
			bluetoothManager =
					(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();
			listeAFaireTypes = new ArrayList<>();
			listeAFaireConnDevices = new ArrayList<>();
			listeAFaireDevices = new ArrayList<>();
			listeAFaireServiceUUID = new ArrayList<>();
			listeAFaireUUID = new ArrayList<>();
			isBusy = false;
			// Checks if Bluetooth is supported on the device.
			if (mBluetoothAdapter == null) {
				Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
				stopSelf();
			}
		}

		/**
		 * wantToDisconnect is set first, so disconnect callbacks close handles instead of
		 * reconnecting. When broadcasting was on, the adapter's saved name is restored and the
		 * server and advertiser are shut down.
		 */
		@Override
		public void onDestroy() {
			SmartBandManager.wantToDisconnect = true;

			if(broadcast == 1 || broadcastPower == 1) {

				if (mBluetoothAdapter != null) {
					if (SmartBandManager.context != null) {
						UnityPreferences.setContext(SmartBandManager.context);
					} else {
						UnityPreferences.setContext(getApplicationContext());
					}
					// The name is restored only when onStartCommand saved one.
					if (SmartBandManager.context != null && !(UnityPreferences.getPreferenceString("HR2VPDeviceName")).equals("")) {
						mBluetoothAdapter.setName(UnityPreferences.getPreferenceString("HR2VPDeviceName"));
					}
				}
				if (btGattServer != null) {
					btGattServer.close();
					btGattServer = null;
					// Advertising is stopped only while the adapter is enabled. Otherwise the
					// advertiser reference is kept.
					if (bluetoothLeAdvertiser != null) {
						if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
							bluetoothLeAdvertiser.stopAdvertising(callback);
							bluetoothLeAdvertiser = null;
						}
					}
				}
			}

			try {
				if (receiverRegistered) {
					unregisterReceiver(mGattUpdateReceiver);
					receiverRegistered = false;
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			if(handler != null) {
				handler.removeCallbacksAndMessages(null);
				handler = null;
				Log.d("HR2VP service", "Async Calcul stopwork true");
			}
			else{
				Log.d("HR2VP service", "AsyncMaj Calcul Null");
			}

			// A link that is idle or still connecting is disconnected and closed at once. A
			// connected link gets disconnect(), and its disconnect callback then runs close()
			// because wantToDisconnect is set.
			if (type == 1) {
				if (mConnectionState == BluetoothProfile.STATE_DISCONNECTED || mConnectionState == BluetoothProfile.STATE_CONNECTING) {
					if (mBluetoothGatt != null) {
						mBluetoothGatt.disconnect();
						close();
					}
				} else if (mConnectionState == BluetoothProfile.STATE_CONNECTED) {
					disconnect();
				}
			}

			if (powerType == 6 ) {
				if (mConnectionStatePower == BluetoothProfile.STATE_DISCONNECTED || mConnectionStatePower == BluetoothProfile.STATE_CONNECTING) {
					if (mBluetoothGattPower != null) {
						mBluetoothGattPower.disconnect();
						mBluetoothGattPower.close();
						mBluetoothGattPower = null;
					}
				} else if (mConnectionStatePower == BluetoothProfile.STATE_CONNECTED) {
					disconnect();
				}
			}

			if (cadenceType == 3 ) {
				if (mConnectionStateCadence == BluetoothProfile.STATE_DISCONNECTED || mConnectionStateCadence == BluetoothProfile.STATE_CONNECTING) {
					if (mBluetoothGattCadence != null) {
						mBluetoothGattCadence.disconnect();
						mBluetoothGattCadence.close();
						mBluetoothGattCadence = null;
					}
				} else if (mConnectionStateCadence == BluetoothProfile.STATE_CONNECTED) {
					disconnect();
				}
			}

			if (scanner != null && scanningBLE){
				Log.d("HR2VP plugin ", "Stopping scan on on destroy...");
				scanningBLE = false;
				scanner.stopScan(scanCallback);
			}

			// When forceQuit is true, the stop came from the notification action. The foreground
			// state is then not touched here.
			if(!forceQuit) {
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						stopForeground(true);
					}
				} catch (Exception e) {
					Log.d("HR2VP plugin ", "Exception on stop foreground notif");
				}
				stopSelf();
			}

			// The static references are cleared so that static helpers stop reaching this
			// instance. shouldStop lets a running PowerCalcRunnable end.
			instanceStepsService = null;
			SmartBandManager.mservice = null;
			powerSim = null;
			if(powerCalcRunnable != null)powerCalcRunnable.shouldStop = true;
			super.onDestroy();
		}


		/**
		 * Publishes powerSim.power on the server's power measurement characteristic as signed
		 * 16-bit at offset 2. With a BLE cadence sensor it also writes flag 32 (bit 5, crank data
		 * present), cadenceRevolutions at 4 and cadenceTimestamp at 6, matching the layout decoded
		 * above. Client 0 is notified at once, and each other client is queued as NOTIFY_CLIENT
		 * with its index.
		 */
		public static void envoiDonneesPower(){

			if (btGattServer != null) {
				if (btGattServer.getService(UUID.fromString(SmartBandManager.BTLE_POWER_SERVICE)) != null) {
					final BluetoothGattCharacteristic mCharacteristic = btGattServer.getService(UUID.fromString(SmartBandManager.BTLE_POWER_SERVICE)).getCharacteristic(UUID.fromString(SmartBandManager.BTLE_POWER_CHARACTERISTIC));

					if (mCharacteristic != null) {

						mCharacteristic.setValue((int) (powerSim.power), BluetoothGattCharacteristic.FORMAT_SINT16, 2);
						if(SmartBandManager.cadenceType == 3){
							mCharacteristic.setValue( 32, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
							mCharacteristic.setValue( cadenceRevolutions, BluetoothGattCharacteristic.FORMAT_UINT16, 4);
							mCharacteristic.setValue( cadenceTimestamp, BluetoothGattCharacteristic.FORMAT_UINT16, 6);
						}
						Log.d("HR2VP plugin ", "Power send char ok");
						Log.d("HR2VP plugin ", "Connected size : " + devicesConnected.size() + " is busy: " + isBusy);
						if (devicesConnected.size() > 0) {
							BluetoothDevice btd = devicesConnected.get(0);
							if (btd != null) {
								Log.d("HR2VP plugin ", "Btd not null");
								if (mCharacteristic != null) {
									isBusy = true;
									Log.d("HR2VP service", "Notify power " + System.currentTimeMillis());
									btGattServer.notifyCharacteristicChanged(btd, mCharacteristic, false);
									//Operation for additional devices
									if (devicesConnected.size() > 1) {
										for (int i = 1; i < devicesConnected.size(); i++) {
											Log.d("HR2VP service", "Want to notify power");
											// The client-handle slot only holds the HR client to
											// keep the lists aligned; notify operations use the
											// client index instead.
											creeOperation(SmartBandManager.NOTIFY_CLIENT, instanceStepsService.mBluetoothGatt, UUID.fromString(SmartBandManager.BTLE_POWER_CHARACTERISTIC), UUID.fromString(SmartBandManager.BTLE_POWER_SERVICE), i);
										}
									}
								}

							}
						}
					}
					else {
						Log.d("HR2VP plugin ", "Power characteristic null");
					}
				}
				else {
					Log.d("HR2VP plugin ", "Power Service null");
				}
			} else {
				Log.d("HR2VP plugin ", "Server null");
				Toast.makeText(instanceStepsService, "Unable to create or get access to BT server", Toast.LENGTH_SHORT).show();
			}

		}

		public static void envoiDonneesHr() {
			if (btGattServer != null) {
				if (btGattServer.getService(UUID.fromString(SmartBandManager.BTLE_HR_SERVICE)) != null) {
					final BluetoothGattCharacteristic mCharacteristic = btGattServer.getService(UUID.fromString(SmartBandManager.BTLE_HR_SERVICE)).getCharacteristic(UUID.fromString(SmartBandManager.BTLE_HR_CHARACTERISTIC));
					if (mCharacteristic != null) {
						Log.d("HR2VP plugin ", "Hr send char ok");
						Log.d("HR2VP plugin ", "Connected HR size : " + devicesConnectedHR.size() + " is busy: " + isBusy);
						// The HR value is written at offset 1 as 8-bit, and byte 0 is left as it
						// was.
						mCharacteristic.setValue(powerSim.hr, BluetoothGattCharacteristic.FORMAT_UINT8, 1);
						if (devicesConnectedHR.size() > 0) {
							BluetoothDevice btd = devicesConnectedHR.get(0);
							if(mCharacteristic != null) {
								Log.d("HR2VP service", "Notify hr");
								isBusy = true;
								btGattServer.notifyCharacteristicChanged(btd, mCharacteristic, false);
								if (devicesConnectedHR.size() > 1) {
									for (int i = 1; i < devicesConnectedHR.size(); i++) {
										creeOperation(SmartBandManager.NOTIFY_HR_CLIENT, instanceStepsService.mBluetoothGatt, UUID.fromString(SmartBandManager.BTLE_HR_CHARACTERISTIC), UUID.fromString(SmartBandManager.BTLE_HR_SERVICE), i);
									}
								}
							}
						}
					}
					else {
						Log.d("HR2VP plugin ", "HR characteristic null");
					}
				}
				else {
					Log.d("HR2VP plugin ", "HR Service null");
				}
			} else {
				Log.d("HR2VP plugin ", "Server null");
				Toast.makeText(instanceStepsService, "Unable to create or get access to BT server", Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * When the RSC service is present, it publishes speed times 256 as 16-bit at offset 1, so
		 * 3.5 is sent as 896, and byte 3 as 0. Without an RSC service it falls back to the cadence
		 * service, writing cadenceRevolutions and cadenceTimestamp at offsets 1 and 3.
		 */
		public static void envoiDonneesRun(){

			if (btGattServer != null) {
				if (btGattServer.getService(UUID.fromString(SmartBandManager.BT_RSC_SERVICE_UUID)) != null) {
					final BluetoothGattCharacteristic mCharacteristic = btGattServer.getService(UUID.fromString(SmartBandManager.BT_RSC_SERVICE_UUID)).getCharacteristic(UUID.fromString(SmartBandManager.BT_RSC_MEASUREMENT_CHAR_UUID));
					if (mCharacteristic != null) {
						Log.d("HR2VP plugin ", "Run speed send char ok");
						Log.d("HR2VP plugin ", "Connected run size : " + devicesConnectedSp.size() + " is busy: " + isBusy);
						mCharacteristic.setValue((int) (powerSim.speed * 256), BluetoothGattCharacteristic.FORMAT_UINT16, 1);
						mCharacteristic.setValue(0,BluetoothGattCharacteristic.FORMAT_UINT8, 3);
						if (devicesConnectedSp.size() > 0) {
							BluetoothDevice btd = devicesConnectedSp.get(0);
							if (btd != null) {
								if (mCharacteristic != null) {
									isBusy = true;
									Log.d("HR2VP service", "Notify power");
									btGattServer.notifyCharacteristicChanged(btd, mCharacteristic, false);
									//Operation for additional devices
									if (devicesConnectedSp.size() > 1) {
										for (int i = 1; i < devicesConnectedSp.size(); i++) {
											Log.d("HR2VP service", "Want to notify power");
											creeOperation(SmartBandManager.NOTIFY_SPEED_CLIENT, instanceStepsService.mBluetoothGatt, UUID.fromString(SmartBandManager.BT_RSC_MEASUREMENT_CHAR_UUID), UUID.fromString(SmartBandManager.BT_RSC_SERVICE_UUID), i);
										}
									}
								}

							}
						}
					}
					else{
						Log.d("HR2VP plugin ", "RSC characteristic null");
					}
				}
				else{
					Log.d("HR2VP plugin ", "RSC Service null");
					if (btGattServer.getService(UUID.fromString(SmartBandManager.BTLE_CADENCE_SERVICE)) != null) {
					Log.d("HR2VP plugin ", "Updating cadence service");
						final BluetoothGattCharacteristic mCharacteristic = btGattServer.getService(UUID.fromString(SmartBandManager.BTLE_CADENCE_SERVICE)).getCharacteristic(UUID.fromString(SmartBandManager.BTLE_CADENCE_CHARACTERISTIC));
						if (mCharacteristic != null) {
							Log.d("HR2VP plugin ", "Cadence send char ok");
							Log.d("HR2VP plugin ", "Connected cadence size : " + devicesConnectedSp.size() + " is busy: " + isBusy);
							mCharacteristic.setValue(cadenceRevolutions, BluetoothGattCharacteristic.FORMAT_UINT16, 1);
							mCharacteristic.setValue(cadenceTimestamp, BluetoothGattCharacteristic.FORMAT_UINT16, 3);

							if (devicesConnectedCad.size() > 0) {
								BluetoothDevice btd = devicesConnectedCad.get(0);
								if (btd != null) {
									if (mCharacteristic != null) {
										isBusy = true;
										Log.d("HR2VP service", "Notify cadence");
										btGattServer.notifyCharacteristicChanged(btd, mCharacteristic, false);
										//Operation for additional devices
										if (devicesConnectedCad.size() > 1) {
											for (int i = 1; i < devicesConnectedCad.size(); i++) {
												Log.d("HR2VP service", "Want to notify cadence");
												creeOperation(SmartBandManager.NOTIFY_CADENCE_CLIENT, instanceStepsService.mBluetoothGatt, UUID.fromString(SmartBandManager.BTLE_CADENCE_CHARACTERISTIC), UUID.fromString(SmartBandManager.BTLE_CADENCE_SERVICE), i);
											}
										}
									}
								}
							}
						}
					}
				}
			} else {
				Log.d("HR2VP plugin ", "Server null");
				Toast.makeText(instanceStepsService, "Unable to create or get access to BT server", Toast.LENGTH_SHORT).show();
			}
		}


		/**
		 * Either handles the stop action sent from the notification, or reads the launch extras
		 * and sets up a session. Returns START_STICKY for a real intent and START_NOT_STICKY for a
		 * restart with a null intent. The two early returns in the broadcast set-up also return
		 * START_NOT_STICKY, which skips the notification and the connections.
		 */
		@Override
		public int onStartCommand(final Intent intent, int flags, int startId) {
			super.onStartCommand(intent, flags, startId);
			cadenceLastChangeTimestamp = 0;
			powerLastChangeTimestamp = 0;
			SmartBandManager.mservice = this;
			instanceStepsService = this;
			SmartBandManager.wantToDisconnect = false;
			SmartBandManager.mServiceDiscovered = false;
			mConnectionStateCadence = STATE_DISCONNECTED;
			// The stop path sets forceQuit, so onDestroy leaves the foreground state alone after
			// it has been dropped here.
			if (intent != null && "ACTION_STOP_STEPS_SERVICE".equals(intent.getAction())) {

				Toast.makeText(this, "HR2VP BLE service stopped", Toast.LENGTH_SHORT).show();
				forceQuit = true;
				try {
					stopForeground(true);
				} catch (Exception e) {
				Log.d("HR2VP plugin ", "Exception on stop foreground notif");
				}
				stopSelf();
			}
			else {
				fileSaved = false;
				SmartBandManager.resetConnexionFail();
				type = 1;

				int mode_;
				int gps;
				int type_;
				int purchased;
				float kA;
				// Missing extras fall back to the defaults given. With a null intent, as on a
				// restart, the same defaults are set directly and type stays 1.
				if (intent != null) {
					Log.d("HR2VP plugin ", "intent with ftp not null");
					broadcast = intent.getIntExtra("EXTRA_BROADCAST_ON", 0);
					broadcastPower = intent.getIntExtra("EXTRA_BROADCAST_POWER_ON", 0);
					broadcastANT = intent.getIntExtra("EXTRA_ANTBROADCAST_ON", 0);
					ftp = intent.getFloatExtra("EXTRA_FTP", 200.0f);
					hrmin = intent.getFloatExtra("EXTRA_HRMIN", 60.0f);
					hrmax = intent.getFloatExtra("EXTRA_HRMAX", 180.0f);
					poids = intent.getFloatExtra("EXTRA_POIDS", 70.0f);
					stravaAuto = intent.getIntExtra("EXTRA_STRAVA_AUTO", 0);
					stravaToken = intent.getStringExtra("EXTRA_STRAVA_TOKEN");
					mode_ = intent.getIntExtra("EXTRA_MODE", 1);
					mode = mode_;
					gps = intent.getIntExtra("EXTRA_GPS", 1);
					type_ = intent.getIntExtra("EXTRA_TYPE", 1);
					purchased = intent.getIntExtra("EXTRA_PURCHASED", 0);
					kA = intent.getFloatExtra("EXTRA_KA", 1.0f);
					powerCadenceModulation = intent.getIntExtra("EXTRA_POWERMODULATION", 0);
					type = intent.getIntExtra("EXTRA_TYPE", 1);
					Log.d("HR2VP plugin ", "token strava received : " + (stravaToken != null));
				} else {
					broadcast = 0;
					broadcastANT = 0;
					ftp = 200.0f;
					hrmin = 60.0f;
					hrmax = 180.0f;
					poids = 70.0f;
					purchased = 0;
					mode_ = 1;
					type_ = 1;
					gps = 1;
					kA = 1.0f;
				}
				Log.d("HR2VP plugin ", "ftp start : " + String.valueOf(ftp));
				// Types 0 and 1 build a new PowerSimul. Any other type reuses ANTHr.powerSim.
				if (type_ == 1 || type_ == 0) {
					Log.d("HR2VP plugin ", "New Powersim");
					powerSim = new PowerSimul(ftp, hrmin, hrmax, poids, mode_, gps, type_, purchased, kA);
					powerSim.setPowerCadenceModulation(powerCadenceModulation);
				} else {
					powerSim = ANTHr.powerSim;
				}
				// Type 0 has no HR device, so it is marked connected and its address is blanked.
				if (type_ == 0) {
					SmartBandManager.connected = 1;
					SmartBandManager.macAdress = "";
				}

				// Broadcast set-up: client lists, adapter rename, advertisement and GATT server.
				// The phone's own name is saved once so that onDestroy can restore it.
				if (broadcast == 1 || broadcastPower == 1) { //Broadcast on
					devicesConnected = new ArrayList<>();
					devicesConnectedHR = new ArrayList<>();
					devicesConnectedSp = new ArrayList<>();
					devicesConnectedCad = new ArrayList<>();
					nomTelephone = mBluetoothAdapter.getName();

					UnityPreferences.setContext(SmartBandManager.context);
					// The comparison with "HR2VP" keeps the name set by an earlier rename from
					// being saved as the original.
					if (UnityPreferences.getPreferenceString("HR2VPDeviceName").equals("") && !nomTelephone.equals("HR2VP")) {
						UnityPreferences.setPreferenceString("HR2VPDeviceName", nomTelephone);
					}
					//Rename the phone's BLE adapter to HR2VP unless disabled in preferences
					if (UnityPreferences.getPreferenceInt("rename_device_ble_unity") == 0) {
						Log.d("HR2VP", "Set device name HR2VP disabled");
					} else {
						mBluetoothAdapter.setName("HR2VP");
					}

					settings = new AdvertiseSettings.Builder()
							.setConnectable(true)
							.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED).build();

					ParcelUuid pUuidPower = new ParcelUuid(UUID.fromString(SmartBandManager.BTLE_POWER_SERVICE));
					ParcelUuid pUuidHR = new ParcelUuid(UUID.fromString(SmartBandManager.BTLE_HR_SERVICE));
					ParcelUuid pUuidRSC = new ParcelUuid(UUID.fromString(SmartBandManager.BT_RSC_SERVICE_UUID));
					ParcelUuid pUuidCad = new ParcelUuid(UUID.fromString(SmartBandManager.BTLE_CADENCE_SERVICE));
					ParcelUuid pUuidBatt = new ParcelUuid(UUID.fromString(SmartBandManager.BTLE_BATTERY_SERVICE));
					// The advertised services depend on mode and sensors. Run mode lists RSC and
					// HR. Cycling lists HR, plus cadence when a BLE cadence sensor is used. Power
					// is added when broadcastPower is 1. The device name goes in the scan response
					// instead.
					if (mode_ == SmartBandManager.MODE_RUN) {
						if (broadcastPower == 1) {
							advertiseData = new AdvertiseData.Builder()
									.addServiceUuid(pUuidRSC)
									.addServiceUuid(pUuidPower)
									.addServiceUuid(pUuidHR)
									.setIncludeTxPowerLevel(true).build();
						} else {
							advertiseData = new AdvertiseData.Builder()
									.addServiceUuid(pUuidRSC)
									.addServiceUuid(pUuidHR)
									.setIncludeTxPowerLevel(true).build();
						}
					} else {
						if (SmartBandManager.cadenceType == 3) {
							if (broadcastPower == 1) {
								advertiseData = new AdvertiseData.Builder()
										.setIncludeDeviceName(false)
										.addServiceUuid(pUuidPower)
										.addServiceUuid(pUuidHR)
										.addServiceUuid(pUuidCad)
										.setIncludeTxPowerLevel(true).build();
							} else {
								advertiseData = new AdvertiseData.Builder()
										.setIncludeDeviceName(false)
										.addServiceUuid(pUuidHR)
										.addServiceUuid(pUuidCad)
										.setIncludeTxPowerLevel(true).build();
							}
						} else {
							if (broadcastPower == 1) {
								advertiseData = new AdvertiseData.Builder()
										.setIncludeDeviceName(false)
										.addServiceUuid(pUuidPower)
										.addServiceUuid(pUuidHR)
										.setIncludeTxPowerLevel(true).build();
							} else {
								advertiseData = new AdvertiseData.Builder()
										.setIncludeDeviceName(false)
										.addServiceUuid(pUuidHR)
										.setIncludeTxPowerLevel(true).build();
							}
						}
					}

					if (mode_ == SmartBandManager.MODE_RUN) {
						scanResponseData = new AdvertiseData.Builder()
								.setIncludeDeviceName(true)
								.build();

					} else {
						scanResponseData = new AdvertiseData.Builder()
								.setIncludeDeviceName(true)
								.build();
					}
					// Success and failure of advertising both start the sensor connection, so the
					// link opens even without an advertisement. Type 1 connects HR; types 14 and 0
					// connect power, or else cadence.
					callback = new AdvertiseCallback() {
						@Override
						public void onStartSuccess(AdvertiseSettings settingsInEffect) {
							Log.d("HR2VP service", "BLE advertisement added successfully");
							if (type == 1) {
								boolean result = connect(mDeviceAddress);
								Log.d(TAG, "Connecting to : " + mDeviceAddress);
								Log.d(TAG, "Connect request result=" + result);
							} else if ((type == 14 || type == 0) && powerType == 6 && mConnectionStatePower == STATE_DISCONNECTED) {
								connectPower(mDevicePowerAddress);
								Log.d(TAG, "Connecting to power : " + mDevicePowerAddress);
							} else if ((type == 14 || type == 0) && cadenceType == 3 && mConnectionStateCadence == STATE_DISCONNECTED) {
								connectCadence(mDeviceCadenceAddress);
								Log.d(TAG, "Connecting to cadence : " + mDeviceCadenceAddress);
							}

						}

						@Override
						public void onStartFailure(int errorCode) {
							Log.e(TAG, "Failed to add BLE advertisement, reason: " + errorCode);
							if (type == 1) {
								boolean result = connect(mDeviceAddress);
								Log.d(TAG, "Connecting to : " + mDeviceAddress);
								Log.d(TAG, "Connect request result=" + result);
							} else if ((type == 14 || type == 0) && powerType == 6 && mConnectionStatePower == STATE_DISCONNECTED) {
								connectPower(mDevicePowerAddress);
								Log.d(TAG, "Connecting to power : " + mDevicePowerAddress);
							} else if ((type == 14 || type == 0) && cadenceType == 3 && mConnectionStateCadence == STATE_DISCONNECTED) {
								connectCadence(mDeviceCadenceAddress);
								Log.d(TAG, "Connecting to cadence : " + mDeviceCadenceAddress);
							}
						}
					};



					// Both checks return before the notification is posted and before the
					// connection code at the end of the method runs.
					bluetoothLeAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
					if (bluetoothLeAdvertiser == null) {
						Toast.makeText(getApplicationContext(), "Unable to start Bluetooth advertiser, please check that Bluetooth is On.", Toast.LENGTH_LONG).show();
						return START_NOT_STICKY;
					}

					serverCallback = new GattServerCallback();
					btGattServer = bluetoothManager.openGattServer(this, serverCallback);

					if (btGattServer == null) {
						Toast.makeText(getApplicationContext(), "Unable to start Bluetooth server, please check that Bluetooth is On.", Toast.LENGTH_LONG).show();
						return START_NOT_STICKY;
					}


					//Cycling power service
					if(broadcastPower == 1) {
						// The power service has a notify-only measurement characteristic of 8 zero
						// bytes with a configuration descriptor, an all-zero feature
						// characteristic and a sensor location characteristic. Its layout matches
						// what envoiDonneesPower writes: flags at 0, watts at 2, crank data at 4
						// and 6.
						BluetoothGattService mPowerService = new BluetoothGattService(UUID.fromString(SmartBandManager.BTLE_POWER_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);

						BluetoothGattCharacteristic mPowerMeasurementChar = new BluetoothGattCharacteristic(UUID.fromString(SmartBandManager.BTLE_POWER_CHARACTERISTIC), BluetoothGattCharacteristic.PROPERTY_NOTIFY  , BluetoothGattCharacteristic.PERMISSION_READ  );
						byte[] initialValue = new byte[]{(byte) Integer.parseInt("00", 2), (byte) Integer.parseInt("00", 2), 0, 0, 0, 0, 0, 0};
						mPowerMeasurementChar.setValue(initialValue);
						BluetoothGattDescriptor clientCharacteristicConfig = new
								BluetoothGattDescriptor(
								UUID.fromString(SmartBandManager.BTLE_CHARACTERISTIC_CONFIG),
								BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
						byte[] initialConfig = new byte[]{0x01, 0x00};
						clientCharacteristicConfig.setValue(initialConfig);
						mPowerMeasurementChar.addDescriptor(clientCharacteristicConfig);
						mPowerService.addCharacteristic(mPowerMeasurementChar);


						BluetoothGattCharacteristic mCharacteristicFeature = new BluetoothGattCharacteristic(UUID.fromString(SmartBandManager.BTLE_POWER_FEATURE), BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
						mCharacteristicFeature.setValue(new byte[]{0x00, 0x00, 0x00, 0x0}); //Cycling power feature
						mPowerService.addCharacteristic(mCharacteristicFeature);

						BluetoothGattCharacteristic mCharacteristicSensLoc = new BluetoothGattCharacteristic(UUID.fromString(SmartBandManager.BTLE_SENSOR_LOCATION), BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
						mCharacteristicSensLoc.setValue(new byte[]{14}); //Sensor location
						mPowerService.addCharacteristic(mCharacteristicSensLoc);
						btGattServer.addService(mPowerService);
					}
					else {
						// Without power broadcasting, a battery service is added through the
						// server callback instead.
						serverCallback.addBatteryService();
					}
				}
				// From Android 8 on, a notification channel is required and the service runs in
				// the foreground. The notification's tap intent is the stop action, so tapping it
				// delivers ACTION_STOP_STEPS_SERVICE back to onStartCommand.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
					NotificationChannel chan = new NotificationChannel("ble_hr2vp_channel", "HR2VP BLE", NotificationManager.IMPORTANCE_LOW);
					chan.setDescription("Bluetooth Low Energy Service for HR2VP");
					chan.enableLights(true);
					chan.setLightColor(Color.RED);
					chan.enableVibration(false);
					chan.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
					notificationManager.createNotificationChannel(chan);
					Intent notificationIntent = new Intent(this, StepsService.class);
					notificationIntent.setAction("ACTION_STOP_STEPS_SERVICE");

					PendingIntent pendingIntent =
							PendingIntent.getService(this, 0,
									notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);


					// The notification is built with whichever host context is set. With neither,
					// only a toast is shown and startForeground is not called.
					if (type_ == 1 || type_ == 0) {

						if(SmartBandManager.context != null) {
							Notification notification = new Notification.Builder(SmartBandManager.context, "ble_hr2vp_channel")
									.setContentTitle("HR2VP")
									.setContentText("BLE Service for HR2VP")
									.setSmallIcon(R.drawable.logo_arcade_running_md)
									.setChannelId("ble_hr2vp_channel")
									.setContentIntent(pendingIntent)
									.build();

							startForeground(1, notification);
						}
						else if(ANTHrReceiver.context != null){
							Notification notification = new Notification.Builder(ANTHrReceiver.context, "ble_hr2vp_channel")
									.setContentTitle("HR2VP")
									.setContentText("BLE Service for HR2VP")
									.setSmallIcon(R.drawable.logo_arcade_running_md)
									.setChannelId("ble_hr2vp_channel")
									.setContentIntent(pendingIntent)
									.build();

							startForeground(1, notification);
						}
						else {
							Toast.makeText(getApplicationContext(), "Error while activating BLE broadcasting", Toast.LENGTH_LONG).show();
						}
					}
					if(type_ == 14){
						if(ANTHrReceiver.context != null) {
							Notification notification = new Notification.Builder(ANTHrReceiver.context, "ble_hr2vp_channel")
									.setContentTitle("HR2VP")
									.setContentText("BLE Service for HR2VP")
									.setSmallIcon(R.drawable.logo_arcade_running_md)
									.setChannelId("ble_hr2vp_channel")
									.setContentIntent(pendingIntent)
									.build();

							startForeground(1,notification);
						}
						else{
							Toast.makeText(getApplicationContext(), "Error while starting BLE broadcasting", Toast.LENGTH_LONG).show();
						}
					}
				}

				receiverRegistered = false;

				// Sensor addresses and kinds are copied into both the instance fields and
				// SmartBandManager, which the GATT callbacks compare against. They must be set
				// before the connect calls below.
				if(intent != null) {
					if (intent.getStringExtra("EXTRA_CADENCEMACID") != null) {
						Log.d(TAG, "Mac address cadence");
						mDeviceCadenceAddress = intent.getStringExtra("EXTRA_CADENCEMACID");
						SmartBandManager.macAdressCadence = mDeviceCadenceAddress;
						Log.d(TAG, mDeviceCadenceAddress);
						cadenceType = intent.getIntExtra("EXTRA_CADENCE_TYPE", 0);
						SmartBandManager.cadenceType = cadenceType;
					}
					if (intent.getStringExtra("EXTRA_POWERMACID") != null) {
						Log.d(TAG, "Mac address power");
						mDevicePowerAddress = intent.getStringExtra("EXTRA_POWERMACID");
						SmartBandManager.macAdressPower = mDevicePowerAddress;
						Log.d(TAG, mDevicePowerAddress);
						powerType = intent.getIntExtra("EXTRA_POWER_TYPE", 0);
						SmartBandManager.powerType = powerType;
						ANTHrReceiver.powerType = powerType;
					}
					if (intent.getStringExtra("EXTRA_SMARTBAND_MAC_ADRESS") != null) {
						mDeviceAddress = intent.getStringExtra("EXTRA_SMARTBAND_MAC_ADRESS");
					}

				}

				// Only sources with a BLE device, or type 0, need the adapter and the receiver.
				if (type == 1 || cadenceType == 3 || powerType == 6 || type == 0) {
					if (!initialize()) {
						if ((type == 1 || cadenceType == 3 || powerType == 6)) {
							Log.e(TAG, "Unable to initialize Bluetooth");
							broadcastUpdate(ACTION_BLUETOOTH_UNAVAILABLE);
							stopSelf();
						}
					}
					receiverRegistered = true;
					registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

					if (type == 14) {
						powerSim = ANTHr.powerSim;
					}

					if (type == 0) {
						initialize_HR_service();
					}
					// When broadcasting is off, the first link is connected here. When it is on,
					// the advertise callback connects it instead.
					if (broadcast != 1 && broadcastPower != 1) {
						if ((type == 14||type == 0) && powerType == 6  && mConnectionStatePower == STATE_DISCONNECTED) {
							connectPower(mDevicePowerAddress);
							Log.d(TAG, "Connecting to power : " + mDevicePowerAddress);
						} else if ((type == 14||type == 0) && cadenceType == 3 && mConnectionStateCadence == STATE_DISCONNECTED) {
							connectCadence(mDeviceCadenceAddress);
							Log.d(TAG, "Connecting to : " + mBluetoothDeviceAddressCadence);
						} else if(type != 0){
							boolean result = connect(mDeviceAddress);
							Log.d(TAG, "Connecting to : " + mDeviceAddress);
							Log.d(TAG, "Connect request result=" + result);
						}
					}
				}
			}
			if(intent != null)
				return START_STICKY;
			else
				return START_NOT_STICKY;
		}


		/**
		 * A success carries a result payload, and a failure carries an error code and a message.
		 */
		public interface ActionCallback {
			void onSuccess(Object data);

			void onFail(int errorCode, String msg);
		}

	}
