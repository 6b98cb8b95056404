// Stand-in for the ANT+ plugin library's heart-rate connection: only what this plugin calls.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusHeartRatePcc extends AntPlusLegacyCommonPcc {
    public enum DataState { LIVE_DATA }

    public interface IHeartRateDataReceiver {
        void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate,
                                long heartBeatCount, BigDecimal heartBeatEventTime, DataState dataState);
    }

    /**
     * Context and searchProximityThreshold are ignored here, while the real requestAccess binds
     * the plugin service through the context and searches with that threshold.
     */
    public static PccReleaseHandle<AntPlusHeartRatePcc> requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
            IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        return request(new AntPlusHeartRatePcc(), DeviceType.HEARTRATE, antDeviceNumber, resultReceiver, stateReceiver);
    }

    public void subscribeHeartRateDataEvent(IHeartRateDataReceiver receiver) {
        subscribe(receiver);
    }
}
