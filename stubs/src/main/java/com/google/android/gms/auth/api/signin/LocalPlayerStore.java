// Part of the stand-in for Google Sign-In and Play Games services (not available here): the local player it signs
// in (from local_player.properties beside this class) and what the services keep for that player (signed in or
// not, unlocked achievements, saved games), in the app's own SharedPreferences file "gms_stand_in".
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public final class LocalPlayerStore {
    private static final String PREFS = "gms_stand_in";
    private static final String KEY_SIGNED_IN = "signed_in";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static Properties sPlayer;

    private LocalPlayerStore() {
    }

    private static synchronized Properties player() {
        if (sPlayer == null) {
            Properties p = new Properties();
            try (InputStream in = LocalPlayerStore.class.getResourceAsStream("local_player.properties")) {
                if (in == null) {
                    throw new IllegalStateException("local_player.properties is missing");
                }
                p.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("local_player.properties cannot be read", e);
            }
            sPlayer = p;
        }
        return sPlayer;
    }

    public static String playerId() {
        return player().getProperty("player_id");
    }

    public static String displayName() {
        return player().getProperty("display_name");
    }

    public static String email() {
        return player().getProperty("email");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isSignedIn(Context context) {
        return prefs(context).getBoolean(KEY_SIGNED_IN, false);
    }

    static void setSignedIn(Context context, boolean signedIn) {
        prefs(context).edit().putBoolean(KEY_SIGNED_IN, signedIn).commit();
    }

    // A one-time code as a server would exchange it; a new one for each sign-in that asks for it.
    static String newServerAuthCode() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static Set<String> unlockedAchievements(Context context) {
        return new HashSet<>(prefs(context).getStringSet("achievements." + playerId(), new HashSet<String>()));
    }

    public static void unlockAchievement(Context context, String achievementId) {
        Set<String> unlocked = unlockedAchievements(context);
        if (unlocked.add(achievementId)) {
            prefs(context).edit().putStringSet("achievements." + playerId(), unlocked).commit();
        }
    }

    public static byte[] readSavedGame(Context context, String name) {
        String data = prefs(context).getString("snapshot." + playerId() + "." + name, null);
        return data == null ? null : Base64.decode(data, Base64.NO_WRAP);
    }

    public static void writeSavedGame(Context context, String name, byte[] data) {
        prefs(context).edit()
                .putString("snapshot." + playerId() + "." + name, Base64.encodeToString(data, Base64.NO_WRAP))
                .commit();
    }
}
