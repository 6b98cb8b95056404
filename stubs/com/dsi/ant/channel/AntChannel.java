// Stand-in for the ANT radio library's AntChannel: only what this plugin calls. Each command goes to the
// channel's communicator and fails with AntCommandFailedException as the radio answers, or with a
// DeadObjectException once the channel no longer exists.
package com.dsi.ant.channel;

import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.RemoteException;

import com.dsi.ant.channel.ipc.IAntChannelCommunicator;
import com.dsi.ant.channel.ipc.ServiceResult;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.fromhost.MessageFromHostType;

public final class AntChannel {
    private interface Command {
        void run(Bundle result) throws RemoteException;
    }

    private final IAntChannelCommunicator mChannel;

    AntChannel(IAntChannelCommunicator channel) {
        mChannel = channel;
    }

    private void command(MessageFromHostType type, Command command) throws RemoteException, AntCommandFailedException {
        Bundle result = new Bundle();
        command.run(result);
        ServiceResult sr = ServiceResult.readFrom(result);
        if (sr.isSuccess()) return;
        if (!sr.channelExists()) throw new DeadObjectException();
        throw new AntCommandFailedException(type, sr);
    }

    public Capabilities getCapabilities() throws RemoteException {
        return mChannel.getCapabilities();
    }

    public void setChannelEventHandler(IAntChannelEventHandler handler) throws RemoteException {
        mChannel.setChannelEventHandler(handler);
    }

    public void assign(ChannelType type) throws RemoteException, AntCommandFailedException {
        command(MessageFromHostType.ASSIGN_CHANNEL, r -> mChannel.assign(type, new ExtendedAssignment(), r));
    }

    public void setChannelId(ChannelId id) throws RemoteException, AntCommandFailedException {
        command(MessageFromHostType.CHANNEL_ID, r -> mChannel.setId(id, r));
    }

    public void setPeriod(int period) throws RemoteException, AntCommandFailedException {
        command(MessageFromHostType.CHANNEL_PERIOD, r -> mChannel.setPeriod(period, r));
    }

    public void setRfFrequency(int frequency) throws RemoteException, AntCommandFailedException {
        command(MessageFromHostType.CHANNEL_RF_FREQUENCY, r -> mChannel.setRfFrequency(frequency, r));
    }

    public void setEventBufferToDefault() throws RemoteException, AntCommandFailedException {
        command(MessageFromHostType.CONFIGURE_EVENT_BUFFER, r -> mChannel.setEventBuffer(EventBufferSettings.DISABLE_EVENT_BUFFER_SETTINGS, r));
    }

    public void setBroadcastData(byte[] payload) throws RemoteException, AntCommandFailedException {
        command(MessageFromHostType.BROADCAST_DATA, r -> mChannel.setBroadcastData(payload, r));
    }

    public void startSendAcknowledgedData(byte[] payload) throws RemoteException, AntCommandFailedException {
        command(MessageFromHostType.ACKNOWLEDGED_DATA, r -> mChannel.startSendAcknowledgedData(payload, r));
    }

    public void open() throws RemoteException, AntCommandFailedException {
        command(MessageFromHostType.OPEN_CHANNEL, mChannel::open);
    }

    /** Frees the channel for other clients; a lost connection leaves nothing to free. */
    public void release() {
        try {
            mChannel.releaseChannel();
        } catch (RemoteException e) {
            // the radio service is gone, and the channel with it
        }
    }
}
