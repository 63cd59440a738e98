/*
 * Drives the group-owner screen crtmusgrp under Robolectric, using real loopback sockets as its
 * clients. join registers a client address over UDP, listen and receive accept the songs the host
 * pushes over TCP, and separate UDP sockets catch the play and stop signals. Most tests call
 * startHost first, then call refreshStatus through tick to step the countdown; 61 steps end
 * registration and reveal the file button. host and screen are replaced by every openHost, so
 * tests that open a second screen destroy the first one beforehand.
 */
package com.quarivia.soundseeder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class CrtmusgrpTest extends ScreenTest {
    /**
     * Root that the file button searches for .mp3 files; the listing test shows the search reaches
     * three folders below it and no deeper.
     */
    private final File storage = Environment.getExternalStorageDirectory();
    /**
     * Used to show that the screen raises music volume to its maximum on start, and that leaving
     * or destroying it puts back the earlier level.
     */
    private final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    private ActivityController<crtmusgrp> screen;
    private crtmusgrp host;

    /**
     * Opens the screen, then blocks until the discoverySocket field is set. Tests that expect
     * group creation to fail use openHost instead.
     */
    private void startHost() throws InterruptedException {
        openHost();
        // The registration thread binds its port on its own; teardown closes only a bound one.
        until(() -> ReflectionHelpers.getField(host, "discoverySocket") != null, () -> { });
    }

    /**
     * Keeps both the controller and the activity, so later lifecycle calls and view lookups reach
     * the same instance.
     */
    private void openHost() {
        screen = open(crtmusgrp.class);
        host = screen.get();
    }

    private String text(int id) {
        return ((TextView) host.findViewById(id)).getText().toString();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts, so INVISIBLE and GONE both read as hidden.
     */
    private boolean shown(int id) {
        return host.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Each refreshStatus is one countdown step: the first shows 60 and the second 59, as the first
     * test traces, and 61 of them reach the end of registration.
     */
    private void tick(int times) {
        for (int i = 0; i < times; i++) {
            host.refreshStatus();
        }
    }

    /** Registers a client at this address; its acknowledgement socket stays open. */
    private DatagramSocket join(String ip) throws IOException {
        // Binds the client end at the given address on 9473, where the host's acknowledgement
        // arrives, then probes the host on 8614. It returns as soon as one probe is answered; ten
        // unanswered probes fail the test.
        DatagramSocket client = udp(ip, 9473);
        for (int i = 0; i < 10; i++) {
            send(client, "127.0.0.1", 8614);
            if (received(client)) {
                return client;
            }
        }
        throw new AssertionError(ip + " was not registered");
    }

    /**
     * Positions follow the list order; in the send test, 0 is one.mp3 and 1 is d1/two.mp3.
     */
    private void pick(int song) {
        host.findViewById(R.id.fileexp).performClick();
        latestHostDialog().getListView().performItemClick(null, song, 0);
    }

    /** Ticks until the wait dialog has closed, as it does once every joined client has the song. */
    private void sent(AlertDialog wait) throws InterruptedException {
        until(() -> !wait.isShowing(), host::refreshStatus);
    }

    @Test
    public void createsGroupAtFullVolumeAndCountsDown() throws Exception {
        // Volume is lowered first, so the next assertion proves the screen raised it to the
        // maximum.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        startHost();
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(host.getString(R.string.waitforcon), text(R.id.waittxt));
        // Two single steps trace the countdown from 60 to 59.
        tick(1);
        assertEquals("60", text(R.id.countdown));
        tick(1);
        assertEquals("59", text(R.id.countdown));
        // After seven steps discoveryFinished is still 0, and the eighth sets it to 1; once the
        // looper is idle, discoveryStarted reads 1.
        tick(5);
        assertEquals(0, (int) ReflectionHelpers.getField(host, "discoveryFinished"));
        tick(1);
        assertEquals(1, (int) ReflectionHelpers.getField(host, "discoveryFinished"));
        idle();
        assertEquals(1, (int) ReflectionHelpers.getField(host, "discoveryStarted"));

        // With Wi-Fi switched off, two refreshes yield exactly one toast, and it carries
        // plzdntwifi.
        Musicgroup.wifiManager.setWifiEnabled(false);
        tick(2);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(host.getString(R.string.plzdntwifi), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedGroupShowsRetryAndNoCountdown() throws Exception {
        // The next P2P action fails, so the screen shows failcregrp in red; after a second and an
        // idle, the countdown field holds reappg instead of a number.
        shadowOf((WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE)).setNextActionFailure(WifiP2pManager.ERROR);
        openHost();
        assertEquals(host.getString(R.string.failcregrp), text(R.id.waittxt));
        assertEquals(Color.RED, ((TextView) host.findViewById(R.id.waittxt)).getCurrentTextColor());
        Thread.sleep(1000);
        idle();
        assertEquals(host.getString(R.string.reappg), text(R.id.countdown));
    }

    @Test
    public void registersThreeClientsEachOnce() throws Exception {
        startHost();
        DatagramSocket first = join("127.0.0.2");
        // A second probe from an address already registered gets no acknowledgement, so each
        // client is counted once.
        send(first, "127.0.0.1", 8614);
        assertFalse(received(first));
        join("127.0.0.3");
        join("127.0.0.4");
        // With three clients registered, a fourth address is not answered. The file button stays
        // hidden until the 61st step ends registration and reports the count of 3.
        DatagramSocket fourth = udp("127.0.0.5", 9473);
        send(fourth, "127.0.0.1", 8614);
        assertFalse(received(fourth));
        assertFalse(shown(R.id.fileexp));
        tick(61);
        assertEquals("3 : " + host.getString(R.string.devhvjn), text(R.id.waittxt));
        assertTrue(shown(R.id.fileexp));
    }

    @Test
    public void fileButtonListsMp3sThreeFoldersDownAndNeedsAClient() throws Exception {
        // Files sit at depths zero to four, plus one .txt. Only the four .mp3 files no deeper than
        // d1/d2/d3 are listed, by bare file name.
        for (String name : new String[] {"a.mp3", "d1/b.mp3", "d1/d2/c.mp3", "d1/d2/d3/d.mp3", "d1/d2/d3/d4/e.mp3", "f.txt"}) {
            write(new File(storage, name), 10);
        }
        startHost();
        tick(61);
        assertEquals("0 : " + host.getString(R.string.devhvjn), text(R.id.waittxt));
        // Registration closes within the 400 ms that its socket waits for a packet.
        Thread.sleep(500);
        DatagramSocket late = udp("127.0.0.2", 9473);
        send(late, "127.0.0.1", 8614);
        assertFalse(received(late));
        host.findViewById(R.id.fileexp).performClick();
        AlertDialog list = latestHostDialog();
        assertEquals(host.getString(R.string.phstrg), text(list, R.id.alertTitle));
        ListAdapter items = list.getListView().getAdapter();
        assertEquals(Arrays.asList("a.mp3", "b.mp3", "c.mp3", "d.mp3"),
                IntStream.range(0, items.getCount()).mapToObj(items::getItem).collect(Collectors.toList()));
        // Picking a song with no client joined only toasts urntcnt.
        list.getListView().performItemClick(null, 1, 0);
        assertEquals(host.getString(R.string.urntcnt), ShadowToast.getTextOfLatestToast());
        screen.pause().stop().destroy();

        // The walk is collected into an array before any delete, so removing files does not
        // disturb the traversal. With every .mp3 gone, a fresh host shows the nomp3fou message
        // instead of a list.
        for (File file : Files.walk(storage.toPath()).map(p -> p.toFile()).toArray(File[]::new)) {
            if (file.getName().endsWith(".mp3")) {
                file.delete();
            }
        }
        startHost();
        tick(61);
        host.findViewById(R.id.fileexp).performClick();
        assertEquals(host.getString(R.string.nomp3fou), text(latestHostDialog(), android.R.id.message));
    }

    @Test
    public void sendsEachSongToEveryJoinedClientBeforePlayAppears() throws Exception {
        File one = write(new File(storage, "one.mp3"), 1000);
        // 16 << 20 is 16,777,216 bytes. At that size the transfer is still pending when the dialog
        // is checked half a second later.
        File two = write(new File(storage, "d1/two.mp3"), 16 << 20);
        startHost();
        join("127.0.0.2");
        join("127.0.0.3");
        // Each client accepts songs on 9517 at its own address, so the test can tell which of them
        // received what.
        ServerSocket client1 = listen("127.0.0.2", 9517);
        ServerSocket client2 = listen("127.0.0.3", 9517);
        tick(61);
        pick(0);
        AlertDialog wait = latestHostDialog();
        assertEquals(host.getString(R.string.plzwt), text(wait, android.R.id.message));
        // While the song is on its way, the plzwt dialog is up and fntsync stays hidden.
        assertFalse(shown(R.id.fntsync));
        assertArrayEquals(Files.readAllBytes(one.toPath()), receive(client1));
        assertArrayEquals(Files.readAllBytes(one.toPath()), receive(client2));
        sent(wait);
        assertEquals(host.getString(R.string.plyingbb) + "one.mp3", text(R.id.plying));
        assertTrue(shown(R.id.fntsync));
        assertTrue(shown(R.id.play));

        pick(1);
        AlertDialog secondWait = latestHostDialog();
        // Client 1 is read on another thread while client 2 is left unread, so the host has
        // finished with only one of the two.
        Future<byte[]> first = Executors.newSingleThreadExecutor().submit(() -> receive(client1));
        // Client 2 has not read the second song yet: the wait goes on.
        Thread.sleep(500);
        tick(1);
        assertTrue(secondWait.isShowing());
        // Both clients receive the whole second song; only then can the dialog close.
        assertEquals(two.length(), receive(client2).length);
        assertEquals(two.length(), first.get().length);
        sent(secondWait);
        assertEquals(host.getString(R.string.plyingbb) + "two.mp3", text(R.id.plying));
    }

    @Test
    public void playAndStopSignalEveryClientAndPlayHereOrShowAnError() throws Exception {
        // song.mp3 is made playable and d1/unplayable.mp3 is not, so pick(0) gives a working
        // player and pick(1) a failing one.
        File song = write(new File(storage, "song.mp3"), 100);
        playable(song);
        write(new File(storage, "d1/unplayable.mp3"), 100);
        startHost();
        join("127.0.0.2");
        ServerSocket files = listen("127.0.0.2", 9517);
        // Sockets on 9188 and 9288 at the client's address prove that each button signals every
        // joined client.
        DatagramSocket play = udp("127.0.0.2", 9188);
        DatagramSocket stop = udp("127.0.0.2", 9288);
        tick(61);
        pick(0);
        AlertDialog wait = latestHostDialog();
        receive(files);
        sent(wait);
        // The progress bar stays hidden until play is pressed.
        assertFalse(shown(R.id.probar));

        host.findViewById(R.id.play).performClick();
        assertTrue(received(play));
        assertTrue(shown(R.id.stop));
        until(() -> shown(R.id.probar), host::refreshStatus);
        // The player is read from its field so that its state can still be checked after the host
        // has released it and cleared the field.
        Object player = ReflectionHelpers.getField(host, "mediaPlayer");
        assertTrue(shadowOf((android.media.MediaPlayer) player).isReallyPlaying());

        host.findViewById(R.id.stop).performClick();
        assertTrue(received(stop));
        assertTrue(shown(R.id.play));
        until(() -> ReflectionHelpers.getField(host, "mediaPlayer") == null, () -> { });
        // END is the state a MediaPlayer enters once it has been released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf((android.media.MediaPlayer) player).getState());

        // A song that the player cannot open shows the error; play and stop still reach the client.
        pick(1);
        wait = latestHostDialog();
        receive(files);
        sent(wait);
        host.findViewById(R.id.play).performClick();
        assertTrue(received(play));
        // showErrorMessage is called repeatedly until smwntwrong becomes visible.
        until(() -> shown(R.id.smwntwrong), host::showErrorMessage);
        host.findViewById(R.id.stop).performClick();
        assertTrue(received(stop));
    }

    @Test
    public void leavingTearsDownOnceAndPausingShowsNotification() throws Exception {
        // Volume 2 is set before start, so leaving can be shown to restore it after the screen
        // raised it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        startHost();
        // This lock is taken right after start; both leave and a plain destroy must release it.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        notifiesWhilePaused(screen, 885);
        leave(host);
        assertFalse(wakeLock.isHeld());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        screen.pause().stop().destroy();

        // The second host is destroyed without leave; the lock and volume are still restored.
        startHost();
        wakeLock = ShadowPowerManager.getLatestWakeLock();
        screen.pause().stop().destroy();
        assertFalse(wakeLock.isHeld());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The port is freed once the registration thread leaves its blocked receive.
        until(() -> {
            try (DatagramSocket again = new DatagramSocket(8614)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }, () -> { });
    }
}
