// Stand-in for the FileLogger library (com.bosphere.filelogger), which the registry does not serve. A small
// working replacement: while enabled, each line at or above the configured level goes to the configured
// Loggable (or logcat) and, with logToFile, is appended to a file a day in the configured folder, which keeps
// at most maxFileCount files of at most maxSizeToFile bytes each.
package com.bosphere.filelogger;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Unlike the library, which picks how old log files are pruned by the retention policy in
 * FLConfig, this stub never reads that policy and always prunes by file count.
 */
public class FL {
    private static final String[] LEVELS = {"V", "D", "I", "W", "E"};
    private static volatile FLConfig sConfig;
    private static volatile boolean sEnabled;

    public static void init(FLConfig config) {
        sConfig = config;
    }

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static void v(String fmt, Object... args) { log(0, null, fmt, args); }

    public static void v(String tag, String fmt, Object... args) { log(0, tag, fmt, args); }

    public static void d(String fmt, Object... args) { log(1, null, fmt, args); }

    public static void d(String tag, String fmt, Object... args) { log(1, tag, fmt, args); }

    public static void i(String fmt, Object... args) { log(2, null, fmt, args); }

    public static void i(String tag, String fmt, Object... args) { log(2, tag, fmt, args); }

    public static void w(String fmt, Object... args) { log(3, null, fmt, args); }

    public static void w(String tag, String fmt, Object... args) { log(3, tag, fmt, args); }

    public static void e(String fmt, Object... args) { log(4, null, fmt, args); }

    public static void e(String tag, String fmt, Object... args) { log(4, tag, fmt, args); }

    public static void e(Throwable tr) { e(null, tr); }

    public static void e(String tag, Throwable tr) {
        StringWriter out = new StringWriter();
        tr.printStackTrace(new PrintWriter(out));
        log(4, tag, "%s", out.toString());
    }

    private static void log(int level, String tag, String fmt, Object... args) {
        FLConfig config = sConfig;
        if (!sEnabled || config == null || level < config.minLevel) {
            return;
        }
        if (tag == null) {
            tag = config.defaultTag;
        }
        String msg = fmt == null ? "null" : args == null || args.length == 0 ? fmt : format(fmt, args);
        if (config.logger != null) {
            switch (level) {
                case 0: config.logger.v(tag, msg); break;
                case 1: config.logger.d(tag, msg); break;
                case 2: config.logger.i(tag, msg); break;
                case 3: config.logger.w(tag, msg); break;
                default: config.logger.e(tag, msg); break;
            }
        } else {
            Log.println(Log.VERBOSE + level, tag, msg);
        }
        if (config.logToFile) {
            writeToFile(config, LEVELS[level] + "/" + tag + ": " + msg);
        }
    }

    private static String format(String fmt, Object... args) {
        try {
            return String.format(Locale.US, fmt, args);
        } catch (RuntimeException e) {
            return fmt + " " + Arrays.toString(args);
        }
    }

    private static synchronized void writeToFile(FLConfig config, String line) {
        Date now = new Date();
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now);
        config.dir.mkdirs();
        File file = new File(config.dir, "log_" + day + ".txt");
        for (int part = 1; file.length() >= config.maxSizeToFile; part++) {
            file = new File(config.dir, "log_" + day + "_" + part + ".txt");
        }
        try (FileWriter out = new FileWriter(file, true)) {
            out.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + " " + line + "\n");
        } catch (IOException ignored) {
            return;
        }
        File[] files = config.dir.listFiles((d, name) -> name.startsWith("log_"));
        if (files != null && files.length > config.maxFileCount) {
            Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            for (int i = 0; i < files.length - config.maxFileCount; i++) {
                files[i].delete();
            }
        }
    }
}
