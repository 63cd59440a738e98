/*
 * Launches Musicgroup under Robolectric, waits in real time, drains the main looper, then prints
 * the screen title, the labels of its two group buttons and any alert dialog still showing, with
 * its message and buttons. It asserts nothing: its result is the printed text. The screen is
 * destroyed at the end.
 */
package com.quarivia.soundseeder;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The host's part of starting the app: Robolectric launches Musicgroup as Android would, lets the
 * wait dialog close, and prints what the screen then shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        ActivityController<Musicgroup> controller = Robolectric.buildActivity(Musicgroup.class).setup();
        Musicgroup activity = controller.get();
        // 3.5 s of real time passes before the looper is drained, so what arrived in that time
        // runs before the screen is read.
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + activity.getTitle());
        System.out.println("Button: " + ((Button) activity.findViewById(R.id.crtgrp)).getText());
        System.out.println("Button: " + ((Button) activity.findViewById(R.id.jngrp)).getText());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog already dismissed prints nothing.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getMessage());
            System.out.println("  [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
                    + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        }
        controller.pause().stop().destroy();
    }
}
