package com.dsi.ant.channel;

import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import com.dsi.ant.channel.ipc.IAntChannelCommunicator;
import com.dsi.ant.channel.ipc.ServiceResult;
import com.dsi.ant.channel.ipc.aidl.AntChannelCommunicatorAidl;
import com.dsi.ant.channel.ipc.utility.ParcelPacker;
import com.dsi.ant.channel.ipc.utility.ParcelUnpacker;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.fromant.AntMessageFromAnt;
import com.dsi.ant.message.fromant.ChannelStatusMessage;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.fromhost.MessageFromHostType;
import com.dsi.ant.message.ipc.AntMessageParcel;

import java.util.Arrays;

/**
 * Used for controlling a special continuous scanning channel which can be shared with other users of ANT Radio Service.
 * A bidirectional scanning channel will allow broadcasts and acknowledged messages to be sent on active general purpose
 * channels currently being used for continuous scan.
 * Use {@link AntChannelProvider#acquireContinuousScanController(Context, AdapterInfo, PredefinedNetwork, boolean)} or {@link AntChannelProvider#acquireContinuousScanController(Context, AdapterInfo, NetworkKey, boolean)} to 
 * retrieve a continuous scan controller object.
 *
 */
public final class AntContinuousScanController implements Parcelable
{	
    private static final String TAG = AntContinuousScanController.class.getSimpleName();
    
    private AntChannelCommunicatorAidl mContinuousScanChannel;
    private AntChannelCommunicatorAidl[] mAntChannels;
    
    private AdapterInfo mAdapterInfo;
    
    private IAntAdapterEventHandler mAdapterEventHandler;
    
    private final ChannelEventDispatcher mChannelEventDispatcher = new ChannelEventDispatcher();
    
    /**
     * This lock is declared but not taken anywhere in this class.
     */
    final Object mAdapterEventHandlerChange_Lock = new Object();
    

    /**
     * Support parcelable
     */
    public static final Creator<AntContinuousScanController> CREATOR =
        new Creator<AntContinuousScanController>() {
        public AntContinuousScanController createFromParcel(Parcel source) {
            return new AntContinuousScanController(source);
        }

        public AntContinuousScanController[] newArray(int size) {
            return new AntContinuousScanController[size];
        }
    };
    private static final int PARCEL_VERSION_INITIAL = 1;
    /**
     * Index 0 of the channel array is always the scan channel; the other entries are only released
     * together with it.
     */
    private static final int CONTINUOUS_SCAN_CHANNEL = 0;
    
    /**
     * AIDL object constructor.
     */
    private AntContinuousScanController(Parcel source)
    {   	
    	readFromParcel(source);
    	// If readFromParcel returned early for a null parcel, mAntChannels stays null and this
    	// line throws.
    	mContinuousScanChannel = mAntChannels[CONTINUOUS_SCAN_CHANNEL];
    }
    
    /**
     * Constructs and prepares a new continuous scan channel.
     * @throws AntCommandFailedException 
     */
    AntContinuousScanController(IAntChannelCommunicator[] channels, AdapterInfo adapterInfo, boolean bidirectional) throws RemoteException, AntCommandFailedException
    {
    	 // The cast needs the array's runtime type to be AntChannelCommunicatorAidl[]; an array of
    	 // another type throws ClassCastException.
    	 mAntChannels = (AntChannelCommunicatorAidl[])channels;
    	 mContinuousScanChannel = mAntChannels[CONTINUOUS_SCAN_CHANNEL];
       
         this.mAdapterInfo = adapterInfo;

         Bundle b = new Bundle();
         
         try
         {
             // Bidirectional mode assigns a bidirectional slave, so data can be sent back;
             // otherwise the channel is receive only.
             mContinuousScanChannel.assign(bidirectional ? ChannelType.BIDIRECTIONAL_SLAVE : 
                     ChannelType.SLAVE_RECEIVE_ONLY, new ExtendedAssignment(), b);             
             checkResult(MessageFromHostType.ASSIGN_CHANNEL, b);
             
             Capabilities caps = mContinuousScanChannel.getCapabilities();
             
             LibConfig libconfig = new LibConfig();
             // Channel ID output is always on, so each scanned message can be matched to the
             // device that sent it.
             libconfig.setEnableChannelIdOutput(true);
             if (caps.hasRssi())
                 libconfig.setEnableRssiOutput(true);
             if (caps.hasRxMessageTimestamp())
                 libconfig.setEnableRxTimestampOutput(true);
             
             // Event buffering is turned off before the lib config is sent, whenever the channel
             // supports it.
             if(caps.hasEventBuffering())
             {
                 setEventBuffer(EventBufferSettings.DISABLE_EVENT_BUFFER_SETTINGS);
             }
             
             mContinuousScanChannel.setLibConfig(libconfig, b);
             checkResult(MessageFromHostType.LIB_CONFIG, b);
         }
         catch (RemoteException e)
         {
             // Any failure during setup releases every channel, so a half-configured controller
             // never reaches the caller.
             release();
             throw e;
         }
         catch (AntCommandFailedException e) {
             release();
             throw e;
         }
    }
    
    
    /**
     * Set the channel ID for a given channel
     * 
     * <p>Note: Must be called when channel is unassigned and only after
     * channel capabilities are retrieved.
     * 
     * @param channelId
     *          New channel ID
     * 
     *
     * @throws RemoteException  if connection to ANT Radio Service has been lost.
     * 
     * @throws AntCommandFailedException if the set ID operation fails
     */
    public void setChannelId(ChannelId channelId) throws RemoteException, AntCommandFailedException
    {
        Bundle result = new Bundle();
        mContinuousScanChannel.setId(channelId, result);
        checkResult(MessageFromHostType.CHANNEL_ID, result);
    }
    
    /**
     * Open a channel.
     * 
     * <p>Note: Must be called  only after RF frequency and channel ID have been configured.
     * 
     *
     * @throws RemoteException  if connection to ANT Radio Service has been lost.
     * 
     * @throws AntCommandFailedException if the open operation fails
     */
    public void open() throws RemoteException, AntCommandFailedException
    {
        Bundle result = new Bundle();
        // The scan channel is opened in RX scan mode rather than as a normal channel open.
        mContinuousScanChannel.openRxScanMode(result);
        checkResult(MessageFromHostType.OPEN_RX_SCAN_MODE, result);
    }

    /**
     * Release the channel. Can be called asynchronously, and call order is not maintained. Will
     * still be executed on a dead object.
     */
    public void release()
    {
        // Each channel is released on its own; a RemoteException on one does not stop the rest
        // from being released.
        for (IAntChannelCommunicator c : mAntChannels)
        {
            try
            {
                c.releaseChannel();
            }
            catch (RemoteException e)
            {
            }
        }
    }
    

    
    /**
     * Set the RF frequency, in whole multiples of 1 MHz above 2400 MHz,
     * for a given channel.
     * 
     * <p>Note: Must be called when channel is unassigned and only after
     * channel capabilities are retrieved.
     * 
     * @param frequency
     *          Desired ANT RF frequency
     *          Range: 0 ≤ f ≤ 99
     * 
     *
     * @throws RemoteException  if connection to ANT Radio Service has been lost.
     * 
     * @throws AntCommandFailedException if the set RF frequency operation fails
     */
    public void setRfFrequency(int frequency) throws RemoteException, AntCommandFailedException
    {
        Bundle result = new Bundle();
        mContinuousScanChannel.setRfFrequency(frequency, result);
        
        checkResult(MessageFromHostType.CHANNEL_RF_FREQUENCY, result);
    }
    
    /**
     * Get the channel capabilities 
     * 
     * @return the capabilities of the continuous scan channel
     */
    public Capabilities getCapabilities() throws RemoteException
    {
        return mContinuousScanChannel.getCapabilities();        
    }
    
    /**
     * Close a channel.
     * 
     * @throws RemoteException  if connection to ANT Radio Service has been lost.
     * 
     * @throws AntCommandFailedException if the close operation fails
     */
    public void close() throws RemoteException, AntCommandFailedException
    {
        Bundle result = new Bundle();
        mContinuousScanChannel.close(result);
        checkResult(MessageFromHostType.CLOSE_CHANNEL, result);
    }





    /**
     * Modifies the ANT channel event buffer. Buffered channel event messages
     * are sent out over the reserved data interface, enabling lossless
     * transmission of messages to an external ANT host. If the buffer size is
     * greater than 1, broadcast and acknowledged data messages are buffered,
     * while other channel event messages are not. A message timestamp is added
     * to the output, combining the information of Rx message timestamp and
     * channel Id. New events replace any buffered events over the buffer size
     * and the host is notified. When the buffer size is 1, all channel events
     * are output immediately and no timestamps are added to the message, in
     * order to maintain compatibility with older ANT hosts.
     * 
     * @param config
     *            the desired event buffer settings
     * @throws AntCommandFailedException
     *             if the configuration of the buffer fails
     * 
     * @throws RemoteException
     *             if connection to ANT Radio Service has been lost.
     */
    public void setEventBuffer(EventBufferSettings config)
            throws RemoteException, AntCommandFailedException
    {
        Bundle result = new Bundle();
        mContinuousScanChannel.setEventBuffer(config, result);
        checkResult(MessageFromHostType.CONFIGURE_EVENT_BUFFER, result);
    }

    /**
     * Request the channel status message.
     * <p><b>Note:</b>
     * {@link Capabilities#hasMessageRequest()} and
     * {@link Capabilities#hasChannelStatusMessage()} must be true.
     * 
     * @return the channel status message
     * 
     * @throws RemoteException  if connection to ANT Radio Service has been lost.
     * 
     * @throws AntCommandFailedException if the request message operation fails
     */
    public ChannelStatusMessage requestChannelStatus() throws RemoteException, AntCommandFailedException
    {
        return (ChannelStatusMessage) requestMessage(MessageFromAntType.CHANNEL_STATUS); 
    }
    
    
    /**
     * Clear channel event handler.
     * 
     * @throws RemoteException  if connection to ANT Radio Service has been lost.
     */
    public void clearScanChannelEventHandler() throws RemoteException
    {           
        mContinuousScanChannel.clearChannelEventHandler();
    }

    /**
     * Sets the channel event handler for this channel. Can be cleared by calling #{@link #clearScanChannelEventHandler()}
     * or by setting a null channel handler. There is a one-to-one mapping between channel
     * and channel handler, setting a channel handler to a new channel will result in the
     * old channel handler being cleared.
     * <p><b>Note:</b> Remember to clear the channel handler and
     * release the channel if acquired otherwise it will not be
     * released until your application is restarted.</p>
     * 
     * @param channelEventHandler
     *            the channel event handler.
     * 
     * @throws RemoteException
     *             if connection to ANT Radio Service has been lost.
     */
    public void setScanChannelEventHandler(IAntChannelEventHandler channelEventHandler)
            throws RemoteException
    {
        if (channelEventHandler == null)
        {
            clearScanChannelEventHandler();
        }
        else
        {   
            /*
             * Set wrapper channel event handler
             */
            mChannelEventDispatcher.setReceivedChannelEventHandler(channelEventHandler);
            // The dispatcher is always registered rather than the caller's handler, so swapping
            // handlers later only changes the dispatcher's field.
            mContinuousScanChannel.setChannelEventHandler(this.mChannelEventDispatcher);
        }
    }
    
    /**
     * Sets the adapter event handler for this channel. Can be cleared by calling #{@link #clearAdapterEventHandler()}
     * or by setting a null adapter handler. There is a one-to-one mapping between channel
     * and adapter handler, setting an adapter handler to a new channel will result in the
     * old adapter handler being cleared.
     * <p><b>Note:</b> Remember to clear the adapter event handler and
     * release the channel if acquired otherwise it will not be
     * released until your application is restarted.</p>
     * 
     * @param adapterEventHandler the adapter event handler.
     * 
     * @throws RemoteException  if connection to ANT Radio Service has been lost.
     */
    public void setAdapterEventHandler(IAntAdapterEventHandler adapterEventHandler) throws RemoteException
    {   
        
        if(adapterEventHandler == null)
        {
            clearAdapterEventHandler();
        }
        else
        {   
            mAdapterEventHandler = adapterEventHandler;
            mContinuousScanChannel.setAdapterEventHandler(adapterEventHandler);
       }
    }

    /**
     * Clear adapter event handler.
     * 
     *
     * @throws RemoteException  if connection to ANT Radio Service has been lost.
     */
    public void clearAdapterEventHandler() throws RemoteException
    {            
        // The remote handler is cleared first; if that throws, the local reference is kept.
        mContinuousScanChannel.clearAdapterEventHandler();
        mAdapterEventHandler = null;
    }
    
    
    /**
     * Forwards channel events to the currently set channel event handler.
     */
    public final class ChannelEventDispatcher implements IAntChannelEventHandler {
            

        private IAntChannelEventHandler mReceivedChannelEventHandler;
        
        private void setReceivedChannelEventHandler(IAntChannelEventHandler receivedChannelEventHandler)
        {
            mReceivedChannelEventHandler = receivedChannelEventHandler;
        }

        @Override
        public void onReceiveMessage(MessageFromAntType messageType, AntMessageParcel antParcel) {
            IAntChannelEventHandler handler;            
            // The field is read once into a local, so a handler set to null concurrently cannot
            // cause a null call between the check and the call.
            handler = mReceivedChannelEventHandler; 
            if(handler != null) {handler.onReceiveMessage(messageType, antParcel);}
        }

        @Override
        public void onChannelDeath() {
            IAntChannelEventHandler handler;
            handler = mReceivedChannelEventHandler;               
            if (handler != null) {handler.onChannelDeath();}
        }

        
    }
    
    private void checkResult(MessageFromHostType type, Bundle result) throws RemoteException, AntCommandFailedException
    {
        ServiceResult sr = ServiceResult.readFrom(result);
        if(sr.isSuccess()) 
        {
            // No issues so continue.
            return;
        }
        else if(!sr.channelExists())
        {
            release();
            throw new DeadObjectException();
        }
        else
        {
            throw new AntCommandFailedException(type, sr);
        }
    }
    
    
    private AntMessageFromAnt requestMessage(MessageFromAntType messageToRequest) throws RemoteException, AntCommandFailedException
    {
        Bundle result = new Bundle();
        
        AntMessageParcel antMsgParcel = mContinuousScanChannel.requestMessage(messageToRequest, result);
        try
        {
            checkResult(MessageFromHostType.REQUEST_MESSAGE, result);            
        }
        catch(AntCommandFailedException commandfail)
        {
            throw commandfail;
        }
        // The message is only built after the result has been checked, so a failed request never
        // reaches createAntMessage.
        return AntMessageFromAnt.createAntMessage(antMsgParcel);
    }

    @Override
    public int describeContents()
    {
        // No special components
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        ParcelPacker topLevelPacker = new ParcelPacker(dest);
        // The version is written inside the top-level packer, and each field gets its own packer,
        // so the reader can unpack each section in turn.
        dest.writeInt(PARCEL_VERSION_INITIAL);
        
        ParcelPacker adapterInfoPacker = new ParcelPacker(dest);
        dest.writeParcelable(mAdapterInfo, flags);
        adapterInfoPacker.finish();
        
        ParcelPacker antChannelsPacker = new ParcelPacker(dest);
        // The typed array is written as Parcelables; readFromParcel converts it back into the
        // typed array.
        dest.writeParcelableArray(mAntChannels, flags);
        antChannelsPacker.finish();
        
        topLevelPacker.finish();
    }
    
    /**
     * Recreate an object from a parcel
     *
     * @param dest the parcel
     */
    public void readFromParcel(Parcel dest)
    {   
        if (dest == null)
        {
            return;
        }
        
        ParcelUnpacker parcelUnpacker = new ParcelUnpacker(dest);
    
        int parcelVersion = dest.readInt();
        // A version that does not match is only logged; decoding goes ahead with the initial
        // layout.
        if (parcelVersion != PARCEL_VERSION_INITIAL)
        {
            Log.i(TAG, "Decoding version " + parcelVersion + " AntContinuousScanController parcel with version "
                + PARCEL_VERSION_INITIAL + " parser.");
        }
            
        ParcelUnpacker adapterInfoUnpacker = new ParcelUnpacker(dest);
        mAdapterInfo = (AdapterInfo)dest.readParcelable(AdapterInfo.class.getClassLoader());
        adapterInfoUnpacker.finish();

        ParcelUnpacker antChannelsUnpacker = new ParcelUnpacker(dest);
        // The parcel yields a plain Parcelable[], so copy it into a typed array
        Parcelable[] antChannels = dest.readParcelableArray(AntChannelCommunicatorAidl.class.getClassLoader());
        // Arrays.copyOf with a target class throws ArrayStoreException if any element is not an
        // AntChannelCommunicatorAidl.
        mAntChannels = antChannels == null ? null
                : Arrays.copyOf(antChannels, antChannels.length, AntChannelCommunicatorAidl[].class);
        antChannelsUnpacker.finish();
        
        parcelUnpacker.finish();
    }
}
