/*
 * Decides when to ask the user for an in-app Play Store review and runs that review flow, limiting
 * prompts with a stored date and prompt count kept in Settings. startRatingRequestTimerIfNeeded
 * sets the date only while it reads as epoch 0. showRatingRequestIfEligible checks the time
 * window, then asks for review info and launches the flow. When the flow completes, it records the
 * date and increments the count. Both asynchronous steps are chained through Task completion
 * listeners.
 */
package com.renmevel.ashley.utility;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.renmevel.ashley.data.Settings;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.Date;

public class RatingRequest {
    private static boolean shouldShowRatingPrompt(Context mContext) {
        Settings settings = Settings.getInstance();
        Date newDate = new Date();
        Date timerDate = settings.getRatingPromptDate(mContext);
        // If the clock has moved backwards, duration is negative and the method returns false.
        long duration = newDate.getTime() - timerDate.getTime();
        // After a year the prompt count starts over; prompts are at least two weeks apart, at most 3 of them
        if (duration > 31536000000L) {
            // Only the count is reset here, not the date. Until a new prompt is recorded, every
            // later check resets the count again.
            settings.setRatingPromptCount(mContext, 0);
        }
        return duration > 1209600000L && settings.getRatingPromptCount(mContext) < 3;
    }

    private static void incrementRatingPromptCount(Context mContext) {
        int ratingCount = Settings.getInstance().getRatingPromptCount(mContext);
        Settings.getInstance().setRatingPromptCount(mContext, ratingCount + 1);
    }

    private static void recordRatingPrompt(Activity activity, Task<Void> task) {
        Settings.getInstance().setRatingPromptDate(activity, new Date());
        incrementRatingPromptCount(activity);
    }

    private static void handleReviewInfo(ReviewManager manager, Activity activity, Task<ReviewInfo> task) {
        // A failed request or null info records nothing, so the next eligible call tries again.
        if (task.isSuccessful()) {
            ReviewInfo reviewInfo = task.getResult();
            if(reviewInfo != null) {
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                // Runs when the flow completes, whether or not the user left a review.
                flow.addOnCompleteListener(task1 ->
                        recordRatingPrompt(activity, task1));
            }
        }
    }

    private static void startReviewRequest(Activity activity) {
        ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task ->
                handleReviewInfo(manager, activity, task));
    }

    public static void showRatingRequestIfEligible(Activity activity)
    {
        if(shouldShowRatingPrompt(activity))
        {
            startReviewRequest(activity);
        }
    }

    public static void startRatingRequestTimerIfNeeded(@NonNull Context mContext) {
        Settings settings = Settings.getInstance();
        Date date = settings.getRatingPromptDate(mContext);
        // Without this step, a zero date makes duration exceed a year, so the first check would
        // prompt at once.
        if (date.getTime() == 0) {
            settings.setRatingPromptDate(mContext, new Date());
        }
    }

}
