package com.obnelio.speedy;

import static com.obnelio.speedy.TestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnelio.speedy.activity.FileReceivingActivity;
import com.obnelio.speedy.activity.FileSendingActivity;
import com.obnelio.speedy.data.FileData;
import com.obnelio.speedy.stubs.ShadowHotspotWifiManager;
import com.obnelio.speedy.util.Configs;
import com.obnelio.speedy.util.DatabaseUtil;
import com.obnelio.speedy.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** Two phones in one process: the receiving screen opens a hotspot, the sending screen joins it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON) // storage is mounted before the app starts, as on a phone
public class TransferTest {

    private final List<ActivityController<?>> open = new ArrayList<>();
    private final File sdcard = Environment.getExternalStorageDirectory();
    private Application app;
    private WifiManager wifi;
    private ActivityController<FileSendingActivity> sending;
    private FileSendingActivity sender;
    private View sendingPopup;
    private File fifo;

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> screen : new ArrayList<>(open)) {
            close(screen);
        }
        if (fifo != null) {
            new RandomAccessFile(fifo, "rw").close(); // lets a sender held on it go
        }
        TestSupport.endProcess();
    }

    @Test
    public void picturesAndMusicGoFromTheSendingToTheReceivingScreen() throws Exception {
        File picture = new File(sdcard, "pic.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File music = bytes("song.mp3", 3000);
        ActivityController<FileReceivingActivity> receiving =
                connect(100_000, file(picture, "picture", picture.length()), file(music, "music", 3000));

        View receivingPopup = receivingPopup(receiving);
        idleUntil(() -> ok(sendingPopup).isEnabled() && ok(receivingPopup).isEnabled(), 10_000);
        assertArrayEquals(Files.readAllBytes(picture.toPath()), read("GETME/picture/pic.png"));
        assertArrayEquals(Files.readAllBytes(music.toPath()), read("GETME/music/song.mp3"));
        assertTrue(read("GETME/thumbnail/" + picture.length()).length > 0);
        assertEquals("Bob", ((TextView) receivingPopup.findViewById(R.id.name_1)).getText().toString());
        assertEquals(R.drawable.head_13, icon(receivingPopup, R.id.icon_1));
        assertEquals(Arrays.asList(R.drawable.success, R.drawable.success), results(receivingPopup));
        assertEquals(Arrays.asList(R.drawable.success, R.drawable.success), results(sendingPopup));

        ok(sendingPopup).performClick();
        assertTrue(sender.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sender).getResultCode());
        ok(receivingPopup).performClick();
        assertTrue(receiving.get().isFinishing());
        close(sending);
        close(receiving);
        List<FileData> history = DatabaseUtil.getInstance().getHistory();
        assertEquals(4, history.size());
        for (FileData row : history) {
            assertEquals(1, row.status);
            assertEquals("Bob", row.sender);
            if (row.flag == 0) {
                assertEquals("Alice", row.receiver);
            }
        }
        assertEquals(2, history.stream().filter(row -> row.flag == 1).count());
    }

    @Test
    public void shortStorageIsRefusedAndTheReceivingScreenCloses() throws Exception {
        // 12800 free blocks of 4 KB are just the 50 MB the app keeps in reserve
        ActivityController<FileReceivingActivity> receiving =
                connect(12_800, file(bytes("song.mp3", 3000), "music", 3000));
        idleUntil(() -> receiving.get().isFinishing(), 5000);
        assertEquals(app.getString(R.string.storage_not_enough), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(sdcard, "GETME/music/song.mp3").exists());
    }

    @Test
    public void aSenderThatStopsMidWayLeavesItsUnfinishedFilesFailed() throws Exception {
        fifo = new File(sdcard, "clip.mp4"); // its bytes never come: the sender is held mid-way
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        ActivityController<FileReceivingActivity> receiving =
                connect(100_000, file(bytes("song.mp3", 3000), "music", 3000), file(fifo, "video", 5000));
        View receivingPopup = receivingPopup(receiving);
        idleUntil(() -> results(receivingPopup).get(0) == R.drawable.success, 5000);

        sender.onBackPressed(); // asks first, as a transfer is running
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sender.isFinishing());
        close(sending);
        idleUntil(() -> ok(receivingPopup).isEnabled(), 5000);
        assertEquals(Arrays.asList(R.drawable.success, R.drawable.failed), results(receivingPopup));

        ok(receivingPopup).performClick();
        close(receiving);
        List<FileData> history = DatabaseUtil.getInstance().getHistory();
        assertEquals(2, history.size());
        for (FileData row : history) {
            assertEquals(1, row.flag);
            assertEquals("video".equals(row.type) ? 2 : 1, row.status);
        }
    }

    @Test
    public void aSmallFileTheSenderLeavesMidWayIsNotMarkedReceived() throws Exception {
        fifo = new File(sdcard, "clip.mp4"); // its bytes never come
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        View receivingPopup = receivingPopup(connect(100_000, file(fifo, "video", 1000)));
        Thread.sleep(200); // the receiver waits for the clip's bytes
        sender.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        close(sending);
        idleUntil(() -> ok(receivingPopup).isEnabled(), 5000);
        assertEquals(Arrays.asList(R.drawable.failed), results(receivingPopup));
    }

    @Test
    public void aFileShorterThanPickedFailsAndEndsTheTransferOnBothPhones() throws Exception {
        File first = bytes("one.mp3", 3000);
        // two.mp3 has lost bytes since the picker measured it
        ActivityController<FileReceivingActivity> receiving = connect(100_000, file(first, "music", 3000),
                file(bytes("two.mp3", 2000), "music", 3000), file(bytes("three.mp3", 2500), "music", 2500));
        View receivingPopup = receivingPopup(receiving);
        idleUntil(() -> ok(sendingPopup).isEnabled() && ok(receivingPopup).isEnabled(), 10_000);
        List<Integer> expected = Arrays.asList(R.drawable.success, R.drawable.failed, R.drawable.failed);
        assertEquals(expected, results(sendingPopup));
        assertEquals(expected, results(receivingPopup));
        assertArrayEquals(Files.readAllBytes(first.toPath()), read("GETME/music/one.mp3"));
    }

    @Test
    public void aNameWithADoubleUnderscoreArrives() throws Exception {
        File music = bytes("a__b.mp3", 3000);
        View receivingPopup = receivingPopup(connect(100_000, file(music, "music", 3000)));
        idleUntil(() -> ok(receivingPopup).isEnabled(), 10_000);
        assertEquals(Arrays.asList(R.drawable.success), results(receivingPopup));
        assertArrayEquals(Files.readAllBytes(music.toPath()), read("GETME/music/a__b.mp3"));
    }

    @Test
    public void reopeningTheReceivingScreenReportsItsHotspotOnce() throws Exception {
        app = RuntimeEnvironment.getApplication();
        close(Robolectric.buildActivity(FileReceivingActivity.class).setup()); // left at once
        open.add(Robolectric.buildActivity(FileReceivingActivity.class).setup());
        idleUntil(() -> app.getString(R.string.ap_launch_success).equals(ShadowToast.getTextOfLatestToast()),
                10_000);
        int shown = ShadowToast.shownToastCount();
        Thread.sleep(4500); // two more ticks of any hotspot timer still running
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowToast.shownToastCount());
    }

    @Test
    public void joiningAnotherNetworkSaysTheConnectionFailed() throws Exception {
        app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        startSender("GETME-QWxpY2U_3", file(bytes("song.mp3", 10), "music", 10));
        join("CoffeeShop");
        assertEquals(app.getString(R.string.connect_ap_failed), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Alice's phone receives with the given free storage; Bob's phone sees her hotspot, taps her
     * avatar and joins it; returns once Bob's sending popup shows.
     */
    private ActivityController<FileReceivingActivity> connect(int freeBlocks, FileData... files)
            throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(sdcard, freeBlocks * 2, freeBlocks, freeBlocks);
        app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        Configs.saveNickname(app, "Alice");
        Configs.saveHeadId(app, 3);
        ActivityController<FileReceivingActivity> receiving =
                Robolectric.buildActivity(FileReceivingActivity.class).setup();
        open.add(receiving);
        idleUntil(() -> app.getString(R.string.ap_launch_success).equals(ShadowToast.getTextOfLatestToast()),
                10_000);
        String ssid = ((ShadowHotspotWifiManager) Shadow.extract(wifi)).getApConfiguration().SSID;

        Configs.saveNickname(app, "Bob");
        Configs.saveHeadId(app, 5);
        FileUtil.writePreference(app, "ap_host", "127.0.0.1");
        startSender(ssid, files);
        join(ssid);
        idleUntil(() -> popup(sender) != null, 5000);
        sendingPopup = popup(sender);
        return receiving;
    }

    /** Bob opens the sending screen among the given hotspot and a home network, and taps the first. */
    private void startSender(String ssid, FileData... files) {
        shadowOf(wifi).setScanResults(Arrays.asList(network("HomeNet"), network(ssid)));
        Intent intent = new Intent(app, FileSendingActivity.class)
                .putExtra("files", new ArrayList<>(Arrays.asList(files)));
        sending = Robolectric.buildActivity(FileSendingActivity.class, intent).setup();
        open.add(sending);
        sender = sending.get();
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup friends = sender.findViewById(R.id.friends_area);
        assertEquals(1, friends.getChildCount());
        View avatar = friends.getChildAt(0);
        assertEquals("Alice", ((TextView) avatar.findViewById(R.id.name)).getText().toString());
        assertEquals(R.drawable.head_07, icon(avatar, R.id.icon));
        app.sendStickyBroadcast(connectedTo("HomeNet"));
        avatar.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.message_connecting), ShadowToast.getTextOfLatestToast());
    }

    /** The phone's Wi-Fi reports it has joined the named network. */
    private void join(String ssid) {
        app.sendBroadcast(connectedTo(ssid));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone's Wi-Fi is connected to the named network; returns the broadcast that tells it. */
    private Intent connectedTo(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network);
    }

    /** The popup window the screen shows over itself, with its OK button. */
    private static View popup(Activity screen) {
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            View ok = window.findViewById(R.id.btn_ok);
            if (ok != null && ok.getContext() == screen) {
                return window;
            }
        }
        return null;
    }

    private View receivingPopup(ActivityController<FileReceivingActivity> receiving)
            throws InterruptedException {
        idleUntil(() -> popup(receiving.get()) != null, 5000);
        return popup(receiving.get());
    }

    private void close(ActivityController<?> screen) {
        open.remove(screen);
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ScanResult network(String ssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        return result;
    }

    private File bytes(String name, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return Files.write(new File(sdcard, name).toPath(), data).toFile();
    }

    /** A file as the picker hands it to the sending screen. */
    private static FileData file(File file, String type, long size) {
        FileData data = new FileData();
        data.name = file.getName();
        data.path = file.getPath();
        data.type = type;
        data.size = size;
        return data;
    }

    private byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(sdcard, path).toPath());
    }

    private static View ok(View popup) {
        return popup.findViewById(R.id.btn_ok);
    }

    private static int icon(View parent, int id) {
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The result icon of each row of a transfer list, 0 while a row has none. */
    private static List<Integer> results(View popup) {
        ListView list = popup.findViewById(R.id.listview);
        List<Integer> icons = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            icons.add(row.findViewById(R.id.result).getVisibility() == View.VISIBLE ? icon(row, R.id.result) : 0);
        }
        return icons;
    }
}
