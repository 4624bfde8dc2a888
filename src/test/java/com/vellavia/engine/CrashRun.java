package com.vellavia.engine;

/**
 * Plays the engine's part in a child JVM: loads the native library (args[0]) and makes the calls
 * Lua makes with the crash number (args[1]).
 */
public class CrashRun {
    public static void main(String[] args) {
        System.load(args[0]);
        CrashUtils.SetCrashNum(Integer.parseInt(args[1]));
        CrashUtils.CheckAndMakeCrash();
        System.out.println("threads after CheckAndMakeCrash: " + Thread.activeCount());
    }
}
