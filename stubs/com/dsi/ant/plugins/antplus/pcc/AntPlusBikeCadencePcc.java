// Stand-in for the ANT+ plugin library's bike cadence connection: only what this plugin calls.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusBikeCadencePcc extends AntPlusLegacyCommonPcc {
    public interface ICalculatedCadenceReceiver {
        void onNewCalculatedCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal calculatedCadence);
    }

    public interface IRawCadenceDataReceiver {
        void onNewRawCadenceData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal timestampOfLastEvent, long cumulativeRevolutions);
    }

    public interface IMotionAndCadenceDataReceiver {
        void onNewMotionAndCadenceData(long estTimestamp, EnumSet<EventFlag> eventFlags, boolean isPedalling);
    }

    /** isSpdCadCombinedSensor picks a combined speed-and-cadence sensor, else a cadence-only one. */
    public static PccReleaseHandle<AntPlusBikeCadencePcc> requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
            boolean isSpdCadCombinedSensor, IPluginAccessResultReceiver<AntPlusBikeCadencePcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        // Context and searchProximityThreshold go unused in this stub, while the real library
        // binds its plugin service through the context and searches within the threshold.
        return request(new AntPlusBikeCadencePcc(), isSpdCadCombinedSensor ? DeviceType.BIKE_SPDCAD : DeviceType.BIKE_CADENCE,
                antDeviceNumber, resultReceiver, stateReceiver);
    }

    public void subscribeCalculatedCadenceEvent(ICalculatedCadenceReceiver receiver) {
        subscribe(receiver);
    }

    public void subscribeRawCadenceDataEvent(IRawCadenceDataReceiver receiver) {
        subscribe(receiver);
    }

    public void subscribeMotionAndCadenceDataEvent(IMotionAndCadenceDataReceiver receiver) {
        subscribe(receiver);
    }
}
