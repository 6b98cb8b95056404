// Stand-in for the ANT+ plugin library's base of older-profile connections: manufacturer and version events.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.util.EnumSet;

public abstract class AntPlusLegacyCommonPcc extends AntPluginPcc {
    public interface IManufacturerAndSerialReceiver {
        void onNewManufacturerAndSerial(long estTimestamp, EnumSet<EventFlag> eventFlags, int manufacturerID, int serialNumber);
    }

    public interface IVersionAndModelReceiver {
        void onNewVersionAndModel(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareVersion, int softwareVersion, int modelNumber);
    }

    /**
     * Each subscribe here adds another receiver, while in the real library a new subscription
     * replaces the previous one and null unsubscribes.
     */
    public void subscribeManufacturerAndSerialEvent(IManufacturerAndSerialReceiver receiver) {
        subscribe(receiver);
    }

    public void subscribeVersionAndModelEvent(IVersionAndModelReceiver receiver) {
        subscribe(receiver);
    }
}
