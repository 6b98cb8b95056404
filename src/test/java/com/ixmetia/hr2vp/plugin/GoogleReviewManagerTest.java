package com.ixmetia.hr2vp.plugin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GoogleReviewManagerTest {

    /** With no Play Store the request fails and the error branch reads the ReviewException's code. */
    @Test
    public void askForReviewWithoutPlayStoreEndsInTheErrorBranch() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GoogleReviewManager review = new GoogleReviewManager();
        review.setContext(activity);
        review.setActivity(activity);

        review.askForReview();
        // The completion listener runs on the main looper; a failure in it is rethrown here.
        shadowOf(Looper.getMainLooper()).idle();
        // The failure is logged under PlayCore's tag; finding it means the listener ran and did
        // not throw.
        assertTrue(ShadowLog.getLogsForTag("PlayCore").stream()
                .anyMatch(log -> log.msg.contains("Play Store app is either not installed")));
    }
}
