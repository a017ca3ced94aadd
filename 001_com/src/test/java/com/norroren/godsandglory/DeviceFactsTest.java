/*
 * Checks the device and app facts the engine asks for through GameView and NativeCallsReciever,
 * with Robolectric shadows setting the network state, settings and storage each check reads. setUp
 * hands the started activity to NativeCallsReciever's static field, so its static calls reach the
 * same activity as the view. Further tests move files the engine names out of the user folder to
 * shared storage, open an APK for install and show engine progress.
 */
package com.norroren.godsandglory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;

import com.norroren.GameView;
import com.norroren.NativeCallsReciever;
import com.norroren.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Device and app facts for the engine, exports, APK install, progress through NativeCallsReciever. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFactsTest {

    private GameHost host;
    private GameView view;

    @Before
    public void setUp() throws Exception {
        host = GameHost.start();
        view = host.gameView();
        // Each test starts a new host, so the static must be reset here, or static calls would
        // reach an earlier test's activity.
        ReflectionHelpers.setStaticField(NativeCallsReciever.class, "sm_activity", host.activity);
    }

    @Test
    public void theEngineGetsTheAppsAndDevicesFacts() {
        // The UDID is read from Settings.Secure.ANDROID_ID, so it is set before GetUDID runs.
        Settings.Secure.putString(host.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("com.norroren.godsandglory", view.getPackageName());
        assertEquals("6.1.1", view.getBundleShort());
        assertEquals("6.1.1", NativeCallsReciever.GetAppVersion());
        assertEquals("17790", NativeCallsReciever.GetAppVersionCode());
        assertEquals("googleplay", view.getChannel());
        assertEquals("Strategy", view.extractValue("app_name"));
        // Locale names come back in their own language: "de" gives Deutsch.
        assertEquals("Deutsch", view.getLocaleName("de"));
        assertFalse(view.isGoogleServiceDisable());
        assertEquals("a1b2c3", NativeCallsReciever.GetUDID());
        assertEquals("en", NativeCallsReciever.ActualLanguage());
        assertEquals("US", NativeCallsReciever.getDeviceRegionBySim());
        // The price gets its currency symbol: 1.99 with USD gives $1.99.
        assertEquals("$1.99", NativeCallsReciever.GetPurchasePriceFromFloat(1.99f, "USD"));
        assertFalse(NativeCallsReciever.HasExpansionPatch());
    }

    @Test
    public void anEmptyChannelSettingFallsBackToTheInstallChannel() throws Exception {
        GameHost.setChannel(new String()); // as read from a manifest: not the interned "" literal
        // This passes only if getChannel treats any empty string as unset, not just the literal's
        // instance.
        assertEquals("googleplay", view.getChannel());
    }

    @Test
    public void theConnectionTypeFollowsTheActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // Both the active network and the Wi-Fi entry by type are set, and the next step changes
        // both, so the checks hold whichever of the two a getter reads.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // Connection types: 1 for Wi-Fi, 2 for mobile and 0 with no active network.
        assertEquals(1, view.getInternetConnectionType());
        assertTrue(NativeCallsReciever.IsWifiConnected());
        assertTrue(NativeCallsReciever.isOnline());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(2, view.getInternetConnectionType());
        assertFalse(NativeCallsReciever.IsWifiConnected());

        // With no active network the type drops to 0 and isOnline answers false.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, view.getInternetConnectionType());
        assertFalse(NativeCallsReciever.isOnline());
    }

    @Test
    public void aDeviceWithoutAMobileOrWifiRadioStillAnswersTheConnectionChecks() {
        ConnectivityManager cm = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // a Wi-Fi-only tablet
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A null mobile entry does not stop IsInternet from answering true through Wi-Fi.
        assertTrue(host.activity.IsInternet());

        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null); // and a device without Wi-Fi
        assertFalse(NativeCallsReciever.IsWifiConnected());
        // With both entries null, both checks answer false rather than throwing.
        assertFalse(host.activity.IsInternet());
    }

    private File savedInUserFolder(String name) throws Exception {
        // The profile path has a folder name with an apostrophe and spaces, yet the exports are
        // given only the file name and still find the file there.
        File profile = new File(host.activity.getFilesDir(), "Strategy/user/Friday's games/profile1");
        profile.mkdirs();
        File file = new File(profile, name);
        // Three bytes, so an exported length of 3 shows the content was copied.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file;
    }

    /** The engine reaches these package-private statics through JNI. */
    private static void engineCalls(String method, String fileName) {
        // Called through reflection because the methods are package-private in another package,
        // each taking the file name as its one String.
        ReflectionHelpers.callStaticMethod(NativeCallsReciever.class, method,
                ReflectionHelpers.ClassParameter.from(String.class, fileName));
    }

    @Test
    public void wallpaperAndMusicAreExportedAndTheApkIsOpenedForInstall() throws Exception {
        File wallpaper = savedInUserFolder("castle.png");
        // SetWallPaper moves the file: a copy appears under Strategy_wallpapers in external
        // storage, and the original is gone.
        engineCalls("SetWallPaper", "castle.png");
        File exported = new File(Environment.getExternalStorageDirectory(), "Strategy_wallpapers/castle.png");
        assertEquals(3, exported.length());
        assertFalse(wallpaper.exists());

        savedInUserFolder("theme.mp3");
        engineCalls("SaveMusic", "theme.mp3");
        File music = new File(Environment.getExternalStorageDirectory(), "Music/theme.mp3");
        assertEquals(3, music.length());
        // Each export broadcasts a media-scanner request, and the last two broadcasts are the
        // wallpaper's and then the music's, in call order.
        List<Intent> scans = shadowOf(host.activity.getApplication()).getBroadcastIntents();
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scans.get(scans.size() - 2).getAction());
        assertEquals(exported.getPath(), scans.get(scans.size() - 2).getData().getPath());
        assertEquals(music.getPath(), scans.get(scans.size() - 1).getData().getPath());

        File apk = new File(host.activity.getCacheDir(), "addon.apk");
        // The APK file is never created here; only the VIEW intent, its path and the
        // package-archive MIME type are checked.
        view.InstallExternalApk(apk);
        Intent install = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(apk.getPath(), install.getData().getPath());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void progressFromTheEngineReachesTheProgressView() {
        // The fraction is scaled by 100, so 0.3 shows as 30 on the bar; idle runs the main-looper
        // work before the views are read.
        NativeCallsReciever.ShowProgressView(0.3f);
        host.idle();
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.progress_view_id).getVisibility());
        assertEquals(30, ((ProgressBar) host.activity.findViewById(R.id.progressViewProgressBar)).getProgress());
    }
}
