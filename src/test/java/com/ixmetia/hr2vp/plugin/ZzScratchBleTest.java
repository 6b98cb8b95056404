package com.ixmetia.hr2vp.plugin;
import org.junit.Test; import org.junit.runner.RunWith; import org.robolectric.RobolectricTestRunner; import org.robolectric.RuntimeEnvironment;
@RunWith(RobolectricTestRunner.class)
public class ZzScratchBleTest {
    @Test public void first() { SmartBandManager.createInstance(1, ""); SmartBandManager.instance.setContext(RuntimeEnvironment.getApplication()); SmartBandManager.resetDeviceName(); }
}
