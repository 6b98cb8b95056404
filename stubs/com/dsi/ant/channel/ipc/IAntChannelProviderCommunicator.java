// Stand-in for the ANT radio library's IAntChannelProviderCommunicator: only what this plugin calls.
// An acquire that finds no channel returns null and puts a ChannelNotAvailableException under "error".
package com.dsi.ant.channel.ipc;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.dsi.ant.channel.AdapterInfo;
import com.dsi.ant.channel.Capabilities;
import com.dsi.ant.channel.NetworkKey;
import com.dsi.ant.channel.UnsupportedFeatureException;

public interface IAntChannelProviderCommunicator {
    IAntChannelCommunicator acquireChannel(Context context, int network, Capabilities required, Capabilities desired, Bundle error) throws RemoteException;

    IAntChannelCommunicator acquireChannelOnPrivateNetwork(Context context, NetworkKey key, Capabilities required, Capabilities desired, Bundle error)
            throws RemoteException, UnsupportedFeatureException;

    IAntChannelCommunicator acquireChannelFromAdapter(Context context, AdapterInfo adapter, int network, Bundle error) throws RemoteException;

    IAntChannelCommunicator acquireChannelOnPrivateNetworkFromAdapter(Context context, AdapterInfo adapter, NetworkKey key, Bundle error)
            throws RemoteException, UnsupportedFeatureException;

    IAntChannelCommunicator[] acquireAllChannelsForContinuousScan(Context context, AdapterInfo adapter, int network, Bundle error)
            throws RemoteException, UnsupportedFeatureException;

    IAntChannelCommunicator[] acquireAllChannelsForContinuousScan(Context context, AdapterInfo adapter, NetworkKey key, Bundle error)
            throws RemoteException, UnsupportedFeatureException;

    int getNumChannelsAvailable(Capabilities required) throws RemoteException;

    boolean isLegacyInterfaceInUse() throws RemoteException;
}
