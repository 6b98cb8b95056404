/*
 * Runs the GATT server side of the plugin: it answers a client's reads, tracks which clients
 * subscribe to power, heart-rate, running and cadence notifications, and builds the services one
 * after another. Every reply goes out through StepsService.btGattServer, and every subscription
 * change lands in one of four static StepsService device lists. Services are added in a chain:
 * each onServiceAdded completion adds the next service, and once the heart-rate service is in,
 * advertising starts with the advertiser settings held in StepsService. onNotificationSent clears
 * StepsService.isBusy and then calls StepsService.traiteProchaineOperation after each notification
 * completes.
 */
package com.ixmetia.hr2vp.plugin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.UUID;

/**
 * Holds no fields of its own and relies entirely on static StepsService state, so btGattServer,
 * the four device lists and the advertiser fields must be set before the server delivers callbacks
 * here.
 */
public class GattServerCallback extends BluetoothGattServerCallback {

    /**
     * Answers reads by comparing the lower-cased UUID string of the characteristic with
     * SmartBandManager constants, so a constant matches only if it is written in lower case. Each
     * matched branch sends a fixed byte array, not the characteristic's stored value, and passes
     * the request's offset back unchanged with the whole array. A UUID that matches none of the
     * branches gets no sendResponse from this method.
     */
    @Override
    public void onCharacteristicReadRequest (BluetoothDevice device, int
            requestId, int offset, BluetoothGattCharacteristic characteristic) {

        // The battery characteristic built in addBatteryService stores an empty value, so this
        // fixed single byte is what a client actually reads.
        if(characteristic.getUuid().toString().toLowerCase().equals(SmartBandManager.BTLE_BATTERY_CHAR))
        {
            byte[] value = new byte[1];
            value[0] = 64; // niveau de batterie a 64%
            StepsService.btGattServer.sendResponse(device,requestId,BluetoothGatt.GATT_SUCCESS,offset,value);
            Log.d("HR2VP plugin ","Read battery char");
        }
        if (characteristic.getUuid().toString().toLowerCase().equals(SmartBandManager.BT_DEVICE_APPEARNCE_CHAR_UUID)) {
            byte[] value = new byte[2];
            // The cast keeps the bit pattern as written: 132 is outside the signed byte range, so
            // it is stored as -124 in Java but goes out as the same byte.
            value[0] = (byte) 132;
            value[1] = (byte) 4;

            StepsService.btGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            Log.d("HR2VP plugin ", "1");
        }
        if (characteristic.getUuid().toString().toLowerCase().equals(SmartBandManager.BTLE_POWER_FEATURE)) {
            // All four bytes are zero, so every feature bit in the reply is cleared.
            byte[] value = new byte[4];
            value[0] = 0;
            value[1] = 0;
            value[2] = 0;
            value[3] = 0;

            StepsService.btGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            Log.d("HR2VP plugin ", "1");
        }
        if(characteristic.getUuid().toString().toLowerCase().equals(SmartBandManager.BTLE_SENSOR_LOCATION))
        {
            byte[] value = new byte[1];
            value[0] = 14;
            StepsService.btGattServer.sendResponse(device,requestId,BluetoothGatt.GATT_SUCCESS,offset,value);
            Log.d("HR2VP plugin ","1");
        }
        if (characteristic.getUuid().toString().toLowerCase().equals(SmartBandManager.BT_RSC_FEATURE_CHAR_UUID)) {

            // Two zero bytes, the same value that addRunService stores on the feature
            // characteristic.
            byte[] value = new byte[2];
            value[0] = 0;
            value[1] = 0;
            StepsService.btGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            Log.d("HR2VP plugin ","1");
        }
        if (characteristic.getUuid().toString().toLowerCase().equals(SmartBandManager.BTLE_CADENCE_FEATURE)) {
            // Replies with a zero-length array, the same empty value addCadenceService stores on
            // the feature characteristic, so the client gets GATT_SUCCESS with no data.
            byte[] values = new byte[0];
            StepsService.btGattServer.sendResponse(device,requestId,BluetoothGatt.GATT_SUCCESS,offset,values);
            Log.d("HR2VP plugin ","1");
        }
    }

    /**
     * Logs every transition; only a transition to disconnected changes any state. On a successful
     * connect, the bond state is read and logged, but no bonding is started or waited for.
     */
    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        super.onConnectionStateChange(device, status, newState);
        Log.d("HR2VP plugin ","Status : " + Integer.toString(status));
        Log.d("HR2VP plugin ","New State : " + Integer.toString(newState));
        if(newState==BluetoothProfile.STATE_CONNECTED){
            Log.d("HR2VP plugin ","Device connected: "+device.getAddress()+"status: " + Integer.toString(status));
            if(status==BluetoothGatt.GATT_SUCCESS) {
                int bs = device.getBondState();
                switch (bs) {
                    case BluetoothDevice.BOND_BONDED:
                    case BluetoothDevice.BOND_NONE:
                        Log.d("HR2VP plugin ", "Bond state : " + bs);
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        Log.d("HR2VP plugin ", "waiting for bonding to complete");
                        break;
                }
            }
        }
        // Removes the departing client from each subscription list: power (devicesConnected), HR,
        // run (Sp) and cadence (Cad). Presence is tested by comparing addresses
        // case-insensitively, and the removal itself is remove(device) on that list.
        if (newState == BluetoothProfile.STATE_DISCONNECTED)
        {
            Log.d("HR2VP plugin ","Device disconnected !");
            boolean found = false;
            for(int i=0;i<StepsService.devicesConnected.size();i++) {
                if (StepsService.devicesConnected.get(i).getAddress().toLowerCase().equals(device.getAddress().toLowerCase()))
                    found = true;
            }
            if(found)
            {
                StepsService.devicesConnected.remove(device);
                Log.d("HR2VP plugin ","Device disconnected !");
            }
            // found is reset before each list, so a hit in one list does not trigger a removal
            // from the next.
            found = false;
            for(int i=0;i<StepsService.devicesConnectedHR.size();i++) {
                if (StepsService.devicesConnectedHR.get(i).getAddress().toLowerCase().equals(device.getAddress().toLowerCase()))
                    found = true;
            }
            if(found)
            {
                StepsService.devicesConnectedHR.remove(device);
            }
            found = false;
            for(int i=0;i<StepsService.devicesConnectedSp.size();i++) {
                if (StepsService.devicesConnectedSp.get(i).getAddress().toLowerCase().equals(device.getAddress().toLowerCase()))
                    found = true;
            }
            if(found)
            {
                StepsService.devicesConnectedSp.remove(device);
            }
            found = false;
            for(int i=0;i<StepsService.devicesConnectedCad.size();i++) {
                if (StepsService.devicesConnectedCad.get(i).getAddress().toLowerCase().equals(device.getAddress().toLowerCase()))
                    found = true;
            }
            if(found)
            {
                StepsService.devicesConnectedCad.remove(device);
            }
        }
        if (newState == BluetoothProfile.STATE_CONNECTING) {
            Log.d("HR2VP plugin ", "State connecting !");
        }
        if (newState == BluetoothProfile.STATE_DISCONNECTING)
        {
            Log.d("HR2VP plugin ","State disconnecting !");
        }
        Log.d("HR2VP plugin ","2");
    }

    /**
     * Called when a notification sent through the server has finished. isBusy is cleared before
     * traiteProchaineOperation is called, on failure as well as success, so a failed send is only
     * logged and does not leave the flag set here.
     */
    @Override
    public void onNotificationSent(BluetoothDevice device,int status)
    {
        super.onNotificationSent(device, status);
        Log.d("HR2VP plugin ","Notification sent ok " + System.currentTimeMillis());
        StepsService.isBusy = false;
        if(status != BluetoothGatt.GATT_SUCCESS)
        {
            Log.d("HR2VP plugin ","Error while sending notification");
        }
        StepsService.traiteProchaineOperation();
    }

    /**
     * Treats a write to any descriptor as a client configuration write and routes it by the UUID
     * of the owning characteristic: power to devicesConnected, HR to devicesConnectedHR, running
     * measurement to devicesConnectedSp, cadence to devicesConnectedCad. An empty write skips all
     * four branches but is still stored and answered below.
     */
    @Override
    public void onDescriptorWriteRequest(BluetoothDevice device,
                                         int requestId,
                                         BluetoothGattDescriptor descriptor,
                                         boolean preparedWrite,
                                         boolean responseNeeded,
                                         int offset,
                                         byte[] value)
    {
        super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);
        Log.d("HR2VP plugin ","Descriptor write request");
        // activation/deactivation des notifications POWER
        if(descriptor.getCharacteristic().getUuid().toString().toLowerCase().equals(SmartBandManager.BTLE_POWER_CHARACTERISTIC) && value.length >= 1)
        {
            // value[0] equals value[0] | 1 exactly when bit 0 is set. Example: {1,0} gives 1 == 1
            // and subscribes; {0,0} gives 0 != 1 and unsubscribes; {2,0} gives 2 != 3, so a value
            // with only bit 1 set also unsubscribes.
            if(value[0] == (value[0] | 1))
            {
                // notifs activées
                boolean found = false;
                // Duplicates are checked by case-insensitive address, so a client that enables
                // notifications twice stays in the list once.
                for(int i=0;i<StepsService.devicesConnected.size();i++) {
                    if (StepsService.devicesConnected.get(i).getAddress().toLowerCase().equals(device.getAddress().toLowerCase()))
                        found = true;
                }
                if(!found) {
                    StepsService.devicesConnected.add(device);
                    Log.d("HR2VP plugin ","Registered to notifications power");
                }
                else{
                    Log.d("HR2VP plugin ","Already registered to notifications power");
                }
            }
            else
            {
                // notifs désactivées
                StepsService.devicesConnected.remove(device);
            }
        }
        // activation/deactivation des notifications HR
        if (descriptor.getCharacteristic().getUuid().toString().toLowerCase().equals(SmartBandManager.BTLE_HR_CHARACTERISTIC) && value.length >= 1)
        {
            // Same bit-0 test and duplicate check as the power branch, applied to
            // devicesConnectedHR.
            if (value[0] == (value[0] | 1)) {
                // notifs activées
                boolean found = false;
                for (int i = 0; i < StepsService.devicesConnectedHR.size(); i++) {
                    if (StepsService.devicesConnectedHR.get(i).getAddress().toLowerCase().equals(device.getAddress().toLowerCase()))
                        found = true;
                }
                if (!found) {
                    StepsService.devicesConnectedHR.add(device);
                    Log.d("HR2VP plugin ", "Registered to notifications HR");
                }
                else
                {
                    Log.d("HR2VP plugin ", "Already registered to notifications HR");
                }
            } else {
                // notifs désactivées
                StepsService.devicesConnectedHR.remove(device);
            }
        }
        // activation/deactivation des notifications Run
        if (descriptor.getCharacteristic().getUuid().toString().toLowerCase().equals(SmartBandManager.BT_RSC_MEASUREMENT_CHAR_UUID) && value.length >= 1)
        {
            // Same bit-0 test and duplicate check, applied to devicesConnectedSp for the running
            // measurement.
            if (value[0] == (value[0] | 1)) {
                // notifs activées
                boolean found = false;
                for (int i = 0; i < StepsService.devicesConnectedSp.size(); i++) {
                    if (StepsService.devicesConnectedSp.get(i).getAddress().toLowerCase().equals(device.getAddress().toLowerCase()))
                        found = true;
                }
                if (!found) {
                    StepsService.devicesConnectedSp.add(device);
                    Log.d("HR2VP plugin ", "Registered to notifications Run");
                }
                else
                {
                    Log.d("HR2VP plugin ", "Already registered to notifications Run");
                }
            } else {
                // notifs désactivées
                StepsService.devicesConnectedSp.remove(device);
            }
        }
        // activation/deactivation des notifications Cadence
        if (descriptor.getCharacteristic().getUuid().toString().toLowerCase().equals(SmartBandManager.BTLE_CADENCE_CHARACTERISTIC) && value.length >= 1)
        {
            // Same bit-0 test and duplicate check, applied to devicesConnectedCad for the cadence
            // measurement.
            if (value[0] == (value[0] | 1)) {
                // notifs activées
                boolean found = false;
                for (int i = 0; i < StepsService.devicesConnectedCad.size(); i++) {
                    if (StepsService.devicesConnectedCad.get(i).getAddress().toLowerCase().equals(device.getAddress().toLowerCase()))
                        found = true;
                }
                if (!found) {
                    StepsService.devicesConnectedCad.add(device);
                    Log.d("HR2VP plugin ", "Registered to notifications Cadence");
                }
                else
                {
                    Log.d("HR2VP plugin ", "Already registered to notifications Cadence");
                }
            } else {
                // notifs désactivées
                StepsService.devicesConnectedCad.remove(device);
            }
        }
        // Storing the written bytes on the descriptor is what lets a later onDescriptorReadRequest
        // return what the client last wrote.
        descriptor.setValue(value);
        if (responseNeeded) {
            // Echoes the written bytes back with GATT_SUCCESS, whether or not the UUID matched one
            // of the branches above.
            StepsService.btGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        }
        else
        {
            Log.d("HR2VP plugin ", "Pas besoin de reponse descriptor");
        }
        Log.d("HR2VP plugin ","3");
    }

    /**
     * Builds the cadence service: a notify-only measurement characteristic with a configuration
     * descriptor, plus a readable feature characteristic. onServiceAdded calls this after the
     * battery service when the mode is not MODE_RUN and cadenceType is 3; its completion then
     * leads on to the run or HR service.
     */
    private void addCadenceService()
    {
        Log.d("HR2VP plugin ","Add cadence service");
        // configuration du service
        BluetoothGattService cadenceService = new BluetoothGattService(UUID.fromString(SmartBandManager.BTLE_CADENCE_SERVICE),BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic cscMeasurement = new BluetoothGattCharacteristic(UUID.fromString(SmartBandManager.BTLE_CADENCE_CHARACTERISTIC),BluetoothGattCharacteristic.PROPERTY_NOTIFY,BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattCharacteristic cscFeature = new BluetoothGattCharacteristic(UUID.fromString(SmartBandManager.BTLE_CADENCE_FEATURE), BluetoothGattCharacteristic.PROPERTY_READ,BluetoothGattCharacteristic.PERMISSION_READ);
        cscMeasurement.setValue(new byte[]{2, 0, 0, 0, 0}); // flags (crank data present), revolutions, event time
        cscFeature.setValue(new byte[]{});
        // The descriptor starts with an empty value, so a read before any client write returns
        // zero bytes.
        BluetoothGattDescriptor cscDescriptor = new BluetoothGattDescriptor(UUID.fromString(SmartBandManager.BTLE_CHARACTERISTIC_CONFIG), BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        cscDescriptor.setValue(new byte[]{});
        cscMeasurement.addDescriptor(cscDescriptor);
        cadenceService.addCharacteristic(cscMeasurement);
        cadenceService.addCharacteristic(cscFeature);
        // addService completes asynchronously; the next step happens in onServiceAdded, not after
        // this call returns.
        StepsService.btGattServer.addService(cadenceService);
    }


    /**
     * Adds a single readable battery characteristic with an empty stored value; reads are answered
     * with the fixed byte in onCharacteristicReadRequest. onServiceAdded calls this once the power
     * service has been added.
     */
    public void addBatteryService()
    {
        BluetoothGattService batteryService = new BluetoothGattService(UUID.fromString(SmartBandManager.BTLE_BATTERY_SERVICE),BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic batteryLevel = new BluetoothGattCharacteristic(UUID.fromString(SmartBandManager.BTLE_BATTERY_CHAR),BluetoothGattCharacteristic.PROPERTY_READ,BluetoothGattCharacteristic.PERMISSION_READ);
        batteryLevel.setValue(new byte[]{});
        batteryService.addCharacteristic(batteryLevel);
        StepsService.btGattServer.addService(batteryService);
    }

    /**
     * Adds the heart-rate service with a notify-only measurement characteristic, initially two
     * zero bytes, and a configuration descriptor that starts empty. It is the last service in the
     * chain, and its completion starts advertising.
     */
    private void addHRService()
    {
        BluetoothGattService HRService = new BluetoothGattService(UUID.fromString(SmartBandManager.BTLE_HR_SERVICE),BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic mHrmMeasurement = new BluetoothGattCharacteristic(UUID.fromString(SmartBandManager.BTLE_HR_CHARACTERISTIC),BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        mHrmMeasurement.setValue(new byte[]{0, 0}); // flags (8-bit value), heart rate
        BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(UUID.fromString(SmartBandManager.BTLE_CHARACTERISTIC_CONFIG),BluetoothGattCharacteristic.PERMISSION_READ |BluetoothGattCharacteristic.PERMISSION_WRITE);
        descriptor.setValue(new byte[]{});
        mHrmMeasurement.addDescriptor(descriptor);
        HRService.addCharacteristic(mHrmMeasurement);
        StepsService.btGattServer.addService(HRService);

    }
    /**
     * Adds the running speed and cadence service with a notify-only measurement and a readable
     * feature characteristic. It is reached after the battery service, or after the cadence
     * service, when the mode is MODE_RUN, and its completion adds the HR service.
     */
    public void addRunService()
    {
        // configuration du service
        BluetoothGattService runService = new BluetoothGattService(UUID.fromString(SmartBandManager.BT_RSC_SERVICE_UUID),BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic runMeasurement = new BluetoothGattCharacteristic(UUID.fromString(SmartBandManager.BT_RSC_MEASUREMENT_CHAR_UUID),BluetoothGattCharacteristic.PROPERTY_NOTIFY,BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattCharacteristic runFeature = new BluetoothGattCharacteristic(UUID.fromString(SmartBandManager.BT_RSC_FEATURE_CHAR_UUID),BluetoothGattCharacteristic.PROPERTY_READ,BluetoothGattCharacteristic.PERMISSION_READ);
        runMeasurement.setValue(new byte[]{0, 0, 0, 0}); // flags, speed, cadence
        BluetoothGattDescriptor runDescriptor = new BluetoothGattDescriptor(UUID.fromString(SmartBandManager.BTLE_CHARACTERISTIC_CONFIG), BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        runDescriptor.setValue(new byte[]{});
        runMeasurement.addDescriptor(runDescriptor);
        runService.addCharacteristic(runMeasurement);
        runFeature.setValue(new byte[]{0,0});
        runService.addCharacteristic(runFeature);
        StepsService.btGattServer.addService(runService);
    }

    /**
     * Starts advertising with the settings, data, scan response and callback held in StepsService,
     * so those must be set before the HR service finishes adding.
     */
    private void startAdvertising() {
        StepsService.bluetoothLeAdvertiser.startAdvertising(StepsService.settings, StepsService.advertiseData, StepsService.scanResponseData, StepsService.callback);
    }

    /**
     * Starts advertising with the same StepsService arguments as startAdvertising.
     */
    private void addGenericSerice()
    {
        StepsService.bluetoothLeAdvertiser.startAdvertising(StepsService.settings, StepsService.advertiseData, StepsService.scanResponseData, StepsService.callback);
    }

    /**
     * Drives the service chain: each completion checks which service just finished and adds the
     * next one. Example with mode MODE_RUN: power, battery, run, HR, then advertising. With
     * another mode and cadenceType 3: power, battery, cadence, HR, advertising; otherwise power,
     * battery, HR, advertising. The next step runs whatever status is reported.
     */
    @Override
    public void onServiceAdded(int status, BluetoothGattService service)
    {
        super.onServiceAdded(status, service);
        Log.d("HR2VP plugin ","4 Service added " + service.getUuid().toString());
        // each added service triggers the next one in the chain
        if(service.getUuid().equals(UUID.fromString(SmartBandManager.BTLE_POWER_SERVICE)))
        {
            addBatteryService();
        }

        if(service.getUuid().equals(UUID.fromString(SmartBandManager.BTLE_BATTERY_SERVICE)))
        {
            // MODE_RUN is tested first, so in run mode cadenceType 3 has no effect at this step.
            if(StepsService.mode==SmartBandManager.MODE_RUN)
            {
                addRunService();
            }
            else if(SmartBandManager.cadenceType == 3)
            {
                addCadenceService();
            }
            else
            {
                addHRService();
            }
        }

        if(service.getUuid().equals(UUID.fromString(SmartBandManager.BTLE_CADENCE_SERVICE))) {
            // The mode is read again here; if it is MODE_RUN at this point, the run service
            // follows cadence, otherwise HR does.
            if (StepsService.mode == SmartBandManager.MODE_RUN) {
                addRunService();
            }
            else
            {
                addHRService();
            }
        }

        if(service.getUuid().equals(UUID.fromString(SmartBandManager.BT_RSC_SERVICE_UUID))){
            addHRService();
        }


        if(service.getUuid().equals(UUID.fromString(SmartBandManager.BTLE_HR_SERVICE)))
        {
            startAdvertising();
        }
    }

    /**
     * Only calls the base method and logs; no sendResponse is made here, even when responseNeeded
     * is true.
     */
    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device,
                                             int requestId,
                                             BluetoothGattCharacteristic characteristic,
                                             boolean preparedWrite,
                                             boolean responseNeeded,
                                             int offset,
                                             byte[] value)
    {
        super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
        Log.d("HR2VP plugin ","5");
    }

    /**
     * Answers descriptor reads from the value stored on the descriptor: the bytes last written
     * through onDescriptorWriteRequest, or the empty array set when the service was built.
     */
    @Override
	public void onDescriptorReadRequest(BluetoothDevice device,
			int requestId,
			int offset,
			BluetoothGattDescriptor descriptor) {
		super.onDescriptorReadRequest(device, requestId, offset, descriptor);

        // Any non-zero offset is refused with GATT_INVALID_OFFSET and no data, and the return
        // keeps a second response from being sent for the same request.
        if (offset != 0)
        {
            StepsService.btGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, /* value (optional) */ null);
            return ;
        }

        StepsService.btGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS,
                offset, descriptor.getValue());
        Log.d("HR2VP plugin ","6");
    }

    /**
     * Only the base method and a log run; queued prepared writes are neither applied nor answered
     * here.
     */
    @Override
    public void onExecuteWrite (BluetoothDevice device,
                                int requestId,
                                boolean execute)
    {
        super.onExecuteWrite(device, requestId, execute);
        Log.d("HR2VP plugin ","7");
    }
}
