package com.quarivia.soundseeder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MusicgroupTest {

    @Test
    public void startShowsWaitDialogThenHelp() throws InterruptedException {
        ActivityController<Musicgroup> controller = Robolectric.buildActivity(Musicgroup.class).setup();
        Musicgroup activity = controller.get();
        AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(wait.isShowing());
        assertEquals(activity.getString(R.string.plzwt), shadowOf(wait).getMessage());
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(wait.isShowing());
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(help.isShowing());
        assertEquals(activity.getString(R.string.mushelp), shadowOf(help).getMessage());
        controller.pause().stop().destroy();
    }
}
