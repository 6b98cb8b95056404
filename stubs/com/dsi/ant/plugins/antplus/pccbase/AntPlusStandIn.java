// Stand-in for the ANT+ plugin service and the sensors around the phone: a test or example makes a
// device present and pushes its readings to the connections (pcc) the plugin holds on it.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Consumer;

public final class AntPlusStandIn {
    static final List<Device> devices = new ArrayList<>();

    private AntPlusStandIn() {
    }

    public static Device addDevice(DeviceType type, int number, String name) {
        Device d = new Device(type, number, name);
        devices.add(d);
        return d;
    }

    /** Takes every device away (their connections stay until released). */
    public static void clear() {
        devices.clear();
    }

    static Device find(DeviceType type, int number) {
        for (Device d : devices) {
            if (d.type == type && (number == 0 || d.number == number)) return d;
        }
        return null;
    }

    public static final class Device {
        public final DeviceType type;
        public final int number;
        public final String name;
        final List<AntPluginPcc> pccs = new ArrayList<>();
        private int manufacturerId = -1, serialNumber, hardwareVersion, softwareVersion, modelNumber;
        private long beats, revolutions, accumulatedPower;
        private BigDecimal beatTime = BigDecimal.ZERO, revolutionTime = BigDecimal.ZERO;
        /** Last target power and basic resistance a trainer was asked for (null until asked). */
        public BigDecimal targetPower, basicResistance;

        Device(DeviceType type, int number, String name) {
            this.type = type;
            this.number = number;
            this.name = name;
        }

        /** Sets the identity a heart-rate strap reports along with its readings. */
        public Device info(int manufacturerId, int serialNumber, int hardwareVersion, int softwareVersion, int modelNumber) {
            this.manufacturerId = manufacturerId;
            this.serialNumber = serialNumber;
            this.hardwareVersion = hardwareVersion;
            this.softwareVersion = softwareVersion;
            this.modelNumber = modelNumber;
            return this;
        }

        public void state(DeviceState state) {
            for (AntPluginPcc p : new ArrayList<>(pccs)) {
                if (p.stateReceiver != null) p.post(() -> p.stateReceiver.onDeviceStateChange(state));
            }
        }

        /** One heart beat at bpm (0: no beat), with the strap's identity when set. */
        public void heartRate(int bpm) {
            if (bpm > 0) {
                beats++;
                beatTime = beatTime.add(BigDecimal.valueOf(60).divide(BigDecimal.valueOf(bpm), 4, RoundingMode.HALF_UP));
            }
            long ts = System.currentTimeMillis();
            if (manufacturerId >= 0) {
                emit(AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver.class,
                        r -> r.onNewManufacturerAndSerial(ts, flags(), manufacturerId, serialNumber));
                emit(AntPlusLegacyCommonPcc.IVersionAndModelReceiver.class,
                        r -> r.onNewVersionAndModel(ts, flags(), hardwareVersion, softwareVersion, modelNumber));
            }
            long count = beats;
            BigDecimal time = beatTime;
            emit(AntPlusHeartRatePcc.IHeartRateDataReceiver.class, r -> r.onNewHeartRateData(ts, flags(), bpm, count, time,
                    AntPlusHeartRatePcc.DataState.LIVE_DATA));
        }

        /** A cadence sensor's reading: one crank revolution at rpm (0: not pedalling). */
        public void cadence(int rpm) {
            if (rpm > 0) {
                revolutions++;
                revolutionTime = revolutionTime.add(BigDecimal.valueOf(60).divide(BigDecimal.valueOf(rpm), 4, RoundingMode.HALF_UP));
            }
            long ts = System.currentTimeMillis();
            long revs = revolutions;
            BigDecimal time = revolutionTime;
            emit(AntPlusBikeCadencePcc.ICalculatedCadenceReceiver.class, r -> r.onNewCalculatedCadence(ts, flags(), BigDecimal.valueOf(rpm)));
            emit(AntPlusBikeCadencePcc.IRawCadenceDataReceiver.class, r -> r.onNewRawCadenceData(ts, flags(), time, revs));
            emit(AntPlusBikeCadencePcc.IMotionAndCadenceDataReceiver.class, r -> r.onNewMotionAndCadenceData(ts, flags(), rpm > 0));
        }

        /** A power meter's reading: calculated power and instantaneous cadence. */
        public void power(int watts, int rpm) {
            long ts = System.currentTimeMillis();
            emit(AntPlusBikePowerPcc.ICalculatedPowerReceiver.class, r -> r.onNewCalculatedPower(ts, flags(),
                    AntPlusBikePowerPcc.DataSource.POWER_ONLY_DATA, BigDecimal.valueOf(watts)));
            emit(AntPlusBikePowerPcc.IInstantaneousCadenceReceiver.class, r -> r.onNewInstantaneousCadence(ts, flags(),
                    AntPlusBikePowerPcc.DataSource.POWER_ONLY_DATA, rpm));
        }

        /** A trainer's reading: its state (a trainer in use), then its power and cadence. */
        public void trainer(int watts, int rpm) {
            long ts = System.currentTimeMillis();
            accumulatedPower += watts;
            long acc = accumulatedPower;
            emit(AntPlusFitnessEquipmentPcc.IFitnessEquipmentStateReceiver.class, r -> r.onNewFitnessEquipmentState(ts, flags(),
                    AntPlusFitnessEquipmentPcc.EquipmentType.TRAINER, AntPlusFitnessEquipmentPcc.EquipmentState.IN_USE));
            emit(AntPlusFitnessEquipmentPcc.ICalculatedTrainerPowerReceiver.class, r -> r.onNewCalculatedTrainerPower(ts, flags(),
                    AntPlusFitnessEquipmentPcc.TrainerDataSource.TRAINER_DATA, BigDecimal.valueOf(watts)));
            emit(AntPlusFitnessEquipmentPcc.IRawTrainerDataReceiver.class, r -> r.onNewRawTrainerData(ts, flags(), acc, rpm, watts, acc));
        }

        /** Passes a reading to the receivers of that kind on every live connection. */
        public <R> void emit(Class<R> kind, Consumer<R> call) {
            for (AntPluginPcc p : new ArrayList<>(pccs)) p.deliver(kind, call);
        }

        private static EnumSet<EventFlag> flags() {
            return EnumSet.noneOf(EventFlag.class);
        }
    }
}
