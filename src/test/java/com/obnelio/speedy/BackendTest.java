/*
 * Runs the app inside Robolectric against a BackendServer that each test starts in @Before and
 * stops in @After. Each test launches MainActivity and clicks through tabs and buttons. It then
 * waits with TestSupport.idleUntil, with a timeout such as 10000, until a condition on toasts,
 * lists, notifications or recorded requests holds. The heartbeats the backend records, filtered by
 * their type field, show what the app sent: type 1 beats are the hellos with an optional UID, and
 * type 3 beats hold a result array with an actiontype. The helpers at the end build the activity,
 * wait for list pages, drag a view and read texts.
 */
package com.obnelio.speedy;

import static com.obnelio.speedy.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obnelio.speedy.activity.MainActivity;
import com.obnelio.speedy.fragment.HomeFragment;
import com.obnelio.speedy.stubs.BackendServer;
import com.obnelio.speedy.util.Configs;
import com.obnelio.speedy.util.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The backend's jobs against its replacement. The application is lazy: Robolectric starts it
 * (Application.onCreate, with its hello) when a test first needs it, which is after @Before has
 * started the backend, as on a phone whose backend is up before the app starts.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class BackendTest {

    /**
     * A new server for each test, so versions, apk urls and held updates set by one test never
     * reach the next.
     */
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendServer();
        backend.start();
    }

    /**
     * The backend goes first, then TestSupport.endProcess, the same call the uid test uses to
     * model a restart.
     */
    @After
    public void stopBackend() {
        backend.stop();
        TestSupport.endProcess();
    }

    /**
     * The first start's hello carries no UID, the uid the backend returns is saved in Configs, and
     * a later start on the same storage sends it.
     */
    @Test
    public void appStartSaysHelloKeepsTheUidAndTheNextStartSendsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getUid stays null until the app has stored the backend's answer, so this waits for the
        // whole first round trip.
        idleUntil(() -> Configs.getUid(app) != null, 10000);
        String uid = Configs.getUid(app);
        // Nothing was saved before the first hello went out, so it must lack UID.
        assertFalse(heartbeats(1).get(0).has("UID"));

        // The next start is a new process: the system makes a new Application on the same
        // storage, attaches it and calls its onCreate.
        TestSupport.endProcess();
        // newApplication attaches a new CustomApplication to the old base context, so it reads the
        // same preferences, and callApplicationOnCreate runs its startup.
        new Instrumentation().callApplicationOnCreate(
                Instrumentation.newApplication(CustomApplication.class, app.getBaseContext()));
        // anyMatch is used rather than get(0), because the list still holds the first start's
        // hello without UID.
        idleUntil(() -> heartbeats(1).stream().anyMatch(hello -> hello.has("UID")
                && uid.equals(hello.get("UID").getAsString())), 10000);
    }

    @Test
    public void launchToastsTheNewVersionTheBackendHolds() throws Exception {
        // The launch's own update check must see version 2 as newer and toast find_new_version.
        backend.setLatestVersion(2, new byte[] {1, 2, 3});
        MainActivity main = launchMain();
        idleUntil(() -> main.getString(R.string.find_new_version).equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    /**
     * Covers the first page of 20 apps, one row's fields and icon, paging on drag, the end of the
     * list, and then the app and game panels.
     */
    @Test
    public void recommendTabsListTheirFirstPageAndTheBottomLoadsTheNext() throws Exception {
        MainActivity main = launchMain();
        main.findViewById(R.id.recommend).performClick();
        ListView list = listOf(main, 20);
        View row = list.getChildAt(0);
        assertEquals("Block Drop", text(row, R.id.name));
        assertEquals("20550 downloads", text(row, R.id.downloads));
        assertEquals("Size: 0.04 MB", text(row, R.id.size));
        // The icon arrives asynchronously, so the test waits until the ImageView holds a
        // BitmapDrawable.
        idleUntil(() -> ((ImageView) row.findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable, 10000);

        // A 3000 px drag reaches the bottom, and the next page raises the total to 25 apps; the +1
        // is the footer row, which stays while more may follow.
        dragUp(list, 3000);
        idleUntil(() -> list.getAdapter().getCount() == 25 + 1, 10000);
        dragUp(list, 3000); // past the end the backend answers no apps: the footer spinner goes
        idleUntil(() -> list.getAdapter().getCount() == 25, 10000);

        // Each panel click relies on listOf to idle until that panel's page (16 apps, then 9) is
        // listed.
        main.findViewById(R.id.app_panel).performClick();
        assertEquals("Notes Pad", text(listOf(main, 16).getChildAt(0), R.id.name));
        main.findViewById(R.id.game_panel).performClick();
        assertEquals("Block Drop", text(listOf(main, 9).getChildAt(0), R.id.name));
    }

    /**
     * Two drags to the bottom before the page answers must still give 25 apps, so the second drag
     * must not request the same page again.
     */
    @Test
    public void theBottomReachedTwiceBeforeThePageComesLoadsItOnce() throws Exception {
        MainActivity main = launchMain();
        main.findViewById(R.id.recommend).performClick();
        ListView list = listOf(main, 20);
        dragUp(list, 3000);
        dragUp(list, 3000);
        idleUntil(() -> list.getAdapter().getCount() == 25 + 1, 10000);
        dragUp(list, 3000);
        idleUntil(() -> list.getAdapter().getCount() == 25, 10000);
    }

    /**
     * Builds with a controller, not launchMain, because recreate needs it.
     */
    @Test
    public void recreatedWhileTheRecommendTabShowsTheAppComesBackOnItsHomeTab() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.recommend).performClick();
        listOf(controller.get(), 20);
        controller.recreate(); // as on rotation, with the recommend tab's fragments saved and restored
        // Idles so the fragment transactions posted during recreation run before the fragment is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The test expects HomeFragment in content_frame afterwards, not the restored recommend
        // fragment.
        Fragment shown = controller.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(HomeFragment.class, shown.getClass());
    }

    @Test
    public void withoutNetworkTheRecommendTabShowsTheEmptyViewAndAToast() {
        ShadowConnectivityManager phone = shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class));
        // Both mobile and wifi are marked DISCONNECTED, so whichever network the app checks
        // reports no connection.
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            phone.setNetworkInfo(type, ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, type, 0, true,
                    NetworkInfo.State.DISCONNECTED));
        }
        MainActivity main = launchMain();
        main.findViewById(R.id.recommend).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only one idle happened, so the tab must decide without waiting on any request.
        assertEquals(main.getString(R.string.no_network_for_recommend), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.listview).getVisibility());
    }

    /**
     * Covers the start toast, the notification reaching complete, the apk written under
     * Utils.getApkDir, and one type 3 report.
     */
    @Test
    public void downloadingAnAppNotifiesWritesTheApkAndReportsIt() throws Exception {
        MainActivity main = launchMain();
        main.findViewById(R.id.recommend).performClick();
        listOf(main, 20).getChildAt(0).findViewById(R.id.download).performClick();
        assertEquals("Block Drop " + main.getString(R.string.app_start_download), ShadowToast.getTextOfLatestToast());

        NotificationManager nm = main.getSystemService(NotificationManager.class);
        String complete = main.getString(R.string.apk_download_complete);
        // Waits for both the single type 3 heartbeat and the complete text on notification 44000,
        // since either may come first.
        idleUntil(() -> heartbeats(3).size() == 1 && complete.equals(notificationText(nm, 44000)), 10000);
        // getApkDir is used as a prefix ending with a separator, and the file is named after the
        // app's display name.
        File apk = new File(Utils.getApkDir() + "Block Drop.apk");
        assertEquals(44000, apk.length());
        assertEquals(1792, heartbeats(3).get(0).getAsJsonArray("result").get(0).getAsJsonObject().get("actiontype").getAsInt());
        // One notification means every update reused the same id, and its contentIntent opens the
        // written apk by its file Uri.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals(Uri.fromFile(apk), shadowOf(shadowOf(nm).getNotification(44000).contentIntent).getSavedIntent().getData());
    }

    @Test
    public void anAppWithABadLinkShowsTheUrlErrorToast() throws Exception {
        // A non-http scheme must be refused at click time: the url error toast shows, and no
        // notification is ever posted.
        backend.setApkUrl("com.sample.blocks", "ftp://files.example/blocks.apk");
        MainActivity main = launchMain();
        main.findViewById(R.id.recommend).performClick();
        listOf(main, 20).getChildAt(0).findViewById(R.id.download).performClick();
        assertEquals(main.getString(R.string.app_download_url_error), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(main.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    /**
     * An https link must pass the scheme check: the start toast appears, and the outcome shows on
     * the notification rather than as the url error toast.
     */
    @Test
    public void anAppWithAnHttpsLinkStartsItsDownload() throws Exception {
        backend.setApkUrl("com.sample.blocks", "https://api.example:8280/apk/com.sample.blocks.apk");
        MainActivity main = launchMain();
        main.findViewById(R.id.recommend).performClick();
        listOf(main, 20).getChildAt(0).findViewById(R.id.download).performClick();
        assertEquals("Block Drop " + main.getString(R.string.app_start_download), ShadowToast.getTextOfLatestToast());
        // The stand-in speaks plain HTTP only, so this download fails, and says so.
        NotificationManager nm = main.getSystemService(NotificationManager.class);
        String failed = main.getString(R.string.apk_download_failed);
        idleUntil(() -> failed.equals(notificationText(nm, 44000)), 10000);
    }

    /**
     * Runs two checks in one activity. The first finds the same version: the ProgressDialog shows,
     * then closes with latest_version. The second finds version 2, writes GetMe.apk and starts the
     * installer.
     */
    @Test
    public void checkUpdateSaysLatestThenDownloadsAndInstallsTheNewVersion() throws Exception {
        MainActivity main = launchMain();
        main.findViewById(R.id.setting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.update).performClick();
        // Checked right after the click, before the check's answer is idled in.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idleUntil(() -> main.getString(R.string.latest_version).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        byte[] newApk = "version 2".getBytes();
        // Raising the backend's version between the two taps sends the second one down the
        // download path.
        backend.setLatestVersion(2, newApk);
        main.findViewById(R.id.update).performClick();
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = main.getSystemService(NotificationManager.class);
        String complete = main.getString(R.string.apk_download_complete);
        // peekNextStartedActivity leaves the intent in place for getNextStartedActivity below.
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null && complete.equals(notificationText(nm, 1)), 10000);
        assertEquals(main.getString(R.string.download_latest_version), ShadowToast.getTextOfLatestToast());
        File apk = new File(Utils.getApkDir() + "GetMe.apk");
        assertTrue(Arrays.equals(newApk, Files.readAllBytes(apk.toPath())));
        // After the install starts, only GetMe.apk may hold the new bytes; the
        // GetMe_New_version.apk name must not exist.
        assertFalse(new File(Utils.getApkDir() + "GetMe_New_version.apk").exists());
        Intent installer = shadowOf(app).getNextStartedActivity();
        // ACTION_VIEW with the apk's Uri and the package-archive type is the intent that opens the
        // system installer.
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(apk), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    /**
     * The update url's https link must also be accepted, and its failure shows on notification 1.
     */
    @Test
    public void aNewVersionOnAnHttpsLinkStartsItsDownload() throws Exception {
        backend.setLatestVersion(2, "version 2".getBytes());
        backend.setUpdateUrl("https://api.example:8280/update/GetMe.apk");
        MainActivity main = checkUpdate();
        String failed = main.getString(R.string.apk_download_failed); // the stand-in has no TLS
        idleUntil(() -> failed.equals(notificationText(main.getSystemService(NotificationManager.class), 1)), 10000);
    }

    @Test
    public void leavingTheSettingsTabWhileTheNewVersionDownloadsStillInstallsIt() throws Exception {
        backend.setLatestVersion(2, "version 2".getBytes());
        // holdUpdate keeps the update download pending so the tab switch happens mid-download, and
        // releaseUpdate lets it finish.
        backend.holdUpdate();
        MainActivity main = checkUpdate();
        String downloading = main.getString(R.string.apk_downloading);
        idleUntil(() -> downloading.equals(notificationText(main.getSystemService(NotificationManager.class), 1)), 10000);
        // Switching to home mid-download checks that finishing and installing do not need the
        // settings tab on screen.
        main.findViewById(R.id.home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        backend.releaseUpdate();
        Application app = RuntimeEnvironment.getApplication();
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 10000);
    }

    @Test
    public void checkUpdateWithAFailingBackendToastsTheFailure() throws Exception {
        MainActivity main = launchMain();
        // Stopped after launch, so startup requests have already been made and only the update
        // check meets the stopped server.
        backend.stop();
        main.findViewById(R.id.setting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.update).performClick();
        idleUntil(() -> main.getString(R.string.update_failed).equals(ShadowToast.getTextOfLatestToast()), 20000);
        // On failure the progress dialog must be closed as well as the toast shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Launches with a newer version on the backend, then taps check for update in settings. */
    private static MainActivity checkUpdate() throws InterruptedException {
        MainActivity main = launchMain();
        // The find_new_version toast proves the launch's check saw the newer version before
        // settings is opened.
        idleUntil(() -> main.getString(R.string.find_new_version).equals(ShadowToast.getTextOfLatestToast()), 10000);
        main.findViewById(R.id.setting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.update).performClick();
        return main;
    }

    private static MainActivity launchMain() {
        // setup runs create, start and resume and makes the activity visible, so its views are
        // laid out.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Waits for the list on screen to hold its page of apps (and the footer) and lays it out. */
    private static ListView listOf(MainActivity main, int apps) throws InterruptedException {
        idleUntil(() -> {
            ListView list = main.findViewById(R.id.listview);
            // apps + 1 counts the footer row, and a child count above 0 means rows are laid out,
            // so getChildAt returns a row.
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == apps + 1
                    && list.getChildCount() > 0;
        }, 10000);
        return main.findViewById(R.id.listview);
    }

    /** A finger drags the view's content up by this many pixels, then rests and lifts. */
    private static void dragUp(View view, int pixels) {
        // All events share one downTime, so they form one gesture.
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // Starts one pixel above the bottom edge, so the finger is inside the view as it moves up.
        float y = view.getHeight() - 1;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves 50 px every 50 ms, so 3000 px takes 60 MOVE events.
        for (int moved = 50; moved <= pixels; moved += 50) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + moved, MotionEvent.ACTION_MOVE, x, y - moved, 0));
        }
        // A second with no movement before UP makes the gesture end at rest, like a finger that
        // stops before lifting.
        long up = down + pixels + 1000;
        view.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_MOVE, x, y - pixels, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y - pixels, 0));
    }

    private static String notificationText(NotificationManager nm, int id) {
        Notification notification = shadowOf(nm).getNotification(id);
        // Gives null when no notification has the id; otherwise gives EXTRA_TEXT as a String,
        // which is "null" if that extra is missing.
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Keeps the recorded heartbeats whose integer type field matches, in the order getHeartbeats
     * yields them.
     */
    private List<JsonObject> heartbeats(int type) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject beat : backend.getHeartbeats()) {
            if (beat.get("type").getAsInt() == type) {
                found.add(beat);
            }
        }
        return found;
    }
}
