/*
 * Hosts a Wi-Fi Direct music group: the device creates a group, registers up to three clients that
 * announce themselves over UDP, sends each of them a chosen .mp3 over TCP, and then tells them by
 * UDP when to start and stop while it plays the same song itself. onCreate and the first onResume
 * build the worker threads, and a successful createGroup starts the client receiver and an 800 ms
 * tick that drives refreshStatus on the main thread. When the 60-step countdown ends, registration
 * closes and the file-sending and three playback threads start. The UI thread and these workers
 * never call each other; they share state only through the atomic and volatile flag fields, which
 * each side sets and polls. The exit dialog and onDestroy run the same once-only teardown.
 */
package com.quarivia.soundseeder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each of the three client slots has its own copy of most state (address, sockets, streams,
 * request and done flags, playback thread), numbered 1 to 3 in the order the clients registered.
 */
public class crtmusgrp extends AppCompatActivity {
    private String creatingText;
    private DatagramSocket ackSocket;
    private ImageButton playButton;
    private PowerManager powerManager;
    private DatagramSocket discoverySocket;
    private TextView waitText;
    private String retryText;
    private PowerManager.WakeLock wakeLock;
    private ImageButton stopButton;
    private TextView wrongLabel;
    private TextView playingLabel;
    private TextView syncText;
    private String failCreateText;
    private String waitingText;
    private String wifiWarningText;
    private String deviceJoinedText;
    private TextView waitCountText;
    private WifiP2pManager wifiP2pManager;
    private WifiP2pManager.Channel wifiChannel;
    /**
     * Loop condition of the file-sending thread; teardown clears it because that loop never checks
     * for interruption.
     */
    private boolean sendFileLoopRunning = true;
    /**
     * Loop conditions of the three playback threads, cleared by teardown for the same reason as
     * the send loop's flag.
     */
    private boolean playback1Running = true;
    private String wrongMessage;
    private boolean playback2Running = true;
    private boolean playback3Running = true;
    private AlertDialog waitDialog;
    private String exitMessage;
    private String cancelButtonText;
    private String confirmButtonText;
    private String noConnectionText;
    /**
     * Phase of the session: 0 while clients may register and the receive loop runs, 1 once
     * refreshStatus closes registration, 2 during teardown. The receive loop runs only while this
     * is 0.
     */
    private AtomicInteger phaseState = new AtomicInteger(0);
    /**
     * Set to 1 by the send thread after each attempt to send to slot 1, whether it succeeded or
     * failed, and cleared by refreshStatus once it has seen every joined slot finish.
     */
    private AtomicInteger file1Done = new AtomicInteger(0);
    private AtomicInteger file2Done = new AtomicInteger(0);
    private AtomicInteger file3Done = new AtomicInteger(0);
    /**
     * 1 while mediaPlayer holds a started local player. Playback thread 1 and teardown write it,
     * and refreshStatus reads it before it touches the player.
     */
    private AtomicInteger playerActive = new AtomicInteger(0);
    /**
     * Play requests, one per slot: the play button sets all three and each playback thread clears
     * its own after handling it.
     */
    private AtomicInteger play1Requested = new AtomicInteger(0);
    private AtomicInteger play2Requested = new AtomicInteger(0);
    private AtomicInteger play3Requested = new AtomicInteger(0);
    /**
     * Stop requests, set by the stop button and by showWaitDialog when a new file is chosen during
     * playback; each playback thread clears its own.
     */
    private AtomicInteger stop1Requested = new AtomicInteger(0);
    private AtomicInteger stop2Requested = new AtomicInteger(0);
    private AtomicInteger stop3Requested = new AtomicInteger(0);
    /**
     * Any worker that hits a setup or playback failure sets this to 1; showErrorMessage then
     * reveals the error label.
     */
    private AtomicInteger errorOccurred = new AtomicInteger(0);
    private Thread tickThread;
    /**
     * Music-stream volume read in onCreate before it is raised to maximum, and restored during
     * teardown.
     */
    private int savedVolume = 0;
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshStatus();
        }
    };
    private String playingPrefix;
    private Handler tickHandler = new Handler();
    /**
     * 1 while the notification posted in onPause is showing, so onResume and onDestroy cancel it
     * only when it exists.
     */
    private int notificationShown = 0;
    /**
     * Makes the one-time setup in onResume run on the first resume only, so later resumes build no
     * second set of threads or listeners and create no second group.
     */
    private int resumeInitialized = 0;
    private String waitForConnectText;
    private int maxVolume = 0;
    private ProgressBar progressBar;
    private AudioManager audioManager = null;
    private File selectedFile;
    private MediaPlayer mediaPlayer;
    private InputStream fileIn1;
    private InputStream fileIn2;
    private InputStream fileIn3;
    private OutputStream fileOut1;
    private OutputStream fileOut2;
    private OutputStream fileOut3;
    private NotificationManager notificationManager;
    private TextView noteText;
    private Runnable errorTask = new Runnable() {
        @Override
        public void run() {
            showErrorMessage();
        }
    };
    private int errorShown = 0;
    private TextView countdownText;
    private Button fileExplorerButton;
    /**
     * 1 once tickThread has been started in createGroup's success callback; teardown interrupts
     * tickThread only then.
     */
    private int timerStarted = 0;
    private int wifiWarningShown = 0;
    private Thread errorWatchThread = null;
    private Handler errorHandler = new Handler();
    private int discoveryStarted = 0;
    /**
     * Ticks counted before peer discovery starts. discoveryFinished stops both the counting and
     * any second discovery request.
     */
    private int discoveryAttempts = 0;
    private int discoveryFinished = 0;
    private Thread receiveThread = null;
    private Thread fileSendThread = null;
    private Thread playbackThread1 = null;
    private Thread playbackThread2 = null;
    private Thread playbackThread3 = null;
    /**
     * Set when the countdown ends; only then does refreshStatus watch the transfer flags and the
     * progress bar.
     */
    private int registrationClosed = 0;
    /**
     * Slot 1 flags. Connected controls whether the send thread transfers to a slot, and Ready
     * controls whether the slot's stop request is sent. The receive thread sets both at the same
     * moment.
     */
    private volatile int device1Ready = 0;
    private volatile int device2Connected = 0;
    private volatile int device2Ready = 0;
    /**
     * 1 when a second or third client registered. refreshStatus uses these to decide how many
     * transfer-done flags it must wait for.
     */
    private volatile int device2Joined = 0;
    private volatile int device3Connected = 0;
    private volatile int device3Ready = 0;
    private volatile int device3Joined = 0;
    /**
     * Transfer requests, one per slot, set by showWaitDialog and cleared by the send thread as it
     * starts each transfer.
     */
    private volatile int sendFile1Pending = 0;
    private volatile int sendFile2Pending = 0;
    private volatile int sendFile3Pending = 0;
    /**
     * Guards the teardown shared by the exit dialog and onDestroy so that it runs once, whichever
     * of the two comes first.
     */
    private volatile int exiting = 0;
    /**
     * Record whether each lazily created UDP socket exists, so teardown closes only the sockets
     * that a playback thread actually opened.
     */
    private volatile int playSocket1Open = 0;
    private volatile int playSocket2Open = 0;
    private volatile int playSocket3Open = 0;
    private volatile int stopSocket1Open = 0;
    private volatile int stopSocket2Open = 0;
    private volatile int stopSocket3Open = 0;
    /**
     * Counts down once per tick. Worked through: the first tick shows 60 and decrements, the 61st
     * shows 0 and closes registration, so clients have about 61 × 800 ms ≈ 49 s to join.
     */
    private int countdownSeconds = 60;
    private int countdownDone = 0;
    private volatile int device1Connected = 0;
    private Socket fileSocket1;
    private Socket fileSocket2;
    private Socket fileSocket3;
    private DatagramSocket playSocket1;
    private DatagramSocket stopSocket1;
    private DatagramSocket playSocket2;
    private DatagramSocket playSocket3;
    private DatagramSocket stopSocket2;
    private DatagramSocket stopSocket3;
    private int groupCreated = 0;
    /**
     * Sender addresses of registered clients; only indexes 0 to 2 are ever written.
     */
    private String[] clientIps = new String[10];
    private InetAddress clientAddress1;
    private InetAddress clientAddress2;
    private InetAddress clientAddress3;
    /**
     * Directories found at depths one, two and three of external storage during the .mp3 scan in
     * onResume.
     */
    private ArrayList<File> dirs1;
    private ArrayList<File> dirs2;
    private ArrayList<File> dirs3;
    private int filesScanned = 0;
    private File[] dirListing1;
    private File[] dirListing2;
    private File[] dirListing3;
    /**
     * Display names, in the same order as mp3Files, so a list index picked in the dialog selects
     * the matching file.
     */
    private ArrayList<String> fileNames;
    private ArrayList<File> mp3Files;
    private String storagePickTitle;
    private String noMp3Text;
    /**
     * Path and name of the chosen song, written on the UI thread and read by the send thread and
     * by playback thread 1, hence volatile.
     */
    private volatile String selectedPath = "";
    private volatile String selectedName = "";
    private AlertDialog.Builder dialogBuilder;

    /**
     * Runs on the main thread once per tick, posted by tickThread through tickHandler. It counts
     * down registration, starts the workers when the count runs out, and afterwards reacts to
     * finished transfers and playback progress.
     */
    public void refreshStatus() {
        // The Wi-Fi warning appears at most once, even if Wi-Fi stays off.
        if (!Musicgroup.wifiManager.isWifiEnabled() && wifiWarningShown == 0) {
            Toast.makeText(getBaseContext(), wifiWarningText, Toast.LENGTH_LONG).show();
            wifiWarningShown = 1;
        }
        // Peer discovery is requested on the eighth tick. discoveryAttempts goes 0 to 7 over ticks
        // one to seven, and on tick eight 7 > 6 holds. discoveryFinished is set whether or not the
        // request succeeds, but only success sets discoveryStarted, which teardown checks before
        // it stops discovery.
        if (discoveryAttempts > 6 && discoveryFinished == 0) {
            wifiP2pManager.discoverPeers(wifiChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onFailure(int i) {
                }

                @Override
                public void onSuccess() {
                    discoveryStarted = 1;
                }
            });
            discoveryFinished = 1;
        } else if (discoveryFinished == 0) {
            discoveryAttempts++;
        }
        countdownText.setText(String.valueOf(countdownSeconds));
        // Runs once, when the countdown reaches zero; countdownDone keeps it from running again,
        // which matters because starting a Thread twice throws IllegalThreadStateException.
        if (countdownSeconds <= 0 && countdownDone == 0) {
            // Setting the phase to 1 ends the receive loop at its next check, within one 400 ms
            // receive timeout, so no client can join after this.
            phaseState.set(1);
            // Slots fill strictly in order 1, 2, 3, so the highest connected slot is also the
            // number of clients that joined.
            if (device3Connected == 1) {
                waitText.setText("3 : " + deviceJoinedText);
            } else if (device2Connected == 1) {
                waitText.setText("2 : " + deviceJoinedText);
            } else if (device1Connected == 1) {
                waitText.setText("1 : " + deviceJoinedText);
            } else {
                waitText.setText("0 : " + deviceJoinedText);
            }
            registrationClosed = 1;
            // The first onResume built these threads before it called createGroup, whose success
            // is what starts the ticks, so they already exist here.
            fileSendThread.start();
            playbackThread1.start();
            playbackThread2.start();
            playbackThread3.start();
            noteText.setText("");
            countdownText.setText("");
            countdownText.setVisibility(View.INVISIBLE);
            // The file picker appears only now, so the set of clients is fixed before any song is
            // sent.
            fileExplorerButton.setEnabled(true);
            fileExplorerButton.setVisibility(View.VISIBLE);
            waitCountText.setVisibility(View.INVISIBLE);
            countdownDone = 1;
        } else if (countdownDone == 0) {
            countdownSeconds--;
        }
        if (registrationClosed == 1) {
            // Each branch waits for the transfer of every joined client. One client needs
            // file1Done, two need file1Done and file2Done, and three need all three.
            if (file1Done.get() == 1 && device2Joined == 0 && device3Joined == 0) {
                // Each branch clears the done flags that it waited for, so it runs once per send
                // and the next send waits for every joined client again.
                file1Done.set(0);
                syncText.setVisibility(View.VISIBLE);
                // A done flag is set only after showWaitDialog has set a pending flag, so by the
                // time any branch here runs, waitDialog has been created and shown.
                waitDialog.cancel();
                playingLabel.setText(playingPrefix + selectedName);
                stopButton.setVisibility(View.INVISIBLE);
                stopButton.setEnabled(false);
                playButton.setVisibility(View.VISIBLE);
                playButton.setEnabled(true);
            } else if (file1Done.get() == 1 && file2Done.get() == 1 && device3Joined == 0) {
                file1Done.set(0);
                file2Done.set(0);
                syncText.setVisibility(View.VISIBLE);
                waitDialog.cancel();
                playingLabel.setText(playingPrefix + selectedName);
                stopButton.setVisibility(View.INVISIBLE);
                stopButton.setEnabled(false);
                playButton.setVisibility(View.VISIBLE);
                playButton.setEnabled(true);
            } else if (file1Done.get() == 1 && file2Done.get() == 1 && file3Done.get() == 1) {
                file1Done.set(0);
                file2Done.set(0);
                file3Done.set(0);
                syncText.setVisibility(View.VISIBLE);
                waitDialog.cancel();
                playingLabel.setText(playingPrefix + selectedName);
                stopButton.setVisibility(View.INVISIBLE);
                stopButton.setEnabled(false);
                playButton.setVisibility(View.VISIBLE);
                playButton.setEnabled(true);
            }
            // Playback thread 1 may stop, release and clear the player at any moment, so it is read
            // once here; one released after that read is left for the next tick.
            MediaPlayer player = playerActive.get() == 1 ? mediaPlayer : null;
            if (player != null) {
                try {
                    // Progress is a percentage of the duration; for example, position 90000 ms in
                    // a 180000 ms song gives round(90000 / 180000 × 100) = 50.
                    float f = player.getDuration();
                    int progressVal = Math.round(player.getCurrentPosition() / f * 100.0f);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progressVal);
                } catch (IllegalStateException ignored) {
                }
            } else {
                // With no active player, the bar falls back to 1.
                progressBar.setProgress(1);
            }
        }
    }

    /**
     * Posted every 2 s by errorWatchThread on the main thread; errorShown makes the label appear
     * only once.
     */
    public void showErrorMessage() {
        if (errorOccurred.get() == 1 && errorShown == 0) {
            errorShown = 1;
            wrongLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when a song is picked while slot 1 is connected. It stops any playback on the host
     * and the clients, then marks all three slots for transfer; the send thread acts only on slots
     * whose client is connected.
     */
    public void showWaitDialog() {
        if (playerActive.get() == 1) {
            stop1Requested.set(1);
            stop2Requested.set(1);
            stop3Requested.set(1);
        }
        sendFile1Pending = 1;
        sendFile2Pending = 1;
        sendFile3Pending = 1;
        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(waitingText);
        // The dialog cannot be dismissed by the user; refreshStatus cancels it once every joined
        // client has received the file.
        dialogBuilder.setCancelable(false);
        waitDialog = dialogBuilder.create();
        waitDialog.show();
        // Buttons return to the play state because the new song must be started again after the
        // transfer.
        stopButton.setVisibility(View.INVISIBLE);
        stopButton.setEnabled(false);
        playButton.setVisibility(View.VISIBLE);
        playButton.setEnabled(true);
    }

    /**
     * Asks before leaving; only the confirm button tears the session down, and cancel just closes
     * the dialog.
     */
    public void showExitDialog() {
        android.app.AlertDialog.Builder exitBuilder = new android.app.AlertDialog.Builder(this);
        exitBuilder.setMessage(exitMessage).setCancelable(true);
        exitBuilder.setPositiveButton(confirmButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (exiting == 0) {
                    exiting = 1;
                    // Clearing the loop flags ends the send and playback loops, which poll only
                    // these flags; the interrupts that follow do not stop them by themselves.
                    sendFileLoopRunning = false;
                    playback1Running = false;
                    playback2Running = false;
                    playback3Running = false;
                    // Phase 2 ends the receive loop on its next check.
                    phaseState.set(2);
                    if (errorWatchThread != null) {
                        errorWatchThread.interrupt();
                        errorWatchThread = null;
                    }
                    if (playbackThread1 != null) {
                        playbackThread1.interrupt();
                        playbackThread1 = null;
                    }
                    if (playbackThread2 != null) {
                        playbackThread2.interrupt();
                        playbackThread2 = null;
                    }
                    if (playbackThread3 != null) {
                        playbackThread3.interrupt();
                        playbackThread3 = null;
                    }
                    if (fileSendThread != null) {
                        fileSendThread.interrupt();
                        fileSendThread = null;
                    }
                    if (receiveThread != null) {
                        receiveThread.interrupt();
                        receiveThread = null;
                    }
                    // tickThread exists from onCreate but runs only after createGroup succeeded,
                    // so it is interrupted only when timerStarted says it runs; its loop ends once
                    // interrupted.
                    if (timerStarted == 1) {
                        tickThread.interrupt();
                        timerStarted = 0;
                    }
                    // Only a started player is stopped and released; playerActive says whether
                    // mediaPlayer holds one.
                    if (playerActive.get() == 1) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                        playerActive.set(0);
                    }
                    // Restores the music stream to the level saved in onCreate, before onCreate
                    // raised it to maximum.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                    if (audioManager != null) {
                        audioManager = null;
                    }
                    // Closes any transfer streams still open. A transfer that ended normally has
                    // already closed its own and set them to null.
                    if (fileOut1 != null) {
                        try {
                            fileOut1.close();
                            fileOut1 = null;
                        } catch (IOException ignored) {
                        }
                    }
                    if (fileIn1 != null) {
                        try {
                            fileIn1.close();
                            fileIn1 = null;
                        } catch (IOException ignored) {
                        }
                    }
                    if (fileOut2 != null) {
                        try {
                            fileOut2.close();
                            fileOut2 = null;
                        } catch (IOException ignored) {
                        }
                    }
                    if (fileIn2 != null) {
                        try {
                            fileIn2.close();
                            fileIn2 = null;
                        } catch (IOException ignored) {
                        }
                    }
                    if (fileOut3 != null) {
                        try {
                            fileOut3.close();
                            fileOut3 = null;
                        } catch (IOException ignored) {
                        }
                    }
                    if (fileIn3 != null) {
                        try {
                            fileIn3.close();
                            fileIn3 = null;
                        } catch (IOException ignored) {
                        }
                    }
                    // Closing a TCP socket while the send thread is writing makes that write fail
                    // with an IOException, which the send thread's catch absorbs.
                    if (fileSocket1 != null) {
                        try {
                            fileSocket1.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (fileSocket2 != null) {
                        try {
                            fileSocket2.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (fileSocket3 != null) {
                        try {
                            fileSocket3.close();
                        } catch (Exception ignored) {
                        }
                    }
                    // The UDP sockets are created only when a playback thread first sends, so
                    // their Open flags decide whether there is anything to close.
                    if (playSocket1Open == 1) {
                        try {
                            playSocket1.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (stopSocket1Open == 1) {
                        try {
                            stopSocket1.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (playSocket2Open == 1) {
                        try {
                            playSocket2.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (playSocket3Open == 1) {
                        try {
                            playSocket3.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (stopSocket2Open == 1) {
                        try {
                            stopSocket2.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (stopSocket3Open == 1) {
                        try {
                            stopSocket3.close();
                        } catch (Exception ignored) {
                        }
                    }
                    // discoverySocket is bound to port 8614, and closing it releases the port and
                    // ends any receive in progress.
                    if (ackSocket != null) {
                        try {
                            ackSocket.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (discoverySocket != null) {
                        try {
                            discoverySocket.close();
                        } catch (Exception ignored) {
                        }
                    }
                    // stopPeerDiscovery exists only from API level 16 (Jelly Bean), and discovery
                    // is stopped only if the earlier request reported success.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && discoveryStarted == 1) {
                        wifiP2pManager.stopPeerDiscovery(wifiChannel, null);
                    }
                    // The group is removed only if createGroup reported success in onResume.
                    if (groupCreated == 1) {
                        wifiP2pManager.removeGroup(wifiChannel, null);
                    }
                    // Releases the partial wake lock acquired in onCreate.
                    wakeLock.release();
                    // finish leads to onDestroy, which sees exiting already set to 1 and skips the
                    // teardown it would otherwise repeat.
                    finish();
                }
                dialog.cancel();
            }
        });
        exitBuilder.setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        android.app.AlertDialog alert = exitBuilder.create();
        alert.show();
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off, so the worker threads
        // keep sending and playing; teardown releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "crtmusgrp");
        wakeLock.acquire();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.musicicon);
        }
        // The orientation stays fixed regardless of how the device is turned.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        setContentView(R.layout.activity_crtmusgrp);
        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        waitText = (TextView) findViewById(R.id.waittxt);
        noteText = (TextView) findViewById(R.id.note);
        countdownText = (TextView) findViewById(R.id.countdown);
        playingLabel = (TextView) findViewById(R.id.plying);
        syncText = (TextView) findViewById(R.id.fntsync);
        waitCountText = (TextView) findViewById(R.id.cntwait);
        wrongLabel = (TextView) findViewById(R.id.smwntwrong);
        playButton = (ImageButton) findViewById(R.id.play);
        playButton.setEnabled(false);
        stopButton = (ImageButton) findViewById(R.id.stop);
        stopButton.setEnabled(false);
        fileExplorerButton = (Button) findViewById(R.id.fileexp);
        fileExplorerButton.setEnabled(false);
        fileExplorerButton.setVisibility(View.INVISIBLE);
        progressBar = (ProgressBar) findViewById(R.id.probar);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // All shared flags start from 0 on each creation of the activity.
        phaseState.set(0);
        errorOccurred.set(0);
        file1Done.set(0);
        file2Done.set(0);
        file3Done.set(0);
        playerActive.set(0);
        play1Requested.set(0);
        play2Requested.set(0);
        play3Requested.set(0);
        stop1Requested.set(0);
        stop2Requested.set(0);
        stop3Requested.set(0);
        exiting = 0;
        creatingText = getString(R.string.creatinggrp);
        waitForConnectText = getString(R.string.waitforcon);
        failCreateText = getString(R.string.failcregrp);
        retryText = getString(R.string.reappg);
        wifiWarningText = getString(R.string.plzdntwifi);
        deviceJoinedText = getString(R.string.devhvjn);
        noConnectionText = getString(R.string.urntcnt);
        waitingText = getString(R.string.plzwt);
        playingPrefix = getString(R.string.plyingbb);
        exitMessage = getString(R.string.douwnt);
        cancelButtonText = getString(R.string.cancel);
        confirmButtonText = getString(R.string.ext);
        storagePickTitle = getString(R.string.phstrg);
        noMp3Text = getString(R.string.nomp3fou);
        wrongMessage = getString(R.string.smwntwrong);
        audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
        // The current volume is saved before it is raised, so teardown can put it back.
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // FLAG_SHOW_UI shows the system volume panel when the volume is raised to maximum.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_SHOW_UI);
        waitText.setText(creatingText);
        // Built here but started only from createGroup's success callback, so clients are
        // registered only once the group exists.
        if (receiveThread == null) {
            // Registers up to three clients announcing themselves on port 8614 and acknowledges each one.
            receiveThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Payload of every acknowledgement sent to port 9473. The host never
                        // writes to it, and the content of an incoming announcement is never read;
                        // only its sender address is used.
                        byte[] receiveBuffer = new byte[1024];
                        ackSocket = new DatagramSocket();
                        discoverySocket = new DatagramSocket(8614);
                        // Without the 400 ms timeout, receive would block indefinitely and the
                        // loop could not notice that phaseState left 0.
                        discoverySocket.setSoTimeout(400);
                        while (phaseState.get() == 0) {
                            try {
                                byte[] messageBuffer = new byte[1024];
                                DatagramPacket receivePacket = new DatagramPacket(messageBuffer, messageBuffer.length);
                                discoverySocket.receive(receivePacket);
                                String senderIp = receivePacket.getAddress().getHostAddress();
                                // Announcements with an empty or unspecified sender address are
                                // ignored.
                                if (!senderIp.matches("") && !senderIp.matches("0.0.0.0")) {
                                    // Slots fill in order. A sender already in slot 1 does not
                                    // take slot 2, and once all three slots are filled, further
                                    // announcements change nothing.
                                    if (device1Connected == 0) {
                                        clientIps[0] = senderIp;
                                        clientAddress1 = InetAddress.getByName(clientIps[0]);
                                        DatagramPacket sendPacket = new DatagramPacket(receiveBuffer, receiveBuffer.length, clientAddress1, 9473);
                                        ackSocket.send(sendPacket);
                                        // Connected and Ready are set only after the
                                        // acknowledgement was sent; if sending fails, the
                                        // exception leaves the slot free for the next
                                        // announcement.
                                        device1Connected = 1;
                                        device1Ready = 1;
                                    } else if (device2Connected == 0 && !clientIps[0].equals(senderIp)) {
                                        clientIps[1] = senderIp;
                                        clientAddress2 = InetAddress.getByName(clientIps[1]);
                                        DatagramPacket sendPacket = new DatagramPacket(receiveBuffer, receiveBuffer.length, clientAddress2, 9473);
                                        ackSocket.send(sendPacket);
                                        device2Connected = 1;
                                        device2Ready = 1;
                                        device2Joined = 1;
                                    } else if (device3Connected == 0 && !clientIps[0].equals(senderIp) && !clientIps[1].equals(senderIp)) {
                                        clientIps[2] = senderIp;
                                        clientAddress3 = InetAddress.getByName(clientIps[2]);
                                        DatagramPacket sendPacket = new DatagramPacket(receiveBuffer, receiveBuffer.length, clientAddress3, 9473);
                                        ackSocket.send(sendPacket);
                                        device3Connected = 1;
                                        device3Ready = 1;
                                        device3Joined = 1;
                                    }
                                }
                            } catch (SocketTimeoutException ignored) {
                            } catch (NullPointerException ignored) {
                            } catch (OutOfMemoryError ignored) {
                            }
                        }
                    } catch (NullPointerException | OutOfMemoryError ignored) {
                        // A NullPointerException or OutOfMemoryError from setup is reported
                        // through the error label.
                        errorOccurred.set(1);
                    } catch (Exception ignored) {
                        // So is a port that cannot be bound. This also catches the
                        // SocketException raised when teardown closes discoverySocket during
                        // receive; the error watcher has stopped by then.
                        errorOccurred.set(1);
                    }
                }
            });
        }
        // Built once here and started by createGroup's success callback; timerStarted is 0 until
        // then.
        if (timerStarted == 0) {
            tickThread = new Thread() {
                @Override
                public void run() {
                    try {
                        while (!Thread.currentThread().isInterrupted()) {
                            try {
                                // The sleep comes before the post, so the first refreshStatus runs
                                // about 800 ms after the thread starts, and later ones follow
                                // every 800 ms plus the time each iteration takes.
                                Thread.sleep(800);
                                tickHandler.post(refreshTask);
                            } catch (InterruptedException e) {
                                // Catching InterruptedException clears the interrupt flag, so it
                                // is set again to make the loop condition end the thread.
                                Thread.currentThread().interrupt();
                            } catch (Exception ignored) {
                            }
                        }
                    } catch (IllegalStateException | NullPointerException e) {
                        errorOccurred.set(1);
                    }
                }
            };
        }
        if (errorWatchThread == null) {
            errorWatchThread = new Thread() {
                @Override
                public void run() {
                    while (!Thread.currentThread().isInterrupted()) {
                        try {
                            // Checks for errors every 2 s; posting through errorHandler lets
                            // showErrorMessage touch views on the main thread.
                            Thread.sleep(2000);
                            errorHandler.post(errorTask);
                        } catch (InterruptedException e) {
                            // The interrupt flag is set again for the same reason as in the tick
                            // thread, so teardown's interrupt ends this loop.
                            Thread.currentThread().interrupt();
                        } catch (Exception ignored) {
                        }
                    }
                }
            };
            errorWatchThread.start();
        }
        wifiP2pManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
        // The channel uses the main looper, so the callbacks of createGroup and discoverPeers run
        // on the main thread and may update views directly.
        wifiChannel = wifiP2pManager.initialize(this, Looper.getMainLooper(), null);
    }

    @Override
    protected void onDestroy() {
        if (notificationShown == 1) {
            notificationShown = 0;
            notificationManager.cancel(885);
        }
        if (exiting == 0) {
            exiting = 1;
            sendFileLoopRunning = false;
            playback1Running = false;
            playback2Running = false;
            playback3Running = false;
            phaseState.set(2);
            if (errorWatchThread != null) {
                errorWatchThread.interrupt();
                errorWatchThread = null;
            }
            if (playbackThread1 != null) {
                playbackThread1.interrupt();
                playbackThread1 = null;
            }
            if (playbackThread2 != null) {
                playbackThread2.interrupt();
                playbackThread2 = null;
            }
            if (playbackThread3 != null) {
                playbackThread3.interrupt();
                playbackThread3 = null;
            }
            if (fileSendThread != null) {
                fileSendThread.interrupt();
                fileSendThread = null;
            }
            if (receiveThread != null) {
                receiveThread.interrupt();
                receiveThread = null;
            }
            if (timerStarted == 1) {
                tickThread.interrupt();
                timerStarted = 0;
            }
            if (playerActive.get() == 1) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
                playerActive.set(0);
            }
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
            if (audioManager != null) {
                audioManager = null;
            }
            if (fileOut1 != null) {
                try {
                    fileOut1.close();
                    fileOut1 = null;
                } catch (IOException ignored) {
                }
            }
            if (fileIn1 != null) {
                try {
                    fileIn1.close();
                    fileIn1 = null;
                } catch (IOException ignored) {
                }
            }
            if (fileOut2 != null) {
                try {
                    fileOut2.close();
                    fileOut2 = null;
                } catch (IOException ignored) {
                }
            }
            if (fileIn2 != null) {
                try {
                    fileIn2.close();
                    fileIn2 = null;
                } catch (IOException ignored) {
                }
            }
            if (fileOut3 != null) {
                try {
                    fileOut3.close();
                    fileOut3 = null;
                } catch (IOException ignored) {
                }
            }
            if (fileIn3 != null) {
                try {
                    fileIn3.close();
                    fileIn3 = null;
                } catch (IOException ignored) {
                }
            }
            if (fileSocket1 != null) {
                try {
                    fileSocket1.close();
                } catch (Exception ignored) {
                }
            }
            if (fileSocket2 != null) {
                try {
                    fileSocket2.close();
                } catch (Exception ignored) {
                }
            }
            if (fileSocket3 != null) {
                try {
                    fileSocket3.close();
                } catch (Exception ignored) {
                }
            }
            if (playSocket1Open == 1) {
                try {
                    playSocket1.close();
                } catch (Exception ignored) {
                }
            }
            if (stopSocket1Open == 1) {
                try {
                    stopSocket1.close();
                } catch (Exception ignored) {
                }
            }
            if (playSocket2Open == 1) {
                try {
                    playSocket2.close();
                } catch (Exception ignored) {
                }
            }
            if (playSocket3Open == 1) {
                try {
                    playSocket3.close();
                } catch (Exception ignored) {
                }
            }
            if (stopSocket2Open == 1) {
                try {
                    stopSocket2.close();
                } catch (Exception ignored) {
                }
            }
            if (stopSocket3Open == 1) {
                try {
                    stopSocket3.close();
                } catch (Exception ignored) {
                }
            }
            if (ackSocket != null) {
                try {
                    ackSocket.close();
                } catch (Exception ignored) {
                }
            }
            if (discoverySocket != null) {
                try {
                    discoverySocket.close();
                } catch (Exception ignored) {
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && discoveryStarted == 1) {
                wifiP2pManager.stopPeerDiscovery(wifiChannel, null);
            }
            if (groupCreated == 1) {
                wifiP2pManager.removeGroup(wifiChannel, null);
            }
            wakeLock.release();
        }
        // finish is called whether or not the teardown ran here.
        finish();
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
	@Override
    protected void onPause() {
        Notification statusNotification = new Notification(R.drawable.musicicon, "All tools", 6005);
        Intent notificationIntent = new Intent(this, crtmusgrp.class);
        // CLEAR_TOP together with SINGLE_TOP brings the existing instance back rather than
        // starting a new one, which would rebuild the group and threads.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        // setLatestEventInfo is the pre-builder way to set the notification's title, text and tap
        // action, hence the deprecation suppression on this method.
        statusNotification.setLatestEventInfo(this, "Music Group is Running..", "All tools", contentIntent);
        statusNotification.flags |= Notification.FLAG_NO_CLEAR;
        notificationManager.notify(885, statusNotification);
        notificationShown = 1;
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (resumeInitialized == 0) {
            resumeInitialized = 1;
            if (fileSendThread == null) {
                // Streams the selected file to each connected client over TCP port 9517.
                fileSendThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (sendFileLoopRunning) {
                            if (sendFile1Pending == 1 && device1Connected == 1) {
                                sendFile1Pending = 0;
                                // Each slot resolves selectedPath to a file: the pending flags are
                                // set from the UI thread while this loop runs, so slot 2 or 3 may
                                // be handled before slot 1.
                                selectedFile = new File(selectedPath);
                                try {
                                    fileSocket1 = new Socket(clientAddress1, 9517);
                                    // The buffer is sized to the whole file, so a read normally
                                    // fills it in one call. For an empty file the buffer has
                                    // length 0, read returns 0, and the loop ends without sending
                                    // any data.
                                    byte[] fileBuffer = new byte[(int) selectedFile.length()];
                                    fileIn1 = new FileInputStream(selectedFile);
                                    fileOut1 = fileSocket1.getOutputStream();
                                    int bytesRead;
                                    while ((bytesRead = fileIn1.read(fileBuffer)) > 0) {
                                        fileOut1.write(fileBuffer, 0, bytesRead);
                                    }
                                    // Closing the output stream closes the TCP connection; nothing
                                    // else marks the end of the file, because no length is sent
                                    // before the data.
                                    fileOut1.close();
                                    fileOut1 = null;
                                    fileIn1.close();
                                    fileIn1 = null;
                                    fileSocket1.close();
                                    fileSocket1 = null;
                                } catch (IOException | NullPointerException | OutOfMemoryError ignored) {
                                    // A failed transfer closes its socket and file too, before the
                                    // next send replaces them.
                                    try {
                                        if (fileSocket1 != null) {
                                            fileSocket1.close();
                                        }
                                        if (fileIn1 != null) {
                                            fileIn1.close();
                                        }
                                    } catch (IOException e) {
                                    }
                                }
                                // Done is set after failures too, so refreshStatus does not wait
                                // forever for a client whose transfer failed.
                                file1Done.set(1);
                            }
                            // Same transfer as slot 1, to the second client at its own address on
                            // port 9517.
                            if (sendFile2Pending == 1 && device2Connected == 1) {
                                sendFile2Pending = 0;
                                selectedFile = new File(selectedPath);
                                try {
                                    fileSocket2 = new Socket(clientAddress2, 9517);
                                    byte[] fileBuffer = new byte[(int) selectedFile.length()];
                                    fileIn2 = new FileInputStream(selectedFile);
                                    fileOut2 = fileSocket2.getOutputStream();
                                    int bytesRead;
                                    while ((bytesRead = fileIn2.read(fileBuffer)) > 0) {
                                        fileOut2.write(fileBuffer, 0, bytesRead);
                                    }
                                    fileOut2.close();
                                    fileOut2 = null;
                                    fileIn2.close();
                                    fileIn2 = null;
                                    fileSocket2.close();
                                    fileSocket2 = null;
                                } catch (IOException | NullPointerException | OutOfMemoryError ignored) {
                                    // A failed transfer closes its socket and file too, before the
                                    // next send replaces them.
                                    try {
                                        if (fileSocket2 != null) {
                                            fileSocket2.close();
                                        }
                                        if (fileIn2 != null) {
                                            fileIn2.close();
                                        }
                                    } catch (IOException e) {
                                    }
                                }
                                file2Done.set(1);
                            }
                            // Same transfer for the third client; it runs only if a third client
                            // registered.
                            if (sendFile3Pending == 1 && device3Connected == 1) {
                                sendFile3Pending = 0;
                                selectedFile = new File(selectedPath);
                                try {
                                    fileSocket3 = new Socket(clientAddress3, 9517);
                                    byte[] fileBuffer = new byte[(int) selectedFile.length()];
                                    fileIn3 = new FileInputStream(selectedFile);
                                    fileOut3 = fileSocket3.getOutputStream();
                                    int bytesRead;
                                    while ((bytesRead = fileIn3.read(fileBuffer)) > 0) {
                                        fileOut3.write(fileBuffer, 0, bytesRead);
                                    }
                                    fileOut3.close();
                                    fileOut3 = null;
                                    fileIn3.close();
                                    fileIn3 = null;
                                    fileSocket3.close();
                                    fileSocket3 = null;
                                } catch (IOException | NullPointerException | OutOfMemoryError ignored) {
                                    // A failed transfer closes its socket and file too, before the
                                    // next send replaces them.
                                    try {
                                        if (fileSocket3 != null) {
                                            fileSocket3.close();
                                        }
                                        if (fileIn3 != null) {
                                            fileIn3.close();
                                        }
                                    } catch (IOException e) {
                                    }
                                }
                                file3Done.set(1);
                            }
                        }
                    }
                });
            }
            if (playbackThread1 == null) {
                // The only playback thread that drives the host's own MediaPlayer; besides that,
                // it signals client 1 on UDP port 9188 to play and on port 9288 to stop.
                playbackThread1 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (playback1Running) {
                            // The play signal is sent before local playback starts, so client 1
                            // and the host begin at about the same moment.
                            if (play1Requested.get() == 1) {
                                try {
                                    byte[] sendBuffer = new byte[1024];
                                    // The socket is opened on first use and reused for every later
                                    // play signal.
                                    if (playSocket1Open == 0) {
                                        playSocket1 = new DatagramSocket();
                                        playSocket1Open = 1;
                                    }
                                    DatagramPacket sendPacket = new DatagramPacket(sendBuffer, sendBuffer.length, clientAddress1, 9188);
                                    playSocket1.send(sendPacket);
                                } catch (IOException | NullPointerException | OutOfMemoryError ignored) {
                                }
                                try {
                                    // A new player is created only when none is active, so
                                    // pressing play again during playback does not start a second
                                    // copy of the song.
                                    if (playerActive.get() == 0) {
                                        mediaPlayer = MediaPlayer.create(crtmusgrp.this, Uri.parse(selectedPath));
                                        mediaPlayer.setLooping(false);
                                        mediaPlayer.start();
                                        playerActive.set(1);
                                    }
                                } catch (IllegalStateException | NullPointerException ignored) {
                                    // create returns null for a song that the player cannot open.
                                    errorOccurred.set(1);
                                }
                                // The request is cleared even after a failure, so one press causes
                                // at most one attempt.
                                play1Requested.set(0);
                            }
                            // A stop is handled only after any pending play, so a play followed
                            // quickly by a stop does not leave the song playing. device1Ready
                            // keeps the stop from being sent before client 1 has registered.
                            if (stop1Requested.get() == 1 && device1Ready == 1 && play1Requested.get() == 0) {
                                try {
                                    byte[] sendBuffer = new byte[1024];
                                    if (stopSocket1Open == 0) {
                                        stopSocket1 = new DatagramSocket();
                                        stopSocket1Open = 1;
                                    }
                                    DatagramPacket sendPacket = new DatagramPacket(sendBuffer, sendBuffer.length, clientAddress1, 9288);
                                    stopSocket1.send(sendPacket);
                                } catch (IOException | NullPointerException | OutOfMemoryError ignored) {
                                }
                                // Releasing the player and clearing playerActive lets the next
                                // play request create a fresh player.
                                if (playerActive.get() == 1) {
                                    mediaPlayer.stop();
                                    mediaPlayer.release();
                                    mediaPlayer = null;
                                    playerActive.set(0);
                                }
                                stop1Requested.set(0);
                            }
                        }
                    }
                });
            }
            if (playbackThread2 == null) {
                // Sends only the play and stop signals to client 2, to the same ports as slot 1;
                // it does no local playback. Requests wait here until device2Ready is set.
                playbackThread2 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (playback2Running) {
                            if (play2Requested.get() == 1 && device2Ready == 1) {
                                try {
                                    byte[] sendBuffer = new byte[1024];
                                    if (playSocket2Open == 0) {
                                        playSocket2 = new DatagramSocket();
                                        playSocket2Open = 1;
                                    }
                                    DatagramPacket sendPacket = new DatagramPacket(sendBuffer, sendBuffer.length, clientAddress2, 9188);
                                    playSocket2.send(sendPacket);
                                } catch (IOException | NullPointerException | OutOfMemoryError ignored) {
                                }
                                play2Requested.set(0);
                            }
                            if (stop2Requested.get() == 1 && device2Ready == 1 && play2Requested.get() == 0) {
                                try {
                                    byte[] sendBuffer = new byte[1024];
                                    if (stopSocket2Open == 0) {
                                        stopSocket2 = new DatagramSocket();
                                        stopSocket2Open = 1;
                                    }
                                    DatagramPacket sendPacket = new DatagramPacket(sendBuffer, sendBuffer.length, clientAddress2, 9288);
                                    stopSocket2.send(sendPacket);
                                } catch (IOException | NullPointerException | OutOfMemoryError ignored) {
                                }
                                stop2Requested.set(0);
                            }
                        }
                    }
                });
            }
            if (playbackThread3 == null) {
                // Same signalling as slot 2, for the third client.
                playbackThread3 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (playback3Running) {
                            if (play3Requested.get() == 1 && device3Ready == 1) {
                                try {
                                    byte[] sendBuffer = new byte[1024];
                                    if (playSocket3Open == 0) {
                                        playSocket3 = new DatagramSocket();
                                        playSocket3Open = 1;
                                    }
                                    DatagramPacket sendPacket = new DatagramPacket(sendBuffer, sendBuffer.length, clientAddress3, 9188);
                                    playSocket3.send(sendPacket);
                                } catch (IOException | NullPointerException | OutOfMemoryError ignored) {
                                }
                                play3Requested.set(0);
                            }
                            if (stop3Requested.get() == 1 && device3Ready == 1 && play3Requested.get() == 0) {
                                try {
                                    byte[] sendBuffer = new byte[1024];
                                    if (stopSocket3Open == 0) {
                                        stopSocket3 = new DatagramSocket();
                                        stopSocket3Open = 1;
                                    }
                                    DatagramPacket sendPacket = new DatagramPacket(sendBuffer, sendBuffer.length, clientAddress3, 9288);
                                    stopSocket3.send(sendPacket);
                                } catch (IOException | NullPointerException | OutOfMemoryError ignored) {
                                }
                                stop3Requested.set(0);
                            }
                        }
                    }
                });
            }
            // Requests play for all three slots at once; each playback thread picks up its own
            // flag on its next pass.
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    play1Requested.set(1);
                    play2Requested.set(1);
                    play3Requested.set(1);
                    playButton.setVisibility(View.INVISIBLE);
                    playButton.setEnabled(false);
                    stopButton.setVisibility(View.VISIBLE);
                    stopButton.setEnabled(true);
                }
            });
            // Requests stop for all three slots; playback thread 1 also stops the host's player.
            stopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stop1Requested.set(1);
                    stop2Requested.set(1);
                    stop3Requested.set(1);
                    stopButton.setVisibility(View.INVISIBLE);
                    stopButton.setEnabled(false);
                    playButton.setVisibility(View.VISIBLE);
                    playButton.setEnabled(true);
                }
            });
            // Shows the .mp3 list found by the scan. When the list is empty, the dialog shows the
            // no-.mp3 message instead of entries.
            fileExplorerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CharSequence[] fileList = fileNames.toArray(new CharSequence[fileNames.size()]);
                    AlertDialog.Builder fileDialogBuilder = new AlertDialog.Builder(crtmusgrp.this);
                    fileDialogBuilder.setTitle(storagePickTitle);
                    if (fileNames.isEmpty()) {
                        fileDialogBuilder.setMessage(noMp3Text);
                    }
                    fileDialogBuilder.setItems(fileList, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The chosen index applies to mp3Files as well, because fileNames was
                            // filled from it in the same order.
                            selectedPath = mp3Files.get(which).getAbsolutePath();
                            selectedName = mp3Files.get(which).getName();
                            // Slots fill in order, so an empty slot 1 means no client has joined
                            // and there is nobody to send to.
                            if (device1Connected == 1) {
                                showWaitDialog();
                            } else {
                                Toast.makeText(getBaseContext(), noConnectionText, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    fileDialogBuilder.show();
                }
            });
            // The success callback is the single place that starts the receiver and the tick
            // timer. On failure neither starts, so the countdown never runs and the screen keeps
            // the failure and retry texts.
            wifiP2pManager.createGroup(wifiChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onFailure(int i) {
                    waitText.setTextColor(Color.RED);
                    waitText.setText(failCreateText);
                    countdownText.setText(retryText);
                }

                @Override
                public void onSuccess() {
                    waitText.setText(waitForConnectText);
                    groupCreated = 1;
                    receiveThread.start();
                    tickThread.start();
                    timerStarted = 1;
                }
            });
        }
        // The scan runs once per activity instance; later resumes reuse the lists.
        if (filesScanned == 0) {
            filesScanned = 1;
            fileNames = new ArrayList<>();
            mp3Files = new ArrayList<>();
            dirs1 = new ArrayList<>();
            dirs2 = new ArrayList<>();
            dirs3 = new ArrayList<>();
            // Collects .mp3 files from external storage up to three directory levels deep.
            String path1 = Environment.getExternalStorageDirectory() + "/";
            File directory1 = new File(path1);
            File[] initialContents = directory1.listFiles();
            // listFiles returns null for a directory it cannot read, and the null checks in this
            // loop and the ones below skip such directories.
            for (int i = 0; initialContents != null && i < initialContents.length; i++) {
                if (initialContents[i].isDirectory()) {
                    dirs1.add(initialContents[i]);
                } else if (initialContents[i].getName().endsWith(".mp3")) {
                    mp3Files.add(initialContents[i]);
                }
            }
            for (int i = 0; i < dirs1.size(); i++) {
                String subDirPath1 = dirs1.get(i).getAbsolutePath() + "/";
                File subDir1 = new File(subDirPath1);
                dirListing1 = subDir1.listFiles();
                for (int j = 0; dirListing1 != null && j < dirListing1.length; j++) {
                    if (dirListing1[j].isDirectory()) {
                        dirs2.add(dirListing1[j]);
                    } else if (dirListing1[j].getName().endsWith(".mp3")) {
                        mp3Files.add(dirListing1[j]);
                    }
                }
            }
            for (int i = 0; i < dirs2.size(); i++) {
                String subDirPath2 = dirs2.get(i).getAbsolutePath() + "/";
                File subDir2 = new File(subDirPath2);
                dirListing2 = subDir2.listFiles();
                for (int j = 0; dirListing2 != null && j < dirListing2.length; j++) {
                    if (dirListing2[j].isDirectory()) {
                        dirs3.add(dirListing2[j]);
                    } else if (dirListing2[j].getName().endsWith(".mp3")) {
                        mp3Files.add(dirListing2[j]);
                    }
                }
            }
            for (int i = 0; i < dirs3.size(); i++) {
                String subDirPath3 = dirs3.get(i).getAbsolutePath() + "/";
                File subDir3 = new File(subDirPath3);
                dirListing3 = subDir3.listFiles();
                for (int j = 0; dirListing3 != null && j < dirListing3.length; j++) {
                    // At the deepest level, subdirectories are not collected; only .mp3 files are
                    // taken.
                    if (dirListing3[j].getName().endsWith(".mp3")) {
                        mp3Files.add(dirListing3[j]);
                    }
                }
            }
            for (int i = 0; i < mp3Files.size(); i++) {
                fileNames.add(mp3Files.get(i).getName());
            }
        }
        // Coming back to the foreground removes the notification that onPause posted.
        if (notificationShown == 1) {
            notificationShown = 0;
            notificationManager.cancel(885);
        }
        super.onResume();
    }
}
