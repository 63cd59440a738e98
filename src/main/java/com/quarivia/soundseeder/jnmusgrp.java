/*
 * Joins a Wi-Fi Direct group owner that the user picks, receives mp3 files over TCP into one fixed
 * path, and starts or stops playback when that owner sends UDP packets. onResume starts a thread
 * that posts pollWifiState to the main thread every 5 s. Each tick moves discovery, peer listing,
 * the pick dialog and connect forward by one step, gated by int flags. When the connection
 * broadcast arrives after a successful connect, the receiver stores the owner's IP and starts the
 * probe, file, play and stop threads built in onCreate. Teardown runs once, from the exit dialog
 * or onDestroy, guarded by closing.
 */
package com.quarivia.soundseeder;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/*
 * Joins a Wi-Fi Direct music group, receives an mp3 file over TCP and
 * plays or stops it when the group owner sends the matching UDP packet.
 * */
public class jnmusgrp extends AppCompatActivity {
	// PowerManager for the wake lock.
	private PowerManager powerManager;
	/**
	 * Partial wake lock acquired in onCreate and released only in the teardown block, so it is
	 * held for the whole session.
	 */
	private PowerManager.WakeLock wakeLock;

	/* Used to set the volume. */
	private AudioManager audioManager = null;

	/* Original volume of the device, restored on exit. Meanwhile the volume is set to the maximum. */
	private int originalVolume = 0;

	private TextView searchStatusView;
	private TextView noteView;
	private TextView playStatusView;
	private TextView errorView;
	private Button refreshButton;

	private NotificationManager notificationManager;
	/**
	 * Set on the first onResume and never cleared, so the receiver registration, the two timer
	 * threads and the refresh listener are set up once per activity instance.
	 */
	private int receiverRegistered = 0;
	/**
	 * 1 while the notification with id 886 posted by onPause is showing; onResume and onDestroy
	 * cancel it and reset this to 0.
	 */
	private int notificationShown = 0;
	private int maxVolume = 0;

	// Used to find peers and check wifi status
	private WifiP2pManager p2pManager;
	private WifiP2pManager.Channel p2pChannel;
	private WifiP2pDevice peerDevice;
	private WifiP2pDevice listedDevice;
	private WifiP2pDevice connectedDevice;
	private WifiP2pConfig p2pConfig;
	private InetAddress groupOwnerAddress;
	/**
	 * Written on the main thread from the connection info or by the probe fallback, and read by
	 * every worker thread through isFromGroupOwner, hence volatile.
	 */
	private volatile String groupOwnerIp = "";

	private DatagramSocket probeSocket = null;
	private DatagramSocket probeReplySocket = null;
	private DatagramSocket playSocket = null;
	private DatagramSocket stopSocket = null;
	/**
	 * Becomes 1 once the play listener has bound port 9188; teardown closes playSocket only then,
	 * which ends a blocked receive with an exception so the loop can see playListenerRunning is
	 * false.
	 */
	private volatile int playSocketOpen = 0;
	private volatile int stopSocketOpen = 0;

	private Socket fileClientSocket;
	private ServerSocket fileServerSocket;
	private InputStream fileInput;
	private OutputStream fileOutput;

	private Thread udpPlayThread;
	private Thread udpStopThread;
	private Thread fileReceiveThread;
	private Thread probeThread;
	private Thread discoverThread;
	/**
	 * Cleared at teardown; the file thread checks it only between transfers, so closing the
	 * sockets is what frees a blocked accept or read.
	 */
	private boolean fileThreadRunning = true;
	private boolean playListenerRunning = true;
	private boolean stopListenerRunning = true;

	/**
	 * Set to 1 after the worker threads are started, so a later connection broadcast cannot call
	 * start on the same Thread objects a second time, which would throw. It also gates the
	 * disconnect toast.
	 */
	private int connectedState = 0;

	private MediaPlayer mediaPlayer;

	/**
	 * One-shot guard: the exit button and onDestroy both run the same teardown, and whichever
	 * comes first sets this so the other skips it.
	 */
	private volatile int closing = 0;

	private Thread errorWatchThread = null;
	private int discoverThreadStarted = 0;
	/**
	 * With the next four flags this drives pollWifiState: discoverPeers runs while
	 * discoveryRequested is 0, requestPeers while discoveryOk is 1 and peersRequested is 0, and
	 * connect once deviceSelected is 1 and connectRequested is 0.
	 */
	private int discoveryOk = 0;
	private int discoveryRequested = 0;
	private int peersRequested = 0;
	private int deviceSelected = 0;
	private int connectRequested = 0;
	private int selectedIndex = 0;
	private int wifiWarningShown = 0;
	/**
	 * Counts pollWifiState ticks: seven ticks take it from 0 to 7, and from the eighth tick on
	 * (about 40 s at 5 s per tick) noteView is hidden on every tick.
	 */
	private int noteHideCounter = 0;

	private int errorShown = 0;

	private String errorDetailText;
	private String somethingWrongText;
	private String retryText;
	private String wifiWarningText;
	private String searchingText;
	private String noDeviceText;
	private String refreshLabel;
	private String selectDeviceTitle;
	private String connectLabel;
	private String disconnectedText;
	private String connectedPrefix;
	private String playingText;
	private String waitMusicText;
	private String downloadWarningText;
	private String cancelLabel;
	private String exitLabel;

	// List of devices
	private List peerList = new ArrayList();
	// Peers that are group owners
	private List groupOwnerList = new ArrayList();

	/**
	 * Dialog labels built in the same order as groupOwnerList, so the tapped index picks the
	 * matching device. With no peers at all it holds only noDeviceText while groupOwnerList is
	 * empty, so a tap leaves deviceSelected at 0.
	 */
	private ArrayList<String> deviceNames = new ArrayList<String>();

	private IntentFilter connectionFilter;

	/**
	 * 1 once connect reports success. The receiver only acts on broadcasts while it is 1, and
	 * teardown uses it to decide whether to cancel the connection and leave the group.
	 */
	private AtomicInteger connectionState = new AtomicInteger(0);
	/**
	 * 0 while the probe thread is sending, 1 once the owner answered (pollWifiState then shows
	 * play status), 2 at teardown, which also ends the probe loop.
	 */
	private AtomicInteger searchState = new AtomicInteger(0);
	/**
	 * Stays 0 until the first file transfer completes; until then the play and stop threads loop
	 * without opening their sockets.
	 */
	private AtomicInteger fileReceivedState = new AtomicInteger(0);
	/**
	 * 1 while mediaPlayer holds a started player. Every release path resets it to 0, and the stop,
	 * completion and teardown paths do so inside synchronized(this).
	 */
	private AtomicInteger playerState = new AtomicInteger(0);
	/**
	 * Set by worker catch blocks; the 2 s error task turns it into a visible errorView.
	 */
	private AtomicInteger errorFlag = new AtomicInteger(0);

	/**
	 * Both handlers are created while the activity is constructed on the main thread, so runnables
	 * posted to them from the timer threads run on the main thread and may touch views.
	 */
	private Handler errorHandler = new Handler();
	private Handler discoverHandler = new Handler();

	/**
	 * Posted by discoverThread every 5 s; each run is one pollWifiState tick.
	 */
	private Runnable discoverRunnable = new Runnable() {
		public void run() {
			pollWifiState();
		}
	};

	/**
	 * Posted by errorWatchThread every 2 s.
	 */
	private Runnable errorTask = new Runnable() {
		public void run() {
			showErrorMessage();
		}
	};

	/**
	 * Handles only WIFI_P2P_CONNECTION_CHANGED_ACTION, the one action in connectionFilter.
	 */
	private BroadcastReceiver p2pStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION
					.equals(action)) {
				NetworkInfo networkInfo = (NetworkInfo) intent
						.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
				// A connected network is ignored until this activity's own connect call has
				// succeeded and set connectionState to 1.
				if (networkInfo.isConnected()
						&& connectionState.get() == 1) {
					p2pManager
							.requestConnectionInfo(
									p2pChannel,
									new WifiP2pManager.ConnectionInfoListener() {
										@Override
										public void onConnectionInfoAvailable(
												WifiP2pInfo p2pInfo) {
											InetAddress groupOwnerAddress = p2pInfo.groupOwnerAddress;

											// Kept as a string because isFromGroupOwner compares
											// each sender's textual host address with it.
											groupOwnerIp = groupOwnerAddress
													.getHostAddress();
											// The first connected broadcast starts the four
											// workers and hides the refresh button; later ones
											// only refresh groupOwnerIp.
											if (connectedState == 0) {
												searchStatusView
														.setText(connectedPrefix
																+ connectedDevice.deviceName);
												refreshButton.setEnabled(false);
												refreshButton
														.setVisibility(View.INVISIBLE);
												noteView.setVisibility(View.VISIBLE);
												// The probe and file threads start working at once;
												// the play and stop threads wait until
												// fileReceivedState becomes 1.
												probeThread.start();
												fileReceiveThread.start();
												udpPlayThread.start();
												udpStopThread.start();
												connectedState = 1;
											}
										}
									});
				} else if (connectionState.get() == 1
						&& connectedState == 1) {
					Toast.makeText(getBaseContext(), disconnectedText,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	// Used to find peers and check wifi status
	public void pollWifiState() {
		// Warns once per activity, because wifiWarningShown is never reset.
		if (!Musicgroup.wifiManager.isWifiEnabled() && wifiWarningShown == 0) {
			Toast.makeText(getBaseContext(), wifiWarningText,
					Toast.LENGTH_LONG).show();
			wifiWarningShown = 1;
		}
		// discoverPeers is called once per search cycle. Both callbacks set discoveryRequested,
		// but only success sets discoveryOk, so peers are never requested after a failure;
		// refresh starts a new cycle.
		if (discoveryRequested == 0) {
			p2pManager.discoverPeers(p2pChannel,
					new WifiP2pManager.ActionListener() {
						@Override
						public void onFailure(int i) {
							searchStatusView.setTextColor(Color.RED);
							searchStatusView.setText("error \n"
									+ errorDetailText);
							discoveryRequested = 1;
						}

						@Override
						public void onSuccess() {
							searchStatusView.setTextColor(Color.BLACK);
							searchStatusView.setText(searchingText);
							discoveryOk = 1;
							discoveryRequested = 1;
						}
					});
		}
		// Peers are requested once per search cycle. The dialog lists only peers whose
		// isGroupOwner is true, and peersRequested is set after it is shown so later ticks do not
		// open it again.
		if (discoveryOk == 1 && peersRequested == 0) {
			p2pManager.requestPeers(p2pChannel,
					new WifiP2pManager.PeerListListener() {
						@Override
						public void onPeersAvailable(WifiP2pDeviceList peers) {
							deviceNames.clear();
							peerList.clear();
							peerList.addAll(peers.getDeviceList());
							groupOwnerList.clear();
							// The first pass keeps the group owners from the full peer list and
							// the second copies their names, so deviceNames and groupOwnerList
							// share indexes.
							if (!peerList.isEmpty()) {
								for (int i = 0; i < peerList.size(); i++) {
									peerDevice = (WifiP2pDevice) peerList
											.get(i);
									if (peerDevice.isGroupOwner()) {
										groupOwnerList.add(peerList.get(i));
									}
								}
								for (int i = 0; i < groupOwnerList.size(); i++) {
									listedDevice = (WifiP2pDevice) groupOwnerList
											.get(i);
									deviceNames.add(listedDevice.deviceName);
								}
							} else {
								deviceNames.add(noDeviceText);
								searchStatusView.setText(noDeviceText);
							}

							CharSequence[] charArray = deviceNames
									.toArray(new CharSequence[deviceNames
											.size()]);

							AlertDialog.Builder builder = new AlertDialog.Builder(
									jnmusgrp.this);
							builder.setTitle(selectDeviceTitle);
							builder.setItems(charArray,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Selection is recorded only here; the connect itself
											// happens on the next tick, which reads groupOwnerList
											// at this index.
											selectedIndex = which;
											if (!groupOwnerList.isEmpty()) {
												deviceSelected = 1;
											}
											dialog.cancel();
										}
									});
							AlertDialog dialog = builder.create();
							dialog.show();

							peersRequested = 1;
						}
					});

		}
		// connectRequested is set as soon as connect is called, whatever its outcome, so each
		// selection leads to a single connect call.
		if (connectRequested == 0 && deviceSelected == 1) {
			connectedDevice = (WifiP2pDevice) groupOwnerList
					.get(selectedIndex);

			p2pConfig = new WifiP2pConfig();
			p2pConfig.deviceAddress = connectedDevice.deviceAddress;
			// Push-button WPS setup, the mode the connect request uses for this owner.
			p2pConfig.wps.setup = WpsInfo.PBC;
			p2pManager.connect(p2pChannel, p2pConfig,
					new WifiP2pManager.ActionListener() {
						@Override
						public void onFailure(int i) {
							searchStatusView.setTextColor(Color.RED);
							searchStatusView.setText("error \n"
									+ errorDetailText);
						}

						@Override
						public void onSuccess() {
							searchStatusView.setText(connectLabel);
							// onSuccess only means the request was accepted; the actual link is
							// reported later through the connection broadcast, which is handled
							// only after this flag is 1.
							connectionState.set(1);
						}
					});
			connectRequested = 1;
		}

		// Example: the counter reaches 7 on the seventh tick, so the eighth and later ticks take
		// the first branch.
		if (noteHideCounter > 6) {
			noteView.setVisibility(View.INVISIBLE);
		} else {
			noteHideCounter++;
		}
		// state 1 means the group owner answered the probe
		if (searchState.get() == 1) {
			if (playerState.get() == 1) {
				playStatusView.setText(playingText);
			} else {
				playStatusView.setText(waitMusicText);
			}
		}
	}

	private boolean isFromGroupOwner(InetAddress address) {
		return address != null && address.getHostAddress().equals(groupOwnerIp);
	}

	/**
	 * Runs on the main thread; errorShown makes the view change happen once.
	 */
	public void showErrorMessage() {
		if (errorFlag.get() == 1 && errorShown == 0) {
			errorShown = 1;
			errorView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The exit button runs the full teardown and finishes; Cancel only closes the dialog.
	 */
	public void showExitDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(downloadWarningText).setCancelable(true);
		builder.setPositiveButton(exitLabel,
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						if (closing == 0) {
							closing = 1;

							// Setting searchState to 2 ends the probe loop even if the owner never
							// answered.
							searchState.set(2);

							fileThreadRunning = false;
							playListenerRunning = false;
							stopListenerRunning = false;

							// The two timer threads stop on interrupt; the workers are mostly
							// blocked in socket calls, so the socket closes below are what end
							// them.
							if (errorWatchThread != null) {
								errorWatchThread.interrupt();
								errorWatchThread = null;
							}
							if (udpStopThread != null) {
								udpStopThread.interrupt();
								udpStopThread = null;
							}
							if (udpPlayThread != null) {
								udpPlayThread.interrupt();
								udpPlayThread = null;
							}
							if (fileReceiveThread != null) {
								fileReceiveThread.interrupt();
								fileReceiveThread = null;
							}
							if (probeThread != null) {
								probeThread.interrupt();
								probeThread = null;
							}

							if (discoverThreadStarted == 1) {
								discoverThread.interrupt();
								discoverThreadStarted = 0;
							}
							// Closing the UDP sockets makes a pending receive throw, and the
							// listener loops then exit because their running flags are already
							// false.
							if (stopSocketOpen == 1) {
								try {
									stopSocket.close();
								} catch (Exception e) {
								}
							}
							if (playSocketOpen == 1) {
								try {
									playSocket.close();
								} catch (Exception e) {
								}
							}
							// Same lock as the stop listener and the completion callback, so only
							// one path stops and releases the player.
							synchronized (jnmusgrp.this) {
								if (playerState.get() == 1) {
									mediaPlayer.stop();
									mediaPlayer.release();
									mediaPlayer = null;
									playerState.set(0);
								}
							}
							unregisterReceiver(p2pStateReceiver);
							// Puts back the volume saved in onCreate before it was raised to the
							// maximum.
							audioManager.setStreamVolume(
									AudioManager.STREAM_MUSIC, originalVolume,
									0);
							if (audioManager != null) {
								audioManager = null;
							}
							if (probeSocket != null) {
								try {
									probeSocket.close();
								} catch (Exception e) {
								}
							}
							if (probeReplySocket != null) {
								try {
									probeReplySocket.close();
								} catch (Exception e) {
								}
							}
							if (fileOutput != null) {
								try {
									fileOutput.close();
									fileOutput = null;
								} catch (IOException e) {
								}
							}
							if (fileInput != null) {
								try {
									fileInput.close();
									fileInput = null;
								} catch (IOException e) {
								}
							}
							if (fileClientSocket != null) {
								try {
									fileClientSocket.close();
								} catch (Exception e) {
								}
							}
							if (fileServerSocket != null) {
								try {
									fileServerSocket.close();
								} catch (Exception e) {
								}
							}
							// stopPeerDiscovery exists only from API level 16 and is called only
							// if discovery was requested.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && discoveryRequested == 1) {
								p2pManager.stopPeerDiscovery(p2pChannel, null);
							}
							// cancelConnect only stops a pending connection; removeGroup leaves a
							// group that was joined.
							if (connectionState.get() == 1) {
								p2pManager.cancelConnect(p2pChannel, null);
								p2pManager.removeGroup(p2pChannel, null);
							}
							// Released here because onDestroy skips its own teardown once closing
							// is 1.
							wakeLock.release();
							jnmusgrp.this.finish();
						}
						dialog.cancel();
					}
				});
		builder.setNegativeButton(cancelLabel,
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onBackPressed() {
		showExitDialog();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/**
		 * A partial wake lock is held until the activity exits.
		 **/
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// Partial wake lock keeps the CPU running for the transfer and playback threads while the
		// screen is off.
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"jnmusgrp");
		wakeLock.acquire();

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setIcon(R.drawable.musicicon);
		}
		// A fixed orientation avoids a rotation restart, which would run onDestroy and the full
		// teardown.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		setContentView(R.layout.activity_jnmusgrp);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		searchingText = getString(R.string.searchfodev);
		noDeviceText = getString(R.string.nodevfou);
		errorDetailText = getString(R.string.reappg);
		refreshLabel = getString(R.string.refresh);
		selectDeviceTitle = getString(R.string.seldev);
		connectLabel = getString(R.string.connect);
		wifiWarningText = getString(R.string.plzdntwifi);
		disconnectedText = getString(R.string.discntd);
		connectedPrefix = getString(R.string.connected);
		playingText = getString(R.string.plying);
		waitMusicText = getString(R.string.wtplymus);
		downloadWarningText = getString(R.string.douwnt);
		cancelLabel = getString(R.string.cancel);
		exitLabel = getString(R.string.ext);
		somethingWrongText = getString(R.string.smwntwrong);
		retryText = getString(R.string.rettry);

		// All shared states begin at 0 so the threads built below start in their waiting states.
		connectionState.set(0);
		searchState.set(0);
		fileReceivedState.set(0);
		playerState.set(0);
		closing = 0;
		errorFlag.set(0);

		audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		/* Save current volume */
		originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		/* Store max volume */
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The original volume read above is restored at teardown; until then the music stream is
		// at maximum.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_SHOW_UI);

		searchStatusView = (TextView) findViewById(R.id.search);
		noteView = (TextView) findViewById(R.id.note);
		playStatusView = (TextView) findViewById(R.id.plyornt);
		errorView = (TextView) findViewById(R.id.smwntwrong);
		refreshButton = (Button) findViewById(R.id.refresh);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		p2pManager = (WifiP2pManager) getSystemService(WIFI_P2P_SERVICE);
		// The channel uses the main looper, so discovery, peer and connect callbacks run on the
		// main thread with the UI.
		p2pChannel = p2pManager.initialize(this, Looper.getMainLooper(), null);

		// The four worker threads are only built here; the connection receiver starts them once.
		if (probeThread == null) {
			probeThread = new Thread(new Runnable() {
				public void run() {
					try {
						// Sends a probe packet to the group owner until it answers on port 9473.
						probeSocket = new DatagramSocket();
						// Replies are awaited on port 9473; the 500 ms timeout lets the loop
						// resend and recheck searchState.
						probeReplySocket = new DatagramSocket(9473);
						probeReplySocket.setSoTimeout(500);
						byte[] receiveData = new byte[1024];
						// Falls back to a fixed owner address when the connection info left
						// groupOwnerIp empty or 0.0.0.0.
						if (groupOwnerIp.matches("0.0.0.0") || groupOwnerIp.matches("")) {
							groupOwnerIp = "192.168.49.1";
							groupOwnerAddress = InetAddress.getByName(groupOwnerIp);
						} else {
							groupOwnerAddress = InetAddress.getByName(groupOwnerIp);
						}
						while (searchState.get() == 0) {
							// Send the probe and wait briefly for a reply
							try {
								// Each pass sends the probe to the owner on port 8614; the first
								// datagram to arrive on port 9473 ends the loop.
								DatagramPacket sendPacket = new DatagramPacket("probeok".getBytes(), "probeok".length(), groupOwnerAddress, 8614);
								probeSocket.send(sendPacket);
								try {
									DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
									probeReplySocket.receive(receivePacket);
									searchState.set(1);
								} catch (SocketTimeoutException e) {
								}
							} catch (IOException e) {
							} catch (NullPointerException e) {
							} catch (OutOfMemoryError e) {
							}
						}
					} catch (IOException e) {
					} catch (NullPointerException e) {
						errorFlag.set(1);
					} catch (OutOfMemoryError e) {
						errorFlag.set(1);
					}
				}
			});
		}
		
		// Each pass binds port 9517, accepts one connection, and stores one file.
		if (fileReceiveThread == null) {
			fileReceiveThread = new Thread(new Runnable() {
				public void run() {
					while (fileThreadRunning) {
						try {
							try {
								File file = new File(Environment.getExternalStorageDirectory()+ "/ATEU/tempmusic/");
								if (!file.exists()) {
									file.mkdirs();
								}
								// A new server socket is bound on every pass, so every path that
								// leaves the pass must close it first.
								fileServerSocket = new ServerSocket(9517);
								// Waits for a incoming mp3 file.
								fileClientSocket = fileServerSocket.accept();
								// A connection whose address is not groupOwnerIp is closed
								// together with the server socket, and the loop binds again for
								// the next sender.
								if (!isFromGroupOwner(fileClientSocket.getInetAddress())) {
									fileClientSocket.close();
									fileClientSocket = null;
									fileServerSocket.close();
									fileServerSocket = null;
									continue;
								}
								// Each accepted transfer replaces the previous song at the same
								// path.
								File songFile = new File(Environment.getExternalStorageDirectory()+ "/ATEU/tempmusic/mysong.mp3");
								if (songFile.exists()) {
									songFile.delete();
								}
								if (!songFile.exists()) {
									songFile.createNewFile();
								}
								fileInput = fileClientSocket.getInputStream();
								fileOutput = new FileOutputStream(songFile);
								// Roughly 20 MB buffer allocated per transfer; an OutOfMemoryError
								// falls to the outer catch and sets errorFlag.
								byte[] buffer = new byte[20480000];
								int bufferLength = 0;
								// Copies until read returns -1 at end of stream, when the owner
								// closes the connection.
								while ((bufferLength = fileInput.read(buffer)) > 0) {
									fileOutput.write(buffer, 0, bufferLength);
								}
								fileOutput.close();
								fileOutput = null;
								fileInput.close();
								fileInput = null;
								fileClientSocket.close();
								fileClientSocket = null;
								fileServerSocket.close();
								fileServerSocket = null;
								// Stays 1 after the first file, so the listeners keep acting on
								// later files too.
								fileReceivedState.set(1);
							} catch (IOException e) {
								// A transfer that breaks off closes what it opened too, so that
								// the next pass can bind port 9517 again.
								try {
									if (fileServerSocket != null) {
										fileServerSocket.close();
									}
									if (fileClientSocket != null) {
										fileClientSocket.close();
									}
									if (fileOutput != null) {
										fileOutput.close();
									}
								} catch (IOException ignored) {
								}
							}
						} catch (NullPointerException e) {
							errorFlag.set(1);
						} catch (OutOfMemoryError e) {
							errorFlag.set(1);
						}
					}
				}
			});
		}

		// Listens for a udp packet, then plays the received file if nothing
		// is playing
		if (udpPlayThread == null) {
			udpPlayThread = new Thread(new Runnable() {
				public void run() {
					while (playListenerRunning) {
						// Until a file exists this loop only rechecks the flag, without blocking.
						if (fileReceivedState.get() == 1) {
							try {
								byte[] receiveData = new byte[1024];
								// Port 9188 is bound once and reused for every later play packet.
								if (playSocketOpen == 0) {
									playSocket = new DatagramSocket(9188);
									playSocketOpen = 1;
								}
								DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
								playSocket.receive(receivePacket);
								// A play packet while a song is playing is ignored; a new player
								// is created from the saved file only when playerState is 0.
								if (isFromGroupOwner(receivePacket.getAddress()) && playerState.get() == 0) {
									mediaPlayer = MediaPlayer.create(jnmusgrp.this, Uri.parse(Environment.getExternalStorageDirectory()+ "/ATEU/tempmusic/mysong.mp3"));
									mediaPlayer.setLooping(false);
									// A song that plays to its end frees the player as a stop
									// packet does, so the next play packet starts it again.
									mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
										public void onCompletion(MediaPlayer mp) {
											synchronized (jnmusgrp.this) {
												if (playerState.get() == 1) {
													mediaPlayer.release();
													mediaPlayer = null;
													playerState.set(0);
												}
											}
										}
									});
									mediaPlayer.start();
									playerState.set(1);
								}
							} catch (IOException e) {
							} catch (NullPointerException e) {
							} catch (OutOfMemoryError e) {
							}
						}
					}
				}
			});
		}

		// Listens for a udp packet, then stops existing file playing
		if (udpStopThread == null) {
			udpStopThread = new Thread(new Runnable() {
				public void run() {
					while (stopListenerRunning) {
						if (fileReceivedState.get() == 1) {
							try {
								byte[] receiveData = new byte[1024];
								if (stopSocketOpen == 0) {
									// Port 9288 is bound once, as with the play socket.
									stopSocket = new DatagramSocket(9288);
									stopSocketOpen = 1;
								}
								DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
								stopSocket.receive(receivePacket);
								// A stop packet only has an effect while playerState is 1, which
								// means mediaPlayer was created by the play listener. The lock keeps
								// teardown and the song's end from releasing it at the same time.
								synchronized (jnmusgrp.this) {
									if (isFromGroupOwner(receivePacket.getAddress()) && playerState.get() == 1) {
										mediaPlayer.stop();
										mediaPlayer.release();
										mediaPlayer = null;
										playerState.set(0);
									}
								}
							} catch (IOException e) {
							} catch (NullPointerException e) {
							} catch (OutOfMemoryError e) {
							}
						}
					}
				}
			});
		}

		// Only connection changes are listened for; discovery progress is polled by pollWifiState.
		connectionFilter = new IntentFilter();
		connectionFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
	}

	@Override
	protected void onDestroy() {
		// Removes the ongoing notification that onPause posted.
		if (notificationShown == 1) {
			notificationShown = 0;
			notificationManager.cancel(886);
		}
		// Skipped when the exit dialog already ran the teardown; otherwise the same steps run
		// here.
		if (closing == 0) {
			closing = 1;

			searchState.set(2);

			fileThreadRunning = false;
			playListenerRunning = false;
			stopListenerRunning = false;

			if (errorWatchThread != null) {
				errorWatchThread.interrupt();
				errorWatchThread = null;
			}
			if (udpStopThread != null) {
				udpStopThread.interrupt();
				udpStopThread = null;
			}
			if (udpPlayThread != null) {
				udpPlayThread.interrupt();
				udpPlayThread = null;
			}
			if (fileReceiveThread != null) {
				fileReceiveThread.interrupt();
				fileReceiveThread = null;
			}
			if (probeThread != null) {
				probeThread.interrupt();
				probeThread = null;
			}

			if (discoverThreadStarted == 1) {
				discoverThread.interrupt();
				discoverThreadStarted = 0;
			}
			if (stopSocketOpen == 1) {
				try {
					stopSocket.close();
				} catch (Exception e) {
				}
			}
			if (playSocketOpen == 1) {
				try {
					playSocket.close();
				} catch (Exception e) {
				}
			}
			synchronized (this) {
				if (playerState.get() == 1) {
					mediaPlayer.stop();
					mediaPlayer.release();
					mediaPlayer = null;
					playerState.set(0);
				}
			}
			unregisterReceiver(p2pStateReceiver);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,originalVolume, 0);
			if (audioManager != null) {
				audioManager = null;
			}
			if (probeSocket != null) {
				try {
					probeSocket.close();
				} catch (Exception e) {
				}
			}
			if (probeReplySocket != null) {
				try {
					probeReplySocket.close();
				} catch (Exception e) {
				}
			}
			if (fileOutput != null) {
				try {
					fileOutput.close();
					fileOutput = null;
				} catch (IOException e) {
				}
			}
			if (fileInput != null) {
				try {
					fileInput.close();
					fileInput = null;
				} catch (IOException e) {
				}
			}
			if (fileClientSocket != null) {
				try {
					fileClientSocket.close();
				} catch (Exception e) {
				}
			}
			if (fileServerSocket != null) {
				try {
					fileServerSocket.close();
				} catch (Exception e) {
				}
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && discoveryRequested == 1) {
				p2pManager.stopPeerDiscovery(p2pChannel, null);
			}
			if (connectionState.get() == 1) {
				p2pManager.cancelConnect(p2pChannel, null);
				p2pManager.removeGroup(p2pChannel, null);
			}
			wakeLock.release();
		}
		// The flag was reset by whichever teardown ran, so this second check does nothing after
		// it.
		if (discoverThreadStarted == 1) {
			discoverThread.interrupt();
			discoverThreadStarted = 0;
		}
		// The received song is deleted on every destroy, whichever path ran the teardown.
		File file = new File(Environment.getExternalStorageDirectory()+ "/ATEU/tempmusic/mysong.mp3");
		if (file.exists()) {
			file.delete();
		}
		jnmusgrp.this.finish();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Posted on every pause with the fixed id 886 that onResume and onDestroy cancel.
		Notification mNotification = new Notification(R.drawable.musicicon,"All tools", 6006L);
		Intent notificationIntent = new Intent(this, jnmusgrp.class);
		// These flags bring the running instance to the front instead of starting a second one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this,0,notificationIntent,0);
		mNotification.setLatestEventInfo(this, "Music Group is Running..",
				"All tools", pendingIntent);
		// FLAG_NO_CLEAR keeps the notification from being dismissed with the clear-all action.
		mNotification.flags |= Notification.FLAG_NO_CLEAR;
		notificationManager.notify(886, mNotification);
		notificationShown = 1;
		super.onPause();
	}

	// Register the BroadcastReceiver with the intent values to be matched
	@Override
	protected void onResume() {
		// Only the first resume registers the receiver and starts the timers; later resumes only
		// cancel the notification.
		if (receiverRegistered == 0) {
			receiverRegistered = 1;
			registerReceiver(p2pStateReceiver, connectionFilter);

			if (errorWatchThread == null) {
				// Every 2 s this posts showErrorMessage to errorHandler. That handler was created
				// with the activity on the main thread, so the view work runs there.
				errorWatchThread = new Thread() {
					@Override
					public void run() {
						// Catching InterruptedException clears the interrupt status, so it is set
						// again in the catch to end this loop.
						while (!Thread.currentThread().isInterrupted()) {
							try {
								sleep(2000);
								errorHandler.post(errorTask);
							} catch (InterruptedException e) {
								Thread.currentThread().interrupt();
							} catch (Exception e) {
							}
						}
					}
				};
				errorWatchThread.start();
			}

			// Used to find peers and check wifi status
			if (discoverThreadStarted == 0) {
				discoverThread = new Thread() {
					@Override
					public void run() {
						try {
							while (!Thread.currentThread().isInterrupted()) {
								try {
									// One tick every 5 s posts pollWifiState to the main thread
									// through discoverHandler.
									sleep(5000);
									discoverHandler.post(discoverRunnable);
								} catch (InterruptedException e) {
									Thread.currentThread().interrupt();
								} catch (Exception e) {
								}
							}
						} catch (NullPointerException e) {
							errorFlag.set(1);
						}
					}
				};
				discoverThread.start();
				discoverThreadStarted = 1;
			}
			refreshButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Animation animTranslate = AnimationUtils.loadAnimation(jnmusgrp.this.getApplicationContext(), R.anim.abc_fade_in);
					refreshButton.startAnimation(animTranslate);
					animTranslate.setDuration(600);
					// Refresh resets the discovery flags after the peer dialog has been shown and
					// nothing was picked, or after a failed discovery.
					if ((peersRequested == 1 || (discoveryRequested == 1 && discoveryOk == 0)) && deviceSelected == 0) {
						searchStatusView.setTextColor(Color.RED);
						searchStatusView.setText(refreshLabel);
						discoveryOk = 0;
						discoveryRequested = 0;
						peersRequested = 0;
						deviceSelected = 0;
						connectRequested = 0;
					}
				}
			});
		}
		// Runs on every resume, not only the first one.
		if (notificationShown == 1) {
			notificationShown = 0;
			notificationManager.cancel(886);
		}
		super.onResume();
	}
}
