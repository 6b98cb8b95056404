package com.dsi.ant.channel;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.dsi.ant.channel.ipc.IAntChannelCommunicator;
import com.dsi.ant.channel.ipc.IAntChannelProviderCommunicator;
import com.dsi.ant.channel.ipc.aidl.AntChannelProviderCommunicatorAidl;

/**
 * 
 * This class provides access to ANT channels assigned to that process. Use ANT
 * Radio Service to obtain an AntChannelProvider. Channels are
 * assigned based on the process.
 *
 */
public final class AntChannelProvider
{
    private static final String TAG = AntChannelProvider.class.getSimpleName();


    /**
     * Sent when the state of ANT channels available for use with this process
     * has changed. Check the extra values to see what has changed.
     *
     * <p>Requires no permissions to receive.
     * <p>Always contains the extras: {@link #NUM_CHANNELS_AVAILABLE},
     * {@link #NEW_CHANNELS_AVAILABLE}, and
     * {@link #LEGACY_INTERFACE_IN_USE}
     *
     * <p>Extras only included when the associated value has changed.
     */
    public static final String ACTION_CHANNEL_PROVIDER_STATE_CHANGED = "com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED";

    /**
     * Extra for {@link #ACTION_CHANNEL_PROVIDER_STATE_CHANGED}. Cardinal value
     * indicating how many ANT channels are available to this process for use
     * with ANT Radio Service.
     */
    public static final String NEW_CHANNELS_AVAILABLE = "com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NEW_CHANNELS_AVAILABLE";


    /**
     * Extra for {@link #ACTION_CHANNEL_PROVIDER_STATE_CHANGED}. Boolean
     * indicating if the ANT Radio Service legacy interface (AntService) is in use.
     *
     * <p> Other interfaces, like the ANT Radio Service (AntChannelProvider), can still
     * be used even if the legacy interface is in use.
     */
    public static final String LEGACY_INTERFACE_IN_USE = "com.dsi.ant.intent.extra.CHANNEL_PROVIDER_LEGACY_INTERFACE_IN_USE";


    /**
     * Extra for {@link #ACTION_CHANNEL_PROVIDER_STATE_CHANGED}. Cardinal value
     * indicating how many ANT channels are available to this process for use
     * with ANT Radio Service.
     *
     * <p> This can also be gotten from the {@link #NEW_CHANNELS_AVAILABLE} extra of
     * the same intent, or directly from the AntChannelProvider through
     * {@link #getNumChannelsAvailable()} or
     * {@link #getNumChannelsAvailable(Capabilities)}.
     */
    public static final String NUM_CHANNELS_AVAILABLE = "com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NUM_CHANNELS_AVAILABLE";

    private final IAntChannelProviderCommunicator mAntChannelProvider;

    /**
     * Takes in an IBinder and converts it to an AntChannelProvider object.
     * This provides a convenient interface for using ANT Radio Service.
     *
     * @param binder the IBinder to convert to an AntChannelProvider object
     */
    public AntChannelProvider(IBinder binder)
    {
        // The constructor result is never null, so this guard cannot fire; a binder that is not an
        // ANT channel pool only shows up on the first remote call.
        mAntChannelProvider = new AntChannelProviderCommunicatorAidl(binder);

        if(mAntChannelProvider == null)
        {
            throw new IllegalArgumentException("The given service does not seem to be an ANT channel pool.");
        }
    }

    /**
     * Acquires an ANT channel with the given network assigned to this process.
     * The general purpose channel is assigned all of its capabilities upon
     * allocation from the pool.
     * 
     * @param context
     *          the context of the service using the channel
     * @param network
     *          the ANT network in use
     * @return the allocated general ANT channel
     * 
     *
     * @throws ChannelNotAvailableException  if there are no channels
     *    available that match the given criteria.
     *
     * @throws RemoteException  if connection to ANT Radio Service has been lost.
     */
    public AntChannel acquireChannel(Context context, PredefinedNetwork network)
            throws ChannelNotAvailableException, RemoteException
    {
        // Null required and desired capabilities both mean no constraint, so any channel on the
        // network may be returned.
        return acquireChannel(context, network, null, null);
    }

    /**
     * Acquires an ANT channel with the given network and capabilities assigned
     * to this process. The general purpose channel is assigned all of its
     * capabilities upon allocation from the pool.
     * 
     * @param context
     *          the context of the service using the channel
     * @param network
     *          the ANT network in use
     * @param requiredCapabilities
     *          the essential capabilities required of this channel, null/empty
     *          indicates no requirements
     * @return the allocated general ANT channel
     * 
     *
     * @throws ChannelNotAvailableException  if there are no channels
     *    available that match the given criteria.
     *
     * @throws RemoteException  if connection to ANT Radio Service has been lost.
     */
    public AntChannel acquireChannel(Context context, PredefinedNetwork network, Capabilities requiredCapabilities)
            throws ChannelNotAvailableException, RemoteException
    {
        // Null desired capabilities means only the required set limits which channel can be
        // chosen.
        return acquireChannel(context, network, requiredCapabilities, null);
    }
    
    /**
     * Acquires an ANT channel using the given network and capabilities assigned to this
     * process. The general purpose channel is assigned all of its capabilities
     * upon allocation from the pool.
     *
     * @param context
     *          the context of the service using the channel
     * @param network
     *          the ANT network in use
     * @param requiredCapabilities
     *          the essential capabilities required of this channel, null/empty
     *          indicates no requirements
     * @param desiredCapabilities
     *          the non-essential but desired capabilities of this channel, null/empty
     *          indicates no desires
     * @return the allocated general ANT channel
     * 
     *
     * @throws ChannelNotAvailableException  if there are no channels
     *    available that match the given criteria.
     *
     * @throws RemoteException  if connection to ANT Radio Service has been lost.
     */
    public AntChannel acquireChannel(Context context, PredefinedNetwork network, 
            Capabilities requiredCapabilities, Capabilities desiredCapabilities)
            throws ChannelNotAvailableException, RemoteException
    {
        // INVALID is rejected locally, before any remote call, so the service never sees its raw
        // value.
        if (PredefinedNetwork.INVALID == network)
        {
            throw new IllegalArgumentException("Invalid predefined network requested");
        }
        
        // The service fills this bundle with the failure under the key "error" when it returns no
        // channel.
        Bundle b = new Bundle();
        
        // The network crosses the process boundary as its raw value, not as the enum.
        IAntChannelCommunicator sourceChannel = mAntChannelProvider.acquireChannel(context, network.getRawValue(), 
                requiredCapabilities, desiredCapabilities, b);
        if(sourceChannel == null)
        {
            // The class loader must be set before getParcelable, or the bundle cannot rebuild
            // ChannelNotAvailableException from a class in this library.
            b.setClassLoader(ChannelNotAvailableException.class.getClassLoader());
            // If the bundle holds no "error" entry, getParcelable returns null and throw null
            // raises a NullPointerException instead.
            throw (ChannelNotAvailableException) b.getParcelable("error");
        }
        AntChannel ret = new AntChannel(sourceChannel);
        // Every acquired channel has its event buffer voted back to the default before it is
        // returned, so callers get the same starting state whichever method they use.
        voteEventBufferToDefault(ret);
        return ret;
    }
    
    /**
     * Acquires an ANT channel using the given private ANT network assigned to
     * this process. The general purpose channel is assigned all of its
     * capabilities upon allocation from the pool.
     * 
     *              
     * @param context
     *          the context of the service using the channel
     * @param NetworkKey
     *          the ANT network key in use
     * @return the allocated general ANT channel
     * 
     *
     * @throws ChannelNotAvailableException  if there are no channels
     *    available that match the given criteria.
     *
     * @throws RemoteException  if connection to ANT Radio Service has been lost.
     * 
     * @throws UnsupportedFeatureException if accessing private networks is not supported. 
     */    
    public AntChannel acquireChannelOnPrivateNetwork(Context context, NetworkKey NetworkKey)
            throws RemoteException, ChannelNotAvailableException, UnsupportedFeatureException
    {
        // Same as the capability overload with no required or desired capabilities.
        return acquireChannelOnPrivateNetwork(context, NetworkKey, null, null);
    }              
    
    /**
     * Acquires an ANT channel using the given capabilities and private ANT network assigned to 
     * this process. The general purpose channel is assigned all of its capabilities
     * upon allocation from the pool.
     *              
     *              
     * @param context
     *          the context of the service using the channel
     * @param NetworkKey
     *          the ANT network key in use
     * @param requiredCapabilities
     *          the essential capabilities required of this channel, null/empty
     *          indicates no requirements
     * @return the allocated general ANT channel
     * 
     *
     * @throws ChannelNotAvailableException  if there are no channels
     *    available that match the given criteria.
     *
     * @throws RemoteException  if connection to ANT Radio Service has been lost.
     * 
     * 
     * @throws UnsupportedFeatureException if accessing private networks is not supported. 
     */    
    public AntChannel acquireChannelOnPrivateNetwork(Context context, NetworkKey NetworkKey, Capabilities requiredCapabilities)
            throws RemoteException, ChannelNotAvailableException, UnsupportedFeatureException
    {
        // Desired capabilities are left null, so only the required set constrains the choice.
        return acquireChannelOnPrivateNetwork(context, NetworkKey, requiredCapabilities, null);
    }

    /**
     * Acquires an ANT channel using the given capabilities and private ANT network assigned to 
     * this process. The general purpose channel is assigned all of its capabilities
     * upon allocation from the pool.
     *              
     *              
     * @param context
     *          the context of the service using the channel
     * @param NetworkKey
     *          the ANT network key in use
     * @param requiredCapabilities
     *          the essential capabilities required of this channel, null/empty
     *          indicates no requirements
     * @param desiredCapabilities
     *          the non-essential but desired capabilities of this channel, null/empty
     *          indicates no desires
     * @return the allocated general ANT channel
     * 
     *
     * @throws ChannelNotAvailableException  if there are no channels
     *    available that match the given criteria.
     *
     * @throws RemoteException  if connection to ANT Radio Service has been lost.
     * 
     * 
     * @throws UnsupportedFeatureException if the given private networks capabilities are not supported. 
     */    
    public AntChannel acquireChannelOnPrivateNetwork(Context context, NetworkKey NetworkKey, Capabilities requiredCapabilities, Capabilities desiredCapabilities)
            throws RemoteException, ChannelNotAvailableException, UnsupportedFeatureException
    {        
        // Private network keys are passed to the service as they are, with no INVALID check like
        // the predefined-network overloads.
        Bundle b = new Bundle();
        IAntChannelCommunicator sourceChannel = mAntChannelProvider.acquireChannelOnPrivateNetwork(context, NetworkKey, requiredCapabilities, desiredCapabilities, b); 
        if(sourceChannel == null)
        {
            // The same class loader setup is needed here before the exception can be unparcelled.
            b.setClassLoader(ChannelNotAvailableException.class.getClassLoader());
            throw (ChannelNotAvailableException) b.getParcelable("error");
        }
        AntChannel ret = new AntChannel(sourceChannel);
        // The buffer is reset the same way as for predefined networks.
        voteEventBufferToDefault(ret);
        return ret;
    }
    
    /**
     * Acquires an ANT channel on the given ANT adapter with the given network
     * assigned to this process. The general purpose channel is assigned all of its
     * capabilities upon allocation from the pool.
     *          
     *                 
     * @param context
     *          the context of the service using the channel
     * @param adapter
     *          the ANT adapter to match the desired channel with
     * @param network
     *          the ANT network in use         
     * @return the allocated general ANT channel
     * 
     *
     * @throws ChannelNotAvailableException  if there are no channels
     *    available that match the given criteria.
     *
     * @throws RemoteException  if connection to ANT Radio Service has been lost.
     * 
     * 
     * @throws UnsupportedFeatureException if the given adapter is not supported.
     */    
    public AntChannel acquireChannelFromAdapter(Context context, AdapterInfo adapter, PredefinedNetwork network)
            throws ChannelNotAvailableException, RemoteException,
            UnsupportedFeatureException
    {
        // The INVALID check happens before the adapter is considered at all.
        if (PredefinedNetwork.INVALID == network)
        {
            throw new IllegalArgumentException("Invalid predefined network requested");
        }
        
        Bundle b = new Bundle();
                
        // Adapter and raw network value are both sent; the service decides whether the adapter is
        // supported.
        IAntChannelCommunicator sourceChannel = mAntChannelProvider.acquireChannelFromAdapter(context, adapter, network.getRawValue(), b);
        
        if(sourceChannel == null)
        {
            // The service reports an unavailable channel only through the bundle, so the exception
            // is rebuilt here.
            b.setClassLoader(ChannelNotAvailableException.class.getClassLoader());
            throw (ChannelNotAvailableException) b.getParcelable("error");
        }
        AntChannel ret = new AntChannel(sourceChannel);
        // Channels taken from a specific adapter are reset the same way as pooled ones.
        voteEventBufferToDefault(ret);
        return ret;
    }
    
    /**
     * 
     * Acquires an ANT channel on the given ANT adapter using the given private network assigned to this
     * process. The general purpose channel is assigned all of its capabilities
     * upon allocation from the pool.
     *            
     *                      
     * @param context
     *          the context of the service using the channel
     * @param adapter
     *          the ANT adapter to match the desired channel with          
     * @param NetworkKey
     *          the ANT network key in use          
     * @return the allocated general ANT channel
     * 
     *
     * @throws ChannelNotAvailableException  if there are no channels
     *    available that match the given criteria.
     *
     * @throws RemoteException  if connection to ANT Radio Service has been lost.
     * 
     * 
     * @throws UnsupportedFeatureException if the given adapter or private networks are not supported.
     */        
    public AntChannel acquireChannelOnPrivateNetworkFromAdapter(Context context, AdapterInfo adapter, NetworkKey NetworkKey) 
        throws ChannelNotAvailableException, RemoteException,
    UnsupportedFeatureException
    {
        Bundle b = new Bundle();
        
        // The private key and adapter are forwarded without a local check.
        IAntChannelCommunicator sourceChannel = mAntChannelProvider.acquireChannelOnPrivateNetworkFromAdapter(context, adapter, NetworkKey, b);
        
        if(sourceChannel == null)
        {
            // The same class loader step is needed before the cast and throw.
            b.setClassLoader(ChannelNotAvailableException.class.getClassLoader());
            throw (ChannelNotAvailableException) b.getParcelable("error");
        }
        AntChannel ret = new AntChannel(sourceChannel);
        // The event buffer reset applies to this path as well.
        voteEventBufferToDefault(ret);
        return ret;
    }
    

    /**
     * Acquires all available channels on a given ANT adapter on the given network for use in a continuous scan.
     * A bidirectional continuous scanning channel will allow setting up broadcast channel operations on the 
     * returned channel. These broadcasts will be sent on general purpose channels currently being used for continuous scan.
     *             
     *                 
     * @param context
     *          the context of the service using the channel
     * @param adapter
     *          the ANT adapter to match the desired channel with
     * @param network
     *          the ANT network to continuously scan on
     * @param bidirectional
     *          true to enable bidirectional continuous scanning (see description)
     * @return the continuous scan controller object
     * 
     *
     * @throws ChannelNotAvailableException  if there are no channels
     *    available that match the given criteria.
     *
     * @throws RemoteException  if connection to ANT Radio Service has been lost.
     * 
     * 
     * @throws UnsupportedFeatureException if the given adapter, network, or continuous scan are not supported.
     * 
     * @throws AntCommandFailedException if the continuous scan channel could not be set up properly.
     */  
    public AntContinuousScanController acquireContinuousScanController(Context context, AdapterInfo adapter, PredefinedNetwork network, boolean bidirectional) throws RemoteException, UnsupportedFeatureException, ChannelNotAvailableException, AntCommandFailedException
    {
        Bundle b = new Bundle();
        // There is no INVALID check here, unlike acquireChannel; getRawValue is called on whatever
        // network is given, and a null network fails here with a NullPointerException.
        IAntChannelCommunicator[] result = mAntChannelProvider.acquireAllChannelsForContinuousScan(context, adapter, network.getRawValue(), b);
        
        // A null array means failure, and the reason is read from the bundle.
        if(result == null)
        {
            b.setClassLoader(ChannelNotAvailableException.class.getClassLoader());
            throw (ChannelNotAvailableException) b.getParcelable("error");
        }
        
        // The controller's constructor assigns and configures the channels and releases them all
        // if setup fails, so no channel leaks on that path.
        return new AntContinuousScanController(result, adapter, bidirectional);
    }
    
    /**
     * Acquires all available channels on a given ANT adapter on the given network for use in a continuous scan.
     * A bidirectional continuous scanning channel will allow setting up broadcast channel operations on the 
     * returned channel. These broadcasts will be sent on general purpose channels currently being used for continuous scan.
     *               
     *               
     * @param context
     *          the context of the service using the channel
     * @param adapter
     *          the ANT adapter to match the desired channel with
     * @param NetworkKey
     *          the private ANT network to continuously scan on
     * @param bidirectional
     *          true to enable bidirectional continuous scanning (see description)
     * @return the continuous scan controller object
     * 
     * @throws ChannelNotAvailableException  if there are no channels
     *    available that match the given criteria.
     *
     * @throws RemoteException  if connection to ANT Radio Service has been lost.
     * 
     * 
     * @throws UnsupportedFeatureException if the given adapter, network, or continuous scan are not supported.
     * 
     * @throws AntCommandFailedException if the continuous scan channel could not be set up properly.
     */
    
    public AntContinuousScanController acquireContinuousScanController(Context context, AdapterInfo adapter, NetworkKey NetworkKey, boolean bidirectional) throws RemoteException, UnsupportedFeatureException, ChannelNotAvailableException, AntCommandFailedException
    {
        Bundle b = new Bundle();
        // This is the private-network form of the continuous-scan request; the result array keeps
        // the same layout.
        IAntChannelCommunicator[] result = mAntChannelProvider.acquireAllChannelsForContinuousScan(context, adapter, NetworkKey, b);
        
        if(result == null)
        {
            b.setClassLoader(ChannelNotAvailableException.class.getClassLoader());
            throw (ChannelNotAvailableException) b.getParcelable("error");
        }
        
        // Setup failures inside the controller release every acquired channel before the exception
        // reaches the caller.
        return new AntContinuousScanController(result, adapter, bidirectional);
    }
    
    /**
     * The reset is sent only when the channel reports event buffering; otherwise the command is
     * never issued. A RemoteException still propagates.
     */
    private static void voteEventBufferToDefault(AntChannel channel) throws RemoteException
    {
        if (channel.getCapabilities().hasEventBuffering())
        {
            try
            {
                // A failed reset is ignored on purpose, so the caller still receives a usable
                // channel.
                channel.setEventBufferToDefault();
            }
            // If we fail here, there's nothing we can do about it; continue silently
            catch (AntCommandFailedException e)
            {
            }
        }
    }

    /**
     *
     * Gets the number of ANT channels available for getting with the given required capabilities.
     * <p>Note: Generally a receiver should be listening for the {@link #ACTION_CHANNEL_PROVIDER_STATE_CHANGED}
     * intent broadcast for updates on the number of channels available, rather than using this method.
     * The intent will be broadcast with updates on the number of channels available whenever it changes.
     *
     * <p> Without holding
     * {@link com.dsi.ant.permission.ANT_ADMIN} permission, this will
     * always return 0.
     *
     * @param requiredCapabilities the essential capabilities required of this channel, null/empty
     * indicates no requirements.
     * <p>Without holding {@link com.dsi.ant.permission.ANT_ADMIN} permission, only
     * {@link Capabilities#DEFAULT} is valid for this parameter, otherwise this will always return 0.
     *
     *
     * @return The number of channels available.
     *
     * @throws RemoteException  if connection to ANT Radio Service has been lost.
     */
    public int getNumChannelsAvailable(Capabilities requiredCapabilities) throws RemoteException
    {
        // Null passes through to the service and means no required capabilities.
        return mAntChannelProvider.getNumChannelsAvailable(requiredCapabilities);
    }

    /**
     *
     * Equivalent to calling {@link #getNumChannelsAvailable(Capabilities)} with null or a {@link Capabilities#DEFAULT}, which is
     * used most commonly.
     *
     * <p> Without holding
     * {@link com.dsi.ant.permission.ANT_ADMIN} permission, this will
     * always return 0.
     *
     * @return The total number of channels available,
     *
     * @throws RemoteException  if connection to ANT Radio Service has been lost.
     */
    public int getNumChannelsAvailable() throws RemoteException
    {
        // Null stands in for the default capability set described above.
        return getNumChannelsAvailable(null);
    }

    /**
     * Gets whether or not the ANT Radio Service legacy interface (AntService) is in use.
     *
     * <p> Other interfaces, like the ANT Radio Service (AntChannelProvider), can still
     * be used even if the legacy interface is in use.
     * <p>Note: Generally a receiver should be listening for the {@link #ACTION_CHANNEL_PROVIDER_STATE_CHANGED}
     * intent broadcast for updates on the legacy interface status, rather than using this method.
     * The intent will be broadcast with updates on the legacy interface status whenever it changes.
     *
     * @return If the legacy interface is in use.
     *
     * @throws RemoteException if connection to ANT Radio Service has been lost.
     */
    public boolean isLegacyInterfaceInUse() throws RemoteException
    {
        // This is a live remote query; the broadcast extra carries the same value.
        return mAntChannelProvider.isLegacyInterfaceInUse();
    }
}
