package com.lanvebex.enosysteminfra.enosysjarstarter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * A Java program to run the main() method of a Java class passed through a
 * system property, just like the java command would do. This application
 * however configures the Java class loader usage according to user-passed
 * properties.
 */
public final class JarStarter {

	// ----------------------------------------------------------------------------------------
	// Main

	/**
	 * Main() method. Simply creates a JarStarter object
	 * 
	 * @param inArgs Command-line arguments
	 */
	public static void main(String inArgs[]) {
		new JarStarter(inArgs);
	}

	// ----------------------------------------------------------------------------------------
	// Constants

	/** Name of "verbose" option name */
	private static final String VERBOSE_OPT = "ENOLoaderVerbose";

	// ----------------------------------------------------------------------------------------
	// Business methods

	/**
	 * Constructor. Contains everyhing to run a Java main() method (with more
	 * filters and controls than just 'java')
	 * 
	 * @param inArgs Command-line arguments
	 */
	public JarStarter(String inArgs[]) {
		int theReturnCode = 0;

		// Get verbose mode
		String theOptString = System.getProperty(VERBOSE_OPT);
		if (theOptString == null) {
			theOptString = System.getenv(VERBOSE_OPT);
		}
		// The system property wins over the environment variable. Only "true", in any case, turns
		// verbose mode on.
		ENOSysClassLoader.debug = ((theOptString != null) && theOptString.equalsIgnoreCase("true"));
		if (ENOSysClassLoader.debug) {
			System.out.println("INFO: DS class loader verbose mode is set");
		}

		// Prerequisite checking
		if (System.getProperty("ENOLoaderCheckPreq") == null) {
			if (ENOSysClassLoader.debug) {
				System.out.println("INFO: DS class loader prerequisite checking is NOT active");
			}
		} else {
			if (ENOSysClassLoader.debug) {
				System.out.println("INFO: DS class loader prerequisite checking is active");
			}
			// The bit mode is "32" unless ENOLoaderBitMode overrides it.
			String theBitMode = "32";
			String theBitModeOpt = System.getProperty("ENOLoaderBitMode");
			if (theBitModeOpt != null) {
				theBitMode = theBitModeOpt;
			}
			if (!JavaChecker.isSupported(theBitMode)) {
				System.out.println("ERROR: unsupported Java version.");
				System.out.println(JavaChecker.getMessage());
				// If this variable is present, whatever its value, the run goes on despite the
				// failed check.
				if (System.getenv("ENOLoaderNoExitOnPreqError") == null) {
					System.exit(112);
				}
			}
		}

		// Get class to run
		String theClassName = System.getProperty("ENOLoaderMainClass");
		// The ENO property takes precedence over the VPLM one.
		if (theClassName == null) {
			theClassName = System.getProperty("VPLMLoaderMainClass");
			if (theClassName == null) {
				System.out.println("ERROR: missing -DENOLoaderMainClass argument. Exiting with code 111.");
				System.exit(111);
			}
		}

		// Set the x3dUseJavaSEJAXP property when running the monitoring definition
		// validator
		if (theClassName.equals("com.lanvebex.supervision.parser.MonitoringDefValidator")) {
			// The property is set before the target class is loaded so that its main() sees it.
			System.setProperty("x3dUseJavaSEJAXP", "true");
		}

		// Get run OS mode (SERVER/CLIENT/COMMON), used by the MKMK class loader
        String osModeValue = System.getProperty("ENOLoaderOSMode");
        if ( osModeValue == null ) {
            osModeValue = System.getProperty("VPLMLoaderOSMode");
        }
		// If no mode is given, SERVER is used. Given values must match exactly, case included.
		OSModeEnum theOsMode = OSModeEnum.SERVER; // Default
		if (osModeValue != null) {
			if (osModeValue.equals("SERVER")) {
				theOsMode = OSModeEnum.SERVER;
			} else if (osModeValue.equals("CLIENT")) {
				theOsMode = OSModeEnum.CLIENT;
			} else if (osModeValue.equals("COMMON")) {
				theOsMode = OSModeEnum.COMMON;
			} else {
				System.out.println("ERROR: wrong ENOLoaderOSMode value. Exiting with code 111.");
				System.exit(111);
			}
		}

		// Class loading and executing
		try {
			// Get class loader
			ClassLoader theClassLoader = null;

			// Check the file tree type
            String theRtvType = System.getProperty("ENOrtvType");
            if (theRtvType == null) {
            	theRtvType = System.getProperty("VPLMrtvType");
            }
			// An unset tree type falls back to EM1.
			if ((theRtvType == null) || theRtvType.equals("EM1")) {
				// This is EM1 mode
				if (ENOSysClassLoader.debug) {
					System.out.println("INFO: DS class loader will assume EM1 file tree");
				}
				theClassLoader = new ENOSysClassLoader().createEM1ClassLoader();
			} else if (theRtvType.equals("MKMK")) {
				if (ENOSysClassLoader.debug) {
					System.out.println("INFO: DS class loader will assume MKMK file tree");
				}
				theClassLoader = new ENOSysClassLoader().createMKMKClassLoader(theOsMode);
				// The context class loader is set only for MKMK trees, not for EM1.
				Thread.currentThread().setContextClassLoader(theClassLoader);
			} else {
				System.out.println("ERROR: wrong ENOrtvType value. Exiting with code 111.");
				System.exit(111);
			}

			// Load class
			Class<?> theClassToLoad = theClassLoader.loadClass(theClassName);
			Method[] theMethods = theClassToLoad.getMethods();
			int mainFound = 0, staticMainFound = 0, mainSignatureFound = 0;
			int iN = theMethods.length;
			for (int i = 0; i < iN; ++i) {

				if ("main".equals(theMethods[i].getName())) {
					mainFound = 1;
					if (Modifier.isStatic(theMethods[i].getModifiers())) {
						staticMainFound = 1;
						Class<?>[] params = theMethods[i].getParameterTypes();
						if (params.length == 1) {
							Class<?> p = params[0];
							if (p.isArray() && "java.lang.String".equals(p.getComponentType().getName())) {
								mainSignatureFound = 1;
								// The argument array is wrapped in an Object[] so that reflection
								// passes it as the single String[] parameter rather than spreading
								// its elements as separate arguments. Only the first matching
								// method is run.
								theMethods[i].invoke(null, new Object[] { inArgs });
								break;
							}
						}
					}
				}
			}
			// The checks run in this order so the message names the first rule broken.
			// getMethods() returns only public methods, so a non-public main() counts as missing.
			if (mainFound == 0) {
				System.out
						.println("ERROR: missing \"main\" method with public visibility in class: " + theClassName);
				System.exit(111);
			}
			if (staticMainFound == 0) {
				System.out.println("ERROR: missing 'static' modifier on the main() method in class: " + theClassName);
				System.exit(111);
			}
			if (mainSignatureFound == 0) {
				System.out.println("ERROR: no main() method taking exactly one argument of type java.lang.String[]"
						+ " in class: " + theClassName);
				System.exit(111);
			}
		} catch (ClassNotFoundException theExc) {
			System.out.println("ERROR: class not found: " + theClassName);
			theReturnCode = 111;
		} catch (InvocationTargetException theExc) {
			// The exception thrown by the target main() is unwrapped so its own stack trace is
			// printed.
			theExc.getTargetException().printStackTrace();
			theReturnCode = 111;
		} catch (Throwable theExc) {
			theExc.printStackTrace();
			theReturnCode = -1;
		} finally {
			// A normal return does not exit here, so the JVM stays alive while threads started by
			// the target main() are still running.
			if (theReturnCode != 0) {
				System.exit(theReturnCode);
			}
		}
	}

}
