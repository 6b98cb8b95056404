package com.ixmetia.hr2vp.plugin;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class GoogleReviewManager {

    public static Activity activity;
    public static Context context;

    public void setContext(Context ct)
    {
        context = ct;
    }

    public void setActivity(Activity ac)
    {
        activity = ac;
    }

    public void askForReview() {
        ReviewManager manager = ReviewManagerFactory.create(context);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                flow.addOnCompleteListener(task2 -> {
                    // The flow has finished; the result is not used.
                });
            } else {
                // There was some problem; the error code is read but not used.
                int reviewErrorCode = ((ReviewException) task.getException()).getErrorCode();
            }
        });
    }
}
