/*
 * Checks that demarrerHR starts the ANT service and that the service, built from that intent,
 * takes over the receiver's settings: device number 12345 from the string given to createInstance,
 * and the static FTP.
 */
package com.ixmetia.hr2vp.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginStartTest {

    @Test
    public void demarrerHRStartsTheAntServiceWithTheGameSettings() {
        Application app = RuntimeEnvironment.getApplication();
        // A static; it is cleared so the instance used belongs to this test.
        ANTHrReceiver.instance = null;
        ANTHrReceiver.createInstance("12345", "0", 14);
        ANTHrReceiver.instance.setContext(app);
        ANTHrReceiver.setFtp(250);
        ANTHrReceiver.instance.demarrerHR();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ANTHr.class.getName(), started.getComponent().getClassName());
        assertEquals(12345, started.getIntExtra(ANTHrReceiver.KEY_NUM, 0));

        // Built from the started intent, so numId comes from its KEY_NUM extra.
        ANTHr service = Robolectric.buildService(ANTHr.class, started).create().startCommand(0, 1).get();
        assertSame(service, ANTHr.anthrservice);
        assertEquals(250f, ANTHr.ftp, 0f);
        assertEquals(12345, service.numId);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }
}
