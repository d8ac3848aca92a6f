package com.obnelio.speedy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obnelio.speedy.activity.MainActivity;
import com.obnelio.speedy.activity.QRCodeActivity;
import com.obnelio.speedy.activity.WifiShareActivity;
import com.obnelio.speedy.stubs.ShadowHotspotWifiManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/** The app's own APK shared over the hotspot, and the QR code page, opened from the home tab. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @After
    public void tearDown() {
        TestSupport.endProcess();
    }

    @Test
    public void shareServesTheCopiedApkOverTheHotspotAndTheQrPageShowsItsSize() throws Exception {
        // The app's start copied Robolectric's package file before this body: let that copy end,
        // then install the test's own package file, clear the app's copy (as clearing the app's
        // data does) and start the app again, which copies the installed file.
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        File copy = new File(app.getFilesDir(), "GETME/apk/GetMe.apk");
        TestSupport.idleUntil(() -> copy.length() == new File(info.sourceDir).length(), 5000);
        byte[] apk = new byte[3 * 512 * 1024 + 77];
        new Random(6).nextBytes(apk);
        info.sourceDir = Files.write(RuntimeEnvironment.getTempDirectory().create("app").resolve("base.apk"), apk)
                .toString();
        copy.delete();
        app.onCreate();
        TestSupport.idleUntil(() -> copy.length() == apk.length, 5000);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.wifi_share).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(WifiShareActivity.class.getName(), share.getComponent().getClassName());
        ActivityController<WifiShareActivity> controller =
                Robolectric.buildActivity(WifiShareActivity.class, share).setup();
        WifiShareActivity screen = controller.get();
        WifiManager wifi = screen.getSystemService(WifiManager.class);
        ShadowHotspotWifiManager hotspot = Shadow.extract(wifi);
        String apName = ((TextView) screen.findViewById(R.id.wifi_id)).getText().toString();
        assertTrue(wifi.isWifiApEnabled());
        assertEquals(apName, hotspot.getApConfiguration().SSID);
        assertTrue(apName.startsWith("GETME-"));
        String link = ((TextView) screen.findViewById(R.id.website)).getText().toString();
        assertEquals("http://192.168.43.1:8888/GetMe.apk", link);
        assertEquals(link, decodeQrCode(screen));

        TestSupport.idleUntil(() -> get("GetMe.apk") == 200, 5000);
        HttpURLConnection download = (HttpURLConnection) new URL("http://127.0.0.1:8888/GetMe.apk").openConnection();
        InputStream in = download.getInputStream();
        assertArrayEquals(apk, in.readAllBytes());
        in.close();
        assertEquals(404, get("Other.apk"));

        controller.pause().stop().destroy();
        assertFalse(wifi.isWifiApEnabled());
        // the port closes once the server's thread wakes from its accept
        TestSupport.idleUntil(() -> get("GetMe.apk") == -1, 5000);

        main.findViewById(R.id.qr_code).performClick();
        Intent qr = shadowOf(main).getNextStartedActivity();
        QRCodeActivity page = Robolectric.buildActivity(QRCodeActivity.class, qr).setup().get();
        assertEquals("http://downloads.example/file/GetMe.apk", decodeQrCode(page));
        assertEquals(page.getString(R.string.apk_size, "1.50 MB"), ((TextView) page.findViewById(R.id.size)).getText());

        copy.delete(); // without a copy the page gives the fixed size
        page = Robolectric.buildActivity(QRCodeActivity.class, qr).setup().get();
        assertEquals(page.getString(R.string.apk_size, "1.89 MB"), ((TextView) page.findViewById(R.id.size)).getText());
    }

    private static int get(String name) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8888/" + name).openConnection();
            int code = connection.getResponseCode();
            connection.disconnect();
            return code;
        } catch (IOException e) {
            return -1;
        }
    }

    private static String decodeQrCode(Activity screen) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.code)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }
}
