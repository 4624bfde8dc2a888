package com.vellavia.engine;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLog;

/**
 * Counts and waits for log lines; LUA is the tag under which the Unity stand-in logs each message
 * sent to Lua. A null tag matches any tag.
 */
final class Logs {
    static final String LUA = "Unity";

    private Logs() {}

    static long count(String tag, String part) {
        return ShadowLog.getLogs().stream()
                .filter(item -> (tag == null || tag.equals(item.tag)) && item.msg != null && item.msg.contains(part)).count();
    }

    static void await(String tag, String part) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (count(tag, part) == 0) {
            assertTrue("no log with " + part, System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }
}
