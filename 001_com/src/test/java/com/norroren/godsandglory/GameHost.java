package com.norroren.godsandglory;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Looper;

import com.norroren.GameView;
import com.norroren.MainActivity;

import java.lang.reflect.Proxy;
import java.time.Duration;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a run under Robolectric, and no more: what a device and a user would do. It
 * grants the permissions the manifest asks for, as a user tapping "Allow" would, and drives the
 * renderers the program installs on its GLSurfaceViews through the calls the GL thread would make,
 * with a GL10 stand-in for the device that answers glGetString(GL_EXTENSIONS).
 */
public final class GameHost {

    /** What the device stand-in reports as its GL extensions (ETC1 textures). */
    public static final String GL_EXTENSIONS = "GL_OES_compressed_ETC1_RGB8_texture GL_OES_depth24 GL_OES_rgb8_rgba8";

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
                        return (Integer) args[0] == GL10.GL_EXTENSIONS ? GL_EXTENSIONS : "stand-in";
                    }
                    Class<?> type = method.getReturnType();
                    return type == int.class ? 0 : type == boolean.class ? false : null;
                });
    }

    /** Sets the manifest's CHANNEL meta-data, as the channel's build would, and lets the app read it. */
    public static void setChannel(String channel) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        PackageInfo info = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_META_DATA);
        ApplicationInfo appInfo = info.applicationInfo;
        if (appInfo.metaData == null) {
            appInfo.metaData = new Bundle();
        }
        appInfo.metaData.putString("CHANNEL", channel);
        shadowOf(pm).installPackage(info);
        ReflectionHelpers.callStaticMethod(MainActivity.class, "readChannel",
                ReflectionHelpers.ClassParameter.from(android.content.Context.class, app));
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
        GameHost host = new GameHost(Robolectric.buildActivity(StrategyActivity.class).setup());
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
}
