package com.obnelio.speedy.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's own settings (server uid, nickname and avatar id), kept in SharedPreferences.
 */
public class Configs {

    /**
     * This file is separate from FileUtil's "file_preferences", so keys here do not clash with
     * keys there.
     */
    private static final String PREFS_NAME = "configs";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void saveUid(Context context, String uid) {
        // apply() writes to disk in the background. A getUid in the same process sees the new
        // value at once.
        getPreferences(context).edit().putString("uid", uid).apply();
    }

    /**
     * Returns null until the server has handed out a uid.
     */
    public static String getUid(Context context) {
        // A null here means no uid has been saved yet, so callers must check it before use.
        return getPreferences(context).getString("uid", null);
    }

    public static void saveNickname(Context context, String nickname) {
        getPreferences(context).edit().putString("nickname", nickname).apply();
    }

    /**
     * Returns "" when no nickname has been saved.
     */
    public static String getNickname(Context context) {
        return getPreferences(context).getString("nickname", "");
    }

    public static void saveHeadId(Context context, int headId) {
        getPreferences(context).edit().putInt("head_id", headId).apply();
    }

    /**
     * Returns 0, the first avatar, when no avatar has been chosen.
     */
    public static int getHeadId(Context context) {
        // 0 is also a stored value, so the default cannot be told apart from a chosen first
        // avatar.
        return getPreferences(context).getInt("head_id", 0);
    }
}
