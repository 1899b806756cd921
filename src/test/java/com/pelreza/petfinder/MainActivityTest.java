package com.pelreza.petfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsLayoutAndPlayServicesErrorDialogThenRechecksAfterResolution() {
        // Play services' check runs as an AsyncTask: run its background part in place.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // setup() takes the activity through create, start and resume before any assertion runs.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content view is expected to drop touches while another window covers it.
        assertTrue(content.getFilterTouchesWhenObscured());
        assertEquals(1, content.getChildCount());
        assertEquals(FrameLayout.class, content.getChildAt(0).getClass());

        // No Play services on the device: the check fails with a user-resolvable error.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // A resolution that returns with request code 1 makes the next resume check again.
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        // Only the pause and resume cycle triggers the second check. The result call alone shows
        // nothing new.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog second = ShadowDialog.getLatestDialog();
        // A new dialog is expected, not the first one still showing.
        assertNotSame(dialog, second);
        assertTrue(second.isShowing());

        // Cancelled: the app goes on without the provider update.
        second.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling must leave the activity running.
        assertFalse(activity.isFinishing());
    }
}
