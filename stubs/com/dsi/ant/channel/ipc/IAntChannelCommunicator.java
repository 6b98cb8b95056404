// Stand-in for the ANT radio library's IAntChannelCommunicator: only what this plugin calls. Each
// command writes its ServiceResult into the Bundle it is given.
package com.dsi.ant.channel.ipc;

import android.os.Bundle;
import android.os.RemoteException;

import com.dsi.ant.channel.Capabilities;
import com.dsi.ant.channel.EventBufferSettings;
import com.dsi.ant.channel.IAntAdapterEventHandler;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;

public interface IAntChannelCommunicator {
    void setChannelEventHandler(IAntChannelEventHandler handler) throws RemoteException;

    void clearChannelEventHandler() throws RemoteException;

    void setAdapterEventHandler(IAntAdapterEventHandler handler) throws RemoteException;

    void clearAdapterEventHandler() throws RemoteException;

    Capabilities getCapabilities() throws RemoteException;

    void assign(ChannelType type, ExtendedAssignment extendedAssignment, Bundle result) throws RemoteException;

    void setId(ChannelId id, Bundle result) throws RemoteException;

    void setPeriod(int period, Bundle result) throws RemoteException;

    void setRfFrequency(int frequency, Bundle result) throws RemoteException;

    void setLibConfig(LibConfig libConfig, Bundle result) throws RemoteException;

    void setEventBuffer(EventBufferSettings settings, Bundle result) throws RemoteException;

    void setBroadcastData(byte[] payload, Bundle result) throws RemoteException;

    void startSendAcknowledgedData(byte[] payload, Bundle result) throws RemoteException;

    void open(Bundle result) throws RemoteException;

    void openRxScanMode(Bundle result) throws RemoteException;

    void close(Bundle result) throws RemoteException;

    AntMessageParcel requestMessage(MessageFromAntType type, Bundle result) throws RemoteException;

    void releaseChannel() throws RemoteException;
}
