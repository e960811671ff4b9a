/*
 * Checks that a toast requested from a background thread is shown long on the main thread only
 * after the main looper runs, and that a null message shows as empty text.
 */
package net.bratedor.android.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToastHelperTest {

    @Test
    public void showsALongToastFromAnyThread() throws Exception {
        final ToastHelper helper = new ToastHelper(Robolectric.buildActivity(Activity.class).setup().get());
        final Thread caller = new Thread(() -> helper.showToast("Level complete"));
        caller.start();
        caller.join();
        // The other thread has finished, yet no toast exists yet; the request waits on the main
        // looper.
        assertEquals(0, ShadowToast.shownToastCount());
        // Idling the paused main looper runs the posted work that shows the toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Level complete", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        // The test expects showToast(null) to produce a toast with empty text rather than fail.
        helper.showToast(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ShadowToast.getTextOfLatestToast());
    }
}
