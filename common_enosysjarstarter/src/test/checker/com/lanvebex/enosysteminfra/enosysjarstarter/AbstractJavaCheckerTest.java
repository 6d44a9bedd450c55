/*
 * Shared checker tests: a subclass supplies isSupported for a given OS, vendor and version and the
 * release its messages name, and these tests compare the verdict, JavaChecker.getMessage() and the
 * private _code field read by reflection. Other tests run JavaChecker's main in a child JVM
 * through ChildJvm with the switch-off variables cleared, comparing exit code and output.
 * JavaChecker keeps the last message and code in static state, so each is read right after the
 * call that set it.
 */
package com.lanvebex.enosysteminfra.enosysjarstarter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Java checker tests that parts 002, 003 and 004 share. Each part's JavaCheckerTest tells how its
 * explicit-value check is called and which Java 17 release its messages name.
 */
abstract class AbstractJavaCheckerTest
{
    /** This JVM's vendor, the one a child JVM checks. */
    static final String VENDOR = System.getProperty("java.vm.vendor");

    /**
     * The child's working folder, where ChildJvm leaves stderr.txt.
     */
    @TempDir
    Path folder;

    /** The part's explicit-value isSupported, on a 64-bit Java, without the temurin option. */
    abstract boolean isSupported(String os, String vendor, String version);

    /** The Java 17 release that the expected-Java messages name. */
    abstract String display();

    String onWindows()
    {
        return "On Windows, use Oracle Java " + display() + " or Eclipse OpenJ9 " + display()
                + ", or a later Java 17 update.";
    }

    String onLinux()
    {
        return "On Linux, use Oracle Java " + display() + " or Eclipse OpenJ9 " + display()
                + ", or a later Java 17 update.";
    }

    @Test
    void fullCheckPassesSupportedJavaAndExplainsTheRest() throws Exception
    {
        // A pass leaves the message empty; on Mac OS X even Debian with 1.8.0_202 passes.
        assertTrue(isSupported("Linux", "Oracle Corporation", "17.0.9"));
        assertEquals("", JavaChecker.getMessage());
        assertTrue(isSupported("Windows 11", "Eclipse OpenJ9", "17.0.9"));
        assertTrue(isSupported("Mac OS X", "Debian", "1.8.0_202"));
        assertEquals("", JavaChecker.getMessage());

        // Each refusal has its own code: 19 for the OS, 20 and 21 for vendor and version on
        // Windows, 70 and 71 on Linux.
        assertRejected(19, "The operating system SunOS is not supported.", "SunOS", "Oracle Corporation", "17.0.9");
        assertRejected(20, "The Java vendor Debian is not supported. " + onWindows(), "Windows 10", "Debian", "17.0.9");
        assertRejected(21, "The Java version 11.0.2 is not supported. " + onWindows(), "Windows 10", "Oracle Corporation",
                       "11.0.2");
        assertRejected(70, "The Java vendor Debian is not supported. " + onLinux(), "Linux", "Debian", "17.0.9");
        assertRejected(71, "The Java version 11.0.2 is not supported. " + onLinux(), "Linux", "Eclipse OpenJ9", "11.0.2");
    }

    @Test
    void commandExitsWithTheCodeOfItsCheck() throws Exception
    {
        // The child checks this JVM's own vendor, which must be one the check refuses on Windows
        // and Linux.
        assumeFalse(VENDOR.equals("Oracle Corporation") || VENDOR.equals("Eclipse OpenJ9"), "a supported vendor");

        // Mac OS X passes: exit 0 with nothing printed.
        assertEquals(new ChildJvm.Result(0, "", ""), run(Map.of(), "-Dos.name=Mac OS X"));
        assertEquals(new ChildJvm.Result(19, "Error: The operating system SunOS is not supported.\n", ""),
                     run(Map.of(), "-Dos.name=SunOS"));
        assertEquals(new ChildJvm.Result(20, "Error: The Java vendor " + VENDOR + " is not supported. " + onWindows() + "\n", ""),
                     run(Map.of(), "-Dos.name=Windows 10"));

        // -console adds a report on standard error that ends with the return code, and the exit
        // code stays 70.
        ChildJvm.Result linux = run(Map.of(), "-Dos.name=Linux", "-console");
        assertEquals(70, linux.code());
        assertEquals("Error: The Java vendor " + VENDOR + " is not supported. " + onLinux() + "\n", linux.out());
        assertTrue(linux.err().contains("\nOperating System: Linux\nJava VM Vendor     : " + VENDOR + "\n"));
        assertTrue(linux.err().endsWith("\nJava checker's return code: 70\n"));
    }

    @Test
    void settingEitherVariableSwitchesCheckingOff() throws Exception
    {
        // Either variable being set, even to an empty value, gives exit 0 and no output for an OS
        // that would fail.
        assertEquals(new ChildJvm.Result(0, "", ""), run(Map.of("DSY_NOJAVACHECKER", ""), "-Dos.name=SunOS"));
        assertEquals(new ChildJvm.Result(0, "", ""), run(Map.of("DSY_NOJAVACKER", "1"), "-Dos.name=SunOS", "-require", "bitmode"));
    }

    @Test
    void requireBitmodeChecksOnlyTheBitMode() throws Exception
    {
        assumeTrue("64".equals(System.getProperty("sun.arch.data.model")), "a 64-bit Java");

        // With no value after bitmode a 32-bit Java is expected, as the message shows, so this
        // 64-bit JVM gets 17.
        assertEquals(17, JavaChecker.mainExecutor(new String[] { "-require", "bitmode" }));
        assertEquals("The running Java is a 64-bit one whereas a 32-bit Java is expected", JavaChecker.getMessage());
        assertEquals(0, JavaChecker.mainExecutor(new String[] { "-require", "bitmode", "64" }));
        // The word after -require is consumed, so this 64 does not switch the mode
        assertEquals(17, JavaChecker.mainExecutor(new String[] { "-require", "64", "-require", "bitmode" }));
        // A lone -require behaves like no arguments.
        assertEquals(JavaChecker.mainExecutor(new String[0]), JavaChecker.mainExecutor(new String[] { "-require" }));

        // The fifth and sixth values are the running and expected bit modes, as the messages show:
        // 32 running against 64 expected is refused with 18.
        assertTrue(JavaChecker.isCompatibleBitMode("Linux", "Debian", "17.0.9", "17.0.9+9", "32", "32", false));
        assertFalse(JavaChecker.isCompatibleBitMode("Linux", "Debian", "17.0.9", "17.0.9+9", "32", "64", false));
        assertEquals("The running Java is a 32-bit one whereas a 64-bit Java is expected", JavaChecker.getMessage());
        assertEquals(18, code());
        assertFalse(JavaChecker.isCompatibleBitMode("Linux", "Debian", "17.0.9", "17.0.9+9", "64", "16", false));
        assertEquals("Invalid value of the expected bit mode argument: 16", JavaChecker.getMessage());
        // A null argument is refused with a message of its own.
        assertFalse(JavaChecker.isCompatibleBitMode("Linux", "Debian", "17.0.9", "17.0.9+9", null, "64", false));
        assertEquals("Failure: isCompatibleBitMode() called with some null argument.", JavaChecker.getMessage());
    }

    /** The check refuses the given Java, with this message and the exit code the command would give. */
    void assertRejected(int code, String message, String os, String vendor, String version) throws Exception
    {
        assertFalse(isSupported(os, vendor, version));
        assertEquals(message, JavaChecker.getMessage());
        assertEquals(code, code());
    }

    /** The code of the last failure, which mainExecutor returns as the exit code. */
    static int code() throws ReflectiveOperationException
    {
        // _code is private and static, hence the reflection and the null receiver.
        Field code = JavaChecker.class.getDeclaredField("_code");
        code.setAccessible(true);
        return code.getInt(null);
    }

    /** Runs JavaChecker in a child JVM: words starting with -D are JVM options, the others its arguments. */
    ChildJvm.Result run(Map<String, String> env, String... words) throws Exception
    {
        // The child's class path is built from where JavaChecker and Messages were loaded.
        return ChildJvm.run(folder, List.of(JavaChecker.class, Messages.class),
                            List.of("DSY_NOJAVACHECKER", "DSY_NOJAVACKER"), env, words);
    }
}
