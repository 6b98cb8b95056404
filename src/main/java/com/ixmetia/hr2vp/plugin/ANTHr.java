/*
 * Runs as an Android service that connects to ANT+ heart-rate, power, cadence and
 * fitness-equipment sensors via the ANT+ plugin library, copying readings into public static
 * fields and the shared PowerSimul. onStartCommand reads settings from its intent, then either
 * builds a new PowerSimul and requests the configured sensors, or reuses StepsService.powerSim and
 * requests power, cadence and trainer only. Access results arrive asynchronously in result
 * receivers that store the pcc and subscribe to its events. A heart-rate event arriving with no
 * Handler set starts a PowerCalcRunnable. With ANT broadcasting on, it binds the ANT radio service
 * so power, HR and speed channels can be opened.
 */
package com.ixmetia.hr2vp.plugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.dsi.ant.AntService;
import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.channel.PredefinedNetwork;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.List;

/**
 * Much of the state is public static, so other classes read readings such as hr, power and cadence
 * directly, and anthrservice points at the instance most recently started through onStartCommand.
 */
public class ANTHr extends android.app.Service {

    /**
     * No setup happens here; fields are prepared in onCreate and, for each start request, in
     * onStartCommand.
     */
    public ANTHr()
    {

    }

    /**
     * Holds the return value of AntService.bindService; doUnbindAntRadioService calls
     * unbindService only while it is true and then clears it, and onCreate starts it at false.
     */
    private boolean mAntRadioServiceBound;
    IAntChannelEventHandler mChannelEventCallback;
    /**
     * The three channel fields and their controllers are filled by the matching open*Channel
     * method; closeAllChannels closes the controllers but leaves these references in place.
     */
    public AntChannel mANTChannelPower;
    public AntChannel mANTChannelHR;
    public HRChannelController hrChannelController;
    public HRChannelController.ChannelBroadcastListener hrChannelListener;
    public AntChannel mANTChannelSpeed;
    public ChannelController powerChannelController;
    public ChannelController.ChannelBroadcastListener powerChannelListener;
    public SpeedChannelController speedChannelController;
    public SpeedChannelController.ChannelBroadcastListener speedChannelListener;


    /**
     * Set in the SUCCESS branch of mResultReceiverHR and released and cleared in onStartCommand
     * before a new heart-rate request when asSensor is true.
     */
    public AntPlusHeartRatePcc hrPcc = null;
    public static int hr =0;
    /**
     * A non-null handler marks that a PowerCalcRunnable loop has been posted; the heart-rate
     * callback starts a loop only while it is null, and onStartCommand and stopperHR clear it to
     * end the loop.
     */
    protected static Handler handler;
    /**
     * Kept static so onDestroy can set shouldStop on the runnable even after the handler reference
     * has been dropped.
     */
    protected static PowerCalcRunnable powerCalcRunnable;
    public static PowerSimul powerSim;
    public static int cadence=0;
    /**
     * Last setpoint the trainer accepted; each trainer power event compares it with
     * ANTHrReceiver.consigneTrainerUnity and sends a new request only when they differ. Starting
     * at 0.5 means a first target of 0.5 is not sent.
     */
    public static float consigneCourante=0.5f;
    public static int power=0;
    public static float ftp,hrmin,hrmax,poids;
    public static int stravaAuto;
    public static String stravaToken;
    public static boolean manufacturerInfoAvailable;

    public static boolean modelInfoAvailable;
    /**
     * Device-info values stay at -1 until the heart-rate sensor reports them, and onStartCommand
     * puts them back to -1 on every start so stale values from an earlier sensor are not kept.
     */
    public static int manufacturerIDD=-1;
    public static int hardwareVersionD=-1;
    public static int softwareVersionD=-1;
    public static int modelNumberD=-1;
    public static int serialNumberD=-1;
    /**
     * Guards stopperHR so the session is handed to SqliteExport at most once per start;
     * onStartCommand sets it back to false when it does not return early for the stop action.
     */
    public static Boolean fileSaved;
    public static Boolean subscriptionsDone;
    private static final String TAG = "HR2VP ChannelService";
    /**
     * Makes the trainer subscriptions happen once per fitness-equipment connection, since the
     * equipment-state callback can fire many times; cleared whenever a new trainer request is
     * started.
     */
    public Boolean subscriptionsTrainerDone=false;
    /**
     * numId is the heart-rate device number, numCadence the cadence one and numPower the device
     * number used for both the power meter and the trainer. powerType 5 selects the bike power
     * pcc, powerType 8 the fitness-equipment pcc, and cadenceType 1 or 2 the cadence pcc.
     */
    public int numId,numCadence=0,cadenceType=0,numPower=0,powerType=0;
    /**
     * Device numbers given to the power, HR and speed channel controllers; onStartCommand
     * overwrites them from the intent extras, and keeps them from the previous start when the
     * intent is null.
     */
    public int numIdBroadcastHR=40001,numIdBroadcastPower=40000,numIdBroadcastSpeed=40002;
    public Boolean forceQuit=false;
    /**
     * Closing a release handle ends that access request; every reset method closes the old handle
     * before asking for a new one, so at most one request per sensor kind is held.
     */
    protected PccReleaseHandle<AntPlusHeartRatePcc> releaseHandle=null;
    protected AntPlusBikeCadencePcc bcPcc = null;
    protected AntPlusBikePowerPcc bpPcc=null;
    protected AntPlusFitnessEquipmentPcc fePcc=null;
    protected PccReleaseHandle<AntPlusBikeCadencePcc> bcReleaseHandle=null;
    protected PccReleaseHandle<AntPlusBikePowerPcc> bpReleaseHandle=null;
    protected PccReleaseHandle<AntPlusFitnessEquipmentPcc> feReleaseHandle = null;
    /**
     * Eight-byte buffers, filled with header and data bytes in onStartCommand and replaced by
     * zero-filled arrays when the ANT radio service connects.
     */
    protected byte[] page10,pageHR,pageSpeed;
    int cnt=0,cnthr=0,cntsp=0;
    byte pageNumHR=0;
    int rnd=0;

    /**
     * Zeroed each time the power channel is opened; its low and high bytes go into page10[4] and
     * page10[5].
     */
    public int acc_power=0;
    /**
     * Set through ChannelServiceComm; every callback checks it for null, so channel and
     * availability events are dropped until a client registers.
     */
    ChannelChangedListener mListener;
    /**
     * The three broadcast flags come from the intent; broadcastANT equal to 1 binds the ANT radio
     * service, and onDestroy tears channels down when broadcast or broadcastANT is 1.
     */
    public int broadcast=0;
    public int broadcastPower=0;
    public int broadcastANT=0;
    /**
     * Timing state for sendHRBroadcast; a lastBeatTimestamp of 0 marks the first call.
     * onStartCommand does not reset these, so the HR page built there uses values left from
     * earlier calls.
     */
    public long lastBeatTimestamp = 0;
    public long firstBeatTimestamp = 0;
    public int totalHRCount = 0;
    public int heartBeatEventTime = 0;
    /**
     * True means this service creates its own PowerSimul and asks for heart-rate access; false
     * reuses StepsService.powerSim and connects power, cadence and trainer only.
     */
    public Boolean asSensor=true;
    int channelDeviceIdCounter = 0;
    /**
     * Whether an ANT channel can be acquired: true when the provider reports a free channel or the
     * legacy interface is in use. Updated on connect, on disconnect and from provider-state
     * broadcasts.
     */
    public boolean mAllowAddChannel = false;

    public Boolean pendingCalibrationRequest = false;
    public Boolean pendingAutoZeroRequest = false;
    public int pendingPowerManufacturerRequest = 0;
    public Boolean pendingSpeedCapabilitiesRequest = false;
    public int pendingSpeedManufacturerRequest = 0;
    public Boolean pendingManufacturerSpeedPageAcknowledged = false;
    public Boolean pendingManufacturerPowerPageAcknowledged = false;
    public Boolean pendingSetParameterRequest = false;
    /**
     * Read from the intent on every start that has one and handed to the PowerSimul created in the
     * asSensor branch.
     */
    public static int powerCadenceModulation = 0;


    public byte calibrationId=(byte)0xAA;

    /**
     * acquireChannel needs mAntChannelProvider, which exists only after the ANT radio service has
     * connected; any exception, including a null provider, is printed and the fields assigned
     * before the failing step keep their values.
     */
    public void openPowerChannel() {
        acc_power=0;
        try {
            // anthrservice is the Context here, so onStartCommand must have run first.
            mANTChannelPower = mAntChannelProvider.acquireChannel(anthrservice, PredefinedNetwork.ANT_PLUS);
            // Forwards each broadcast update to the registered ChannelChangedListener, if any; the
            // HR and speed listeners below do the same.
            powerChannelListener = new ChannelController.ChannelBroadcastListener()
            {
                public void onBroadcastChanged(ChannelInfo newInfo)
                {
                    if (mListener != null)
                        mListener.onChannelChanged(newInfo);
                }
            };
            // The controller takes the acquired channel, true as its second argument, the power
            // device number and the listener above.
            powerChannelController = new ChannelController(mANTChannelPower,true,numIdBroadcastPower,powerChannelListener);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same flow as openPowerChannel, on a second channel with the HR device number and
     * HRChannelController.
     */
    public void openHRChannel() {

        try {
            mANTChannelHR = mAntChannelProvider.acquireChannel(anthrservice, PredefinedNetwork.ANT_PLUS);
            hrChannelListener = new HRChannelController.ChannelBroadcastListener()
            {
                public void onBroadcastChanged(ChannelInfo newInfo)
                {
                    if (mListener != null)
                        mListener.onChannelChanged(newInfo);
                }
            };
            hrChannelController = new HRChannelController(mANTChannelHR,true,numIdBroadcastHR,hrChannelListener);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same flow again for the speed channel; closeAllChannels only closes it when powerSim.mode is
     * SmartBandManager.MODE_RUN.
     */
    public void openSpeedChannel() {

        try {
            mANTChannelSpeed = mAntChannelProvider.acquireChannel(anthrservice, PredefinedNetwork.ANT_PLUS);
            speedChannelListener = new SpeedChannelController.ChannelBroadcastListener()
            {
                public void onBroadcastChanged(ChannelInfo newInfo)
                {
                    if (mListener != null)
                        mListener.onChannelChanged(newInfo);
                }
            };
            speedChannelController = new SpeedChannelController(mANTChannelSpeed,true,numIdBroadcastSpeed,speedChannelListener);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads powerSim.mode, so powerSim must be set when this runs. Each controller is closed only
     * if it was created.
     */
    private void closeAllChannels() {
        if (powerChannelController != null) {
            powerChannelController.close();
        }
        if (hrChannelController != null) {
            hrChannelController.close();
        }
        if (powerSim.mode==SmartBandManager.MODE_RUN) {
            if (speedChannelController != null) {
                speedChannelController.close();
            }
        }
        // Clears the per-channel device-id counter after the channels are closed.
        channelDeviceIdCounter = 0;

    }

    public AntService mAntRadioService;
    public AntChannelProvider mAntChannelProvider;
    /**
     * On connect it wraps the binder in AntService, replaces the page buffers with zeroed arrays
     * and records whether a channel can be added; on disconnect it drops the service and provider.
     */
    private ServiceConnection mAntRadioServiceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            Log.d("HR2VP plugin ", "mAntRadioServiceConnection connected");
            mAntRadioService = new AntService(service);
            pageHR=new byte[8];
            page10 = new byte[8];
            pageSpeed= new byte[8];
            try {
                mAntChannelProvider = mAntRadioService.getChannelProvider();
                boolean allowAdd = false;

                // A channel can be added either when the provider has a free channel or when the
                // legacy interface is in use; with neither, mAllowAddChannel stays false.
                if (mAntChannelProvider.getNumChannelsAvailable() > 0)
                    allowAdd = true;
                else if(mAntChannelProvider.isLegacyInterfaceInUse())
                    allowAdd = true;

                mAllowAddChannel = allowAdd;

                // The listener is told only when adding becomes possible; a false result here
                // sends no callback.
                if (mAllowAddChannel && mListener != null) {
                    mListener.onAllowAddChannel(mAllowAddChannel);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }
        // The listener hears false only if it was earlier told true, so a client that never saw a
        // true value gets no callback.
        public void onServiceDisconnected(ComponentName className) {
            mAntRadioService = null;
            // die only writes an error log line; the service keeps running.
            ANTHr.die("Binder Died");
            mAntChannelProvider = null;

            if (mAllowAddChannel && mListener != null) {
                mListener.onAllowAddChannel(false);
            }
            mAllowAddChannel = false;

        }
    };

    /**
     * mAllowAddChannel flips only on a change of state, and invalidate makes the listener hear
     * about that change once. Example: allowed is true and the broadcast reports 0 channels with
     * no legacy interface, so it becomes false and the listener gets false; a second such
     * broadcast finds it already false and sends nothing.
     */
    private final BroadcastReceiver mChannelProviderStateChangedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (   "com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED".equals(action))
            {
                boolean invalidate = false;

                // A broadcast without these extras reads as 0 channels and no legacy interface.
                int numChannelsAvailable = intent.getIntExtra("com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NUM_CHANNELS_AVAILABLE", 0);
                Log.d("HR2VP plugin ", "Number of ANT channels available : " + numChannelsAvailable);

                boolean isLegacyInterfaceInUse = intent.getBooleanExtra("com.dsi.ant.intent.extra.CHANNEL_PROVIDER_LEGACY_INTERFACE_IN_USE", false);

                if (mAllowAddChannel)
                {
                    if ((numChannelsAvailable == 0) && !(isLegacyInterfaceInUse))
                    {
                        mAllowAddChannel = false;
                        invalidate = true;
                    }
                }
                else
                {
                    if ((numChannelsAvailable > 0) || (isLegacyInterfaceInUse))
                    {
                        mAllowAddChannel = true;
                        invalidate = true;
                    }
                }
                if(invalidate && mListener != null)
                {
                    mListener.onAllowAddChannel(mAllowAddChannel);
                }
            }
        }
    };

    public interface ChannelChangedListener {
        public void onChannelChanged(ChannelInfo newInfo);
        public void onAllowAddChannel(boolean allow);
    }


    /**
     * The provider-state receiver is registered before the bind call, and the bind result is kept
     * in mAntRadioServiceBound so doUnbindAntRadioService knows whether unbindService is needed.
     */
    private void doBindAntRadioService() {
        IntentFilter intentFilter = new IntentFilter("com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED");
        registerReceiver(mChannelProviderStateChangedReceiver, intentFilter);
        mAntRadioServiceBound = AntService.bindService(this, mAntRadioServiceConnection);
        Log.d("HR2VP plugin ", "Mant radio service bound : " + mAntRadioServiceBound);
    }

    /**
     * Can be called more than once: Android throws IllegalArgumentException for a receiver that is
     * not registered or a connection that is not bound, and both cases are caught. Clearing
     * mAntRadioServiceBound makes a later call skip unbindService.
     */
    public void doUnbindAntRadioService() {
        try {
            unregisterReceiver(mChannelProviderStateChangedReceiver);
        } catch (IllegalArgumentException e) {
            // already closed ? nothing to do ?
        }

        if (mAntRadioServiceBound) {
            try {
                unbindService(mAntRadioServiceConnection);
            } catch (IllegalArgumentException e) {
                // already closed ? nothing to do ?
            }
            mAntRadioServiceBound = false;
        }
    }

    /**
     * Only logs the message at error level; it does not stop or reset anything.
     */
    static void die(String message) {

        Log.e(TAG, "DIE: " + message);

    }

    /**
     * Only updates totalHRCount, heartBeatEventTime and the beat timestamps, and only while
     * ANTHrReceiver.connected is 1; otherwise it logs and leaves them unchanged. The hr argument
     * shadows the static field.
     */
    public void sendHRBroadcast( int hr) throws RemoteException {

        if( ANTHrReceiver.connected==1) {

            // The first call starts both timestamps at the current time and counts one beat.
            if (lastBeatTimestamp == 0){
                firstBeatTimestamp = System.currentTimeMillis();
                lastBeatTimestamp = System.currentTimeMillis();
                totalHRCount = 1;
            } else {
                long time = System.currentTimeMillis();
                long timeDiff = (time - lastBeatTimestamp);
                // Whole beats elapsed, in integer arithmetic. Example: hr 120 and timeDiff 2000 ms
                // give 2000*120/120000 = 2. A heart rate of 0 gives no beats.
                long beats = timeDiff * hr / 120000;
                totalHRCount += (int)beats;
                // lastBeatTimestamp moves forward only by the time those whole beats take at the
                // current rate, not by the full timeDiff. The leftover time carries into the next
                // call. Example: 2 beats at 120 bpm give 2*60000/120 = 1000 ms, so 1000 of the
                // 2000 ms elapsed carry over. With hr 0 there are no beats, and it does not move.
                long periodEstimation = (hr == 0) ? 0 : beats * 60000 / hr;//Milliseconds for the new HR x HR beats
                lastBeatTimestamp += periodEstimation;
                // Time since the first beat converted from milliseconds to units of 1/1024 s.
                // Example: 1000 ms gives 1000*1024/1000 = 1024. pageHR keeps only the low two
                // bytes, so that field wraps every 65536 units, which is 64 s.
                heartBeatEventTime=(int)((lastBeatTimestamp-firstBeatTimestamp)*1024/1000);


            }

        } else {
            Log.d("HR2VP plugin ", "HR sensor not connected for HR broadcast");
        }
    }

    /**
     * Delegates to powerSim, so it needs powerSim to be set.
     */
    public void adjustScale(float res) {
        powerSim.adjustScale(res);
    }

    public class LocalBinder extends Binder {
        ANTHr getService() {
            return ANTHr.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Each bind returns a new ChannelServiceComm; its methods are package-private, so only callers
     * in this package can set the listener or close channels through it.
     */
    @Override
    public IBinder onBind(Intent arg0) {

        return new ChannelServiceComm();
    }

    public class ChannelServiceComm extends Binder {
        void setOnChannelChangedListener(ChannelChangedListener my) {
            mListener = my;
        }

        void clearAllChannels() {
            closeAllChannels();
        }

        boolean isAddChannelAllowed() {
            return mAllowAddChannel;
        }
    }

    /**
     * Set on every onStartCommand and used as the Context for channel acquisition and for the
     * explicit intents sent to ANTHrReceiver; it is null until the service has been started once.
     */
    public static ANTHr anthrservice;

    /**
     * Order matters: device info and page buffers are reset and anthrservice is set before the
     * stop action is checked, then the running calculation loop is dropped, settings are read, the
     * notification is posted, sensors are connected and finally the radio service is bound.
     * START_STICKY lets Android restart the service with a null intent, which the else branch
     * below covers.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        manufacturerIDD=-1;
        hardwareVersionD=-1;
        softwareVersionD=-1;
        modelNumberD=-1;
        serialNumberD=-1;
        cnt=0;
        cnthr=0;
        cntsp=0;
        page10 = new byte[8];
        pageHR=new byte[8];
        pageSpeed=new byte[8];
        // pageSpeed[0] is 1 and byte 6 is ANTHrReceiver.distancef/2.6f narrowed to a byte, so only
        // its low 8 bits remain. Example: 520/2.6 = 200, which is stored as the byte -56.
        pageSpeed[0] = 0x01;
        pageSpeed[1] = 0x00;
        pageSpeed[2] = 0x00;
        pageSpeed[3] = 0x00;
        pageSpeed[4] = 0x00;
        pageSpeed[5] = 0x00;
        pageSpeed[6] = (byte) (ANTHrReceiver.distancef/2.6f);
        pageSpeed[7] = 0x00;
        // The HR page takes pageNumHR, three 0xFF bytes, the event time as low then high byte, the
        // low byte of the beat count and the heart rate. Example: heartBeatEventTime 1500 (0x5DC)
        // gives 0xDC then 0x05; totalHRCount 300 stores 44.
        pageHR[0] = pageNumHR;
        pageHR[1] = (byte) 0xFF;
        pageHR[2] = (byte) 0xFF;
        pageHR[3] = (byte) 0xFF;
        pageHR[4] = (byte) heartBeatEventTime;
        pageHR[5] = (byte) (heartBeatEventTime >> 8);
        pageHR[6] = (byte) totalHRCount;
        pageHR[7] = (byte) hr;
        // page10 starts with 16 and the counter cnt, which was just reset to 0, and stores
        // acc_power low byte first. Example: acc_power 300 (0x12C) gives 0x2C then 0x01.
        page10[0] = 16;
        page10[1] = (byte) cnt;
        page10[2] = (byte) 0xFF;
        page10[3] = (byte) 0xFF;
        page10[4] = (byte) acc_power;
        page10[5] = (byte) (acc_power >> 8);
        page10[6] = 0x00;
        page10[7] = 0x00;
        // Set before the stop check so every path, including the early return, leaves anthrservice
        // pointing at this instance.
        anthrservice=this;
        String action = (intent != null) ? intent.getAction() : null;

        if(action!=null) {
            // The stop action, sent by the notification's PendingIntent, leaves foreground,
            // unbinds the radio service if ANT broadcasting was on and stops the service. It
            // returns before the extras are read, so sensor settings and the handler stay as they
            // were.
            if(action.equals("ACTION_STOP_STEPS_SERVICE")) {
                Toast.makeText(this, "HR2VP ANT HR service stopped", Toast.LENGTH_SHORT).show();
                forceQuit = true;
                stopForeground(true);
                if(broadcastANT==1) {
                    doUnbindAntRadioService();
                }
                stopSelf();
                return Service.START_STICKY;
            }
        }

        // Clearing the handler lets the next non-null heart-rate event create a fresh Handler and
        // PowerCalcRunnable. The running loop is ended first, so only one loop runs.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler=null;
        // Lets stopperHR export once more for this start.
        fileSaved = false;
        // Local defaults used by PowerSimul when the intent is null; with an intent, each
        // getXxxExtra default is used for a missing key, for example 200 for EXTRA_FTP.
        float ka=1;
        int mode=1;
        int gps=1,purchased=0;
        int type=14;
        if (intent != null) {
            broadcast = intent.getIntExtra("EXTRA_BROADCAST_ON", 0);
            broadcastPower= intent.getIntExtra("EXTRA_BROADCAST_POWER_ON", 0);
            broadcastANT= intent.getIntExtra("EXTRA_ANTBROADCAST_ON", 0);
            ftp = intent.getFloatExtra("EXTRA_FTP",200);
            hrmin = intent.getFloatExtra("EXTRA_HRMIN",60);
            hrmax = intent.getFloatExtra("EXTRA_HRMAX",180);
            poids = intent.getFloatExtra("EXTRA_POIDS",70);
            stravaAuto = intent.getIntExtra("EXTRA_STRAVA_AUTO",0);
            stravaToken = intent.getStringExtra("EXTRA_STRAVA_TOKEN");
            mode = intent.getIntExtra("EXTRA_MODE", 1);
            gps = intent.getIntExtra("EXTRA_GPS",1);
            type = intent.getIntExtra("EXTRA_TYPE",14);
            purchased = intent.getIntExtra("EXTRA_PURCHASED",0);
            ka = intent.getFloatExtra("EXTRA_KA",1);
            numIdBroadcastPower = intent.getIntExtra("EXTRA_POWERID", 40000);
            numIdBroadcastHR = intent.getIntExtra("EXTRA_HRID", 40001);
            numIdBroadcastSpeed = intent.getIntExtra("EXTRA_SPEEDID", 40002);
            asSensor = intent.getBooleanExtra("EXTRA_AS_SENSOR", true);
            cadenceType = intent.getIntExtra("EXTRA_CADENCE_TYPE", 0);
            numCadence = intent.getIntExtra("EXTRA_CADENCEID", 0);
            powerCadenceModulation = intent.getIntExtra("EXTRA_POWERMODULATION", 0);
            powerType = intent.getIntExtra("EXTRA_POWER_TYPE", 0);
            numPower = intent.getIntExtra("EXTRA_POWERSENSORID",0);
        } else {
            broadcast=0;
            broadcastANT=0;
            ftp=200;
            hrmin=60;
            hrmax=180;
            poids=70;
            numCadence = 0;
            cadenceType = 0;
            numPower = 0;
            powerType = 0;
            mode = 1;
            gps = 1;
            type = 14;
            purchased = 0;
        }

        // Notification channels exist from API 26; below that, no channel is created and the
        // service is not moved to the foreground here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Créer un canal de notification
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(
                    "anthr_hr2vp_channel",
                    "HR2VP ANT+ HR",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("ANT+ HR Service for HR2VP");
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(false);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(channel);

            Intent stopServiceIntent=new Intent(this, ANTHr.class);
            stopServiceIntent.setAction("ACTION_STOP_STEPS_SERVICE");
            // Tapping the notification sends ACTION_STOP_STEPS_SERVICE back to this service.
            // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the same request, and
            // FLAG_IMMUTABLE sets the mutability flag newer Android versions require.
            PendingIntent pendingIntent=PendingIntent.getService(this, 0, stopServiceIntent, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);
            // Construire la notification
            if (ANTHrReceiver.context != null) {
                Notification notification = new Notification.Builder(ANTHrReceiver.context, "anthr_hr2vp_channel")
                        .setContentTitle("HR2VP")
                        .setContentText("ANT+ Service for HR2VP")
                        .setSmallIcon(R.drawable.logo_arcade_running_md)
                        .setChannelId("anthr_hr2vp_channel")
                        .setContentIntent(pendingIntent)
                        .build();

                // The notification is built with ANTHrReceiver.context when set, otherwise with
                // SmartBandManager.context; when both are null, startForeground is not called.
                // Both branches use id 2, so a later start replaces the same notification.
                startForeground(2, notification);
            } else if(SmartBandManager.context != null) {
                Notification notification = new Notification.Builder(SmartBandManager.context, "anthr_hr2vp_channel")
                        .setContentTitle("HR2VP")
                        .setContentText("ANT+ Service for HR2VP")
                        .setSmallIcon(R.drawable.logo_arcade_running_md)
                        .setChannelId("anthr_hr2vp_channel")
                        .setContentIntent(pendingIntent)
                        .build();

                startForeground(2, notification);
            }
        }


        // Builds a fresh PowerSimul from the settings and releases the heart-rate pcc on every
        // such start, but releases the trainer, power and cadence pccs only when their type is
        // still selected; handleReset then asks for them again.
        if(asSensor) {
            // initializing engine
            powerSim = new PowerSimul(ftp, hrmin, hrmax, poids, mode, gps, type, purchased, ka);
            powerSim.setPowerCadenceModulation(powerCadenceModulation);
            if (hrPcc!=null) {
                hrPcc.releaseAccess();
                hrPcc=null;
            }
            if (powerType==8) {
                if (fePcc != null) {
                    fePcc.releaseAccess();
                    fePcc= null;
                }
                subscriptionsTrainerDone=false;
            }
            if (powerType==5) {
                if (bpPcc!=null) {
                    bpPcc.releaseAccess();
                    bpPcc= null;
                }
            }
            if (cadenceType==1||cadenceType==2) {
                if (bcPcc!=null) {
                    bcPcc.releaseAccess();
                    bcPcc = null;
                }
            }
            // With a null intent the pccs above are released but no new access is requested, so no
            // sensor is connected until a later start or demarrerHeartRate.
            if ( intent != null)
            {
                subscriptionsDone=false;
                // The heart-rate device number comes from this extra; a missing key gives 0.
                numId = intent.getIntExtra("bike.bipr.hrservice.iddevice", 0);
                handleReset();
            }
        } else {
            // Shares the PowerSimul owned by StepsService, so readings written here update that
            // object; the heart-rate sensor is not requested in this branch.
            powerSim = StepsService.powerSim;
            if (powerType==5) {
                handlePowerReset();
            }
            if (cadenceType==1||cadenceType==2) {
                handleCadenceReset();
            }
            if (powerType==8) {
                subscriptionsTrainerDone=false;
                handleFECReset();
            }
        }

        // The sleep blocks the calling thread, which for onStartCommand is the main thread, for
        // 500 ms before the provider-state receiver is registered and the radio service is bound.
        if (broadcastANT==1) {
            try {
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
            doBindAntRadioService();
        }

        return Service.START_STICKY;
    }

    /**
     * Sets the heart-rate device number and runs handleReset, which also re-requests the cadence,
     * power and trainer sensors selected by their types.
     */
    public void demarrerHeartRate(int id) {
        numId=id;
        handleReset();

    }

        /**
         * hrPcc must already be set, as done in the SUCCESS branch of
         * mResultReceiverHR.
         */
        public void subscribeToHrEvents()
    {
            // Fills the static manufacturer and serial fields each time the sensor reports them;
            // these are the values onStartCommand resets to -1.
            hrPcc.subscribeManufacturerAndSerialEvent(new AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver() {
                @Override
                public void onNewManufacturerAndSerial(long estTimestamp, EnumSet<EventFlag> eventFlags, int manufacturerID, int serialNumber) {
                    manufacturerIDD = manufacturerID;
                    serialNumberD = serialNumber;
                    manufacturerInfoAvailable = true;
                }
            });

            // Same for hardware and software versions and model number.
            hrPcc.subscribeVersionAndModelEvent(new AntPlusLegacyCommonPcc.IVersionAndModelReceiver() {
                @Override
                public void onNewVersionAndModel(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareVersion, int softwareVersion, int modelNumber) {
                    hardwareVersionD = hardwareVersion;
                    softwareVersionD = softwareVersion;
                    modelNumberD = modelNumber;
                    modelInfoAvailable = true;
                }
            });

            // Needs powerSim to be set, as in the asSensor branch before handleReset.
            // powerSim.oldHr takes the previous powerSim.hr only when the new reading is positive,
            // so a 0 reading keeps the last oldHr while powerSim.hr still becomes 0.
            hrPcc.subscribeHeartRateDataEvent(new AntPlusHeartRatePcc.IHeartRateDataReceiver() {
            @Override
            public void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate,
                                           long heartBeatCount, BigDecimal heartBeatEventTime, AntPlusHeartRatePcc.DataState dataState) {

                    hr=computedHeartRate;
                    if (hr>0) {powerSim.oldHr=powerSim.hr;}
                    powerSim.hr = computedHeartRate;
                    powerSim.lastDonneeTimestamp=System.currentTimeMillis();
                // new Handler() binds to the Looper of the thread delivering this event. The
                // runnable is posted 1000 ms later and TAGHRCONNECTED is broadcast once per loop
                // start, not on every reading.
                if (handler == null) {
                        Log.d("HR2VP plugin ", "inside async calcul check");
                        handler = new Handler();
                        powerCalcRunnable=new PowerCalcRunnable(powerSim, handler);
                    handler.postDelayed(powerCalcRunnable, 1000);
                    Intent mIntent = new Intent(ANTHr.anthrservice, ANTHrReceiver.class);
                    mIntent.setAction("bike.bipr.hrservice.IntentToUnity");
                    mIntent.putExtra("bike.bipr.hrservice.anttype",ANTHrReceiver.TAGHRCONNECTED);
                    ANTHr.this.sendBroadcast(mIntent);
                }

            }
        });
}

    /**
     * Does nothing when asSensor is false. The session goes to SqliteExport at most once per start
     * because fileSaved is set first; the finally block drops the handler even if the export
     * throws, so a later heart-rate event would start a new loop.
     */
    public void stopperHR(float ks) {
        if(asSensor) {
            try {
                if (!fileSaved) {
                    fileSaved = true;
                    SqliteExport sqexport = new SqliteExport(stravaAuto,stravaToken,powerSim.gps,powerSim.type,ks,powerSim.powerAlreadyPos,powerSim.hrmin,powerSim.hrmax,powerSim.ftp,powerSim.timeInZone1,powerSim.timeInZone2,powerSim.timeInZone3,powerSim.timeInZone4,powerSim.timeInZone5,powerSim.timeInZone6,powerSim.timeInZone7);
                    sqexport.execute(new List[]{powerSim.listeEnregistrement});
                }
            } catch (Exception e) {
                Log.d("HR2VP plugin ","Error in try catch stop service");
            } finally {
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                    handler = null;
                    Log.d("HR2VP plugin ", "Async Calcul stopwork true");
                } else {
                    Log.d("HR2VP plugin ", "AsyncMaj Calcul Null");

                }
            }
        }
    }

    /**
     * Only resets the bound flag; everything else waits for onStartCommand.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        mAntRadioServiceBound = false;
    }

    /**
     * The heart-rate handle is closed only in asSensor mode, while the cadence, power and trainer
     * handles are closed whenever they exist.
     */
    @Override
    public void onDestroy() {
        if ( asSensor&& releaseHandle != null) {
            releaseHandle.close();
        }
        if (bcReleaseHandle!=null) {
            bcReleaseHandle.close();
        }
        if (bpReleaseHandle!=null) {
            bpReleaseHandle.close();
        }

        if (feReleaseHandle!=null) {
            feReleaseHandle.close();
        }

        // Channels and the radio binding are torn down when broadcast is 1 or when ANT broadcasting,
        // which the binding depends on, is on.
        if (broadcast==1 || broadcastANT==1) {
            closeAllChannels();
            if (mAntRadioServiceBound) {
                doUnbindAntRadioService();
            }
            mAntChannelProvider = null;
        }

        // powerSim is static, so clearing it here is seen by every class that reads
        // ANTHr.powerSim; the power, cadence and trainer callbacks in this class check it for null
        // before use.
        if ( powerSim != null) {
            powerSim = null;
        }
        // Removing the handler callbacks does not stop a runnable that is already running.
        if (powerCalcRunnable != null) powerCalcRunnable.shouldStop = true;
        super.onDestroy();
    }

    /**
     * Subscribes only when powerType is 5 and expects bpPcc to be set, as the SUCCESS branch of
     * mResultReceiverPower does just before calling it.
     */
    private void subscribeToPowerEvents() {
        if (powerType==5){
            bpPcc.subscribeCalculatedPowerEvent(new AntPlusBikePowerPcc.ICalculatedPowerReceiver() {
            @Override
            public void onNewCalculatedPower(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource, BigDecimal calculatedPower) {
                // The connected flags are raised on the first power event after they were 0.
                if (ANTHrReceiver.powerConnected == 0) {
                    ANTHrReceiver.powerConnected = 1;
                    SmartBandManager.powerConnected = 1;
                }

                // intValue drops the fraction, so 215.7 W becomes 215. powerAlreadyPos latches
                // true after the first positive value and is not cleared in this class.
                power=calculatedPower.intValue();
                if(powerSim!=null) {
                    powerSim.power=power;
                    if (power>0) {powerSim.powerAlreadyPos=true;}
                }
            }
        });

            bpPcc.subscribeInstantaneousCadenceEvent(new AntPlusBikePowerPcc.IInstantaneousCadenceReceiver() {
            @Override
            public void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource source, int instantaneousCadence) {
                    // Cadence from the power meter goes to the static field and to powerSim when
                    // it exists.
                    cadence=instantaneousCadence;
                    if (powerSim != null) {
                        powerSim.cadence = cadence;
                    }
            }
        });
        }
    }


    /**
     * Called from the SUCCESS branch of mResultReceiverCadence after bcPcc is set. Each calculated
     * cadence event also sets both cadenceConnected flags to 1.
     */
    private void subscribeToCadenceEvents() {


    bcPcc.subscribeCalculatedCadenceEvent(new AntPlusBikeCadencePcc.ICalculatedCadenceReceiver() {
            @Override
            public void onNewCalculatedCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal calculatedCadence) {

                    // intValue drops the fraction, so 87.9 rpm becomes 87.
                    cadence=calculatedCadence.intValue();
                    if (powerSim != null) {
                        powerSim.cadence = cadence;
                    }
                    ANTHrReceiver.cadenceConnected=1;
                SmartBandManager.cadenceConnected=1;

            }
        });

        bcPcc.subscribeRawCadenceDataEvent(new AntPlusBikeCadencePcc.IRawCadenceDataReceiver() {
            @Override
            public void onNewRawCadenceData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal timestampOfLastEvent, long cumulativeRevolutions) {
            }
        });

        bcPcc.subscribeMotionAndCadenceDataEvent(new AntPlusBikeCadencePcc.IMotionAndCadenceDataReceiver() {
            @Override
            public void onNewMotionAndCadenceData(long estTimestamp, EnumSet<EventFlag> eventFlags, boolean isPedalling) {

            }
        });

    }

    /**
     * Closes any earlier heart-rate request, then asks again with numId and 0 as the third
     * argument; the outcome arrives later in mResultReceiverHR and state changes in
     * mHRStateChangeReceiver.
     */
    protected  void resetHRPcc()
    {
        if(releaseHandle != null)
            releaseHandle.close();

        releaseHandle =
                AntPlusHeartRatePcc.requestAccess(getApplicationContext(),
                        numId,0,
                        mResultReceiverHR, mHRStateChangeReceiver);

    }

    /**
     * The old trainer handle is closed whatever powerType is, so switching away from type 8
     * disconnects the trainer; a new request is made only for type 8. handlePowerReset and
     * handleCadenceReset follow the same rule.
     */
    protected  void handleFECReset() {
        if (feReleaseHandle!=null) {
            feReleaseHandle.close();
        }

        if (powerType==8) {
            resetTrainerPcc();
        }
    }

    protected  void handlePowerReset() {
        if (bpReleaseHandle!=null) {
            bpReleaseHandle.close();
        }
        if (powerType==5) {
            resetPowerPcc();
        }
    }

    protected  void handleCadenceReset()
    {
        if (bcReleaseHandle!=null) {
            bcReleaseHandle.close();
        }
        if (cadenceType==1||cadenceType==2) {
            resetCadencePcc();
        }
    }

    /**
     * Requests heart rate, then cadence, power and trainer; each request completes independently
     * in its own receiver, so results can arrive in any order.
     */
    protected  void handleReset()
    {
        resetHRPcc();
        handleCadenceReset();
        handlePowerReset();
        handleFECReset();
    }

    protected  void resetCadencePcc()
    {
        // cadenceType 2 passes true as the combined speed-and-cadence flag of requestAccess; type
        // 1 passes false.
        bcReleaseHandle =
                AntPlusBikeCadencePcc.requestAccess(getApplicationContext(),numCadence,0, cadenceType==2, mResultReceiverCadence, mCadenceStateChangeReceiver);

    }

    protected  void resetPowerPcc()
    {
        if(SmartBandManager.printDebug) Log.d("HR2VP ChannelService", "Connecting to ANT+ power : " + Integer.toString(numPower));
        bpReleaseHandle =
                AntPlusBikePowerPcc.requestAccess(getApplicationContext(), numPower, 0,
                        mResultReceiverPower, mPowerStateChangeReceiver);
    }

    /**
     * Builds the three trainer receivers and requests open access with numPower as the device
     * number and this service as Context.
     */
    private void resetTrainerPcc() {
        AntPluginPcc.IPluginAccessResultReceiver<AntPlusFitnessEquipmentPcc> feResultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusFitnessEquipmentPcc>()
        {


            @Override
            public void onResultReceived(AntPlusFitnessEquipmentPcc result, RequestAccessResult resultCode,
                                         DeviceState initialDeviceState)
            {
                // SUCCESS stores fePcc and marks ANTHrReceiver.connected; the trainer data
                // subscriptions are made later from feEquipmentReceiver, when a TRAINER state
                // arrives.
                switch (resultCode)
                {
                    case SUCCESS:
                        fePcc = result;
                        ANTHrReceiver.connected = 1;
                        subscribeToEvents();
                        break;
                    case CHANNEL_NOT_AVAILABLE:
                        Toast.makeText(getApplicationContext(), "Channel Not Available",
                                Toast.LENGTH_LONG).show();
                        break;
                    case ADAPTER_NOT_DETECTED:
                        Toast.makeText(getApplicationContext(), "ANT Adapter Not Available. Built-in ANT hardware or external adapter required.", Toast.LENGTH_LONG).show();
                        break;
                    case BAD_PARAMS:
                        Toast.makeText(getApplicationContext(), "Bad request parameters.", Toast.LENGTH_LONG).show();
                        break;
                    case OTHER_FAILURE:
                        Toast.makeText(getApplicationContext(), "RequestAccess failed. See logcat for details.", Toast.LENGTH_LONG).show();
                        break;
                    case DEPENDENCY_NOT_INSTALLED:
                        Toast.makeText(getApplicationContext(), "You need to install ANT Radio Service, ANT+ Plugins Service and ANT USB Service if your phone is not ANT+ native."+resultCode, Toast.LENGTH_LONG).show();
                        break;
                    case USER_CANCELLED:
                        // This is safe to ignore as it is a result of user cancellation in the plugin picker
                        break;
                    case UNRECOGNIZED:
                        Toast.makeText(getApplicationContext(), "Failed: UNRECOGNIZED. PluginLib Upgrade Required?" , Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        // Codes without their own case land here; SEARCH_TIMEOUT gets a message
                        // asking for a restart, any other one a generic message with the code.
                        if (resultCode==RequestAccessResult.SEARCH_TIMEOUT) {
                            Toast.makeText(getApplicationContext(), "No trainer found. Time Out is over, please restart game." + resultCode, Toast.LENGTH_LONG).show();
                        } else Toast.makeText(getApplicationContext(), "No trainer found : " + resultCode, Toast.LENGTH_LONG).show();

                        break;
                }
            }

            private void subscribeToEvents()
            {

            }
        };

        AntPluginPcc.IDeviceStateChangeReceiver feStateReceiver = new AntPluginPcc.IDeviceStateChangeReceiver()
        {
            @Override
            public void onDeviceStateChange(final DeviceState newDeviceState)
            {

                // CLOSED, DEAD and SEARCHING clear both powerConnected flags and TRACKING sets
                // them; any other state leaves them as they were.
                if (newDeviceState== DeviceState.CLOSED || newDeviceState== DeviceState.DEAD || newDeviceState== DeviceState.SEARCHING) {
                    ANTHrReceiver.powerConnected = 0;
                    SmartBandManager.powerConnected=0;
                }

                if (newDeviceState== DeviceState.TRACKING) {
                    ANTHrReceiver.powerConnected = 1;
                    SmartBandManager.powerConnected=1;
                }
            }
        };

        // Runs on each equipment-state event; the TRAINER case subscribes to trainer power, raw
        // data and resistance once per connection, guarded by subscriptionsTrainerDone.
        AntPlusFitnessEquipmentPcc.IFitnessEquipmentStateReceiver feEquipmentReceiver = new AntPlusFitnessEquipmentPcc.IFitnessEquipmentStateReceiver()
        {
            @Override
            public void onNewFitnessEquipmentState(
                    long estTimestamp,
                    EnumSet<EventFlag> eventFlags,
                    final AntPlusFitnessEquipmentPcc.EquipmentType equipmentType ,
                    final AntPlusFitnessEquipmentPcc.EquipmentState newState )
            {

                switch (equipmentType) {
                    case TRAINER:
                        if (!subscriptionsTrainerDone) {
                            fePcc.getTrainerMethods().subscribeCalculatedTrainerPowerEvent(
                                    new AntPlusFitnessEquipmentPcc.ICalculatedTrainerPowerReceiver() {
                                        @Override
                                        public void onNewCalculatedTrainerPower(
                                                long estTimestamp,
                                                EnumSet<EventFlag> eventFlags,
                                                AntPlusFitnessEquipmentPcc.TrainerDataSource dataSource,
                                                BigDecimal calculatedTrainerPower) {
                                            // Any trainer power event also marks the receiver side
                                            // as connected.
                                            if (ANTHrReceiver.connected == 0) {
                                                ANTHrReceiver.connected = 1;
                                            }
                                            power = calculatedTrainerPower.intValue();
                                            if (powerSim != null) {
                                                powerSim.power = power;
                                                if (power > 0) {
                                                    powerSim.powerAlreadyPos = true;
                                                }
                                            }
                                            // A new setpoint is sent as basic resistance unless
                                            // ANTHrReceiver.ergMode is 1, in which case it is sent
                                            // as target power. consigneCourante changes only when
                                            // the request call returns true, so a refused request
                                            // is retried on the next power event. new
                                            // BigDecimal(float) keeps the exact binary value, so
                                            // 0.6f is sent as 0.60000002384185791015625.
                                            if ((fePcc != null) && (consigneCourante != ANTHrReceiver.consigneTrainerUnity)) {

                                                if (ANTHrReceiver.ergMode != 1) {

                                                    if (fePcc.getTrainerMethods().requestSetBasicResistance(new BigDecimal(ANTHrReceiver.consigneTrainerUnity), requestFinishedReceiverFEC)) {
                                                        consigneCourante = ANTHrReceiver.consigneTrainerUnity;
                                                    }
                                                } else {

                                                    if (fePcc.getTrainerMethods().requestSetTargetPower(new BigDecimal(ANTHrReceiver.consigneTrainerUnity), requestFinishedReceiverFEC)) {
                                                        consigneCourante = ANTHrReceiver.consigneTrainerUnity;
                                                    }
                                                }
                                            }
                                        }
                                    });

                            fePcc.getTrainerMethods().subscribeRawTrainerDataEvent(new AntPlusFitnessEquipmentPcc.IRawTrainerDataReceiver() {
                                @Override
                                public void onNewRawTrainerData(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativePower, int instantaneousCadence, int instantaneousPower, long cumulativePowerSingleSensor) {

                                    // Cadence comes from the trainer's raw data rather than from
                                    // its power event.
                                    cadence = instantaneousCadence;
                                    if (powerSim != null) {
                                        powerSim.cadence = cadence;
                                    }
                                }
                            });

                            fePcc.getTrainerMethods().subscribeBasicResistanceEvent(
                                    new AntPlusFitnessEquipmentPcc.IBasicResistanceReceiver() {
                                        @Override
                                        public void onNewBasicResistance( long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal totalResistance ) {


                                        }
                                    });

                            // Set after the three subscriptions, so later state events skip them
                            // until the flag is cleared by a new trainer request.
                            subscriptionsTrainerDone=true;
                        }
                        break;

                    default:
                        break;
                }

                // IN_USE marks ANTHrReceiver.connected; other states leave it as it was.
                switch (newState)
                {
                    case IN_USE:
                        ANTHrReceiver.connected=1;
                        break;
                    case UNRECOGNIZED:
                        Toast.makeText(getApplicationContext(), "Failed: UNRECOGNIZED. PluginLib Upgrade Required?" , Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }

            }
        };

        if(SmartBandManager.printDebug) Log.d("HR2VP ChannelService", "Connecting to ANT+ trainer : " + Integer.toString(numPower));
        feReleaseHandle = AntPlusFitnessEquipmentPcc.requestNewOpenAccess(this, numPower,0, feResultReceiver, feStateReceiver, feEquipmentReceiver);
    }

    /**
     * Every state other than TRACKING is reported as TAGDISCONNECTED and TRACKING as
     * TAGHRCONNECTED, through an explicit intent to ANTHrReceiver that uses anthrservice as
     * Context; no connected flag is changed here.
     */
    protected  AntPluginPcc.IDeviceStateChangeReceiver mHRStateChangeReceiver =
            new AntPluginPcc.IDeviceStateChangeReceiver() {
                @Override
                public void onDeviceStateChange(DeviceState deviceState) {

                    Log.d("HR2VP plugin ", "device state " + deviceState.toString());


                    if( deviceState != DeviceState.TRACKING) {
                        Intent mIntent = new Intent(anthrservice, ANTHrReceiver.class);
                        mIntent.setAction("bike.bipr.hrservice.IntentToUnity");
                        mIntent.putExtra("bike.bipr.hrservice.anttype",ANTHrReceiver.TAGDISCONNECTED);
                        sendBroadcast(mIntent);

                    } else {
                        Intent mIntent = new Intent(anthrservice, ANTHrReceiver.class);
                        mIntent.setAction("bike.bipr.hrservice.IntentToUnity");
                        mIntent.putExtra("bike.bipr.hrservice.anttype",ANTHrReceiver.TAGHRCONNECTED);
                        sendBroadcast(mIntent);


                    }
                }
            };

    /**
     * Same pattern for the power meter, with TAGPOWDISCONNECTED and TAGPOWCONNECTED.
     */
    protected AntPluginPcc.IDeviceStateChangeReceiver mPowerStateChangeReceiver = new AntPluginPcc.IDeviceStateChangeReceiver()
    {
        @Override
        public void onDeviceStateChange(final DeviceState newDeviceState)
        {
            Log.d("HR2VP plugin ", "device power state " + newDeviceState.toString());

            if(newDeviceState != DeviceState.TRACKING) {
                Intent mIntent = new Intent(anthrservice, ANTHrReceiver.class);
                mIntent.setAction("bike.bipr.hrservice.IntentToUnity");
                mIntent.putExtra("bike.bipr.hrservice.anttype",ANTHrReceiver.TAGPOWDISCONNECTED);
                sendBroadcast(mIntent);
            } else {
                Intent mIntent = new Intent(anthrservice, ANTHrReceiver.class);
                mIntent.setAction("bike.bipr.hrservice.IntentToUnity");
                mIntent.putExtra("bike.bipr.hrservice.anttype",ANTHrReceiver.TAGPOWCONNECTED);
                sendBroadcast(mIntent);
            }

        }
    };

    AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc> mResultReceiverPower =
            new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc>() {
                //Handle the result, connecting to events on success or reporting failure to user.
                @Override
                public void onResultReceived(AntPlusBikePowerPcc result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
                    switch (resultCode) {
                        // bpPcc must be stored before subscribeToPowerEvents, which calls it
                        // directly.
                        case SUCCESS:
                            Toast.makeText(getApplicationContext(), "ANT+ Power Sensor Connected", Toast.LENGTH_SHORT).show();
                            bpPcc = result;

                            subscribeToPowerEvents();
                            break;

                        case CHANNEL_NOT_AVAILABLE:
                            Toast.makeText(getApplicationContext(), "ANT channel Not Available", Toast.LENGTH_SHORT).show();
                            break;

                        case ADAPTER_NOT_DETECTED:
                            Toast.makeText(getApplicationContext(), "ANT Adapter Not Available. Built-in ANT hardware or external adapter required.", Toast.LENGTH_SHORT).show();
                            break;

                        case BAD_PARAMS:
                            Toast.makeText(getApplicationContext(), "Bad request ANT+ parameters.", Toast.LENGTH_SHORT).show();
                            break;

                        case OTHER_FAILURE:
                            Toast.makeText(getApplicationContext(), "ANT RequestAccess failed. See logcat for details.", Toast.LENGTH_SHORT).show();
                            break;

                        case DEPENDENCY_NOT_INSTALLED:

                            Toast.makeText(getApplicationContext(), "You need to install ANT Radio Service, ANT+ Plugins Service and ANT USB Service if your phone is not ANT+ native."+resultCode, Toast.LENGTH_SHORT).show();
                            break;

                        case USER_CANCELLED:
                            // This is safe to ignore as it is a result of user cancellation in the plugin picker
                            break;
                        case UNRECOGNIZED:
                            Toast.makeText(getApplicationContext(), "PluginLib Upgrade Required?"+resultCode, Toast.LENGTH_SHORT).show();
                            break;
                        case SEARCH_TIMEOUT:
                            Toast.makeText(getApplicationContext(), "No power sensor found : " + resultCode, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(getApplicationContext(), "Error : "+resultCode, Toast.LENGTH_SHORT).show();
                    }
                }
            };

    /**
     * Passed with every resistance and target-power request; only FAIL_PLUGINS_SERVICE_VERSION
     * produces a message, and all other statuses, success or failure, are ignored.
     */
    public final AntPlusCommonPcc.IRequestFinishedReceiver requestFinishedReceiverFEC = new AntPlusCommonPcc.IRequestFinishedReceiver()
    {


        @Override
        public void onNewRequestFinished(RequestStatus requestStatus)
        {
            switch(requestStatus)
            {

                case FAIL_PLUGINS_SERVICE_VERSION:
                    //Request failed because underlying service is out of date
                    Toast.makeText(getApplicationContext(), "Plugin Service Upgrade Required?", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    {
                        break;
                    }
            }
        }
    };

    //Tracks the cadence sensor state and reports it to the receiver
    protected AntPluginPcc.IDeviceStateChangeReceiver mCadenceStateChangeReceiver =
            new AntPluginPcc.IDeviceStateChangeReceiver() {
                @Override
                public void onDeviceStateChange(DeviceState deviceState) {

                        Log.d("HR2VP plugin ", "device cadence state " + deviceState.toString());


                        // Unlike the heart-rate and power receivers, this one also updates the
                        // cadenceConnected flags in ANTHrReceiver and SmartBandManager along with
                        // the broadcast.
                        if (deviceState != DeviceState.TRACKING) {
                            ANTHrReceiver.cadenceConnected=0;
                            SmartBandManager.cadenceConnected=0;
                            Intent mIntent = new Intent(anthrservice, ANTHrReceiver.class);
                            mIntent.setAction("bike.bipr.hrservice.IntentToUnity");
                            mIntent.putExtra("bike.bipr.hrservice.anttype",ANTHrReceiver.TAGCADDISCONNECTED);
                            sendBroadcast(mIntent);

                        } else {
                            ANTHrReceiver.cadenceConnected=1;
                            SmartBandManager.cadenceConnected=1;
                            Intent mIntent = new Intent(anthrservice, ANTHrReceiver.class);
                            mIntent.setAction("bike.bipr.hrservice.IntentToUnity");
                            mIntent.putExtra("bike.bipr.hrservice.anttype",ANTHrReceiver.TAGCADCONNECTED);
                            sendBroadcast(mIntent);

                        }
                }
            };

    //Receives PCC results.  If successful, subscribes to events, if not shows the user the result
    protected AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc> mResultReceiverCadence =
            new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc>() {
                //Handle the result, connecting to events on success or reporting failure to user.

                @Override
                public void onResultReceived(AntPlusBikeCadencePcc result, RequestAccessResult resultCode,
                                             DeviceState initialDeviceState) {

                    // bcPcc must be stored before subscribeToCadenceEvents, which uses it without
                    // a null check.
                    switch (resultCode) {
                        case SUCCESS:
                            bcPcc = result;
                            subscribeToCadenceEvents();
                            break;
                        case CHANNEL_NOT_AVAILABLE:
                            Toast.makeText(getApplicationContext(), "Channel Not Available", Toast.LENGTH_SHORT).show();
                            break;
                        case ADAPTER_NOT_DETECTED:
                            Toast.makeText(getApplicationContext(), "ANT Adapter Not Available. Built-in ANT hardware or external adapter required.", Toast.LENGTH_SHORT).show();
                            break;
                        case BAD_PARAMS:
                            Toast.makeText(getApplicationContext(), "Bad request parameters.", Toast.LENGTH_SHORT).show();
                            break;
                        case OTHER_FAILURE:
                            Toast.makeText(getApplicationContext(), "RequestAccess failed. See logcat for details.", Toast.LENGTH_SHORT).show();
                            break;
                        case DEPENDENCY_NOT_INSTALLED:
                            // A missing dependency clears ANTHrReceiver.dependancesTrouvees and
                            // stops the whole service, which leads to onDestroy closing the other
                            // handles.
                            ANTHrReceiver.dependancesTrouvees = false;

                            Toast.makeText(getApplicationContext(), "Unable to load ANT dependacies", Toast.LENGTH_SHORT).show();
                            stopSelf();
                            break;
                        case USER_CANCELLED:
                            break;
                        case UNRECOGNIZED:
                            Toast.makeText(getApplicationContext(), "Failed: UNRECOGNIZED. PluginLib Upgrade Required?", Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(getApplicationContext(), "Unrecognized result: " + resultCode, Toast.LENGTH_SHORT).show();

                            break;
                    }

                }
            };

    protected AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc> mResultReceiverHR =
            new AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc>() {
                //Handle the result, connecting to events on success or reporting failure to user.
                @Override
                public void onResultReceived(AntPlusHeartRatePcc result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
                    switch (resultCode) {
                        case SUCCESS:
                            // hrPcc is stored before subscribeToHrEvents runs, which that method
                            // requires.
                            hrPcc = result;

                            subscribeToHrEvents();
                            break;
                        case CHANNEL_NOT_AVAILABLE:
                            Toast.makeText(getApplicationContext(), "HR Channel Not Available", Toast.LENGTH_SHORT).show();
                            break;
                        case OTHER_FAILURE:
                            Toast.makeText(getApplicationContext(), "RequestAccess failed for HR. See logcat for details.", Toast.LENGTH_SHORT).show();
                            break;
                        case ADAPTER_NOT_DETECTED:
                            Toast.makeText(getApplicationContext(), "ANT Adapter Not Available. Built-in ANT hardware or external adapter required.", Toast.LENGTH_SHORT).show();
                            break;
                        case BAD_PARAMS:
                            Toast.makeText(getApplicationContext(), "Bad request parameters for HR", Toast.LENGTH_SHORT).show();
                                break;
                        // As with cadence, a missing dependency clears the flag and stops the
                        // whole service, not just the heart-rate request.
                        case DEPENDENCY_NOT_INSTALLED:
                            ANTHrReceiver.dependancesTrouvees = false;

                            Toast.makeText(getApplicationContext(), "Unable to load ANT dependacies", Toast.LENGTH_SHORT).show();
                            stopSelf();
                                break;
                        case USER_CANCELLED:
                            break;
                        case UNRECOGNIZED:
                            Toast.makeText(getApplicationContext(), "HR Failed: UNRECOGNIZED. PluginLib Upgrade Required?", Toast.LENGTH_SHORT).show();
                                break;
                        default:
                            Toast.makeText(getApplicationContext(), "HR: "+resultCode, Toast.LENGTH_SHORT).show();
                                break;
                    }

                }
            };

}
