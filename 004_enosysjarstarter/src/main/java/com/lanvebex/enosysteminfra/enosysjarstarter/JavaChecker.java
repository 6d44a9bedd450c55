package com.lanvebex.enosysteminfra.enosysjarstarter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;

/**
 * Utility functions to check if the running JVM is fine with regard to the targeted DSY product.
 */
public class JavaChecker {
    
    /** String builder that contains the explanation message to display while java is not supported */
    private static final StringBuilder _msg = new StringBuilder();
    
    /**
     * Check if the bit mode of the running JVM is compatible with the bit mode of the target product
     * @param iBitMode The product bit mode : &quot;32&quot; or &quot;64&quot;
     * @param isConsole true if the output goes to the console
     * @return true if both bit modes are compatible
     */
    public static boolean isCompatibleBitMode(String iBitMode, boolean isConsole) {
        // This reads the running JVM's properties and delegates to the overload, which takes every
        // value as an argument.
        return isCompatibleBitMode(System.getProperty("os.name"),
                System.getProperty("java.vm.vendor"),
                System.getProperty("java.version"),
                System.getProperty("java.runtime.version"),
                System.getProperty("sun.arch.data.model"),
                iBitMode, isConsole);
    }

    /**
     * Check if the bit mode of the running JVM is compatible with the bit mode of the target product
     * @param iBitMode The product bit mode : &quot;32&quot; or &quot;64&quot;
     * @return true if both bit modes are compatible
     */
    public static boolean isCompatibleBitMode(String iBitMode) {
        return JavaChecker.isCompatibleBitMode(iBitMode, false);
    }

    /**
     * Check if the running JVM is supported by the target application. <br>
     * If the answer is NO, the getMessage() function provides the explanation for the user.<br>
     * @param iBitMode The application bit mode : &quot;32&quot; or &quot;64&quot;
     * @param temurinMode not empty whan a "temurin" Java is also accepted
     * @param isConsole true if the output goes to the console
     * @return true if JVM is supported
     */
    public static boolean isSupported(String iBitMode, String temurinMode, boolean isConsole) {
        // This reads the running JVM's properties and delegates to the overload, which takes every
        // value as an argument.
        return isSupported(System.getProperty("os.name"),
                System.getProperty("java.vm.vendor"),
                System.getProperty("java.version"),
                System.getProperty("java.runtime.version"),
                System.getProperty("sun.arch.data.model"),
                iBitMode, temurinMode, isConsole);
    }
    
    /**
     * See {@link #isSupported(String, String, boolean)}
     * @param iBitMode The application bit mode : &quot;32&quot; or &quot;64&quot;
     * @return true if JVM is supported
     */
    public static boolean isSupported(String iBitMode) {
        // An empty temurinMode means an Eclipse Adoptium JVM is not accepted.
        return JavaChecker.isSupported(iBitMode, "", false);
    }
    
    /**
     * Checking is off when either environment variable exists, whatever its value, even empty. It
     * is also off when the /etc/aboutpod.txt file exists. Every check then returns true.
     */
    public static boolean isChecking()
    {
        boolean isChecking=true;
        if(System.getenv("DSY_NOJAVACKER")!=null || System.getenv("DSY_NOJAVACHECKER")!=null)
            isChecking=false;
        
        // No check when the /etc/aboutpod.txt marker file exists
        Path aboutfile=Paths.get("/etc/aboutpod.txt");
        if(Files.exists(aboutfile)) {
            isChecking=false;
        }
        return isChecking;
    }
    
    /**
     * Check if the bit mode of the running JVM matches the expected bit mode. <br>
     * If the answer is NO, the getMessage() function provides the explanation for the user.<br>
     * @param iOS the operating system name of the running JVM
     * @param iVendor the vendor of the running JVM
     * @param iVersion the version of the running JVM
     * @param iRuntimeVersion the full runtime version of the running JVM
     * @param iArchHint the data model of the running JVM: &quot;32&quot; or &quot;64&quot;
     * @param iBitMode the expected bit mode: &quot;32&quot; or &quot;64&quot;
     * @param isConsole not used
     * @return true if the bit mode of the running JVM is the expected one
     */
    public static boolean isCompatibleBitMode(String iOS, String iVendor, String iVersion, String iRuntimeVersion, String iArchHint, String iBitMode, boolean isConsole) 
    {
        boolean isOK = false;
        // An early return leaves _msg as the previous call left it.
        if (!isChecking()) 
            return true;
        
        // The buffer is cleared first so that getMessage() reports only this call, including the
        // null-argument failure below.
        _msg.setLength(0); // reset the message buffer
        
        // A JVM that does not define "sun.arch.data.model" passes null here and ends in this
        // failure.
        if (iOS == null || iVendor == null || iVersion == null || iRuntimeVersion == null || iArchHint==null || iBitMode==null) {
            _msg.append("Failure: isCompatibleBitMode() called with some null argument.");
            return isOK;
        }
        
        if(iBitMode.equals(BITMODE32)) {
            if(iArchHint.equals(BITMODE32))
                isOK = true;
            else {
                // get a false to explain 64 bits instead of 32bits
                _msg.append(Messages.getString("JavaChecker.Java64InsteadOf32Bits")); //$NON-NLS-1$
                isOK = false;
                _code=ERR_BITMODE32;
            }
        } else if(iBitMode.equals(BITMODE64)) {
            if(iArchHint.equals(BITMODE64))
                isOK = true;
            else {
                _msg.append(Messages.getString("JavaChecker.Java32InsteadOf64Bits")); //$NON-NLS-1$
                // get a false to explain 32 bits instead of 64bits
                _code=ERR_BITMODE64;
            }
        } else
            _msg.append("Invalid value of the expected bit mode argument: " + iBitMode);
        return isOK;
    }
    
    /**
     * Check if the running JVM is supported by the target application. <br>
     * If the answer is NO, the getMessage() function provides the explanation for the user.<br>
     * @param iOS the operating system name of the running JVM
     * @param iVmVendor the vendor of the running JVM
     * @param iVersion the version of the running JVM
     * @param iRuntimeVersion the full runtime version of the running JVM. Only displayed.
     * @param iArchHint the data model of the running JVM. Only displayed.
     * @param iBitMode the application bit mode. Only displayed.
     * @param temurinMode not empty whan a "temurin" Java is also accepted
     * @param isConsole true if the output goes to the console
     * @return true if the running JVM is supported 
     */
    public static boolean isSupported(String iOS, String iVmVendor, String iVersion, String iRuntimeVersion, String iArchHint, String iBitMode, String temurinMode, boolean isConsole) 
    {
        boolean isOK = true;
        if (!isChecking()) 
            return true;
        
        MessageFormat formatter;
        Object [] messageArguments;
        
        try {
            
            _msg.setLength(0); // reset the message buffer
            // The diagnostics go to stderr, so stdout carries only the "Error:" line printed by
            // mainExecutor.
            if(isConsole) { // display the information taking into account to decide if the JVM is supported
                System.err.println("The JVM properties taken into account by the Java checker are:\n\n");
                System.err.print("Operating System: ");
                System.err.print(iOS);
                System.err.print("\nJava VM Vendor     : ");
                System.err.print(iVmVendor);
                System.err.print("\nJava Version    : ");
                System.err.print(iVersion);
                System.err.print("\nJava Runtime Version    : ");
                System.err.print(iRuntimeVersion);
                System.err.print("\nArchitecture   : ");
                System.err.print(iArchHint);
                System.err.print("\nBit Mode        : ");
                System.err.print(iBitMode);
                System.err.print("\nTemurin Mode    : ");
                System.err.print(temurinMode);
                System.err.print('\n');
            }
            
            // The Windows "os.name" carries the release, as in "Windows 10" or "Windows 11", so
            // this is a prefix test. Linux and macOS are matched exactly.
            if (iOS.startsWith("Windows")) { //$NON-NLS-1$
                // The vendor is checked before the version. A wrong vendor therefore yields only
                // the vendor message, and its version is never examined. An empty temurinMode
                // means Eclipse Adoptium is rejected.
                if (temurinMode.isEmpty() && !iVmVendor.equals(JVM_VENDOR_ORACLE)
                        && !iVmVendor.equals(JVM_VENDOR_ECLIPSEJ9)) {
                    // JRE vendor is neither Oracle Corporation nor Eclipse OpenJ9
                    messageArguments = new Object[]{iVmVendor};
                    formatter = new MessageFormat(""); //$NON-NLS-1$
                    formatter.applyPattern(Messages.getString("JavaChecker.UnsupportedJavaVendor")); //$NON-NLS-1$
                    String output = formatter.format(messageArguments);
                    
                    _msg.append(output).append(". "); //$NON-NLS-1$

                    // The pattern receives the display version twice and then the major version
                    // "17", as arguments {0}, {1} and {2}.
                    messageArguments = new Object[]{JAVA17_DISPLAY_VERSION, JAVA17_DISPLAY_VERSION, JRE17_VERSION};
                    formatter = new MessageFormat(""); //$NON-NLS-1$
                    formatter.applyPattern(Messages.getString("JavaChecker.ExpectedJavaOnWindows")); //$NON-NLS-1$
                    output = formatter.format(messageArguments);
                    _msg.append(output).append('.'); //$NON-NLS-1$

                    isOK = false;
                    _code=ERR_WIN_VENDOR;
                } else if (!temurinMode.isEmpty() && !iVmVendor.equals(JVM_VENDOR_ORACLE)
                        && !iVmVendor.equals(JVM_VENDOR_ECLIPSEJ9)
                        && !iVmVendor.equals(JVM_VENDOR_TEMURIN)) {
                    // JRE vendor is not an Oracle Corporation or Eclipse J9 or Temurin
                    messageArguments = new Object[]{iVmVendor};
                    formatter = new MessageFormat(""); //$NON-NLS-1$
                    formatter.applyPattern(Messages.getString("JavaChecker.UnsupportedJavaVendor")); //$NON-NLS-1$
                    String output = formatter.format(messageArguments);
                    
                    _msg.append(output).append(". "); //$NON-NLS-1$

                    // The Temurin pattern takes the display version three times and then "17", so
                    // it has one argument more than the plain Windows pattern.
                    messageArguments = new Object[]{JAVA17_DISPLAY_VERSION, JAVA17_DISPLAY_VERSION, JAVA17_DISPLAY_VERSION, JRE17_VERSION};
                    formatter = new MessageFormat(""); //$NON-NLS-1$
                    formatter.applyPattern(Messages.getString("JavaChecker.ExpectedJavaOnWindowsTemurin")); //$NON-NLS-1$
                    output = formatter.format(messageArguments);
                    _msg.append(output).append('.'); //$NON-NLS-1$

                    isOK = false;
                    _code=ERR_WIN_VENDOR;
                } else if (iVersion.startsWith(JRE17_VERSION_PREFIX)) {
                    String upString = iVersion.substring(JRE17_VERSION_PREFIX.length());
                    if (upString.indexOf('.') > 0) {
                        upString = upString.substring(0, upString.indexOf('.'));
                    }
                    int upInt = -1;
                    try {
                        upInt = Integer.parseInt(upString);
                        // This keeps update 7 and later. "17.0.6" is rejected and "17.0.7" passes.
                        // The error code is set only on failure, and isOK stays true otherwise.
                        if (upInt < JRE17_UPDATE) {
                            isOK = false;
                            unsupportedJavaVersionOnWindows(iVersion);
                            _code=ERR_WIN_VERSION;
                        }
                    } catch (NumberFormatException e) {
                        // no update number? For example 17.0.bad
                        unsupportedJavaVersionOnWindows(iVersion);
                        isOK = false;
                        _code=ERR_WIN_VERSION;
                    }
                } else {
                    // Java version is not a 17.0.x one
                    unsupportedJavaVersionOnWindows(iVersion);
                    isOK = false;
                    _code=ERR_WIN_VERSION;
                }
            } else if (iOS.equals("Linux")) { //$NON-NLS-1$
                // Linux has no Temurin option: only Oracle and Eclipse OpenJ9 pass, whatever
                // temurinMode says.
                if (!iVmVendor.equals(JVM_VENDOR_ORACLE) && !iVmVendor.equals(JVM_VENDOR_ECLIPSEJ9)) {
                    messageArguments = new Object[]{iVmVendor};
                    formatter = new MessageFormat(""); //$NON-NLS-1$
                    formatter.applyPattern(Messages.getString("JavaChecker.UnsupportedJavaVendor")); //$NON-NLS-1$
                    String output = formatter.format(messageArguments);
                    
                    _msg.append(output).append(". "); //$NON-NLS-1$

                    messageArguments = new Object[]{JAVA17_DISPLAY_VERSION, JAVA17_DISPLAY_VERSION, JRE17_VERSION};
                    formatter = new MessageFormat(""); //$NON-NLS-1$
                    formatter.applyPattern(Messages.getString("JavaChecker.ExpectedJavaOnLinux")); //$NON-NLS-1$
                    output = formatter.format(messageArguments);
                    _msg.append(output).append('.'); //$NON-NLS-1$
                    isOK = false;
                    _code=ERR_LINUX_VENDOR;
                } else if (iVersion.startsWith(JRE17_VERSION_PREFIX)) {
                    String upString = iVersion.substring(JRE17_VERSION_PREFIX.length());
                    if (upString.indexOf('.') > 0) {
                        upString = upString.substring(0, upString.indexOf('.'));
                    }
                    int upInt = -1;
                    try {
                        upInt = Integer.parseInt(upString);
                        if (upInt < JRE17_UPDATE) {
                            isOK = false;
                            unsupportedJavaVersionOnLinux(iVersion);
                            _code=ERR_LINUX_VERSION;
                        }
                    } catch (NumberFormatException e) {
                        // no update number? For example 17.0.bad
                        unsupportedJavaVersionOnLinux(iVersion);
                        isOK = false;
                        _code=ERR_LINUX_VERSION;
                    }
                } else {
                    // Java version is not a 17.0.x one
                    unsupportedJavaVersionOnLinux(iVersion);
                    isOK = false;
                    _code=ERR_LINUX_VERSION;
                }
                            
            }else if (iOS.equals("Mac OS X")) { //$NON-NLS-1$
                // On macOS any vendor and version is accepted, with no message and no error code.
                isOK = true;
            } else {
                messageArguments = new Object[]{iOS};
                formatter = new MessageFormat(""); //$NON-NLS-1$
                formatter.applyPattern(Messages.getString("JavaChecker.NotSupportedOS")); //$NON-NLS-1$
                String output = formatter.format(messageArguments);
                _msg.append(output).append('.'); //$NON-NLS-1$
                isOK = false;
                _code=ERR_OS;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return isOK;
    }
    
    // Constants: Java vendor names
    private static final String JVM_VENDOR_ORACLE = "Oracle Corporation";  //$NON-NLS-1$
    private static final String JVM_VENDOR_ECLIPSEJ9 = "Eclipse OpenJ9"; //$NON-NLS-1$
    private static final String JVM_VENDOR_TEMURIN = "Eclipse Adoptium"; //$NON-NLS-1$
    
    /**
     * This holds the failure code of the last check that set one. mainExecutor returns it as the
     * process exit code.
     */
    private static int _code = 0;

    private static final String JRE17_VERSION = "17"; //$NON-NLS-1$
    private static final String JRE17_VERSION_PREFIX = "17.0."; //$NON-NLS-1$
    /**
     * This is the minimum update of Java 17. JAVA17_DISPLAY_VERSION shows "17.0.7" to the user, so
     * both must change together.
     */
    private static int JRE17_UPDATE = 7;
   
    // CTG/DSY return codes for a required bit mode incompatible with the one of the JVM
    private static final int ERR_BITMODE32 = 17;
    private static final int ERR_BITMODE64 = 18;
    
    // OS not supported
    private static final int ERR_OS = 19;
    
    private static final String JAVA17_DISPLAY_VERSION = "17.0.7"; //$NON-NLS-1$
    // Java vendor not supported on Windows
    private static final int ERR_WIN_VENDOR = 20;
    // Java versions not supported on Windows
    private static final int ERR_WIN_VERSION = 21;
    // Java vendor not supported on Linux
    private static final int ERR_LINUX_VENDOR = 70;
    // Java versions not supported on Linux
    private static final int ERR_LINUX_VERSION = 71;
    
    private static final String BITMODE32 = "32"; //$NON-NLS-1$
    private static final String BITMODE64 = "64"; //$NON-NLS-1$
    
    /**
     * Appends the unsupported Java version message for a Linux OS.
     * @param iVersion the version of the running JVM
     */
    private static void unsupportedJavaVersionOnLinux(String iVersion) {
        // MessageFormat treats single quotes in the pattern as quoting, so a literal apostrophe in
        // the resource text must be doubled.
        MessageFormat formatter;
        Object [] messageArguments;
        messageArguments = new Object[]{iVersion};
        formatter = new MessageFormat(""); //$NON-NLS-1$
        formatter.applyPattern(Messages.getString("JavaChecker.UnsupportedJavaVersion")); //$NON-NLS-1$
        String output = formatter.format(messageArguments);
        _msg.append(output).append(". "); //$NON-NLS-1$

        messageArguments = new Object[]{JAVA17_DISPLAY_VERSION, JAVA17_DISPLAY_VERSION, JRE17_VERSION};
        formatter = new MessageFormat(""); //$NON-NLS-1$
        formatter.applyPattern(Messages.getString("JavaChecker.ExpectedJavaOnLinux")); //$NON-NLS-1$
        output = formatter.format(messageArguments);
        _msg.append(output).append('.'); //$NON-NLS-1$
    }
    
    // Appends the unsupported Java version message for a Windows OS
    private static void unsupportedJavaVersionOnWindows(String iVersion) {
        MessageFormat formatter;
        Object [] messageArguments;
        messageArguments = new Object[]{iVersion};
        formatter = new MessageFormat(""); //$NON-NLS-1$
        formatter.applyPattern(Messages.getString("JavaChecker.UnsupportedJavaVersion")); //$NON-NLS-1$
        String output = formatter.format(messageArguments);
        _msg.append(output).append(". "); //$NON-NLS-1$

        messageArguments = new Object[]{JAVA17_DISPLAY_VERSION, JAVA17_DISPLAY_VERSION, JRE17_VERSION};
        formatter = new MessageFormat(""); //$NON-NLS-1$
        formatter.applyPattern(Messages.getString("JavaChecker.ExpectedJavaOnWindows")); //$NON-NLS-1$
        output = formatter.format(messageArguments);
        _msg.append(output).append('.'); //$NON-NLS-1$
    }
    
    /**
     * 
     * @return the message about the problem to display to the user
     */
    public static String getMessage() {
        return _msg.toString();
    }
    
    /**
     * Arguments are matched exactly, and unknown ones are ignored. The bit mode defaults to "32",
     * and "64" switches it. "temurin" also accepts Eclipse Adoptium on Windows. "-require bitmode"
     * restricts the run to the bit-mode check, and "-console" prints diagnostics. The order of
     * arguments does not matter.
     */
    public static int mainExecutor(String[] args) {
        int rc=0;
        boolean isConsole=false;
        try{
            
            // take care of the arguments
            String bitMode=BITMODE32;
            boolean onlyCheckBitMode=false;
            String temurinMode="";
            for(int i=0;i<args.length;i++) {
                if(args[i].equals(BITMODE64))
                    bitMode = BITMODE64;
                else if(args[i].equals("temurin")) { //$NON-NLS-1$
                    temurinMode = args[i];
                }
                else if(args[i].equals("-require")) { //$NON-NLS-1$
                    // "-require" consumes the next argument even when it is not "bitmode", so that
                    // value is never read as an option. A trailing "-require" is ignored.
                    if(i+1<args.length) {
                        i++;
                        String required=args[i];
                        if(required.equals("bitmode")) //$NON-NLS-1$
                            onlyCheckBitMode=true;                                      
                    }
                } else if (args[i].equals("-console"))
                    isConsole=true;

            }
            
            
            if(onlyCheckBitMode) {
                if (!isCompatibleBitMode(bitMode, isConsole)) {
                    // A failure that recorded no code, such as a null argument or an invalid
                    // expected bit mode, returns 10.
                    rc=_code;
                    if (rc==0) rc = 10;
                    String msg = JavaChecker.getMessage();
                    if (msg != null) {
                        System.out.println("Error: " + msg);
                    } else { 
                        System.out.println("The given JRE has an incompatible bit mode with regard to the wanted one");
                    }
                }
            } else if(!isSupported(bitMode, temurinMode, isConsole)) {
                rc=_code;
                // A failure without a recorded code returns 11, to tell it apart from the
                // bit-mode-only path.
                if(rc==0) rc = 11;  
                String msg = getMessage();
                if(msg!=null)
                    System.out.println("Error: " + msg);
                else {
                    System.out.println("The given JRE has an incompatible bit mode with regard to the wanted one");
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // The code 111 marks an unexpected exception, as distinct from a failed check.
            rc=111;
        }
        if(isConsole) {
            System.err.println("Java checker's return code: "+rc);
        }

        return rc;
    }

    /**
     * In case of failure, the check error message is put to stdout.
     * The return code depends on the failure reason.
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        int rc=mainExecutor(args);
        // System.exit is called only on failure. The possible codes are 10, 11, 17, 18, 19, 20,
        // 21, 70, 71 or 111, and a successful run simply returns.
        if(rc !=0)
            System.exit(rc);
     }

}
