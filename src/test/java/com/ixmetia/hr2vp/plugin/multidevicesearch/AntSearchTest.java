package com.ixmetia.hr2vp.plugin.multidevicesearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusStandIn;
import com.ixmetia.hr2vp.plugin.ANTHrReceiver;
import com.ixmetia.hr2vp.plugin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.IntSupplier;

@RunWith(RobolectricTestRunner.class)
public class AntSearchTest {

    @Test
    public void eachScannerListsTheDevicesOfItsTypesAndATapStoresTheChoice() {
        AntPlusStandIn.clear();
        DeviceType[] types = {DeviceType.HEARTRATE, DeviceType.BIKE_CADENCE, DeviceType.BIKE_SPDCAD, DeviceType.BIKE_POWER,
                DeviceType.FITNESS_EQUIPMENT, DeviceType.STRIDE_SDM};
        // The first device gets 100 + index and the second 200 + index, so HEARTRATE has 100/200
        // and STRIDE_SDM has 105/205.
        for (int i = 0; i < types.length; i++) {
            AntPlusStandIn.addDevice(types[i], 100 + i, "first " + types[i]);
            AntPlusStandIn.addDevice(types[i], 200 + i, "second " + types[i]);
        }
        ANTHrReceiver.instance = null;
        ANTHrReceiver.createInstance("0", "0", 14);
        ANTHrReceiver r = ANTHrReceiver.instance;
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        r.setContext(game);
        // Cleared, so a 1 afterwards can only come from the tap.
        ANTHrReceiver.HRTrouve = ANTHrReceiver.cadenceTrouve = ANTHrReceiver.powerTrouve = ANTHrReceiver.strideTrouve = 0;

        // scanner, rows listed, row tapped, where the choice lands, its found flag
        Object[][] cases = {
                {(Runnable) ANTHrReceiver::scannerHR, 2, 1, (IntSupplier) () -> r.numId, 200, (IntSupplier) () -> ANTHrReceiver.HRTrouve},
                {(Runnable) ANTHrReceiver::scannerCadence, 4, 3, (IntSupplier) () -> r.numIdCadence, 202, (IntSupplier) () -> ANTHrReceiver.cadenceTrouve},
                {(Runnable) ANTHrReceiver::scannerPower, 4, 3, (IntSupplier) () -> r.numIdPower, 204, (IntSupplier) () -> ANTHrReceiver.powerTrouve},
                {(Runnable) ANTHrReceiver::scannerStride, 2, 0, (IntSupplier) () -> r.numIdStride, 105, (IntSupplier) () -> ANTHrReceiver.strideTrouve},
        };
        // Cadence lists 4 rows (BIKE_CADENCE and BIKE_SPDCAD), and row 3 gives 202, the second
        // BIKE_SPDCAD; power lists BIKE_POWER and FITNESS_EQUIPMENT, and row 3 gives 204.
        for (Object[] c : cases) {
            ((Runnable) c[0]).run();
            Intent intent = shadowOf(game).getNextStartedActivity();
            assertEquals(Activity_MultiDeviceSearchSampler.class.getName(), intent.getComponent().getClassName());
            Activity_MultiDeviceSearchSampler search = Robolectric.buildActivity(Activity_MultiDeviceSearchSampler.class, intent).setup().get();
            // Lets results posted to the main looper reach the list before its rows are counted.
            shadowOf(Looper.getMainLooper()).idle();
            ListView list = search.findViewById(R.id.found_devices);
            assertEquals((int) c[1], list.getAdapter().getCount());
            int pos = (int) c[2];
            // The row's view comes from the adapter, so the click listener sees the row as it is
            // shown.
            list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
            assertEquals((int) c[4], ((IntSupplier) c[3]).getAsInt());
            assertEquals(1, ((IntSupplier) c[5]).getAsInt());
            assertTrue(search.isFinishing());
        }
    }
}
