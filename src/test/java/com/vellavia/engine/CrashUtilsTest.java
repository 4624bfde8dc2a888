/*
 * Runs crash numbers through CrashUtils in a separate JVM started by run with CrashRun as its main
 * class, so a native crash kills only that child process. The child's merged output is read in
 * full before waitFor. The JVM flags turn off core dumps and send the fatal error log to the temp
 * folder. The library path comes from the native.crash.library property, and the classpath is
 * relative to the working directory.
 */
package com.vellavia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CrashUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Process run(int crashNum) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String classPath = "target/classes" + File.pathSeparator + "target/test-classes";
        return new ProcessBuilder(java, "-XX:-CreateCoredumpOnCrash", "-XX:ErrorFile=" + tmp.getRoot() + "/hs_err_%p.log",
                "-cp", classPath, CrashRun.class.getName(), System.getProperty("native.crash.library"), String.valueOf(crashNum))
                .redirectErrorStream(true).start();
    }

    private static String output(Process process) throws Exception {
        // Reading to end of stream before waitFor keeps the child from blocking on a full output
        // pipe.
        String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return text;
    }

    @Test
    public void crashesInTheEntryPointOfTheRemainder() throws Exception {
        // The child must exit abnormally, and its crash output must name the native frame ending
        // in callNativeCrash23.
        Process process = run(123);
        String text = output(process);

        assertNotEquals(0, process.exitValue());
        assertTrue(text, text.contains("Java_com_vellavia_engine_CrashUtils_callNativeCrash23+"));
    }

    @Test
    public void minusOneMakesNoCrash() throws Exception {
        // -1 exits normally, and the child prints that only one thread is active after
        // CheckAndMakeCrash.
        Process process = run(-1);
        String text = output(process);

        assertEquals(text, 0, process.exitValue());
        assertTrue(text, text.contains("threads after CheckAndMakeCrash: 1"));
    }

    @Test
    public void otherNegativesGoToBugly() throws Exception {
        // Runs in this JVM. The wait accepts the log line under any tag, and the crash number is
        // set back to -1, the value shown above to cause no crash.
        CrashUtils.SetCrashNum(-7);
        CrashUtils.CheckAndMakeCrash();

        Logs.await(null, "CrashReport has not been initialed!");
        CrashUtils.SetCrashNum(-1);
    }
}
