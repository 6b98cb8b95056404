// Stand-in for the ANT radio itself (the device and its radio service), not part of the library:
// the binder that AntService.bindService delivers. It has a few channels; a caller (test or example)
// plays the displays around it through find(), the channels' sent pages and receive(), and can make a
// command fail (failNext) or a channel die (AntChannelCommunicatorAidl.kill).
package com.dsi.ant;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

import com.dsi.ant.channel.ChannelNotAvailableException;
import com.dsi.ant.channel.ChannelNotAvailableReason;
import com.dsi.ant.channel.ipc.aidl.AntChannelCommunicatorAidl;
import com.dsi.ant.message.fromhost.MessageFromHostType;

public final class AntRadio extends Binder implements IInterface {
    public static final String DESCRIPTOR = "com.dsi.ant.channel.ipc.IAntChannelProvider";
    private static AntRadio sRadio;

    public final AntChannelCommunicatorAidl[] channels;
    public boolean legacyInterfaceInUse;
    /** The next command of this type, on any channel, fails with a channel response. */
    public MessageFromHostType failNext;

    private AntRadio(int numChannels) {
        attachInterface(this, DESCRIPTOR);
        channels = new AntChannelCommunicatorAidl[numChannels];
        for (int i = 0; i < numChannels; i++) channels[i] = new AntChannelCommunicatorAidl(this, i);
    }

    /** The radio on this phone; reset() puts in a new one with all its channels free. */
    public static synchronized AntRadio get() {
        return sRadio != null ? sRadio : reset(8);
    }

    public static synchronized AntRadio reset(int numChannels) {
        return sRadio = new AntRadio(numChannels);
    }

    @Override
    public IBinder asBinder() { return this; }

    public synchronized AntChannelCommunicatorAidl acquire(int network, Bundle error) {
        for (AntChannelCommunicatorAidl c : channels) if (c.acquire(network)) return c;
        error.putParcelable("error", new ChannelNotAvailableException(ChannelNotAvailableReason.ALL_CHANNELS_IN_USE));
        return null;
    }

    public synchronized int getNumChannelsAvailable() {
        int n = 0;
        for (AntChannelCommunicatorAidl c : channels) if (!c.isInUse()) n++;
        return n;
    }

    /** The channel in use whose channel id has this device type, as a display searching for it finds it, or null. */
    public synchronized AntChannelCommunicatorAidl find(int deviceType) {
        for (AntChannelCommunicatorAidl c : channels)
            if (c.isInUse() && c.getChannelId() != null && c.getChannelId().getDeviceType() == deviceType) return c;
        return null;
    }
}
