package com.norroren.godsandglory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the engine stand-in (stubs/engine) received: each call is one line "[engine] Class.name(args)".
 * The library is the one StrategyActivity loads.
 */
public final class Engine {

    static {
        try {
            Class.forName(StrategyActivity.class.getName(), true, Engine.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final List<String> sLines = new ArrayList<>();

    private static native String[] calls();

    /** Every line received so far (since the last clear). */
    public static synchronized List<String> lines() {
        sLines.addAll(Arrays.asList(calls()));
        return new ArrayList<>(sLines);
    }

    public static synchronized void clear() {
        calls();
        sLines.clear();
    }

    /** The lines that start with "[engine] " + call, e.g. "GameView.nativeOnPause(". */
    public static List<String> received(String call) {
        List<String> found = new ArrayList<>();
        for (String line : lines()) {
            if (line.startsWith("[engine] " + call)) {
                found.add(line);
            }
        }
        return found;
    }
}
