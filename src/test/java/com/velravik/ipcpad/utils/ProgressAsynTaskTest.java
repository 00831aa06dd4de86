/*
 * Checks that a ProgressAsynTask shows a ProgressDialog while its background work runs and that
 * the dialog is gone once onPostExecute has run. The background work blocks on a latch, so the
 * dialog can be seen showing. The test then releases the latch and polls until the overridden
 * onPostExecute has stored the result.
 */
package com.velravik.ipcpad.utils;

import static com.velravik.ipcpad.activity.LoginActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ProgressAsynTaskTest {

    @Test
    public void showsItsDialogUntilPostExecute() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final CountDownLatch release = new CountDownLatch(1);
        // A one-element array lets the anonymous task write its result into a final local that the
        // test thread reads.
        final String[] result = new String[1];
        new ProgressAsynTask<Void, Void, String>(activity, "Loading...") {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // Waits at most 5 s for the test to release it, so the dialog is checked while
                    // the work is still pending. On timeout it returns anyway.
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return "done";
            }

            @Override
            protected void onPostExecute(String s) {
                result[0] = s;
                // The result is stored before the call to super, so by the time the test sees it,
                // the superclass's onPostExecute is what is expected to have closed the dialog.
                super.onPostExecute(s);
            }
        }.execute();

        // Nothing else in the test opens a dialog, so the latest one Robolectric recorded must be
        // the task's.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        release.countDown();
        await(() -> result[0] != null);
        assertEquals("done", result[0]);
        assertFalse(dialog.isShowing());
    }
}
