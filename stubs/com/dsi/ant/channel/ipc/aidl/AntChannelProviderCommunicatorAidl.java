// Stand-in for the ANT radio library's AntChannelProviderCommunicatorAidl: only what this plugin
// calls. It reaches the stand-in radio (AntRadio) behind the binder that AntService.bindService delivered.
// The stand-in radio has only the predefined networks, and no continuous scan mode.
package com.dsi.ant.channel.ipc.aidl;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;

import com.dsi.ant.AntRadio;
import com.dsi.ant.channel.AdapterInfo;
import com.dsi.ant.channel.Capabilities;
import com.dsi.ant.channel.NetworkKey;
import com.dsi.ant.channel.UnsupportedFeatureException;
import com.dsi.ant.channel.ipc.IAntChannelCommunicator;
import com.dsi.ant.channel.ipc.IAntChannelProviderCommunicator;

public final class AntChannelProviderCommunicatorAidl implements IAntChannelProviderCommunicator {
    private final AntRadio mRadio;

    public AntChannelProviderCommunicatorAidl(IBinder binder) {
        mRadio = (AntRadio) binder.queryLocalInterface(AntRadio.DESCRIPTOR);
    }

    /**
     * Context and both capability sets are ignored here, whereas the library passes the required
     * capabilities to the radio service and gets no channel that lacks them.
     */
    @Override
    public IAntChannelCommunicator acquireChannel(Context context, int network, Capabilities required, Capabilities desired, Bundle error) {
        return mRadio.acquire(network, error);
    }

    @Override
    public IAntChannelCommunicator acquireChannelOnPrivateNetwork(Context context, NetworkKey key, Capabilities required, Capabilities desired, Bundle error)
            throws UnsupportedFeatureException {
        throw new UnsupportedFeatureException("No private networks on this radio");
    }

    @Override
    public IAntChannelCommunicator acquireChannelFromAdapter(Context context, AdapterInfo adapter, int network, Bundle error) {
        return mRadio.acquire(network, error);
    }

    @Override
    public IAntChannelCommunicator acquireChannelOnPrivateNetworkFromAdapter(Context context, AdapterInfo adapter, NetworkKey key, Bundle error)
            throws UnsupportedFeatureException {
        throw new UnsupportedFeatureException("No private networks on this radio");
    }

    @Override
    public IAntChannelCommunicator[] acquireAllChannelsForContinuousScan(Context context, AdapterInfo adapter, int network, Bundle error)
            throws UnsupportedFeatureException {
        throw new UnsupportedFeatureException("No continuous scan on this radio");
    }

    @Override
    public IAntChannelCommunicator[] acquireAllChannelsForContinuousScan(Context context, AdapterInfo adapter, NetworkKey key, Bundle error)
            throws UnsupportedFeatureException {
        throw new UnsupportedFeatureException("No continuous scan on this radio");
    }

    /**
     * The required capabilities are ignored and every free channel is counted, unlike the library.
     */
    @Override
    public int getNumChannelsAvailable(Capabilities required) {
        return mRadio.getNumChannelsAvailable();
    }

    @Override
    public boolean isLegacyInterfaceInUse() {
        return mRadio.legacyInterfaceInUse;
    }
}
