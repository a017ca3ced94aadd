// Stand-in for the FileLogger library (com.bosphere.filelogger), which the registry does not serve: the
// settings that FL.init takes.
package com.bosphere.filelogger;

import android.content.Context;

import java.io.File;

/**
 * This stub stores retentionPolicy but reads it nowhere, while the library uses it to choose how
 * old log files are pruned.
 */
public class FLConfig {
    final Loggable logger;
    final String defaultTag;
    final int minLevel;
    final boolean logToFile;
    final File dir;
    final int retentionPolicy;
    final int maxFileCount;
    final long maxSizeToFile;

    private FLConfig(Builder b) {
        logger = b.logger;
        defaultTag = b.defaultTag;
        minLevel = b.minLevel;
        logToFile = b.logToFile;
        dir = b.dir != null ? b.dir : new File(b.context.getFilesDir(), "logs");
        retentionPolicy = b.retentionPolicy;
        maxFileCount = b.maxFileCount;
        maxSizeToFile = b.maxSizeToFile;
    }

    public static class Builder {
        private final Context context;
        private Loggable logger;
        private String defaultTag = "FileLogger";
        private int minLevel;
        private boolean logToFile;
        private File dir;
        private int retentionPolicy;
        private int maxFileCount = 7;
        private long maxSizeToFile = 5 * 1024 * 1024;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder logger(Loggable logger) { this.logger = logger; return this; }

        public Builder defaultTag(String tag) { this.defaultTag = tag; return this; }

        public Builder minLevel(int level) { this.minLevel = level; return this; }

        public Builder logToFile(boolean logToFile) { this.logToFile = logToFile; return this; }

        public Builder dir(File dir) { this.dir = dir; return this; }

        public Builder retentionPolicy(int policy) { this.retentionPolicy = policy; return this; }

        public Builder maxFileCount(int count) { this.maxFileCount = count; return this; }

        public Builder maxSizeToFile(long bytes) { this.maxSizeToFile = bytes; return this; }

        public FLConfig build() { return new FLConfig(this); }
    }
}
