package com.obnelio.speedy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnelio.speedy.activity.MainActivity;
import com.obnelio.speedy.activity.SplashActivity;
import com.obnelio.speedy.stubs.BackendServer;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start in its host, Robolectric (`mvn -B test -Dtest=StartApp`, kept out of the plain
 * test run): the launcher activity, the splash, then the home tab, printed and saved as a picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer backend = new BackendServer();
        backend.start();
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, LaunchTest.launcherIntent())
                    .setup().windowFocusChanged(true).get();
            shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
            Intent next = shadowOf(splash).getNextStartedActivity();
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            View screen = main.getWindow().getDecorView();
            System.out.println("Screen: " + main.getClass().getSimpleName());
            printTexts(screen);
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            FileOutputStream out = new FileOutputStream("target/start-screen.png");
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Screenshot: target/start-screen.png");
        } finally {
            backend.stop();
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
