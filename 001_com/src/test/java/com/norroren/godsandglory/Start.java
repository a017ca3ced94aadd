/*
 * A runnable entry point: main runs the run test through JUnitCore and exits with status 0 on
 * success or 1 on any failure. run takes its channel, duration and screenshot path from system
 * properties. It hands frames and idling to GameHost and walks the view tree from the activity's
 * decor view.
 */
package com.norroren.godsandglory;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches StrategyActivity under Robolectric through its whole startup flow, with the
 * host's part done by GameHost, prints the views shown, writes a screenshot, then takes the game
 * through pause, resume and Back, and ends. Settings (system properties): channel (googleplay or
 * flexion), launch.seconds, screenshot (the PNG's path).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        // Each failure's full stack trace is printed before exit.
        result.getFailures().forEach(f -> System.out.println("[start] failed: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String channel = System.getProperty("channel", "googleplay");
        // googleplay is the default, so only other channels are set on GameHost.
        if (!channel.equals("googleplay")) {
            GameHost.setChannel(channel);
        }
        say("starting StrategyActivity, channel " + channel);
        GameHost host = GameHost.start();
        // On the Flexion channel, reports whether startup reached its ready state.
        if (com.norroren.MainActivity.IS_FLEXION_CHANNEL()) {
            say("Flexion startup flow through the tester app: "
                    + (com.solsalor.fdk.InitStateTracker.isStartupReady() ? "signed in" : "failed"));
        }
        // Ten single frames per configured second, so the default 3 gives 30 frames.
        int seconds = Integer.getInteger("launch.seconds", 3);
        for (int i = 0; i < seconds * 10; i++) {
            host.frames(1);
        }
        say("views shown:");
        dump(host.activity.getWindow().getDecorView(), "  ");
        // A relative path resolves against the working directory; the absolute form is what gets
        // printed.
        File png = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
        screenshot(host.activity.getWindow().getDecorView(), png);
        say("screenshot " + png);

        say("pause and resume");
        host.controller.pause();
        host.idle();
        host.controller.resume();
        host.frames(1);
        say("Back");
        // Both down and up are sent so the activity sees a whole Back press.
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.idle();
        // Full teardown so the run ends with the activity destroyed.
        host.controller.pause().stop().destroy();
        host.idle();
        say("done");
    }

    static void say(String line) {
        System.out.println("[start] " + line);
        // Flushed so each line is out before a later System.exit.
        System.out.flush();
    }

    /**
     * Skips views that are not VISIBLE together with their whole subtree; each child level is
     * indented two more spaces.
     */
    static void dump(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without a positive id are printed with no id part.
        String id = view.getId() != View.NO_ID && view.getId() > 0 ? " id=" + idName(view) : "";
        say(indent + view.getClass().getName() + id + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ");
            }
        }
    }

    /**
     * The resource entry name, or the bare number when the id has no resource entry and the lookup
     * throws.
     */
    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return String.valueOf(view.getId());
        }
    }

    static void screenshot(View view, File png) throws Exception {
        // Width and height are at least 1, since a bitmap cannot be created with a zero size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is absolute, so a parent exists; missing directories are created and an
        // existing file is overwritten.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
