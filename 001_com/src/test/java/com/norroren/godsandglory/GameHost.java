package com.norroren.godsandglory;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.norroren.GameView;
import com.norroren.MainActivity;
import com.solsalor.fdk.InitStateTracker;
import com.solsalor.fdk.RemoteServiceConnector;
import com.solsalor.fdk.activity.ExternalFlexionActivity;
import com.solsalor.fdk.activity.FlexionProxyActivity;
import com.solsalor.fdk.activity.GameRestartActivity;
import com.solsalor.fdk.eventbus.EventBus;
import com.solsalor.fdktester.AuthActivity;
import com.solsalor.fdktester.CoreService;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a run under Robolectric, and no more: what a device and a user would do. It
 * grants the permissions the manifest asks for, as a user tapping "Allow" would, and drives the
 * renderers the program installs on its GLSurfaceViews through the calls the GL thread would make,
 * with a GL10 stand-in for the device that answers glGetString(GL_EXTENSIONS).
 */
public final class GameHost {

    /** What the device stand-in reports as its GL extensions (ETC1 textures unless a test sets another device's). */
    public static final String GL_EXTENSIONS = "GL_OES_compressed_ETC1_RGB8_texture GL_OES_depth24 GL_OES_rgb8_rgba8";
    public static String glExtensions = GL_EXTENSIONS;

    public final ActivityController<StrategyActivity> controller;
    public final StrategyActivity activity;
    private final GL10 mGl = device();
    private final EGLConfig mConfig = new EGLConfig() { };

    private GameHost(ActivityController<StrategyActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** A GL10 of a device: the extensions for glGetString, zero or null for everything else. */
    public static GL10 device() {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("glGetString")) {
                        return (Integer) args[0] == GL10.GL_EXTENSIONS ? glExtensions : "stand-in";
                    }
                    Class<?> type = method.getReturnType();
                    return type == int.class ? 0 : type == boolean.class ? false : null;
                });
    }

    /**
     * Sets the manifest's CHANNEL meta-data, as the channel's build would, and lets the app read it
     * as it does when its process starts (GameApp).
     */
    public static void setChannel(String channel) throws Exception {
        setMetaData("CHANNEL", channel);
        ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getApplication(), "readChannel");
    }

    /** Sets a meta-data value of the app's manifest in place (the package keeps its activities and launcher). */
    public static void setMetaData(String name, String value) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(name, value);
    }

    /** Grants every permission the manifest requests, as the user would. */
    public static void grantPermissions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    /**
     * Starts StrategyActivity as the launcher would and plays the GL thread's part until the game
     * screen shows: the probe renderer's surface, then the game renderer's surface and frames.
     */
    public static GameHost start() throws Exception {
        grantPermissions();
        boolean flexion = MainActivity.IS_FLEXION_CHANNEL();
        if (flexion) {
            installFlexionTester();
        }
        GameHost host = new GameHost(Robolectric.buildActivity(StrategyActivity.class).setup());
        if (flexion) {
            host.runFlexionStartupFlow();
        }
        host.controller.windowFocusChanged(true);
        host.idle();
        GLSurfaceView probe = ReflectionHelpers.getField(host.activity, "mGLView");
        if (probe != null) {
            GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(probe, "mRenderer");
            renderer.onSurfaceCreated(host.mGl, host.mConfig);
            host.idle();
        }
        host.frames(3);
        return host;
    }

    public GameView gameView() {
        return activity.GetGameView();
    }

    /** The GL thread's part for the game view: surface created and sized once, then n frames. */
    public void frames(int n) {
        GameView view = gameView();
        if (view == null) {
            return;
        }
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        if (!mSurfaceReady) {
            mSurfaceReady = true;
            renderer.onSurfaceCreated(mGl, mConfig);
            int width = activity.getWindow().getDecorView().getWidth();
            int height = activity.getWindow().getDecorView().getHeight();
            renderer.onSurfaceChanged(mGl, width > 0 ? width : 320, height > 0 ? height : 470);
        }
        for (int i = 0; i < n; i++) {
            renderer.onDrawFrame(mGl);
            idle();
        }
    }

    private boolean mSurfaceReady = false;

    /** Runs what is due on the main looper, and lets a little time pass for what is posted later. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * The Flexion store's tester app (stand-in com.solsalor.fdktester in stubs) installed on the
     * device: its service answers the kit's action and is bound in this process. Nothing here runs
     * the main looper, so nothing of the game runs before its activity.
     */
    public static void installFlexionTester() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName service = new ComponentName("com.solsalor.fdktester", "com.solsalor.fdktester.CoreService");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter("com.solsalor.testapp.CoreService"));
        shadowOf(app).setComponentNameAndServiceForBindService(service,
                Robolectric.buildService(CoreService.class).get().onBind(new Intent("com.solsalor.testapp.CoreService")));
    }

    /**
     * The kit's startup flow as the device runs it: the proxy activity the kit starts, the flow's
     * activity that the proxy starts for a result, and the tester app's sign-in screen that the flow
     * starts for a result; each result goes back to the activity that asked for it.
     */
    public void runFlexionStartupFlow() {
        Intent proxyIntent = null;
        for (long end = System.currentTimeMillis() + 20000; proxyIntent == null; ) {
            idle();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            String name = started != null ? started.getComponent().getClassName() : "";
            if (name.equals(FlexionProxyActivity.class.getName())) {
                proxyIntent = started;
            } else if (name.equals(GameRestartActivity.class.getName())) {
                throw new IllegalStateException("The Flexion kit restarts the game: its startup flow has not started");
            } else if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("The Flexion kit started no startup flow");
            }
        }
        Activity proxy = Robolectric.buildActivity(FlexionProxyActivity.class, proxyIntent).setup().get();
        Intent flowIntent = shadowOf(proxy).getNextStartedActivityForResult().intent;
        Activity flow = Robolectric.buildActivity(ExternalFlexionActivity.class, flowIntent).setup().get();
        idle();
        ShadowActivity.IntentForResult auth = shadowOf(flow).getNextStartedActivityForResult();
        Activity signIn = Robolectric.buildActivity(AuthActivity.class, auth.intent).setup().get();
        shadowOf(flow).receiveResult(auth.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        shadowOf(proxy).receiveResult(flowIntent, shadowOf(flow).getResultCode(), shadowOf(flow).getResultIntent());
        idle();
    }

    /**
     * The kit keeps its state in statics for the whole process (one JVM here): back to a fresh
     * process's state, the tester app's store included. Its latches stay open once opened; the
     * kit reads the flags after waiting on them.
     */
    public static void resetFlexionKit() {
        for (String flag : new String[] {"applicationReady", "startupReady", "startupStarted", "authReady",
                "authStarted", "callbacksRegistered"}) {
            ReflectionHelpers.setStaticField(InitStateTracker.class, flag, false);
        }
        ReflectionHelpers.setField(RemoteServiceConnector.getInstance(), "remoteService", null);
        ((List<?>) ReflectionHelpers.getField(EventBus.getInstance(), "subscribers")).clear();
        ReflectionHelpers.setStaticField(MainActivity.class, "sm_flexionStartupFlowStarted", false);
        resetStore(TESTER_STORE);
    }

    /** The store stand-ins (stubs): Google Play's and the Flexion tester app's. They answer unpaid. */
    public static final String PLAY_STORE = "com.android.billingclient.api.PlayStore";
    public static final String TESTER_STORE = "com.solsalor.fdktester.TesterStore";

    /** The user pays in the given store from now on (or no longer pays). */
    public static void setPaid(String store, boolean paid) {
        ReflectionHelpers.setField(ReflectionHelpers.callStaticMethod(storeClass(store), "get"), "mPaid", paid);
    }

    /** The given store as a new process finds it: unpaid, nothing owned. */
    public static void resetStore(String store) {
        ReflectionHelpers.setStaticField(storeClass(store), "sInstance", null);
    }

    private static Class<?> storeClass(String store) {
        return ReflectionHelpers.loadClass(GameHost.class.getClassLoader(), store);
    }
}
