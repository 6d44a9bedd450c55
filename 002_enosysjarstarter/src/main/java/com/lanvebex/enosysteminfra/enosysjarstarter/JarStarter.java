/*
 * Starts another program's entry point through a custom class loader, with the target and its
 * setup read from system properties and environment variables. The constructor runs in order: it
 * sets the verbose flag, optionally checks the Java version through JavaChecker, resolves the main
 * class name and OS mode, builds an EM1 or MKMK loader, and then finds and invokes a public static
 * main(String[]) reflectively. Prerequisite failures exit with 112, and configuration or lookup
 * errors exit with 111.
 */
package com.lanvebex.enosysteminfra.enosysjarstarter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class JarStarter
{

	/**
	 * This name is looked up first as a system property and then as an environment variable, and
	 * only a case-insensitive "true" turns verbose output on.
	 */
	private static final String VERBOSE_OPT = "ENOLoaderVerbose";
	
	public static void main(String[] args) {
		
		new JarStarter(args);
	}
	
	public JarStarter(String[] args) {
		
		String debugString = System.getProperty(VERBOSE_OPT);
		if (debugString == null) {
			debugString = System.getenv(VERBOSE_OPT);
		}
		// The static flag is set here, before either loader is created below.
		ENOSysClassLoader.debug = (debugString != null) && (debugString.equalsIgnoreCase("true"));
		
		if (ENOSysClassLoader.debug) {
			System.out.println("INFO: DS class loader verbose mode is set");
		}

		// The check runs whenever the property is present, whatever its value, and the expected
		// bit mode defaults to "32".
		if (System.getProperty ("ENOLoaderCheckPreq") == null) {
			if (ENOSysClassLoader.debug) {
				System.out.println("INFO: DS class loader prerequisite checking is NOT active");
			}
		} else {
			if (ENOSysClassLoader.debug) {
				System.out.println("INFO: DS class loader prerequisite checking is active");
			}
			
			// Check the expected bit mode
			// ---------------------------
			String bitMode = "32";
			String tmpBit = System.getProperty ("ENOLoaderBitMode");
			if (tmpBit != null)
				bitMode = tmpBit;
			
			// On failure, startup continues only if the ENOLoaderNoExitOnPreqError environment
			// variable is set.
			if (!JavaChecker.isSupported(bitMode)) {
				System.out.println("ERROR: unsupported Java version.");
				System.out.println(JavaChecker.getMessage());
				
				// Custom option to avoid the default behavior
				// -------------------------------------------
				if (System.getenv ("ENOLoaderNoExitOnPreqError")==null) {
					System.exit(112);
				}				
			}
		}
		
		String mainClassName = System.getProperty("ENOLoaderMainClass");
		
		if (mainClassName == null) {
			mainClassName = System.getProperty("VPLMLoaderMainClass");
			if (mainClassName == null) {
				System.out.println("ERROR: missing -DENOLoaderMainClass argument. Exiting with code 111.");
				System.exit(111);
			}
		}
		
		if (mainClassName.equals("com.lanvebex.supervision.parser.MonitoringDefValidator")) {
			System.setProperty("x3dUseJavaSEJAXP", "true");
		}
		
		String osModeStr = System.getProperty("ENOLoaderOSMode");
		if (osModeStr == null) {
			osModeStr = System.getProperty("VPLMLoaderOSMode");
		}
		// The OS mode defaults to SERVER. Matching is case-sensitive, so "client" exits with 111.
		OSModeEnum osMode = OSModeEnum.SERVER;		
		if (osModeStr != null) {
			if (osModeStr.equals("SERVER")) {
				osMode = OSModeEnum.SERVER;
			} else if (osModeStr.equals("CLIENT")) {
				osMode = OSModeEnum.CLIENT;
			} else if (osModeStr.equals("COMMON")) {
				osMode = OSModeEnum.COMMON;
			} else {
				System.out.println("ERROR: wrong ENOLoaderOSMode value. Exiting with code 111.");
				System.exit(111);
			}
		}
	
		int return_code = 0;
		try {
			
			ClassLoader classLoader = null;
			String filetreeStr = System.getProperty("ENOrtvType");
			if (filetreeStr == null) {
				filetreeStr = System.getProperty("VPLMrtvType");
			}

			// When no file tree property is set, the EM1 loader is used. Only the MKMK branch uses
			// osMode and installs the loader as the thread context class loader.
			if (filetreeStr == null || filetreeStr.equals("EM1")) {
				if (ENOSysClassLoader.debug) {
					System.out.println("INFO: DS class loader will assume EM1 file tree");
				}
				classLoader = new ENOSysClassLoader().createEM1ClassLoader();
			}
			else if (filetreeStr.equals("MKMK")) {
				if (ENOSysClassLoader.debug) {
					System.out.println("INFO: DS class loader will assume MKMK file tree");
				}
				classLoader = new ENOSysClassLoader().createMKMKClassLoader(osMode);
				Thread.currentThread().setContextClassLoader(classLoader);
			} else {
				System.out.println("ERROR: wrong ENOrtvType value. Exiting with code 111.");
				System.exit(111);
			}
			
			Class<?> mainClass = classLoader.loadClass(mainClassName);

			// getMethods returns only public methods, inherited ones included, so a non-public
			// main counts as missing. The flags record how far the closest candidate got, so the
			// error printed names the most specific mismatch.
			Method[] methods = mainClass.getMethods();
			boolean hasMain = false;
			boolean hasStaticMain = false;
			boolean hasGoodMain = false;

			for (int i = 0; i < methods.length; i++)
			{

				if ("main".equals(methods[i].getName()))
				{
					hasMain = true;

					if (!Modifier.isStatic(methods[i].getModifiers()))
						continue;
					hasStaticMain = true;

					Class<?>[] params = methods[i].getParameterTypes();
					if (params.length != 1)
						continue;
					Class<?> param = params[0];
					if (!param.isArray())
						continue;

					Class<?> paramClass = param.getComponentType();

					if (!"java.lang.String".equals(paramClass.getName()))
						continue;
					hasGoodMain = true;
					// Wrapping args in an Object array passes the whole String array as the single
					// parameter instead of spreading its elements.
					methods[i].invoke(null, new Object[]
					{ args });
					break;
				}

			}

			if (!hasMain)
			{
				System.out.println("ERROR: missing \"main\" method with public visibility in class: " + mainClassName);
				System.exit(111);
			}

			if (!hasStaticMain)
			{
				System.out.println("ERROR: missing 'static' modifier on the main() method in class: " + mainClassName);
				System.exit(111);
			}

			if (!hasGoodMain)
			{
				System.out.println("ERROR: no main() method taking exactly one argument of type java.lang.String[] in class: " + mainClassName);
				System.exit(111);
			}
		} catch (ClassNotFoundException e) {
			System.out.println("ERROR: class not found: " + mainClassName);
			return_code = 111;
		} catch (InvocationTargetException e) {
			// An exception thrown by the target's main is unwrapped here so that its own stack
			// trace is printed.
			e.getTargetException().printStackTrace();
			return_code = 111;
		} catch (Throwable throwable) {
			throwable.printStackTrace();
			return_code = -1;
		} finally {
			if (return_code != 0) {
				// Only nonzero codes exit, so when the target main returns normally, the JVM keeps
				// running on whatever threads it started.
				System.exit(return_code);
			}
		}
	}

}
