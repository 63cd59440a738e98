/*
 * Gives the group screens' tests one lifecycle. open builds the screens, keep records sockets, and
 * closeAll after each test destroys the screens still alive, newest first, then closes every kept
 * socket. radioAsNew resets the shared radio shadow before each test. Nothing waits unless asked:
 * idle drains the main looper, until polls a condition, and sendFile retries its connect. The UDP
 * and TCP helpers set fixed timeouts, so a packet or connection that never comes fails the test
 * instead of hanging it.
 */
package com.quarivia.soundseeder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.quarivia.soundseeder.radio.ShadowWifiDirectRadio;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the group screens' tests share. Musicgroup is created first, as in the app, and is paused
 * under the group screen; the other side of the group is the test's own sockets on loopback.
 */
abstract class ScreenTest {
    protected final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every screen opened in this test, Musicgroup first; closeAll walks it backwards.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Closed by closeAll in the order they were kept.
     */
    private final List<Closeable> sockets = new ArrayList<>();

    @Before
    public void radioAsNew() {
        // The shadow's state is static, so without this a device list or discovery failure set by
        // one test would carry into the next.
        ShadowWifiDirectRadio.reset();
    }

    protected <T extends Activity> ActivityController<T> open(Class<T> type) {
        // Only the first open in a test builds Musicgroup; later screens stack on top of it.
        if (screens.isEmpty()) {
            // commit writes synchronously, so mushelp is stored before Musicgroup's setup can read
            // the metal preferences.
            context.getSharedPreferences("metal", Context.MODE_PRIVATE).edit().putInt("mushelp", 1).commit();
            // setup runs create, start and resume; pause then leaves it as the activity beneath
            // the screen under test.
            screens.add(Robolectric.buildActivity(Musicgroup.class).setup().pause());
        }
        ActivityController<T> screen = Robolectric.buildActivity(type).setup();
        screens.add(screen);
        // Runs what the new screen posted to the main looper during setup, so the test sees its
        // settled state.
        idle();
        return screen;
    }

    @After
    public void closeAll() throws IOException {
        // Goes newest first, so the top screen ends before those beneath it; a screen the test
        // already destroyed is skipped.
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (!screens.get(i).get().isDestroyed()) {
                screens.get(i).pause().stop().destroy();
            }
        }
        for (Closeable socket : sockets) {
            socket.close();
        }
    }

    /**
     * Registers the socket for closing after the test and returns it unchanged, so a constructor
     * call can be wrapped inline.
     */
    protected <S extends Closeable> S keep(S socket) {
        sockets.add(socket);
        return socket;
    }

    static void idle() {
        // Runs every task now due on the paused main looper, including tasks those tasks post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** crtmusgrp's list and wait dialogs come from the support library. */
    static android.support.v7.app.AlertDialog latestHostDialog() {
        // Throws ClassCastException if the latest dialog is a platform AlertDialog instead.
        return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int which) {
        // The click queues the dialog's dismissal; idle runs it and whatever the button's listener
        // posted.
        dialog.getButton(which).performClick();
        idle();
    }

    /** While the screen is paused its notification shows; resume cancels it. */
    protected void notifiesWhilePaused(ActivityController<?> screen, int id) {
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        screen.pause();
        assertEquals("Music Group is Running..", shadowOf(shadowOf(notifications).getNotification(id)).getContentTitle());
        screen.resume();
        // Zero means every notification is gone after resume, not only the one with this id.
        assertEquals(0, shadowOf(notifications).size());
    }

    /** Back asks whether to exit: cancel keeps the screen, exit finishes it. */
    static void leave(Activity screen) {
        screen.onBackPressed();
        AlertDialog ask = latestDialog();
        assertEquals(screen.getString(R.string.douwnt), shadowOf(ask).getMessage());
        // Negative is the cancel button, so the screen must still be live.
        press(ask, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(screen.isFinishing());
        // The first dialog was dismissed by the cancel, so back is pressed again and latestDialog
        // returns the new one.
        screen.onBackPressed();
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    /** Runs step (a tick, or idling the main looper) until done holds, for ten seconds at most. */
    static void until(BooleanSupplier done, Runnable step) throws InterruptedException {
        // 200 rounds with a 50 ms sleep each make the ten seconds, plus the time steps take; done
        // is checked before each step, so a condition already true costs no step.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            step.run();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    static File write(File file, int size) throws IOException {
        // mkdirs returns false when the folders already exist, which is why its result is not
        // checked.
        file.getParentFile().mkdirs();
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // Byte i holds i cast to a signed byte, e.g. 300 gives 44, so the content is a known
            // repeating pattern.
            data[i] = (byte) i;
        }
        return Files.write(file.toPath(), data).toFile();
    }

    /** Lets Robolectric's media player play this file, as a minute of sound. */
    protected void playable(File file) {
        // MediaInfo takes a 60000 ms duration and a preparation delay of 0; the source is keyed by
        // this path, so the app must open the same path to match.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(file.getAbsolutePath())),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    protected DatagramSocket udp(String ip, int port) throws IOException {
        DatagramSocket socket = keep(new DatagramSocket(new InetSocketAddress(ip, port)));
        // One second, so received returns false instead of blocking forever.
        socket.setSoTimeout(1000);
        return socket;
    }

    static void send(DatagramSocket from, String ip, int port) throws IOException {
        // Eight zero bytes: only arrival is checked, never content.
        from.send(new DatagramPacket(new byte[8], 8, InetAddress.getByName(ip), port));
    }

    /** Whether a packet reaches this socket within its timeout. */
    static boolean received(DatagramSocket socket) throws IOException {
        try {
            // A longer packet is cut to 1024 bytes but still counts as received.
            socket.receive(new DatagramPacket(new byte[1024], 1024));
            return true;
        } catch (SocketTimeoutException e) {
            return false;
        }
    }

    /** A TCP listener with a small receive window, so that a sender blocks until it is read. */
    protected ServerSocket listen(String ip, int port) throws IOException {
        ServerSocket server = keep(new ServerSocket());
        // Set before bind so accepted connections take it; the size is a hint the system may
        // round.
        server.setReceiveBufferSize(4096);
        server.bind(new InetSocketAddress(ip, port));
        // accept gives up with SocketTimeoutException after ten seconds.
        server.setSoTimeout(10000);
        return server;
    }

    static byte[] receive(ServerSocket server) throws IOException {
        try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
            socket.setSoTimeout(10000);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Returns only once the sender closes its side, or throws after ten seconds with no
            // data.
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** Sends a file over TCP, trying again while the receiver has not bound its port yet. */
    static void sendFile(String fromIp, String toIp, int port, File file) throws Exception {
        // Attempts 0 to 100 give 101 tries, 50 ms apart, about five seconds before the last
        // ConnectException is rethrown.
        for (int i = 0; ; i++) {
            // Local port 0 lets the system pick one, while the local address is fromIp, so the
            // receiver sees the connection come from that address.
            try (Socket socket = new Socket(InetAddress.getByName(toIp), port, InetAddress.getByName(fromIp), 0);
                    OutputStream out = socket.getOutputStream()) {
                // Leaving the try closes the socket, which ends the stream and lets receive
                // return.
                Files.copy(file.toPath(), out);
                return;
            } catch (ConnectException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }
}
