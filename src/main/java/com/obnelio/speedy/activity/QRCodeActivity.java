/*
 * Shows a QR code for the app's download link and the install size: the length of the local APK
 * file in Utils.getApkDir() when it exists, otherwise a fixed size string.
 */
package com.obnelio.speedy.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnelio.speedy.R;
import com.obnelio.speedy.util.Common;
import com.obnelio.speedy.util.Utils;

import java.io.File;

public class QRCodeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);
        ImageView code = (ImageView) findViewById(R.id.code);
        code.setImageBitmap(Utils.createQRCode("http://downloads.example/file/GetMe.apk"));
        final TextView size = (TextView) findViewById(R.id.size);
        File apk = new File(Utils.getApkDir() + Common.APK_NAME);
        if (apk.exists()) {
            // The byte count is turned into readable text by Utils.getFileSize.
            size.setText(getString(R.string.apk_size, Utils.getFileSize(apk.length())));
        } else {
            size.setText(getString(R.string.apk_size, "1.89 MB"));
        }
    }
}
