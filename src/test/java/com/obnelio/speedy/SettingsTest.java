/*
 * Robolectric tests of screens and stores reached from the main activity: the history tab with its
 * sent and received filters, the profile screen, the storage chooser, the statement and about
 * screens, the splash's guide dialog, and the database and content-provider helpers. setUp builds
 * a fresh MainActivity before each test, and tearDown runs the shared TestSupport.endProcess. tab
 * clicks a tab, idles the main looper and returns the fragment view now in content_frame. open
 * follows a settings item to the activity it starts and builds that activity from the started
 * intent.
 */
package com.obnelio.speedy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obnelio.speedy.activity.AboutActivity;
import com.obnelio.speedy.activity.MainActivity;
import com.obnelio.speedy.activity.SplashActivity;
import com.obnelio.speedy.activity.UserCenterActivity;
import com.obnelio.speedy.data.ApkInfo;
import com.obnelio.speedy.data.FileData;
import com.obnelio.speedy.db.GetMeContent;
import com.obnelio.speedy.util.DatabaseUtil;
import com.obnelio.speedy.util.FileUtil;
import com.obnelio.speedy.util.Utils;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.StorageVolumeBuilder;

/** History, the settings screens (profile, storage, statement, about) and the splash's dialog. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MainActivity main;

    @Before
    public void setUp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        TestSupport.endProcess();
    }

    @Test
    public void historyTabsShowTheSavedRowsNewestFirstAndAtMostTenOfEachKind() {
        main.findViewById(R.id.history).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Before anything is saved, the history tab shows its empty view.
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_view).getVisibility());

        // This Date constructor counts the year from 1900 and the month from 0.
        long time = new Date(2020 - 1900, 4, 17, 10, 0).getTime();
        // Twelve sent rows plus one received row, all with the same time. The list shows 11 rows,
        // the ten-per-kind cap for sent plus the single received row. With equal times the row
        // saved last comes first: the received song, then note11.
        for (int i = 0; i < 12; i++) {
            FileData sent = new FileData();
            sent.name = "note" + i + ".txt";
            sent.type = "document";
            sent.receiver = "Ann";
            sent.status = 1;
            sent.time = time;
            DatabaseUtil.getInstance().saveHistory(sent);
        }
        FileData received = new FileData();
        received.name = "song.mp3";
        received.type = "music";
        // 2 × 1024 × 1024 bytes is shown as "2.00 MB".
        received.size = 2 * 1024 * 1024;
        received.sender = "Bob";
        // Avatar 3 is drawn with head_07. The sent rows keep the default tx icon, the same one the
        // profile screen starts with.
        received.avatar = 3;
        // Status 2 shows the failed icon, while the sent rows' status 1 shows success.
        received.status = 2;
        received.time = time;
        received.flag = 1;
        DatabaseUtil.getInstance().saveHistory(received);

        ListView list = (ListView) tab(R.id.history).findViewById(R.id.content_frame);
        assertEquals(11, list.getCount());
        View row = list.getChildAt(0);
        assertEquals("song.mp3", text(row, R.id.name));
        assertEquals(R.drawable.music, icon(row, R.id.icon));
        assertEquals("2.00 MB", text(row, R.id.size));
        // The time column shows only month and day, as MM-dd.
        assertEquals("05-17", text(row, R.id.time));
        assertEquals(main.getString(R.string.text_from) + "Bob", text(row, R.id.send_or_receive));
        assertEquals(R.drawable.head_07, icon(row, R.id.avatar));
        assertEquals(R.drawable.failed, icon(row, R.id.result));
        row = list.getChildAt(1);
        assertEquals("note11.txt", text(row, R.id.name));
        assertEquals(R.drawable.wj, icon(row, R.id.icon));
        assertEquals(main.getString(R.string.text_send_to) + "Ann", text(row, R.id.send_or_receive));
        assertEquals(R.drawable.tx, icon(row, R.id.avatar));
        assertEquals(R.drawable.success, icon(row, R.id.result));
        // The received filter leaves the one received row; the sent filter leaves ten of the
        // twelve sent rows.
        main.findViewById(R.id.received_panel).performClick();
        assertEquals(1, list.getCount());
        main.findViewById(R.id.send_panel).performClick();
        assertEquals(10, list.getCount());
    }

    @Test
    public void profileSavesNicknameAndAvatarRefusingEmptyOrUnderscoredNames() {
        UserCenterActivity profile = open(R.id.login, UserCenterActivity.class);
        EditText nickname = (EditText) profile.findViewById(R.id.nickname);
        // A fresh profile has an empty nickname and the default tx avatar.
        assertEquals("", nickname.getText().toString());
        assertEquals(R.drawable.tx, icon(profile.getWindow().getDecorView(), R.id.avatar));
        // A nickname of only whitespace counts as empty, a nickname with an underscore is refused
        // as invalid, and after both the screen stays open.
        nickname.setText(" ");
        profile.findViewById(R.id.save).performClick();
        assertEquals(profile.getString(R.string.message_nickname_empty), ShadowToast.getTextOfLatestToast());
        nickname.setText("Ann_1");
        profile.findViewById(R.id.save).performClick();
        assertEquals(profile.getString(R.string.message_nickname_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(profile.isFinishing());

        // Picking head_3 selects avatar id 3, drawn with head_07 as in the history test.
        profile.findViewById(R.id.head_3).performClick();
        assertEquals(R.drawable.head_07, icon(profile.getWindow().getDecorView(), R.id.avatar));
        nickname.setText("Ann");
        profile.findViewById(R.id.save).performClick();
        assertTrue(profile.isFinishing());
        // The result carries the nickname under "name" and the avatar id under "id".
        Intent result = shadowOf(profile).getResultIntent();
        assertEquals("Ann", result.getStringExtra("name"));
        assertEquals(3, result.getIntExtra("id", 0));
        // getApName is built from the saved profile, so it gives this exact value for that
        // nickname and avatar id 3.
        assertEquals("GETME-QW5u_3", Utils.getApName(main));

        // Reopening the profile loads the saved nickname and avatar.
        profile = open(R.id.login, UserCenterActivity.class);
        assertEquals("Ann", ((EditText) profile.findViewById(R.id.nickname)).getText().toString());
        assertEquals(R.drawable.head_07, icon(profile.getWindow().getDecorView(), R.id.avatar));
    }

    @Test
    public void storageDialogOffersPhoneAndSdCardAndSetsTheChosenPath() throws Exception {
        // Two temporary directories play the primary phone volume and a removable SD volume; the
        // phone one is also set as external storage.
        File phone = RuntimeEnvironment.getTempDirectory().create("sdcard0").toFile();
        File sdcard = RuntimeEnvironment.getTempDirectory().create("sdcard1").toFile();
        ShadowEnvironment.setExternalStorageDirectory(phone.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StorageManager storage = main.getSystemService(StorageManager.class);
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("phone", phone, "Phone",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("sd", sdcard, "SD card",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());

        View settings = tab(R.id.setting);
        // Before any choice is made, the location line reads the external-storage label followed
        // by /GETME/.
        String external = main.getString(R.string.external_storage) + "/GETME/";
        assertEquals(external, text(settings, R.id.location));
        // Each round picks a row in the storage dialog and confirms it. The phone row stores "0"
        // and shows the internal label; the sdcard row stores "1" and shows the external label.
        // Each choice also sets Utils.getStoragePath to that volume's root and creates GETME/music
        // under it.
        String[] choices = {"0", "1"};
        int[] rows = {R.id.phone_memory, R.id.sdcard};
        File[] paths = {phone, sdcard};
        String[] lines = {main.getString(R.string.internal_storage) + "/GETME/", external};
        for (int i = 0; i < 2; i++) {
            settings.findViewById(R.id.storage).performClick();
            // The latest popup is the storage dialog that the click just opened.
            PopupWindow dialog = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(dialog.isShowing());
            dialog.getContentView().findViewById(rows[i]).performClick();
            dialog.getContentView().findViewById(R.id.btn_ok).performClick();
            assertFalse(dialog.isShowing());
            assertEquals(choices[i], FileUtil.readPreference(main, "storage", null));
            assertEquals(lines[i], text(settings, R.id.location));
            assertEquals(paths[i].getPath(), Utils.getStoragePath());
            assertTrue(new File(paths[i], "GETME/music").isDirectory());
        }
    }

    @Test
    public void statementAndAboutShowTheirTitleAndText() {
        AboutActivity statement = open(R.id.statement, AboutActivity.class);
        // The same AboutActivity shows either the statement section or the about section,
        // depending on which settings item started it.
        assertEquals(statement.getString(R.string.title_statement), text(statement.getWindow().getDecorView(), R.id.title));
        assertEquals(View.VISIBLE, statement.findViewById(R.id.statement).getVisibility());
        assertEquals(View.GONE, statement.findViewById(R.id.about).getVisibility());
        AboutActivity about = open(R.id.about, AboutActivity.class);
        assertEquals(about.getString(R.string.title_about_speedy), text(about.getWindow().getDecorView(), R.id.title));
        assertEquals(View.VISIBLE, about.findViewById(R.id.about).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.statement).getVisibility());
    }

    @Test
    public void splashOnTheGuideHotspotOrFromItsLinkShowsTheDialogThatOpensTheGuide() {
        // The phone is connected to a network with this SSID, and the splash answers it with the
        // guide dialog instead of opening the main screen.
        WifiManager wifi = main.getSystemService(WifiManager.class);
        WifiInfo connection = ShadowWifiInfo.newInstance();
        shadowOf(connection).setSSID("Free-Download");
        shadowOf(wifi).setConnectionInfo(connection);
        // The first start is the launcher on that network. The second is a VIEW link, run after
        // the SSID was switched to Home, so only the link leads to the dialog.
        Intent[] starts = {LaunchTest.launcherIntent(),
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://192.168.100.1/getme"))};
        for (Intent start : starts) {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, start).setup()
                    .windowFocusChanged(true).get();
            // Three seconds after focus, no activity has started because the dialog is waiting.
            shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
            assertEquals(null, shadowOf(splash).getNextStartedActivity());
            PopupWindow dialog = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(dialog.isShowing());
            // The dialog's wifi button opens the guide page with a VIEW intent and finishes the
            // splash.
            dialog.getContentView().findViewById(R.id.wifi).performClick();
            Intent guide = shadowOf(splash).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, guide.getAction());
            assertEquals("http://192.168.100.1:8000/test/udisk/web/index.php", guide.getDataString());
            assertTrue(splash.isFinishing());
            shadowOf(connection).setSSID("Home");
        }
    }

    @Test
    public void apkInfoSavedThroughTheProviderMarksItsPackageAsDownloaded() {
        ApkInfo info = new ApkInfo();
        info.name = "Notes";
        info.packageName = "com.example.notes";
        // Saving the info marks only its own package as downloaded.
        DatabaseUtil.getInstance().saveApkInfo(info);
        assertTrue(DatabaseUtil.getInstance().isDownloadApp("com.example.notes"));
        assertFalse(DatabaseUtil.getInstance().isDownloadApp("com.example.other"));
    }

    @Test
    public void aHistoryRowsUriQueriesUpdatesAndDeletesThatRowAlone() {
        ContentResolver resolver = main.getContentResolver();
        Uri[] rows = new Uri[3];
        for (int i = 0; i < 3; i++) {
            FileData file = new FileData();
            file.name = "file" + i;
            // save returns the content URI of the new history row.
            rows[i] = file.save(main);
        }
        try (Cursor one = resolver.query(rows[1], GetMeContent.History.CONTENT_PROJECTION, null, null, null)) {
            assertEquals(1, one.getCount());
        }
        ContentValues renamed = new ContentValues();
        renamed.put(GetMeContent.History.NAME, "renamed");
        // The update matches all three rows by selection, but the row URI limits it to one, so one
        // row changes.
        assertEquals(1, resolver.update(rows[1], renamed, "name LIKE ?", new String[] {"file%"}));
        assertEquals(1, resolver.delete(rows[0], null, null));
        List<FileData> left = DatabaseUtil.getInstance().getHistory();
        assertEquals(2, left.size());
        // The two remaining rows come back with the later-saved one first: file2, then the renamed
        // row.
        assertEquals("file2 renamed", left.get(0).name + " " + left.get(1).name);
    }

    private View tab(int id) {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the root view of whatever fragment content_frame now holds. For history, the
        // tests look up a ListView with id content_frame nested inside that view.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    private <T extends Activity> T open(int item, Class<T> screen) {
        // Opens the settings tab, then clicks the item, and builds the screen from the intent main
        // actually started.
        tab(R.id.setting).findViewById(item).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Returns the drawable resource the image was created from, which lets icons be compared by
     * id.
     */
    private static int icon(View view, int id) {
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
