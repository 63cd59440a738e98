/*
 * Shows a start screen with two buttons that open either the create-group or the join-group
 * screen, with ads, a one-time rating prompt and network handling around each launch. On start it
 * turns Wi-Fi on, loads a banner and an interstitial ad, and shows a wait dialog that a background
 * timer closes after about three seconds, followed by a help dialog unless the user turned it off.
 * Each button click reads stored counters and the connection state, then shows the rating prompt,
 * the interstitial or a mobile-data warning, or launches the screen directly. When the
 * interstitial is shown, its close listener performs the launch instead. Lifecycle methods share
 * flag fields: onPause saves the launch counter and stops the timer, onResume restarts it, and
 * onDestroy reconnects Wi-Fi and switches it back off if it was off at start.
 */
package com.quarivia.soundseeder;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class Musicgroup extends AppCompatActivity {

    /**
     * Wi-Fi service handle, set in onCreate and used by the lifecycle methods and launch paths
     * that turn Wi-Fi on or off, disconnect or reconnect.
     */
    public static WifiManager wifiManager;
    /**
     * Set to 1 only when Wi-Fi was already on in onCreate; onDestroy switches Wi-Fi off only while
     * this is still 0.
     */
    private int wifiWasEnabled = 0;
    /**
     * Set by onPause, so onResume re-enables Wi-Fi only when returning after a pause, not on the
     * first resume after onCreate.
     */
    private int wasPaused = 0;
    private int adPending = 0;
    /**
     * Set to 1 whenever a launch path disconnects from the Wi-Fi network, so onDestroy knows to
     * reconnect.
     */
    private int wifiDisconnected = 0;

    /**
     * Last connection states read from connectivityManager; a failed lookup leaves the previous
     * value in place.
     */
    private boolean mobileConnected = false;
    private boolean wifiConnected = false;

    private ConnectivityManager connectivityManager = null;
    private volatile int threadRunning = 0;
    /**
     * Last button pressed: 0 none, 1 create, 2 join. onAdClosed reads it to pick the screen to
     * open after the interstitial closes.
     */
    private volatile int selectedGroup = 0;
    /**
     * Set to 1 when onAdClosed starts a group screen; onResume checks it before showing the
     * interstitial.
     */
    private volatile int launchPending = 0;

    private Button createGroupButton;
    private Button joinGroupButton;

    private String helpMessage;
    private String okLabel;
    private String dontShowLabel;
    private String dataWarningMessage;
    private String dataOkLabel;
    private String wifiOffMessage;
    private String dataDropMessage;
    private String rateMessage;
    private String rateNowLabel;
    private String noLabel;
    private String waitMessage;

    private SharedPreferences metalPrefs;
    private SharedPreferences ratingPrefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * clickedCount becomes 1 once the user taps the rate button, which stops the rating prompt for
     * good; ratingCount counts launches from the buttons and is stored under "counting".
     */
    private int clickedCount;
    private int ratingCount;

    private Thread timerThread;
    private AlertDialog waitDialog;
    private InterstitialAd interstitialAd;

    /**
     * Runs on the main thread each time the timer posts dismissTask. dialogDismissed lets only the
     * first call close the wait dialog, and later posts do nothing. The help dialog follows unless
     * its don't-show button has stored "mushelp" as 1.
     */
    public void dismissWaitDialog() {
        if (dialogDismissed == 0) {
            waitDialog.cancel();
            dialogDismissed = 1;
            if (metalPrefs.getInt("mushelp", 0) == 0) {
                showHelpDialog();
            }
        }
    }

    final Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            dismissWaitDialog();
        }
    };
    /**
     * Built while the activity is constructed on the main thread, so tasks posted from the timer
     * thread run on the main thread and may touch the dialog.
     */
    final Handler handler = new Handler();

    /**
     * Warns that mobile data is connected; the launch that led here does not happen.
     */
    public void showDataWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(dataWarningMessage);
        builder.setCancelable(true);
        // The settings button is added only above API 15; on older versions the dialog has only
        // its message and custom view.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            builder.setNeutralButton(dataOkLabel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The mobile state is read again at tap time, so the settings screen
                            // opens only if mobile data is still connected.
                            if (connectivityManager != null) {
                                try {
                                    mobileConnected = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected();
                                } catch (NullPointerException n) {
                                }
                            }
                            if (mobileConnected) {
                                try {
                                    Intent intent = new Intent();
                                    // Opens the system data-usage settings activity by its
                                    // explicit component; if that activity is absent, the toast is
                                    // shown instead.
                                    intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(getApplicationContext(), dataDropMessage, Toast.LENGTH_LONG).show();
                                }
                            }
                            dialog.cancel();
                        }
                    });
        }
        AlertDialog alert = builder.create();
        View customView = getLayoutInflater().inflate(R.layout.witransalert, null);
        alert.setView(customView);
        alert.show();
    }

    public void showHelpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(helpMessage);
        builder.setCancelable(true);
        builder.setPositiveButton(okLabel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        // Storing "mushelp" = 1 in the "metal" preferences makes dismissWaitDialog skip this
        // dialog from then on.
        builder.setNegativeButton(dontShowLabel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        prefsEditor = metalPrefs.edit();
                        prefsEditor.putInt("mushelp", 1);
                        prefsEditor.commit();
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        View customView = getLayoutInflater().inflate(R.layout.musalert, null);
        alert.setView(customView);
        alert.show();
    }

    public void showRateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(rateMessage);
        // Not cancelable, so the user must pick one of the two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(rateNowLabel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // A stored "clicked" of 1 makes clickedCount non-zero on the next read, so
                        // the click handlers never show this prompt again.
                        prefsEditor = metalPrefs.edit();
                        prefsEditor.putInt("clicked", 1);
                        prefsEditor.commit();
                        Intent linkintent = new Intent(Intent.ACTION_VIEW);
                        linkintent.setData(Uri.parse("market://details?id=com.quarivia.soundseeder&hl=en"));
                        // With no app store to open the link, the prompt just closes.
                        try {
                            startActivity(linkintent);
                        } catch (ActivityNotFoundException e) {
                        }
                        dialog.cancel();
                    }
                });
        builder.setNegativeButton(noLabel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The prompt needs ratingCount > 3. Starting from -50, it takes 54
                        // increments to reach 4 and show the prompt again. The field is set too,
                        // so that onPause does not write the old count back.
                        ratingCount = -50;
                        prefsEditor = ratingPrefs.edit();
                        prefsEditor.putInt("counting", -50);
                        prefsEditor.commit();
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        View customView = getLayoutInflater().inflate(R.layout.ratingalert, null);
        alert.setView(customView);
        alert.show();
    }

    /**
     * adShown limits the interstitial to one showing per activity instance. ratingShown, once the
     * rating prompt has appeared, blocks the interstitial for the rest of this instance.
     * dialogDismissed guards the wait dialog.
     */
    private int adShown = 0;
    private int ratingShown = 0;
    private int dialogDismissed = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.musicicon);
        }
        // Locks the screen orientation instead of following the sensor.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        setContentView(R.layout.activity_musicgroup);
        helpMessage = getString(R.string.mushelp);
        okLabel = getString(R.string.ok);
        dontShowLabel = getString(R.string.dntshag);
        dataWarningMessage = getString(R.string.trnmdata);
        dataOkLabel = getString(R.string.ok);
        wifiOffMessage = getString(R.string.trnofwifi);
        dataDropMessage = getString(R.string.trnofdrp);
        rateMessage = getString(R.string.plzrate);
        rateNowLabel = getString(R.string.ratenow);
        noLabel = getString(R.string.no);
        waitMessage = getString(R.string.plzwt);
        AdView mAdView = (AdView) findViewById(R.id.adview);
        AdRequest adRequest1 = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest1);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        launchPending = 0;
        ratingShown = 0;
        // "metal" holds the help and rated flags, and "rating" holds the launch counter.
        metalPrefs = getSharedPreferences("metal", MODE_PRIVATE);
        ratingPrefs = getSharedPreferences("rating", MODE_PRIVATE);
        clickedCount = metalPrefs.getInt("clicked", 0);
        ratingCount = ratingPrefs.getInt("counting", 0);
        createGroupButton = (Button) findViewById(R.id.crtgrp);
        joinGroupButton = (Button) findViewById(R.id.jngrp);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // If Wi-Fi is off, it is turned on here and wifiWasEnabled stays 0, so onDestroy turns it
        // off again.
        if (wifiManager.isWifiEnabled()) {
            wifiWasEnabled = 1;
        } else {
            wifiManager.setWifiEnabled(true);
        }
        try {
            connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);   
        } catch (NullPointerException n) {
        }
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(waitMessage);
        builder.setCancelable(false);
        // This non-cancelable dialog stays until the timer's first post, about three seconds
        // later.
        waitDialog = builder.create();
        waitDialog.show();
        // Every three seconds, post the task that closes the wait dialog
        if (threadRunning == 0) {
            timerThread = new Thread() {
                @Override
                public void run() {
                    while (!Thread.currentThread().isInterrupted()) {
                        try {
                            Thread.sleep(3000);
                            handler.post(dismissTask);
                        } catch (InterruptedException e) {
                            // Catching InterruptedException clears the interrupt flag. Setting it
                            // again lets the while condition see it, so the loop ends when onPause
                            // interrupts the thread.
                            Thread.currentThread().interrupt();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            timerThread.start();
            threadRunning = 1;
        }
        // After the interstitial, continue to the group screen that was chosen
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Wi-Fi is read first: with no mobile radio the mobile lookup throws, and
                // mobileConnected keeps its value.
                if (connectivityManager != null) {
                    try {
                        wifiConnected = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
                        mobileConnected = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected();
                    } catch (NullPointerException n) {
                    }
                }
                // Same order as the click handlers: mobile data blocks the launch with a warning,
                // and a connected Wi-Fi network is dropped before launching. Unlike the click
                // handlers, this path does not raise ratingCount.
                if (mobileConnected) {
                    showDataWarning();
                } else if (wifiConnected) {
                    wifiDisconnected = 1;
                    wifiManager.disconnect();
                    if (selectedGroup != 0) {
                        if (selectedGroup == 1) {
                            launchPending = 1;
                            Intent intent = new Intent(Musicgroup.this, crtmusgrp.class);
                            startActivity(intent);
                        } else if (selectedGroup == 2) {
                            launchPending = 1;
                            Intent intent = new Intent(Musicgroup.this, jnmusgrp.class);
                            startActivity(intent);
                        }
                    }
                } else if (selectedGroup != 0) {
                    if (selectedGroup == 1) {
                        launchPending = 1;
                        Intent intent = new Intent(Musicgroup.this, crtmusgrp.class);
                        startActivity(intent);
                    } else if (selectedGroup == 2) {
                        launchPending = 1;
                        Intent intent = new Intent(Musicgroup.this, jnmusgrp.class);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Reconnects only if this activity dropped the network and Wi-Fi is still on.
        if ((wifiDisconnected == 1) && (wifiManager.isWifiEnabled())) {
            wifiManager.reconnect();
        }
        // Restores the off state only when onCreate found Wi-Fi off.
        if ((wifiWasEnabled == 0) && (wifiManager.isWifiEnabled())) {
            wifiManager.setWifiEnabled(false);
        }
        finish();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Persists the launch counter. The click handlers reload it from preferences before each
        // check, so a count raised after the last save is lost unless a pause follows.
        prefsEditor = ratingPrefs.edit();
        prefsEditor.putInt("counting", ratingCount);
        prefsEditor.commit();
        wasPaused = 1;
        if (threadRunning == 1) {
            timerThread.interrupt();
            threadRunning = 0;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if ((wasPaused == 1) && (!wifiManager.isWifiEnabled())) {
            wifiManager.setWifiEnabled(true);
        }
        // onPause stopped the timer, so it starts again here. A thread runs only once: a new one
        // runs the same loop.
        if (threadRunning == 0) {
            // Wraps the old thread object as the Runnable, so the new thread runs the same run()
            // loop; the loop checks the new thread's interrupt flag.
            timerThread = new Thread(timerThread);
            timerThread.start();
            threadRunning = 1;
        }
        // Listeners are set again on every resume, replacing the previous ones.
        createGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedGroup = 1;
                // Counters are re-read from preferences so a rate tap or a "no" answer made since
                // the last read takes effect on this click.
                clickedCount = metalPrefs.getInt("clicked", 0);
                ratingCount = ratingPrefs.getInt("counting", 0);
                // Wi-Fi is read first: with no mobile radio the mobile lookup throws, and
                // mobileConnected keeps its value.
                if (connectivityManager != null) {
                    try {
                        wifiConnected = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
                        mobileConnected = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected();
                    } catch (NullPointerException n) {
                    }
                }
                // Example: with "counting" stored as 3 and "clicked" as 0, a click reads 3, fails
                // ratingCount > 3, launches and raises the count to 4. onPause saves 4, so the
                // next click reads 4 and shows the rating prompt instead of launching.
                if ((clickedCount == 0) && (ratingCount > 3)) {
                    ratingShown = 1;
                    showRateDialog();
                } else if ((adShown == 0) && interstitialAd.isLoaded() && (ratingShown == 0)) {
                    interstitialAd.show();
                    adShown = 1;
                } else if (mobileConnected) {
                    showDataWarning();
                } else if (wifiConnected) {
                    // Wi-Fi stays enabled but the current network is dropped before the create
                    // screen starts; onDestroy reconnects.
                    wifiDisconnected = 1;
                    wifiManager.disconnect();
                    ratingCount++;
                    Intent intent = new Intent(Musicgroup.this, crtmusgrp.class);
                    startActivity(intent);
                } else {
                    ratingCount++;
                    Intent intent = new Intent(Musicgroup.this, crtmusgrp.class);
                    startActivity(intent);
                }
            }
        });
        joinGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same decision order as the create button, with selectedGroup 2 and the join
                // screen as target.
                selectedGroup = 2;
                clickedCount = metalPrefs.getInt("clicked", 0);
                ratingCount = ratingPrefs.getInt("counting", 0);
                // Wi-Fi is read first: with no mobile radio the mobile lookup throws, and
                // mobileConnected keeps its value.
                if (connectivityManager != null) {
                    try {
                        wifiConnected = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
                        mobileConnected = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected();
                    } catch (NullPointerException n) {
                    }
                }
                if ((clickedCount == 0) && (ratingCount > 3)) {
                    ratingShown = 1;
                    showRateDialog();
                } else if ((adShown == 0) && interstitialAd.isLoaded() && (ratingShown == 0)) {
                    interstitialAd.show();
                    adShown = 1;
                } else if (mobileConnected) {
                    showDataWarning();
                } else if (wifiConnected) {
                    wifiDisconnected = 1;
                    wifiManager.disconnect();
                    ratingCount++;
                    Intent intent = new Intent(Musicgroup.this, jnmusgrp.class);
                    startActivity(intent);
                } else {
                    ratingCount++;
                    Intent intent = new Intent(Musicgroup.this, jnmusgrp.class);
                    startActivity(intent);
                }
            }
        });
        // Shows the interstitial on resume only if neither prompt has been shown in this instance,
        // onAdClosed has already started a screen, and an ad is loaded. Both flags are set first,
        // so this happens at most once.
        if ((ratingShown == 0) && (adShown == 0) && (launchPending == 1) && (interstitialAd.isLoaded())) {
            ratingShown = 1;
            adShown = 1;
            interstitialAd.show();
        }
        super.onResume();
    }
}
