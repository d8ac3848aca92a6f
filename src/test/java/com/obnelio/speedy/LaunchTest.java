/*
 * Tests the launch path and the main screen's tabs. The manifest's launcher entry must resolve to
 * the splash, which opens the main screen once after its delay and finishes, and a back press
 * during the splash cancels that. Each of the main screen's four tab buttons must show its own
 * fragment and switch only its own icon to the checked drawable. launcherIntent is also used by
 * SettingsTest to start the splash.
 */
package com.obnelio.speedy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.obnelio.speedy.activity.MainActivity;
import com.obnelio.speedy.activity.SplashActivity;
import com.obnelio.speedy.fragment.HistoryFragment;
import com.obnelio.speedy.fragment.HomeFragment;
import com.obnelio.speedy.fragment.RecommendFragment;
import com.obnelio.speedy.fragment.SettingFragment;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private static final String PACKAGE = "com.obnelio.speedy";

    /** The launcher intent, as the phone's launcher resolves it from the manifest. */
    static Intent launcherIntent() {
        // setPackage limits the query to this app, and the first match is taken, so the manifest
        // must declare at least one launcher activity.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(PACKAGE);
        String activity = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0).get(0).activityInfo.name;
        return intent.setClassName(PACKAGE, activity);
    }

    @After
    public void tearDown() {
        TestSupport.endProcess();
    }

    @Test
    public void splashLeadsToTheHomeTabAndEachTabShowsItsFragment() {
        Intent launcher = launcherIntent();
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        assertTrue(RuntimeEnvironment.getApplication() instanceof CustomApplication);

        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launcher)
                .setup().windowFocusChanged(true);
        SplashActivity splash = controller.get();
        // Idles 1000 ms after first focus before the focus toggle below.
        shadowOf(Looper.getMainLooper()).idleFor(1000, TimeUnit.MILLISECONDS);
        // The notification shade pulled down and back up: the window loses and regains focus.
        controller.windowFocusChanged(false).windowFocusChanged(true);
        // At 2900 ms in total nothing has started yet; peek leaves the queue untouched for the
        // check that follows.
        shadowOf(Looper.getMainLooper()).idleFor(1900, TimeUnit.MILLISECONDS);
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        // Between 2900 and 3100 ms the main screen is started and the splash finishes, so the
        // refocus at 1000 ms did not restart the wait.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        // Three more seconds start nothing else, so losing and regaining focus did not schedule a
        // second start.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTab(main, HomeFragment.class, R.id.home, R.drawable.home_checked);
        // Pairs of tab id and expected checked icon. The list ends on home so the test also checks
        // switching back to the first tab.
        int[][] tabs = {
                {R.id.recommend, R.drawable.re_checked},
                {R.id.history, R.drawable.history_checked},
                {R.id.setting, R.drawable.settings_checked},
                {R.id.home, R.drawable.home_checked}};
        Class<?>[] fragments = {RecommendFragment.class, HistoryFragment.class, SettingFragment.class,
                HomeFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i][0]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTab(main, fragments[i], tabs[i][0], tabs[i][1]);
        }
    }

    @Test
    public void backDuringTheSplashOpensNothing() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup()
                .windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // Back is pressed at 1 s, and the next 3 s must start nothing.
        splash.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }

    /**
     * Checks that content_frame holds a visible fragment of the given class and that the tapped
     * tab shows its checked icon. No other tab may show any of the four checked icons.
     */
    private static void assertTab(MainActivity main, Class<?> fragment, int tab, int checkedIcon) {
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(fragment, shown.getClass());
        assertTrue(shown.isVisible());
        int[] tabIds = {R.id.home, R.id.recommend, R.id.history, R.id.setting};
        for (int id : tabIds) {
            int icon = shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
            if (id == tab) {
                assertEquals(checkedIcon, icon);
            } else {
                assertTrue(icon != R.drawable.home_checked && icon != R.drawable.re_checked
                        && icon != R.drawable.history_checked && icon != R.drawable.settings_checked);
            }
        }
    }
}
