package com.lanvebex.enosysteminfra.enosysjarstarter;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;

/**
 * Results live in static state shared by all calls. _msg holds the text of the last check, and
 * _code holds the code of the last failure, which no check clears. Read them right after the call
 * they belong to.
 */
public class JavaChecker {
	
	/**
	 * Check Java version for 32 or 64 mode
	 * 
	 * @param iBitMode
	 *            the expected bit mode ("32" or "64")
	 * @param iIsConsole
	 *            passed on to the detailed check, which does not use it
	 * @return true if checking the given bit mode of Java version
	 */
	public static boolean isCompatibleBitMode(String iBitMode, boolean iIsConsole) {
		return JavaChecker.isCompatibleBitMode(System.getProperty("os.name"),
	                                                   System.getProperty("java.vm.vendor"),
		                                               System.getProperty("java.version"),
	                                                   System.getProperty("java.runtime.version"),
		                                               System.getProperty("sun.arch.data.model"),
		                                               iBitMode,
		                                               iIsConsole);
	}
	
	/**
	 * Check Java version for 32 or 64 mode
	 * 
	 * @param iBitMode
	 *            the expected bit mode ("32" or "64")
	 * @return true if checking the given bit mode of Java version
	 */
	public static boolean isCompatibleBitMode (String iBitMode) {
		return JavaChecker.isCompatibleBitMode(iBitMode, false);
	}

	/**
	 * Check Java version and vendor for the current OS
	 * 
	 * @param iBitMode
	 *            the expected bit mode ("32" or "64")
	 * @param iIsConsole
	 *            a flag set to true allows the display of the properties used for
	 *            the evaluation
	 * @return true if it supports the Java version
	 */
	public static boolean isSupported(String iBitMode, boolean iIsConsole) {
		return JavaChecker.isSupported(System.getProperty("os.name"),
	                                           System.getProperty("java.vm.vendor"),
		                                       System.getProperty("java.version"),
	                                           System.getProperty("java.runtime.version"),
		                                       System.getProperty("sun.arch.data.model"),
		                                       iBitMode,
		                                       iIsConsole);
	}
	
	/**
	 * Check Java version and vendor for the current OS
	 * 
	 * @param iBitMode
	 *            the expected bit mode ("32" or "64")
	 * @return true if it supports the Java version
	 */
	public static boolean isSupported (String iBitMode) {
		return JavaChecker.isSupported(iBitMode, false);
	}
	
	/**
	 * Either environment variable, with any value, turns checking off. So does the presence of the
	 * marker file. Both checks then return true without touching _msg.
	 */
	public static boolean isChecking () {
		// return true when checking is required
		boolean isChecking = true;
	    
		// Disabled checking case
		if (System.getenv ("DSY_NOJAVACKER")!=null ||
		    System.getenv ("DSY_NOJAVACHECKER")!=null) {
			isChecking = false;
		}
	    
		// No checking when /etc/aboutpod.txt is present
		if (Files.exists (Paths.get("/etc/aboutpod.txt"))) {
			isChecking = false;
		}
		
		return isChecking;
	}


	/**
	 * @param iOS
	 *            the OS mentioned with the "os.name" property
	 * @param iVendor
	 *            the "java.vm.vendor" property value
	 * @param iVersion
	 *            the "java.version" property value
	 * @param iRuntimeVersion
	 *            the "java.runtime.version" property value
	 * @param iArchHint
	 *            the Architecture mentioned with "sun.arch.data.model" property
	 * @param iBitMode
	 *            the expected value ("32" or "64")
	 * @param iIsConsole
	 *            not used by this check
	 * @return true if checking the given bit mode of Java version
	 */
	public static boolean isCompatibleBitMode(String iOS, String iVendor, String iVersion, String iRuntimeVersion,
	                                          String iArchHint, String iBitMode, boolean iIsConsole) {
		boolean isOK = false;
		
		// Returns before _msg is cleared, so getMessage may still show the text of an earlier
		// call.
		if (!isChecking())
			return true;

		// Only the message is reset here; _code keeps any earlier failure code.
		_msg.setLength(0);
		if (iOS != null && iVendor != null && iVersion != null && iRuntimeVersion != null &&
		    iArchHint != null && iBitMode != null) {
			// Exact, case-sensitive match: only "32" or "64" are accepted, and the JVM data model
			// must equal the expected one.
			if (iBitMode.equals(BITMODE32)) {
				if (iArchHint.equals(BITMODE32)) {
					isOK = true;
				} else {
					_msg.append(Messages.getString("JavaChecker.Java64InsteadOf32Bits"));
					isOK = false;
					_code = ERR_BITMODE32;
				}
			}
			else if (iBitMode.equals(BITMODE64)) {
				if (iArchHint.equals(BITMODE64)) {
					isOK = true;
				} else {
					_msg.append(Messages.getString("JavaChecker.Java32InsteadOf64Bits"));
					_code = ERR_BITMODE64;
				}
			} else {
				// No error code is set here, so mainExecutor falls back to its generic code.
				_msg.append("Invalid value of the expected bit mode argument: " + iBitMode);
			}
		} else {
			_msg.append("Failure: isCompatibleBitMode() called with some null argument.");
		}
		return isOK;
	}
	
	
	/**
	 * @param iOS
	 *            the OS mentioned with the "os.name" property
	 * @param iVmVendor
	 *            the "java.vm.vendor" property value
	 * @param iVersion
	 *            the "java.version" property value
	 * @param iRuntimeVersion
	 *            the "java.runtime.version" property value
	 * @param iArchHint
	 *            the Architecture mentioned with "sun.arch.data.model" property
	 * @param iBitMode
	 *            the expected value ("32" or "64")
	 * @param iIsConsole
	 *            a flag set to true allows the display of the properties used for
	 *            the evaluation
	 * @return true if the OS, Java vendor and Java version are supported
	 */
	public static boolean isSupported(String iOS,
	                                   String iVmVendor,
	                                   String iVersion,
	                                   String iRuntimeVersion,
	                                   String iArchHint,
	                                   String iBitMode,
	                                   boolean iIsConsole) {
		boolean isOK = true;
		
		if (!isChecking())
			return true;

		try {
			_msg.setLength(0);

			if(iIsConsole) {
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
				System.err.print('\n');
			}
			
			// Windows OS
			// ---------
			if (iOS.startsWith("Windows")) {
					if (!iVmVendor.equals(JVM_VENDOR_ORACLE) && !iVmVendor.equals(JVM_VENDOR_ECLIPSEJ9)) {
					Object[] messageArguments1 = {iVmVendor};
					// Single quotes in the localized pattern act as escapes in MessageFormat.
					MessageFormat formatter = new MessageFormat("");
					formatter.applyPattern(Messages.getString("JavaChecker.UnsupportedJavaVendor"));
					String output = formatter.format(messageArguments1);
					_msg.append(output).append(". ");
					// The expected-version pattern takes three arguments: the display version
					// twice, then the major version.
					Object[] messageArguments2 = {JAVA17_DISPLAY_VERSION, JAVA17_DISPLAY_VERSION, JRE17_VERSION};
					formatter = new MessageFormat("");
					formatter.applyPattern(Messages.getString("JavaChecker.ExpectedJavaOnWindows"));
					output = formatter.format(messageArguments2);
					_msg.append(output).append('.');
					isOK = false;
					_code = ERR_WIN_VENDOR;
				} else {
					// Prefix test on the major version: "17.0.3" passes, while "11.0.2" and
					// "1.8.0_202" fail.
					if (iVersion.startsWith (JRE17_VERSION)) {
						isOK = true;
					} else {
						Object[] messageArguments1 = {iVersion};
						MessageFormat formatter = new MessageFormat("");
						formatter.applyPattern(Messages.getString("JavaChecker.UnsupportedJavaVersion"));
						String output = formatter.format(messageArguments1);
						_msg.append(output).append(". ");
						Object[] messageArguments2 = {JAVA17_DISPLAY_VERSION, JAVA17_DISPLAY_VERSION, JRE17_VERSION};
						formatter = new MessageFormat("");
						formatter.applyPattern(Messages.getString("JavaChecker.ExpectedJavaOnWindows"));
						output = formatter.format(messageArguments2);
						_msg.append(output).append('.');
						isOK = false;
						_code = ERR_WIN_VERSION;
					}
				}
			}
			
			// Linux OS
			// --------
			else if (iOS.equals("Linux")) {
					if (!iVmVendor.equals(JVM_VENDOR_ORACLE) && !iVmVendor.equals(JVM_VENDOR_ECLIPSEJ9)) {
						Object[] messageArguments1 = {iVmVendor};
						MessageFormat formatter = new MessageFormat("");
						formatter.applyPattern(Messages.getString("JavaChecker.UnsupportedJavaVendor"));
						String output = formatter.format(messageArguments1);
						_msg.append(output).append(". ");
						Object[] messageArguments2 = {JAVA17_DISPLAY_VERSION, JAVA17_DISPLAY_VERSION, JRE17_VERSION};
						formatter = new MessageFormat("");
						formatter.applyPattern(Messages.getString("JavaChecker.ExpectedJavaOnLinux"));
						output = formatter.format(messageArguments2);
						_msg.append(output).append('.');
						isOK = false;
						_code = ERR_LINUX_VENDOR;
				    }
				    else {
				    	if (iVersion.startsWith (JRE17_VERSION)) {
							isOK = true;
					    } else {
							Object[] messageArguments1 = {iVersion};
							MessageFormat formatter = new MessageFormat("");
							formatter.applyPattern(Messages.getString("JavaChecker.UnsupportedJavaVersion"));
							String output = formatter.format(messageArguments1);
							_msg.append(output).append(". ");
							Object[] messageArguments2 = {JAVA17_DISPLAY_VERSION, JAVA17_DISPLAY_VERSION, JRE17_VERSION};
							formatter = new MessageFormat("");
							formatter.applyPattern(Messages.getString("JavaChecker.ExpectedJavaOnLinux"));
							output = formatter.format(messageArguments2);
							_msg.append(output).append('.');
							isOK = false;
							_code = ERR_LINUX_VERSION;
					    }
				    }
				}
				
			// Mac OS X
			// --------
			else if (iOS.equals("Mac OS X")) {
				// Mac OS X is accepted with no vendor or version check.
				isOK = true;
			}
			
			// Unsupported OS
			// --------------
			else {
				Object[] messageArguments1 = {iOS};
				MessageFormat formatter = new MessageFormat("");
				formatter.applyPattern(Messages.getString("JavaChecker.NotSupportedOS"));
				String output = formatter.format(messageArguments1);
				_msg.append(output).append('.');
				isOK = false;
				_code = ERR_OS;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return isOK;
	}
	
	public static String getMessage() {
		return _msg.toString();
	}
	
	/**
	 * Command-line driver returning a process status. It returns 0 when supported and the
	 * checker's own code on a known failure. It returns 10 or 11 when no code was set, and 111 on
	 * an unexpected throwable.
	 */
	public static int mainExecutor (String[] args)
	{
		int rc = 0;
		boolean isConsole = false;
		
		try {
			
			// Default bit mode
			// ----------------
			String bitMode = BITMODE32;
			boolean onlyCheckBitMode = false;
			
			// Options parsing
			// ---------------
            for (int i=0; i < args.length ; i++)
			{
				// Only "64" is recognized, so any other word, "32" included, leaves the 32-bit
				// default. Unknown options are ignored, and "-require" as the last argument is
				// dropped.
				if ( args[i].equals(BITMODE64) )
					bitMode = BITMODE64;
				else
				if ( args[i].equals("-require") )
				{
                    if (i+1 < args.length) {
                    	i++;
                        String required = args[i];
                        if (required.equals("bitmode")) {
                        	// Any value other than "bitmode" after -require leaves the full check
                        	// in place.
                        	onlyCheckBitMode = true;
                        }
                    }
				}
				else
				if ( args[i].equals("-console")) {
					isConsole = true;
				}
			}
            
			// Only check bit mode?
			// --------------------
			if (onlyCheckBitMode) {
				if (JavaChecker.isCompatibleBitMode(bitMode, isConsole)==false) {
					rc = JavaChecker._code;
					// 10 covers failures that set no code, such as an invalid bit mode or a
					// missing property.
					if (rc==0) {
						rc = 10;
					}
					String msg = JavaChecker.getMessage();
					
					if (msg != null) { 
						System.out.println("Error: " + msg);
					} else { 
						System.out.println("The given JRE has an incompatible bit mode with regard to the wanted one");
					}
				}
			}
			
			// Full checking
			// ---------------
			else {
				if (JavaChecker.isSupported(bitMode, isConsole)==false) {
					rc = JavaChecker._code;
					if (rc==0) {
						// 11 is the fallback for a failed full check that set no code.
						rc = 11;
					}
					String msg = JavaChecker.getMessage();
					
					if (msg != null) { 
						System.out.println("Error: " + msg);
					} else { 
						System.out.println("The given JRE has an incompatible bit mode with regard to the wanted one");
					}
				}
			}
		}
		catch(Throwable e) {
			e.printStackTrace();
			rc = 111;
		}
		
		// Debug message
		// -------------
		if (isConsole) {
			// Printed to standard error so that standard output holds only the error line.
			System.err.println("Java checker's return code: " + rc);
		}
		
		return rc;
	}

	/**
	 * Main method that provides simple error codes.
	 * @param args The command-line arguments.
	 * 
	 */
	public static void main(String[] args) {
		
		int rc = JavaChecker.mainExecutor(args);
        
		if (rc != 0) {
			// Exit only on a non-zero code; otherwise main returns and the JVM ends normally.
			System.exit (rc);
		}
	}	
	
	
	// Message buffer
	// --------------
	private final static StringBuilder _msg = new StringBuilder();

	// Constants
	// ---------	
	private static final String JVM_VENDOR_ORACLE = "Oracle Corporation";
	private static final String JVM_VENDOR_ECLIPSEJ9 = "Eclipse OpenJ9";
	
	private static int _code = 0;
	
	/**
	 * Compared as a prefix of java.version; JAVA17_DISPLAY_VERSION only appears in messages.
	 */
	private static final String JRE17_VERSION = "17";
	
	private static final int ERR_BITMODE32 = 17;
	private static final int ERR_BITMODE64 = 18;
	private static final int ERR_OS = 19;
	private static final String JAVA17_DISPLAY_VERSION = "17.0.3";
	private static final int ERR_WIN_VENDOR = 20;
	private static final int ERR_WIN_VERSION = 21;
	private static final int ERR_LINUX_VENDOR = 70;
	private static final int ERR_LINUX_VERSION = 71;
	private static final String BITMODE32 = "32";
	private static final String BITMODE64 = "64";

}
