/*
 * Decides whether the running JVM is acceptable and reports the outcome as a boolean, a readable
 * message and a numeric error code, either through static check methods or as a command-line tool.
 * The short overloads read os.name, java.vm.vendor, java.version, java.runtime.version and
 * sun.arch.data.model from system properties and pass them to the explicit overloads, which do the
 * work. Both explicit checks first consult isChecking and return true without touching any state
 * when checking is disabled. Otherwise they clear the shared static _msg buffer, fill it and set
 * _code on failure. getMessage and mainExecutor read that shared state afterwards, so a check must
 * run before them, and concurrent checks share one buffer.
 */
package com.lanvebex.enosysteminfra.enosysjarstarter;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;

public class JavaChecker
{
    /**
     * Compares the running JVM's sun.arch.data.model, for example "64", with the wanted mode "32"
     * or "64".
     */
    public static boolean isCompatibleBitMode(final String expectedBitMode, final boolean logOnConsole)
    {
        return isCompatibleBitMode(System.getProperty("os.name"), System.getProperty("java.vm.vendor"),
                                   System.getProperty("java.version"), System.getProperty("java.runtime.version"),
                                   System.getProperty("sun.arch.data.model"), expectedBitMode, logOnConsole);
    }
    
    /**
     * Same bit-mode check with console diagnostics turned off.
     */
    public static boolean isCompatibleBitMode(final String expectedBitMode)
    {
        return isCompatibleBitMode(expectedBitMode, false);
    }

    public static boolean isSupported(final String bitMode, final boolean logOnConsole)
    {
        return isSupported(System.getProperty("os.name"), System.getProperty("java.vm.vendor"),
                           System.getProperty("java.version"), System.getProperty("java.runtime.version"),
                           System.getProperty("sun.arch.data.model"), bitMode, logOnConsole);
    }

    public static boolean isSupported(final String bitMode)
    {
        return isSupported(bitMode, false);
    }

    /**
     * Checking is enabled unless DSY_NOJAVACKER or DSY_NOJAVACHECKER is defined in the environment
     * with any value, or the file /etc/aboutpod.txt exists; when disabled, both checks pass
     * unconditionally.
     */
    public static boolean isChecking()
    {
        boolean result = true;

        if ((System.getenv("DSY_NOJAVACKER") != null) || (System.getenv("DSY_NOJAVACHECKER") != null))
        {
            result = false;
        }

        if (Files.exists(Paths.get("/etc/aboutpod.txt")))
        {
            result = false;
        }
        
        return result;
    }
    
    /**
     * Returns true only when expectedBitMode is "32" or "64" and arch equals it exactly. A null
     * argument or any other expected value leaves result false with a message in _msg but no new
     * _code. Example: expected "32" on a JVM reporting "64" appends the Java64InsteadOf32Bits text
     * and sets _code to 17.
     */
    public static boolean isCompatibleBitMode(final String osName, final String vendor, final String version,
                                            final String runtimeVersion, final String arch, final String expectedBitMode,
                                            final boolean logOnConsole)
    {
        boolean result = false;

        // Returning here happens before _msg is cleared, so getMessage still shows the text of an
        // earlier check.
        if (!isChecking())
        {
            return true;
        }
        
        // Cleared on every real check so the message reflects only this call; _code, by contrast,
        // is only ever assigned on failure and keeps its old value otherwise.
        _msg.setLength(0);

        // osName, vendor, version and runtimeVersion take part only in this null test; the
        // decision itself uses arch alone.
        if ((osName == null) || (vendor == null) || (version == null) || (runtimeVersion == null) || (arch == null)
                || (expectedBitMode == null))
        {
            _msg.append("Failure: isCompatibleBitMode() called with some null argument.");
        }
        else if (expectedBitMode.equals(BITMODE32))
        {
            if (arch.equals(BITMODE32))
            {
                result = true; // ok
            }
            else
            {
                _msg.append(Messages.getString("JavaChecker.Java64InsteadOf32Bits"));
                result = false;
                _code = ERR_BITMODE32;
            }
        }
        else if (expectedBitMode.equals(BITMODE64))
        {
            if (arch.equals(BITMODE64))
            {
                result = true; // ok
            }
            else
            {
                _msg.append(Messages.getString("JavaChecker.Java32InsteadOf64Bits"));
                result = false;
                _code = ERR_BITMODE64;
            }
        }
        else
        {
            _msg.append("Invalid value of the expected bit mode argument: " + expectedBitMode);
        }

        return result;
    }

    /**
     * Check if the JVM installed on the current host is supported.
     * @param osName The operating system.
     * @param vendor The JVM vendor.
     * @param version The Java version.
     * @param runtimeVersion The Java runtime version.
     * @param arch The JVM bit mode (32 or 64)
     * @param bitMode The expected JRE's bit mode (either 32 or 64)
     * @return true if this Java can be used, false otherwise.
     */
    public static boolean isSupported(final String osName, final String vendor, final String version,
                                             final String runtimeVersion, final String arch, final String bitMode, final boolean logOnConsole)
    {
        // Starts true so that the Mac OS X branch needs no assignment; every rejecting branch sets
        // it to false together with _msg and _code.
        boolean result = true;

        if (!isChecking())
        {
            return true;
        }
        
        try
        {
            _msg.setLength(0);
            
            // Diagnostics go to System.err, while mainExecutor writes its error line to
            // System.out.
            if (logOnConsole)
            {
                System.err.println("The JVM properties taken into account by the Java checker are:\n\n");
                System.err.print("Operating System: ");
                System.err.print(osName);
                System.err.print("\nJava VM Vendor     : ");
                System.err.print(vendor);
                System.err.print("\nJava Version    : ");
                System.err.print(version);
                System.err.print("\nJava Runtime Version    : ");
                System.err.print(runtimeVersion);
                System.err.print("\nArchitecture   : ");
                System.err.print(arch);
                System.err.print("\nBit Mode        : ");
                System.err.print(bitMode);
                System.err.print('\n');
            }

            // Windows is matched by prefix, so names such as "Windows 10" or "Windows Server 2019"
            // qualify, whereas Linux and Mac OS X must match exactly.
            if (osName.startsWith("Windows"))
            {
                // Case-sensitive exact match against the two accepted vendor strings.
                if (vendor.equals(JVM_VENDOR_ORACLE) || vendor.equals(JVM_VENDOR_ECLIPSEJ9))
                {
                    // Prefix test on java.version: "17.0.3" and "17" pass, while "11.0.15" or "21"
                    // go to the rejection branch.
                    if (version.startsWith(JRE17_VERSION))
                    {
                        result = true; // JDK 17 and its maintenance versions are supported
                    }
                    else
                    {
                        // The message is built in two parts: the rejection text with the actual
                        // version as {0}, then the expected-Java pattern, which receives the
                        // display version "17.0.3" twice and the major version "17" as {0}, {1}
                        // and {2}.
                        Object[] params = { version };
                        MessageFormat formatter = new MessageFormat("");
                        formatter.applyPattern(Messages.getString("JavaChecker.UnsupportedJavaVersion"));
                        String versionMessage = formatter.format(params);
                        _msg.append(versionMessage).append(". ");
                        Object[] params1 = { JAVA17_DISPLAY_VERSION, JAVA17_DISPLAY_VERSION, JRE17_VERSION };
                        MessageFormat formatter1 = new MessageFormat("");
                        formatter1.applyPattern(Messages.getString("JavaChecker.ExpectedJavaOnWindows"));
                        String expectedMessage = formatter1.format(params1);
                        _msg.append(expectedMessage).append('.');
                        result = false;
                        // Windows version failures are reported as 21, which mainExecutor returns
                        // as the exit code.
                        _code = ERR_WIN_VERSION;
                    }
                }
                else
                {
                    // Mirrors the version branch but puts the actual vendor into the first message
                    // and sets code 20.
                    Object[] params = { vendor };
                    MessageFormat formatter = new MessageFormat("");
                    formatter.applyPattern(Messages.getString("JavaChecker.UnsupportedJavaVendor"));
                    String vendorMessage = formatter.format(params);
                    _msg.append(vendorMessage).append(". ");
                    Object[] params1 = { JAVA17_DISPLAY_VERSION, JAVA17_DISPLAY_VERSION, JRE17_VERSION };
                    MessageFormat formatter1 = new MessageFormat("");
                    formatter1.applyPattern(Messages.getString("JavaChecker.ExpectedJavaOnWindows"));
                    String expectedMessage = formatter1.format(params1);
                    _msg.append(expectedMessage).append('.');
                    result = false;
                    _code = ERR_WIN_VENDOR;
                }
            }
            else if (osName.equals("Linux"))
            {
                // Same vendor and version rules as on Windows, with the Linux-specific expected
                // text and codes 70 for vendor and 71 for version.
                if (vendor.equals(JVM_VENDOR_ORACLE) || vendor.equals(JVM_VENDOR_ECLIPSEJ9))
                {
                    if (version.startsWith(JRE17_VERSION))
                    {
                        result = true; // JDK 17 and its maintenance versions are supported
                    }
                    else
                    {
                        Object[] params = { version };
                        MessageFormat formatter = new MessageFormat("");
                        formatter.applyPattern(Messages.getString("JavaChecker.UnsupportedJavaVersion"));
                        String versionMessage = formatter.format(params);
                        _msg.append(versionMessage).append(". ");
                        Object[] params1 = { JAVA17_DISPLAY_VERSION, JAVA17_DISPLAY_VERSION, JRE17_VERSION };
                        MessageFormat formatter1 = new MessageFormat("");
                        formatter1.applyPattern(Messages.getString("JavaChecker.ExpectedJavaOnLinux"));
                        String expectedMessage = formatter1.format(params1);
                        _msg.append(expectedMessage).append('.');
                        result = false;
                        _code = ERR_LINUX_VERSION;
                    }
                }
                else
                {
                    Object[] params = { vendor };
                    MessageFormat formatter = new MessageFormat("");
                    formatter.applyPattern(Messages.getString("JavaChecker.UnsupportedJavaVendor"));
                    String vendorMessage = formatter.format(params);
                    _msg.append(vendorMessage).append(". ");
                    Object[] params1 = { JAVA17_DISPLAY_VERSION, JAVA17_DISPLAY_VERSION, JRE17_VERSION };
                    MessageFormat formatter1 = new MessageFormat("");
                    formatter1.applyPattern(Messages.getString("JavaChecker.ExpectedJavaOnLinux"));
                    String expectedMessage = formatter1.format(params1);
                    _msg.append(expectedMessage).append('.');
                    result = false;
                    _code = ERR_LINUX_VENDOR;
                }
            }
            else if (osName.equals("Mac OS X"))
            {
                // Mac OS X is accepted without any vendor or version check.
                result = true;
            }
            else
            {
                // Any other system, for example "SunOS", is rejected with its name in the message
                // and _code 19.
                Object[] params = { osName };
                MessageFormat formatter = new MessageFormat("");
                formatter.applyPattern(Messages.getString("JavaChecker.NotSupportedOS"));
                String osMessage = formatter.format(params);
                _msg.append(osMessage).append('.');
                result = false;
                _code = ERR_OS;
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }

        return result;
    }

    /**
     * Return the message obtained at the last JVM check.
     *
     * @return A readable message containing errors, or an empty string if the last JVM check has been successful.
     */
    public static String getMessage()
    {
        // Empty after a check that passed and cleared the buffer; when checking is disabled the
        // text of the previous check remains.
        return _msg.toString();
    }

    /**
     * Parses flags, runs one check and returns a process exit code: 0 on success, the failure's
     * _code, 10 or 11 when no code was set, or 111 on any throwable. Recognised arguments are "64"
     * for a 64-bit expectation, "-require bitmode" to run only the bit-mode check, and "-console"
     * for diagnostics; others are ignored. Example: {"-require", "bitmode", "64"} on a 32-bit JVM
     * returns 18.
     */
    public static int mainExecutor(final String[] args)
    {
        int exitCode = 0;
        boolean logOnConsole = false;

        try
        {
            // By default we test for a 32bit JVM
            String expectedBitMode = BITMODE32;
            int requireBitMode = 0;

            for (int index = 0; index < args.length; index++)
            {
                if (args[index].equals(BITMODE64))
                {
                    expectedBitMode = BITMODE64;
                }
                else if (args[index].equals("-require"))
                {
                    // "-require" consumes the following argument even when it is not "bitmode", so
                    // that argument is never parsed as a flag; a trailing "-require" is ignored.
                    if ((index + 1) < args.length)
                    {
                        index++;

                        if (args[index].equals("bitmode"))
                        {
                            requireBitMode = 1;
                        }
                    }
                }
                else if (args[index].equals("-console"))
                {
                    logOnConsole = true;
                }
            }

            if (requireBitMode != 0)
            {
                if (!isCompatibleBitMode(expectedBitMode, logOnConsole))
                {
                    // _code is only set by failures that have a specific reason, so in a fresh
                    // process it is still 0 after a null-argument or invalid-mode failure, which
                    // the fallback turns into 10.
                    exitCode = _code;
                    
                    if (exitCode == 0)
                    {
                        // A value must be returned, and set to a positive value
                        exitCode = 10;
                    }

                    if (JavaChecker.getMessage() != null)
                    {
                        System.out.println("Error: " + JavaChecker.getMessage());
                    }
                    else
                    {
                        System.out.println("The given JRE has an incompatible bit mode with regard to the wanted one");
                    }
                }
            }
            else
            {
                if (!isSupported(expectedBitMode, logOnConsole))
                {
                    // _code carries the rejection reason, for example 20 for an unsupported vendor
                    // on Windows or 19 for an unsupported operating system.
                    exitCode = _code;
                    
                    if (exitCode == 0)
                    {
                        // A value must be returned
                        exitCode = 11;
                    }
                    
                    if (JavaChecker.getMessage() != null)
                    {
                        System.out.println("Error: " + JavaChecker.getMessage());
                    }
                    else
                    {
                        System.out.println("The given JRE has an incompatible bit mode with regard to the wanted one");
                    }
                }
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            // Any throwable, including one raised while parsing arguments, maps to 111.
            exitCode = 111;
        }

        if (logOnConsole)
        {
            System.err.println("Java checker's return code: " + exitCode);
        }

        return exitCode;
    }

    public static void main(String[] args)
    {
        // Only a non-zero code calls System.exit; on zero, main simply returns and the process
        // ends with status 0 once no other non-daemon threads remain.
        int retValue = mainExecutor(args);
        
        if (retValue != 0)
        {
            System.exit(retValue);
        }
    }

    /** Message set by the last check as a readable message */
    private static final StringBuilder _msg = new StringBuilder();

    /** Define the reference Java Vendor as Oracle or Open Source. */
    private static final String JVM_VENDOR_ORACLE = "Oracle Corporation";
    /**
     * Both vendor strings are compared with equals against java.vm.vendor, so spelling and case
     * must match exactly.
     */
    private static final String JVM_VENDOR_ECLIPSEJ9 = "Eclipse OpenJ9";

    /** Error code set by the last failed check. */
    private static int _code = 0;

    /** RUNTIME Version supported. */
    private static final String JRE17_VERSION = "17";

    /** Error codes. */
    private static final int ERR_BITMODE32 = 17;
    /**
     * Bit-mode codes: 17 when 32-bit was expected, 18 when 64-bit was expected.
     */
    private static final int ERR_BITMODE64 = 18;
    private static final int ERR_OS = 19;

    /** RUNTIME name for display */
    private static final String JAVA17_DISPLAY_VERSION = "17.0.3";

    /** Error codes. */
    private static final int ERR_WIN_VENDOR = 20;
    /**
     * Windows codes are 20 for vendor and 21 for version; the Linux pair follows as 70 and 71.
     */
    private static final int ERR_WIN_VERSION = 21;
    private static final int ERR_LINUX_VENDOR = 70;
    private static final int ERR_LINUX_VERSION = 71;

    /**
     * Used both for the wanted mode parsed from arguments and for comparison with
     * sun.arch.data.model values.
     */
    private static final String BITMODE32 = "32";
    private static final String BITMODE64 = "64";
}
