package cn.sharesdk.framework;

import android.content.Context;

/**
 * Stand-in for the share/sign-in service SDK, which is not served by any package registry here.
 * It only remembers that it was set up; no service is ever reached.
 */
public class ShareSDK {

    private static Context sContext;

    public static void initSDK(Context context) {
        sContext = context.getApplicationContext();
    }
}
