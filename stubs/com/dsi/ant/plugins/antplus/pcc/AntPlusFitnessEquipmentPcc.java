// Stand-in for the ANT+ plugin library's fitness equipment (FE-C trainer) connection: only what this
// plugin calls. The trainer records the target power and basic resistance it is asked for.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusFitnessEquipmentPcc extends AntPlusCommonPcc {
    public enum EquipmentType { TRAINER }

    public enum EquipmentState { IN_USE, UNRECOGNIZED }

    public enum TrainerDataSource { TRAINER_DATA }

    public interface IFitnessEquipmentStateReceiver {
        void onNewFitnessEquipmentState(long estTimestamp, EnumSet<EventFlag> eventFlags, EquipmentType equipmentType, EquipmentState equipmentState);
    }

    public interface ICalculatedTrainerPowerReceiver {
        void onNewCalculatedTrainerPower(long estTimestamp, EnumSet<EventFlag> eventFlags, TrainerDataSource dataSource, BigDecimal calculatedPower);
    }

    public interface IRawTrainerDataReceiver {
        void onNewRawTrainerData(long estTimestamp, EnumSet<EventFlag> eventFlags, long accumulatedPower, int instantaneousCadence,
                                 int instantaneousPower, long accumulatedPowerSingleSensor);
    }

    public interface IBasicResistanceReceiver {
        void onNewBasicResistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal totalResistance);
    }

    public static PccReleaseHandle<AntPlusFitnessEquipmentPcc> requestNewOpenAccess(Context context, int antDeviceNumber,
            int searchProximityThreshold, IPluginAccessResultReceiver<AntPlusFitnessEquipmentPcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver, IFitnessEquipmentStateReceiver equipmentStateReceiver) {
        // Context and searchProximityThreshold go unused in this stub, unlike the real library,
        // which binds its service through the context and searches with the threshold.
        AntPlusFitnessEquipmentPcc pcc = new AntPlusFitnessEquipmentPcc();
        pcc.subscribe(equipmentStateReceiver);
        return request(pcc, DeviceType.FITNESS_EQUIPMENT, antDeviceNumber, resultReceiver, stateReceiver);
    }

    private final Trainer trainer = new Trainer();

    public Trainer getTrainerMethods() {
        return trainer;
    }

    public class Trainer {
        public void subscribeCalculatedTrainerPowerEvent(ICalculatedTrainerPowerReceiver receiver) {
            subscribe(receiver);
        }

        public void subscribeRawTrainerDataEvent(IRawTrainerDataReceiver receiver) {
            subscribe(receiver);
        }

        public void subscribeBasicResistanceEvent(IBasicResistanceReceiver receiver) {
            subscribe(receiver);
        }

        public boolean requestSetTargetPower(BigDecimal targetPower, IRequestFinishedReceiver receiver) {
            // In this stub a request always finishes with SUCCESS on the main looper once posted,
            // while the real request goes to the trainer over the radio and can finish with a
            // failure status.
            return sendRequest(() -> device.targetPower = targetPower, receiver);
        }

        /** The trainer takes the resistance and reports it back as its basic resistance. */
        public boolean requestSetBasicResistance(BigDecimal totalResistance, IRequestFinishedReceiver receiver) {
            return sendRequest(() -> {
                device.basicResistance = totalResistance;
                device.emit(IBasicResistanceReceiver.class,
                        r -> r.onNewBasicResistance(System.currentTimeMillis(), EnumSet.noneOf(EventFlag.class), totalResistance));
            }, receiver);
        }
    }
}
