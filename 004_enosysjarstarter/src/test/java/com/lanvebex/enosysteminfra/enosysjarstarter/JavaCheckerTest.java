/*
 * Runs the shared checker tests through the eight-argument isSupported with an empty option word
 * and messages naming 17.0.7, then tests the temurin option and the 17.0.7 minimum.
 */
package com.lanvebex.enosysteminfra.enosysjarstarter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** The shared checker tests on this part's JavaChecker, then its temurin option and minimum update. */
class JavaCheckerTest extends AbstractJavaCheckerTest {

    /**
     * Message expected when the temurin option is on and the vendor is refused: on Windows it then
     * also lists Eclipse Temurin.
     */
    private static final String TEMURIN = "The Java vendor Debian is not supported. On Windows, use Oracle Java 17.0.7,"
            + " Eclipse OpenJ9 17.0.7 or Eclipse Temurin 17.0.7, or a later Java 17 update.";

    @Override
    boolean isSupported(String os, String vendor, String version) {
        return JavaChecker.isSupported(os, vendor, version, version + "+7", "64", "64", "", false);
    }

    @Override
    String display() {
        return "17.0.7";
    }

    private static boolean isSupportedWithTemurin(String os, String vendor) {
        return JavaChecker.isSupported(os, vendor, "17.0.9", "17.0.9+9", "64", "64", "temurin", false);
    }

    @Test
    void temurinOptionAcceptsEclipseAdoptiumOnWindowsOnly() throws Exception {
        // With the option, Windows accepts Eclipse Adoptium; the next line shows it refused
        // without the option, with code 20.
        assertTrue(isSupportedWithTemurin("Windows 10", "Eclipse Adoptium"));
        assertRejected(20, "The Java vendor Eclipse Adoptium is not supported. " + onWindows(), "Windows 10",
                "Eclipse Adoptium", "17.0.9");
        assertFalse(isSupportedWithTemurin("Windows 10", "Debian"));
        assertEquals(TEMURIN, JavaChecker.getMessage());
        // On Linux the option changes nothing: Adoptium is refused with the plain Linux message
        // and code 70.
        assertFalse(isSupportedWithTemurin("Linux", "Eclipse Adoptium"));
        assertEquals("The Java vendor Eclipse Adoptium is not supported. " + onLinux(), JavaChecker.getMessage());
        assertEquals(70, code());
    }

    @Test
    void temurinWordOfTheCommandLine() throws Exception {
        // The child checks this JVM's vendor, so the test is skipped for the three vendors the
        // temurin check accepts on Windows.
        assumeFalse(VENDOR.equals("Oracle Corporation") || VENDOR.equals("Eclipse OpenJ9")
                || VENDOR.equals("Eclipse Adoptium"), "a supported vendor");
        // temurin, having no -D, reaches JavaChecker as a command-line word and turns the option
        // on.
        ChildJvm.Result run = run(Map.of(), "-Dos.name=Windows 10", "temurin");
        assertEquals(20, run.code());
        assertEquals("Error: " + TEMURIN.replace("Debian", VENDOR) + "\n", run.out());
    }

    @Test
    void java17BelowUpdate7IsRefused() throws Exception {
        assertTrue(isSupported("Linux", "Oracle Corporation", "17.0.7"));
        assertTrue(isSupported("Windows 10", "Oracle Corporation", "17.0.7"));
        // 17.0.6 is one update short and refused with the version codes, 71 on Linux and 21 on
        // Windows; an unparsable update such as bad is refused too.
        assertRejected(71, "The Java version 17.0.6 is not supported. " + onLinux(), "Linux", "Oracle Corporation",
                "17.0.6");
        assertRejected(21, "The Java version 17.0.bad is not supported. " + onWindows(), "Windows 10",
                "Eclipse OpenJ9", "17.0.bad");
    }
}
