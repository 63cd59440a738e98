/*
 * Checks the Musicgroup start screen through its ActivityController. It covers a wait dialog that
 * gives way to help, an interstitial on the first click, and counted launches that lead to a
 * rating prompt. It also covers a mobile-data warning and Wi-Fi being switched on for the screen's
 * life. destroy clears the controller, so tearDown destroys only a screen still open. Launch
 * counts and help choices live in the SharedPreferences files rating and metal, which the tests
 * seed and read directly.
 */
package com.quarivia.soundseeder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.quarivia.soundseeder.ScreenTest.idle;
import static com.quarivia.soundseeder.ScreenTest.latestDialog;
import static com.quarivia.soundseeder.ScreenTest.press;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MusicgroupTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<Musicgroup> controller;

    private Musicgroup launch() {
        controller = Robolectric.buildActivity(Musicgroup.class).setup();
        return controller.get();
    }

    private void destroy() {
        controller.pause().stop().destroy();
        controller = null;
    }

    @After
    public void tearDown() {
        if (controller != null) {
            destroy();
        }
    }

    /**
     * Idles after the click, so dialogs or screens the click posts to the main looper exist before
     * the assertions run.
     */
    private void click(Musicgroup activity, int button) {
        ((Button) activity.findViewById(button)).performClick();
        idle();
    }

    /** The screen that was opened, if any; it covers this one, and then the user comes back. */
    private String openedScreen(Musicgroup activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        // The activity is stopped and brought back, as when the user returns from the opened
        // screen, so its return path runs before the next click. The intent is taken from the
        // queue, so each call sees the next screen only.
        controller.pause().stop().restart().start().resume();
        return intent.getComponent().getClassName();
    }

    private SharedPreferences prefs(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private void connect(int type, boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(connected
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected));
    }

    /**
     * Mobile data reads as off by default, so the data warning appears only in the test that turns
     * it on.
     */
    @Before
    public void noMobileData() {
        connect(ConnectivityManager.TYPE_MOBILE, false);
    }

    private WifiManager wifi() {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    @Test
    public void startShowsWaitDialogThenHelp() throws InterruptedException {
        Musicgroup activity = launch();
        AlertDialog wait = latestDialog();
        assertTrue(wait.isShowing());
        assertEquals(activity.getString(R.string.plzwt), shadowOf(wait).getMessage());
        // 3.5 s of real time passes before idle; by then the wait dialog has closed and the help
        // dialog shows mushelp.
        Thread.sleep(3500);
        idle();
        assertFalse(wait.isShowing());
        AlertDialog help = latestDialog();
        assertTrue(help.isShowing());
        assertEquals(activity.getString(R.string.mushelp), shadowOf(help).getMessage());
    }

    @Test
    public void waitDialogClosesWhenTheUserLeavesAndComesBackAtOnce() throws InterruptedException {
        launch();
        AlertDialog wait = latestDialog();
        // Leaving and coming back before the wait has run out still leaves the dialog closed
        // afterwards.
        controller.pause().stop().restart().start().resume();
        Thread.sleep(3500);
        idle();
        assertFalse(wait.isShowing());
    }

    @Test
    public void helpOkClosesAndDontShowAgainStopsIt() {
        launch().dismissWaitDialog();
        AlertDialog help = latestDialog();
        press(help, AlertDialog.BUTTON_POSITIVE);
        assertFalse(help.isShowing());
        // OK leaves mushelp at 0, so help shows again on the next launch. The negative button
        // stores 1, and on the third launch the dismissed wait dialog stays the latest one.
        assertEquals(0, prefs("metal").getInt("mushelp", 0));
        destroy();

        launch().dismissWaitDialog();
        help = latestDialog();
        assertTrue(help.isShowing());
        press(help, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(help.isShowing());
        assertEquals(1, prefs("metal").getInt("mushelp", 0));
        destroy();

        launch();
        AlertDialog wait = latestDialog();
        controller.get().dismissWaitDialog();
        assertSame(wait, latestDialog());
        assertFalse(wait.isShowing());
    }

    @Test
    public void adShownOnceThenScreensOpenAndLaunchesAreCounted() {
        Musicgroup activity = launch();
        // The first click shows the interstitial; its close opens the chosen screen.
        click(activity, R.id.jngrp);
        assertEquals(jnmusgrp.class.getName(), openedScreen(activity));
        click(activity, R.id.crtgrp);
        assertEquals(crtmusgrp.class.getName(), openedScreen(activity));
        click(activity, R.id.jngrp);
        assertEquals(jnmusgrp.class.getName(), openedScreen(activity));
        // Only the two launches that did not go through the ad are counted.
        assertEquals(2, prefs("rating").getInt("counting", 0));
    }

    @Test
    public void onWifiTheNetworkIsDroppedAndReconnectedOnDestroy() {
        WifiConfiguration home = new WifiConfiguration();
        // The SSID carries quotes, as WifiConfiguration stores it. The test checks that opening a
        // group screen leaves that network and that destroy rejoins it.
        home.SSID = "\"home\"";
        int id = wifi().addNetwork(home);
        wifi().enableNetwork(id, true);
        connect(ConnectivityManager.TYPE_WIFI, true);
        Musicgroup activity = launch();
        click(activity, R.id.crtgrp);
        assertEquals(crtmusgrp.class.getName(), openedScreen(activity));
        assertFalse(home.SSID.equals(wifi().getConnectionInfo().getSSID()));
        destroy();
        assertEquals(home.SSID, wifi().getConnectionInfo().getSSID());
    }

    @Test
    public void mobileDataShowsWarningWhoseOkOpensDataSettingsOrToasts() {
        connect(ConnectivityManager.TYPE_MOBILE, true);
        Musicgroup activity = launch();
        click(activity, R.id.crtgrp);
        assertNull(openedScreen(activity));
        AlertDialog warning = latestDialog();
        assertEquals(activity.getString(R.string.trnmdata), shadowOf(warning).getMessage());
        // The neutral button opens DataUsageSummaryActivity in Settings and closes the warning.
        // Once checkActivities is on, a start that no activity resolves fails, so the same button
        // toasts trnofdrp instead.
        press(warning, AlertDialog.BUTTON_NEUTRAL);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.settings.Settings$DataUsageSummaryActivity", settings.getComponent().getClassName());
        assertFalse(warning.isShowing());

        shadowOf(activity.getApplication()).checkActivities(true);
        click(activity, R.id.jngrp);
        assertNull(openedScreen(activity));
        press(latestDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(activity.getString(R.string.trnofdrp), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ratingPromptAfterMoreThanThreeLaunches() {
        // Seeded at 3: the first click shows the ad and the second is counted, which makes 4.
        prefs("rating").edit().putInt("counting", 3).commit();
        Musicgroup activity = launch();
        click(activity, R.id.crtgrp);
        click(activity, R.id.crtgrp);
        assertEquals(crtmusgrp.class.getName(), openedScreen(activity));
        assertEquals(crtmusgrp.class.getName(), openedScreen(activity));
        // Four launches now: the next click asks for a rating instead.
        click(activity, R.id.jngrp);
        assertNull(openedScreen(activity));
        AlertDialog prompt = latestDialog();
        assertEquals(activity.getString(R.string.plzrate), shadowOf(prompt).getMessage());
        press(prompt, AlertDialog.BUTTON_NEGATIVE);
        destroy();
        // Declining sets the count to -50, far below the more-than-three needed for another
        // prompt.
        assertEquals(-50, prefs("rating").getInt("counting", 0));

        prefs("rating").edit().putInt("counting", 4).commit();
        activity = launch();
        click(activity, R.id.jngrp);
        // Rate now stores clicked as 1 and opens the store page. After that, the next click opens
        // jnmusgrp with no prompt.
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, prefs("metal").getInt("clicked", 0));
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.quarivia.soundseeder&hl=en", market.getDataString());
        click(activity, R.id.jngrp);
        assertEquals(jnmusgrp.class.getName(), openedScreen(activity));

        // With no app store to open, "rate now" still just closes the prompt.
        prefs("metal").edit().putInt("clicked", 0).commit();
        shadowOf(activity.getApplication()).checkActivities(true);
        click(activity, R.id.jngrp);
        prompt = latestDialog();
        press(prompt, AlertDialog.BUTTON_POSITIVE);
        assertFalse(prompt.isShowing());
    }

    @Test
    public void wifiIsSwitchedOnWhileTheScreenLives() {
        // Wi-Fi that was off is switched on at launch and again on resume, then off again on
        // destroy. If it was on before launch, destroy leaves it on.
        wifi().setWifiEnabled(false);
        launch();
        assertTrue(wifi().isWifiEnabled());
        controller.pause();
        wifi().setWifiEnabled(false);
        controller.resume();
        assertTrue(wifi().isWifiEnabled());
        destroy();
        assertFalse(wifi().isWifiEnabled());

        wifi().setWifiEnabled(true);
        launch();
        destroy();
        assertTrue(wifi().isWifiEnabled());
    }
}
