package com.quarivia.soundseeder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import com.quarivia.soundseeder.radio.ShadowWifiDirectRadio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class JnmusgrpTest extends ScreenTest {
    private final File storage = Environment.getExternalStorageDirectory();
    /**
     * Fixed path where the client stores each received song. Every transfer overwrites it, its
     * length tells which song last arrived, and leaving deletes it.
     */
    private final File song = new File(storage, "ATEU/tempmusic/mysong.mp3");
    private ActivityController<jnmusgrp> screen;
    private jnmusgrp client;

    private void startClient() {
        screen = open(jnmusgrp.class);
        client = screen.get();
    }

    private String text(int id) {
        return ((TextView) client.findViewById(id)).getText().toString();
    }

    /**
     * One step of the screen: pollWifiState, then idle runs whatever that step posted to the main
     * looper.
     */
    private void poll() {
        client.pollWifiState();
        idle();
    }

    /**
     * groupCapability 1 sets the group-owner bit of WifiP2pDevice, and only such devices appear in
     * the client's list. The name doubles as the address so each device stays distinct.
     */
    private static WifiP2pDevice device(String name, boolean groupOwner) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = name;
        device.groupCapability = groupOwner ? 1 : 0;
        return device;
    }

    /** Two polls: discovery, then the dialog of the group owners in range. */
    private AlertDialog search(WifiP2pDevice... inRange) {
        ShadowWifiDirectRadio.setDevicesInRange(inRange);
        poll();
        assertEquals(client.getString(R.string.searchfodev), text(R.id.search));
        poll();
        return latestDialog();
    }

    /**
     * Delivers the P2P connection-changed broadcast with a connected or disconnected NetworkInfo
     * of type TYPE_WIFI_P2P, then idles so the receiver runs.
     */
    private void connectionChanged(boolean connected) {
        context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI_P2P, 0, true, connected)));
        idle();
    }

    /** Picks the group owner "Host" and joins its group, whose owner is at 127.0.0.1. */
    private void join() throws Exception {
        // clickOnItem(0) picks Host, and the next poll moves the status to connect.
        shadowOf(search(device("Host", true))).clickOnItem(0);
        poll();
        assertEquals(client.getString(R.string.connect), text(R.id.search));
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        shadowOf((WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE))
                .setConnectionInfo(ReflectionHelpers.getField(client, "p2pChannel"), info);
        connectionChanged(true);
    }

    /** Joins and answers the probe, as the group owner's registration does. */
    private void joinAndRegister() throws Exception {
        // The owner socket is bound before join, so it already listens when the first probe goes
        // out.
        DatagramSocket owner = udp("127.0.0.1", 8614);
        join();
        assertTrue(received(owner));
        send(owner, "127.0.0.1", 9473);
        until(() -> text(R.id.plyornt).equals(client.getString(R.string.wtplymus)), this::poll);
    }

    /** Waits until the song has arrived and the play and stop listeners have bound their ports. */
    private void listening() throws InterruptedException {
        until(() -> (int) ReflectionHelpers.getField(client, "playSocketOpen") == 1
                && (int) ReflectionHelpers.getField(client, "stopSocketOpen") == 1, () -> { });
    }

    private MediaPlayer player() {
        return ReflectionHelpers.getField(client, "mediaPlayer");
    }

    @Test
    public void searchListsOnlyGroupOwnersOrNoneAndShowsFailure() {
        // Of Host and the plain peer Phone, only Host is offered, under the seldev title.
        startClient();
        AlertDialog list = search(device("Host", true), device("Phone", false));
        assertEquals(client.getString(R.string.seldev), shadowOf(list).getTitle());
        assertEquals(Arrays.asList("Host"), Arrays.asList(shadowOf(list).getItems()));
        screen.pause().stop().destroy();

        startClient();
        // With nothing in range, the list holds a single nodevfou item and the status shows the
        // same text.
        list = search();
        assertEquals(Arrays.asList(client.getString(R.string.nodevfou)), Arrays.asList(shadowOf(list).getItems()));
        assertEquals(client.getString(R.string.nodevfou), text(R.id.search));
        screen.pause().stop().destroy();

        // A BUSY discovery failure makes the first poll show "error " plus reappg, in red.
        ShadowWifiDirectRadio.setDiscoveryFailure(WifiP2pManager.BUSY);
        startClient();
        poll();
        assertEquals("error \n" + client.getString(R.string.reappg), text(R.id.search));
        assertEquals(Color.RED, ((TextView) client.findViewById(R.id.search)).getCurrentTextColor());
        // Once the radio works again, refresh searches anew.
        ShadowWifiDirectRadio.reset();
        client.findViewById(R.id.refresh).performClick();
        assertEquals(Arrays.asList("Host"), Arrays.asList(shadowOf(search(device("Host", true))).getItems()));
    }

    @Test
    public void refreshSearchesAgainAfterTheListClosedWithNothingPicked() {
        startClient();
        // Clicking the empty list's only item chooses no device. Refresh then shows the refresh
        // text in red and searches again.
        shadowOf(search()).clickOnItem(0);
        client.findViewById(R.id.refresh).performClick();
        assertEquals(client.getString(R.string.refresh), text(R.id.search));
        assertEquals(Color.RED, ((TextView) client.findViewById(R.id.search)).getCurrentTextColor());
        AlertDialog list = search(device("Host", true));
        assertEquals(Arrays.asList("Host"), Arrays.asList(shadowOf(list).getItems()));
    }

    @Test
    public void connectsToThePickedOwnerAndProbesItUntilAnswered() throws Exception {
        startClient();
        // Two probes arrive before any answer, so the client keeps probing until answered. The
        // playing status stays empty until the reply reaches 9473.
        DatagramSocket owner = udp("127.0.0.1", 8614);
        join();
        assertEquals(client.getString(R.string.connected) + "Host", text(R.id.search));
        assertEquals(View.INVISIBLE, client.findViewById(R.id.refresh).getVisibility());
        assertTrue(received(owner));
        assertTrue(received(owner));
        poll();
        assertEquals("", text(R.id.plyornt));
        send(owner, "127.0.0.1", 9473);
        until(() -> text(R.id.plyornt).equals(client.getString(R.string.wtplymus)), this::poll);

        // Turning Wi-Fi off over two polls gives a single plzdntwifi toast; the disconnect
        // broadcast that follows toasts discntd.
        Musicgroup.wifiManager.setWifiEnabled(false);
        poll();
        poll();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(client.getString(R.string.plzdntwifi), ShadowToast.getTextOfLatestToast());
        connectionChanged(false);
        assertEquals(client.getString(R.string.discntd), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void receivesSongsFromTheGroupOwnerOnly() throws Exception {
        // The sizes differ, 3000 against 2000, so the stored file's length shows which song
        // arrived last.
        File first = write(new File(storage, "first.mp3"), 3000);
        File second = write(new File(storage, "second.mp3"), 2000);
        startClient();
        joinAndRegister();
        sendFile("127.0.0.1", "127.0.0.1", 9517, first);
        until(() -> song.length() == 3000, () -> { });
        // A sender whose connection breaks off mid-song: the next song still arrives.
        listening();
        until(() -> ReflectionHelpers.getField(client, "fileServerSocket") != null, () -> { });
        Object listener = ReflectionHelpers.getField(client, "fileServerSocket");
        // SO_LINGER with a zero timeout makes close send a reset instead of a normal end, so the
        // transfer breaks off after 100 bytes. The client then replaces its fileServerSocket,
        // which the next wait detects by identity.
        try (Socket broken = new Socket("127.0.0.1", 9517)) {
            broken.setSoLinger(true, 0);
            broken.getOutputStream().write(new byte[100]);
        }
        until(() -> ReflectionHelpers.getField(client, "fileServerSocket") != listener, () -> { });
        sendFile("127.0.0.1", "127.0.0.1", 9517, second);
        until(() -> song.length() == 2000, () -> { });
        assertArrayEquals(Files.readAllBytes(second.toPath()), Files.readAllBytes(song.toPath()));
        sendFile("127.0.0.2", "127.0.0.1", 9517, first);
        Thread.sleep(500);
        assertArrayEquals(Files.readAllBytes(second.toPath()), Files.readAllBytes(song.toPath()));
    }

    @Test
    public void playsAndStopsOnTheGroupOwnersWord() throws Exception {
        // Only the stored song path is made playable; music.mp3 is just the source the owner
        // sends.
        playable(song);
        File music = write(new File(storage, "music.mp3"), 1000);
        startClient();
        joinAndRegister();
        sendFile("127.0.0.1", "127.0.0.1", 9517, music);
        listening();
        // Port 0 lets the system choose any free port. The client judges signals by sender address
        // alone, so both sockets differ only in that address.
        DatagramSocket owner = udp("127.0.0.1", 0);
        DatagramSocket stranger = udp("127.0.0.2", 0);
        // A play signal from the stranger leaves the player unset.
        send(stranger, "127.0.0.1", 9188);
        Thread.sleep(300);
        assertNull(player());
        send(owner, "127.0.0.1", 9188);
        // The player is set before it starts, and cleared before the state is: wait for the status.
        until(() -> text(R.id.plyornt).equals(client.getString(R.string.plying)), this::poll);
        MediaPlayer player = player();
        assertTrue(shadowOf(player).isReallyPlaying());
        // A stop signal from the stranger leaves the song playing.
        send(stranger, "127.0.0.1", 9288);
        Thread.sleep(300);
        assertTrue(shadowOf(player).isReallyPlaying());
        send(owner, "127.0.0.1", 9288);
        until(() -> text(R.id.plyornt).equals(client.getString(R.string.wtplymus)), this::poll);
        // END shows the player was released on stop, not merely paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        // A song that plays to its end lets the next play start it again.
        send(owner, "127.0.0.1", 9188);
        until(() -> text(R.id.plyornt).equals(client.getString(R.string.plying)), this::poll);
        // Advancing the main looper by 61 seconds lets the song run out, after which the status
        // returns to wtplymus.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        poll();
        assertEquals(client.getString(R.string.wtplymus), text(R.id.plyornt));
        send(owner, "127.0.0.1", 9188);
        until(() -> text(R.id.plyornt).equals(client.getString(R.string.plying)), this::poll);
        assertTrue(shadowOf(player()).isReallyPlaying());
    }

    @Test
    public void leavingTearsDownOnceAndDeletesTheSong() throws Exception {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Volume 2 is set before start, so the next assertion proves start raised it to the
        // maximum and leaving lowers it back.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        startClient();
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        notifiesWhilePaused(screen, 886);
        leave(client);
        assertFalse(wakeLock.isHeld());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        screen.pause().stop().destroy();

        // The second run ends by destroy after a song has arrived: the stored song is deleted, the
        // lock released and the volume restored.
        startClient();
        joinAndRegister();
        sendFile("127.0.0.1", "127.0.0.1", 9517, write(new File(storage, "music.mp3"), 1000));
        listening();
        wakeLock = ShadowPowerManager.getLatestWakeLock();
        screen.pause().stop().destroy();
        assertFalse(song.exists());
        assertFalse(wakeLock.isHeld());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void hostAndClientPlayTogether() throws Exception {
        File music = write(new File(storage, "music.mp3"), 5000);
        playable(music);
        playable(song);
        // A real host and client run together; the host's 61 refreshes end registration with the
        // one client counted.
        ActivityController<crtmusgrp> hostScreen = open(crtmusgrp.class);
        crtmusgrp host = hostScreen.get();
        startClient();
        join();
        // Registered by the host, the client waits for music.
        until(() -> text(R.id.plyornt).equals(client.getString(R.string.wtplymus)), this::poll);
        for (int i = 0; i < 61; i++) {
            host.refreshStatus();
        }
        assertEquals("1 : " + host.getString(R.string.devhvjn), ((TextView) host.findViewById(R.id.waittxt)).getText().toString());

        host.findViewById(R.id.fileexp).performClick();
        latestHostDialog().getListView().performItemClick(null, 0, 0);
        Dialog wait = latestHostDialog();
        until(() -> !wait.isShowing(), host::refreshStatus);
        // The client's stored song matches the host's file byte for byte.
        assertArrayEquals(Files.readAllBytes(music.toPath()), Files.readAllBytes(song.toPath()));
        listening();

        // Play on the host starts the client's player, and stop on the host clears it again.
        host.findViewById(R.id.play).performClick();
        until(() -> player() != null, () -> { });
        until(() -> text(R.id.plyornt).equals(client.getString(R.string.plying)), this::poll);
        host.findViewById(R.id.stop).performClick();
        until(() -> player() == null, () -> { });
    }
}
