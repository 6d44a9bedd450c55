package com.lanvebex.enosysteminfra.enosysjarstarter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class builds the ClassLoader used by ENOSys EM1 and MKMK runtimes.
 */
public final class ENOSysClassLoader {

	/**
	 * The name of a system property holding a path-separated preload list.
	 */
	private static final String	PRELOAD_JARS		= "ENOJsyLoaderPreload";
	/**
	 * The name of an environment variable holding a path-separated preload list.
	 */
	private static final String	PREPRELOAD_JARS		= "DsyJsyLoaderPreload";
	/**
	 * The name of a system property giving a file with one preload entry per line.
	 */
	private static final String	PRELOAD_FILE		= "DSYLoaderPreloadFile";

	/**
	 * debug : A boolean to enable debug mode
	 */
	static boolean				debug;

	/**
	 * createMKMKClassLoader : Creates a urlclassloader, using stuff from the MKMK runtime layout.
	 * 
	 * @param mode the OS mode deciding which jar folders are scanned
	 * @return the classloader
	 * @throws Exception if things go wrong
	 */
	ClassLoader createMKMKClassLoader(final OSModeEnum mode) throws Exception {

		// Lookup order is the CATInstallPath property, then the ENOVIA_INSTALL property, then the
		// CATInstallPath environment variable. The value may list several nodes.
		String catInstallPath = System.getProperty("CATInstallPath");
		if (catInstallPath == null) {
			catInstallPath = System.getProperty("ENOVIA_INSTALL");
		}

		if (catInstallPath == null) {
			catInstallPath = System.getenv("CATInstallPath");
		}

		if (catInstallPath == null) {
			System.out.println(
					"ERROR: CATInstallPath and ENOVIA_INSTALL are null. Cannot scan jars from MKMK runtime view");
			// Exits the JVM with code 111 and does not throw.
			System.exit(111);
		}

		Vector<URL> urlClassPath = new Vector<URL>();

		List<URL> prePreloadJars = new ArrayList<URL>();
		Set<String> dsyPreloadNames = new HashSet<String>();
		
		/*
		 * DSYLoaderPreloadFile : path to file denoting jars that must be preloaded. Absolute entries are
		 * prepended directly, relative entries are matched by file name.
		 */
		List<String> lines = null;
		final String preloadFilePath = System.getProperty(PRELOAD_FILE);
		if (preloadFilePath != null) {
			final Path preloadFile = Paths.get(preloadFilePath);
			if (debug) {
				System.out.println("INFO: list of JARs to pre-load given by file " + preloadFile.toString());
			}
			// A missing preload file is ignored. An unreadable one throws and aborts loader
			// creation.
			if (Files.exists(preloadFile)) {
				lines = Files.readAllLines(preloadFile);
			}
		}
		if (lines == null) {
			lines = new ArrayList<String>();
		}

		/*
		 * DsyJsyLoaderPreload : a list of library to pre-load (environment variable)
		 */
		final String dsyPreloadList = System.getenv(PREPRELOAD_JARS);
		if (dsyPreloadList != null) {
			// Split on File.pathSeparator, ';' on Windows and ':' elsewhere. Entries add to the
			// file entries, in the same order.
			lines.addAll(Arrays.asList(dsyPreloadList.split(File.pathSeparator)));
		}

		/*
		 * ENOJsyLoaderPreload : the list of jars that must be preloaded into memory (system property)
		 */
		final String preloadList = System.getProperty(PRELOAD_JARS);
		if (preloadList != null) {
			lines.addAll(Arrays.asList(preloadList.split(File.pathSeparator)));
		}

		// Absolute entries are turned into URLs at once, even if the file is missing. Relative
		// entries are only names matched later against scanned files, so a name that is never
		// found is ignored.
		for (final String line : lines) {
			final File preLoadLib = new File(line);
			if (preLoadLib.isAbsolute()) {
				if (debug) {
					System.out.println("INFO: prepending ENOJsyLoaderPreload-defined " + preLoadLib
							+ " to URLs");
				}
				prePreloadJars.add(preLoadLib.toURI().toURL());
			} else {
				dsyPreloadNames.add(line);
			}
		}

		/*
		 * ENOJsyLoaderPreJars : jars to put toward the begining of classpath
		 */
		Set<String> preJars = null;
		String preJarsStr = System.getProperty("ENOJsyLoaderPreJars");
		if (preJarsStr != null) {
			preJars = new HashSet<String>(Arrays.asList(preJarsStr.split(File.pathSeparator)));
		}

		/*
		 * ENOJsyLoaderWithoutWebRootClasses : do NOT add webroot/WEB-INF/classes
		 */
		boolean bWebRootClasses = true;
		String tempstr = System.getProperty("ENOJsyLoaderWithoutWebRootClasses");
		if (tempstr != null) {
			// Any casing of "true" turns the folder off. Any other value keeps it on.
			bWebRootClasses = !tempstr.equalsIgnoreCase("true");
		}
		
		
		/*
		 * ENOJsyLoaderWithoutWebInfLib : do NOT add STAGING/ematrix/WEB-INF/lib
		 */
		boolean bWebInfLib = true;
		tempstr = System.getProperty("ENOJsyLoaderWithoutWebInfLib");
		if (tempstr != null) {
			bWebInfLib = !tempstr.equalsIgnoreCase("true");
		}

		// Jars are deduplicated by bare file name across all install nodes and folders. The first
		// one seen wins, so the CATInstallPath order and the scan order decide which copy is used.
		Vector<String> seenNames = new Vector<String>();
		Vector<File> everyLib = new Vector<File>();
		// Exclusions from every node are collected before any filtering, so a list in a later node
		// also drops jars found in earlier nodes. Matching is by name only, so a listed folder
		// name such as "java" drops that folder too.
		Vector<String> excludedNames = new Vector<String>();
		// Get a list of running application installations
		StringTokenizer st = new StringTokenizer(catInstallPath, File.pathSeparator);
		Set<String> processedWsdlNames = new HashSet<String>();
		Set<String> processedXsdNames = new HashSet<String>();
		// ADL temporary folder into which wsdl and xsd resources are copied
		final File adlTmpFolder =
				System.getenv("ADL_ODT_TMP") != null ? new File(System.getenv("ADL_ODT_TMP")) : null;
				
		Set<String> processedJARdirectories = new HashSet<String>();
		while (st.hasMoreTokens()) {
			// The current application installation directory under consideration
			String nodeApp = st.nextToken();

			if (adlTmpFolder != null) {
				String sResourceFolder = nodeApp + File.separatorChar + "resources";
				File sourceFolder = new File(sResourceFolder);
				if (debug) {
					System.out.println("INFO: adding " + sResourceFolder + " to URLs");
				}
				// The resources folder is added straight to the URL list, without the exists
				// check, exclusion or preload matching applied to scanned entries. Every later
				// add(0) places jars ahead of it.
				urlClassPath.addElement(sourceFolder.toURI().toURL());
			}

			// scan the jar folders under docs according to the mode
			File docsFile = new File(nodeApp + File.separatorChar + "docs");
			if (debug) {
				System.out.println("INFO: exploring " + docsFile);
			}
			if (docsFile.exists() && docsFile.isDirectory()) {
				// The scan order matters when a jar name repeats. In COMMON mode server jars
				// shadow common and client jars of the same name.
				switch (mode) {
					case SERVER:
						scanServerJars(processedJARdirectories, docsFile, seenNames, everyLib, excludedNames);
						scanCommonJars(processedJARdirectories, docsFile, seenNames, everyLib, excludedNames);
						break;
					case CLIENT:
						scanClientJars(processedJARdirectories, docsFile, seenNames, everyLib, excludedNames);
						scanCommonJars(processedJARdirectories, docsFile, seenNames, everyLib, excludedNames);
						break;
					case COMMON:
						scanServerJars(processedJARdirectories, docsFile, seenNames, everyLib, excludedNames);
						scanCommonJars(processedJARdirectories, docsFile, seenNames, everyLib, excludedNames);
						scanClientJars(processedJARdirectories, docsFile, seenNames, everyLib, excludedNames);
						break;
					default:
						break;
				}

			}
			{
				// Look for a m1msgcatalog folder in the current installation node
				// Add this folder in the classpath
				File resourceFolder = new File(nodeApp + File.separatorChar +
						"resources");
				File m1msgcatalog = new File(resourceFolder, "m1msgcatalog");

				if (m1msgcatalog.exists() && m1msgcatalog.isDirectory()) {
					// Goes through everyLib, so the same exclusion and preload name checks apply.
					everyLib.addElement(m1msgcatalog);
				}
				
				if (adlTmpFolder != null) {
					File wsdlFolder = new File(resourceFolder, "wsdl");
					if (wsdlFolder.exists() && wsdlFolder.isDirectory()) {
						copyWsdls(wsdlFolder, adlTmpFolder, processedWsdlNames);
					}
					
					File xsdFolder = new File(resourceFolder, "xsd");
					if (xsdFolder.exists() && xsdFolder.isDirectory()) {
						copyXsds(xsdFolder, new File(adlTmpFolder, "WEB-INF"+ File.separatorChar+"resources"+ File.separatorChar+"xsd"), processedXsdNames, "");
					}
				}

				if (debug) {
					System.out.println("INFO: Add webroot/WEB-INF/classes  to CLASSPATH: " + bWebRootClasses);
				}
				if (bWebRootClasses) {
					File webrootFolder = new File(nodeApp + File.separatorChar +
							"webroot");
					File webInfFolder = new File(webrootFolder, "WEB-INF");
					File additionalClasses = new File(webInfFolder, "classes");
					if (additionalClasses.exists() && additionalClasses.isDirectory()) {
						everyLib.addElement(additionalClasses);
					}
				}
				
			}
		}

		if (debug) {
			System.out.println("INFO: building array of URLs to be considered by the new URLClassLoader");
		}

		boolean bUseJavaSEJAXP = false;
		// Only the exact lowercase "true" turns this on.
		if ("true".equals(System.getProperty("x3dUseJavaSEJAXP"))) {
			bUseJavaSEJAXP = true;
		}
		if ("false".equals(System.getProperty("x3dUseJavaSEJAXP"))) {
			bUseJavaSEJAXP = false;
		}
		if (debug && bUseJavaSEJAXP) {
			System.out.println("INFO: x3dUseJavaSEJAXP enabled");
		}
		
		// When true, scanned libraries that match no preload name are dropped. The resources
		// folders, the ADL temp folder and the legacy installation jars are still added.
		boolean bPreloadedOnly = "true".equals(System.getProperty("ENOJsyLoaderPreloadedOnly"));

		Enumeration<File> eClassPathIterator = everyLib.elements();
		while (eClassPathIterator.hasMoreElements()) {
			File currentLibrary = eClassPathIterator.nextElement();

			// A preload name wins over the exclusion lists and over ENOJsyLoaderPreloadedOnly, so
			// an excluded jar listed here is still loaded.
			if (dsyPreloadNames.contains(currentLibrary.getName())) {
				if (debug) {
					System.out.println("INFO: prepending ENOJsyLoaderPreload-defined "
							+ currentLibrary + " to URLs");
				}
				prePreloadJars.add(currentLibrary.toURI().toURL());
			} else if (!bPreloadedOnly && !excludedNames.contains(currentLibrary.getName())) {
				if (preJars != null && preJars.contains(currentLibrary.getName())) {
					if (debug) {
						System.out.println("INFO: prepending " + currentLibrary + " to URLs");
					}
					// Each add(0) puts the jar ahead of those prepended earlier, so pre-jars end
					// up in reverse scan order, behind any jaxp-jdk.jar scanned later.
					urlClassPath.add(0, currentLibrary.toURI().toURL());
				} else if ("jaxp-jdk.jar".equals(currentLibrary.getName())) {
					if (debug) {
						System.out.println("INFO: JAXP factory jar " + currentLibrary);
					}
					urlClassPath.add(0, currentLibrary.toURI().toURL());
				} else {
					if (debug) {
						System.out.println("INFO: adding " + currentLibrary + " to URLs");
					}
					urlClassPath.addElement(currentLibrary.toURI().toURL());
				}
			}
		}
		if (adlTmpFolder != null) {
			// The temp folder holds the copied wsdl and xsd files, so it goes ahead of all scanned
			// jars.
			urlClassPath.insertElementAt(adlTmpFolder.toURI().toURL(), 0);
			if (debug) {
				System.out.println("INFO: adding " + adlTmpFolder.toURI().toURL() + " to URLs");
			}
		}

		boolean bWithoutStaging = "true".equals(System.getProperty("x3dWithoutStaging"));
		if (debug && bWithoutStaging) {
			System.out.println("INFO: x3dWithoutStaging enabled");
		}
		if (!bWithoutStaging) {
			// add the legacy installation found in the parent folder if it has a STAGING folder
			final File eMatrixInstall = new File(catInstallPath.split(File.pathSeparator, 2)[0], "..");
			// Only when a STAGING folder sits next to the first install node. The legacy jars are
			// appended last and deduplicated separately, so a jar name found here and in docs may
			// appear twice.
			if ((new File(eMatrixInstall, "STAGING")).exists()) {
				findJARsFromLegacyENOVIAInstaller(urlClassPath, eMatrixInstall.getAbsolutePath(), bWebInfLib);
			}
		}

		if (bUseJavaSEJAXP) {
			Map<String, String> jaxpDefaults = new HashMap<String, String>();
			jaxpDefaults.put("javax.xml.parsers.DocumentBuilderFactory",
					"com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
			jaxpDefaults.put("javax.xml.parsers.SAXParserFactory",
					"com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");
			jaxpDefaults.put("javax.xml.transform.TransformerFactory",
					"com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
			jaxpDefaults.put("javax.xml.xpath.XPathFactory",
					"com.sun.org.apache.xpath.internal.jaxp.XPathFactoryImpl");
			jaxpDefaults.put("javax.xml.validation.SchemaFactory",
					"com.sun.org.apache.xerces.internal.jaxp.validation.XMLSchemaFactory");
			jaxpDefaults.put("javax.xml.stream.XMLInputFactory",
					"com.sun.xml.internal.stream.XMLInputFactoryImpl");
			jaxpDefaults.put("javax.xml.stream.XMLOutputFactory",
					"com.sun.xml.internal.stream.XMLOutputFactoryImpl");
			jaxpDefaults.put("javax.xml.stream.XMLEventFactory",
					"com.sun.xml.internal.stream.events.XMLEventFactoryImpl");

			// A JAXP factory property already set, for example with -D, is kept. Only unset ones
			// get the JDK default. These are process-wide system properties, set before the loader
			// is returned.
			for (Map.Entry<String, String> jaxpDefault : jaxpDefaults.entrySet()) {
				String key = jaxpDefault.getKey();
				String val = System.getProperty(key);
				if (val == null) {
					val = jaxpDefault.getValue();
					System.setProperty(key, val);
				}
				if (debug) {
					System.out.println("INFO: JAXP " + key + " = " + val);
				}
			}
		}

		// Preloaded entries go in last but at index 0, so they come before everything else, even
		// the ADL temp folder and the prepended jars. Example: if resources folder R is added,
		// then jars A (a pre-jar), X (plain), B (a pre-jar) and jaxp-jdk.jar J are scanned in that
		// order, with temp folder T, staging jar L and preload P, the final order is P, T, J, B,
		// A, R, X, L.
		urlClassPath.addAll(0, prePreloadJars);

		// create an array of URLs from the Vector
		URL[] urls = new URL[urlClassPath.size()];
		urlClassPath.copyInto(urls);

		// Parent is this class's own loader. URLClassLoader asks the parent first, so anything
		// visible there shadows every URL built here.
		ClassLoader loader = this.getClass().getClassLoader();

		return new URLClassLoader(urls, loader);

	}

	/**
	 * Copy all the xsds, recursively, into the resource directory. Failures are ignored.
	 */
	private void copyXsds(File xsdFolder, File resDir, Set<String> processedXsdNames, String relativePath) {
		try {
			resDir.mkdirs();

			String[] filenames = xsdFolder.list();

			for (int i = 0; i < filenames.length; i++) {
				File f = new File(xsdFolder,filenames[i]);
				String newRelative = relativePath + File.separatorChar+ filenames[i];

				if (f.isDirectory()) {
					File newResDir = new File(resDir,filenames[i]);
					copyXsds(f, newResDir, processedXsdNames, newRelative);
				} else if (filenames[i].endsWith("xsd") && !processedXsdNames.contains(newRelative)) {
					processedXsdNames.add(newRelative);
					copyFile(new File(xsdFolder, filenames[i]), new File(resDir, filenames[i]));
				}
			}
		} catch (Throwable e) {
			// will not fail
		}
	}

	private void copyWsdls(File wsdlFolder, File resDir, Set<String> processedWsdlNames) {
		try {
			File wsdlResDir = new File(resDir, "WEB-INF" + File.separatorChar
					+ "resources" + File.separatorChar + "wsdl");
			wsdlResDir.mkdirs();

			String[] filenames = wsdlFolder.list();

			for (int i = 0; i < filenames.length; i++) {
				// The key is the bare file name. The scan is flat and first-node-wins, unlike the
				// recursive xsd copy.
				if (filenames[i].endsWith(".wsdl") && !processedWsdlNames.contains(filenames[i])) {
					processedWsdlNames.add(filenames[i]);
					copyFile(new File(wsdlFolder, filenames[i]), new File(
							wsdlResDir, filenames[i]));
				}
			}
		} catch (Throwable e) {
			// will not fail
		}
	}

	/**
	 * A method to copy the contents of one file into another. Failures are only reported in debug mode.
	 * 
	 * @param src The source file.
	 * @param dst The destination file.
	 */
	private void copyFile(File src, File dst) {
		if (debug) {
			System.out.println("INFO: copy: " + src + " to: " + dst);
		}

		// The destination is opened, creating or truncating it, before the source is opened. An
		// existing destination is overwritten.
		try (FileOutputStream out = new FileOutputStream(dst);) {
			try (InputStream in = new FileInputStream(src);) {
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
			}
		} catch (Throwable e) {
			if (debug) {
				System.out.println("ERROR: cannot copy: " + src + " to: " + dst);
				e.printStackTrace();
			}
		}
	}

	/**
	 * A service routine that will scan all the JARs of the client folder and populate the given allLibs,
	 * everyLib and excludedNames collections.
	 */
	private void scanClientJars(Set<String> jarScanned, File docs, Vector<String> allLibs, Vector<File> everyLib,
			Vector<String> excludedNames) {
		File theDir = new File(docs, "java");
		if (debug) {
			System.out.println("INFO: exploring " + theDir);
		}
		if (theDir.exists() && theDir.isDirectory()) {
			String[] entries = theDir.list();
			for (int i = 0; i < entries.length; ++i) {
				if (entries[i].endsWith(".jar") || entries[i].endsWith(".zip")) {
					if (!allLibs.contains(entries[i])) {
						allLibs.addElement(entries[i]);
						everyLib.addElement(new File(theDir, entries[i]));

					}
				}
				if (entries[i].endsWith("_excludedJars.txt")) {
					final File file = new File(theDir, entries[i]);
					final Path p = file.toPath();
					// The key is parent folder plus file name, for example
					// "java/x_excludedJars.txt". A list with the same name under another node's
					// java folder is read only once, whatever its content. The java, javacommon
					// and javaserver keys never collide.
					final String filepart = p.getParent().getFileName().toString() + File.separator + p.getFileName();
					if (!jarScanned.contains(filepart)) {
						readExcluded(excludedNames, file);
						jarScanned.add(filepart);
					}
				}
			}
			// The folder itself comes after its jars, so loose classes and resources there are
			// found after the jars.
			everyLib.addElement(theDir);
		}
	}

	/**
	 * A service routine that will scan all the JARs of the common folder and populate the given allLibs,
	 * everyLib and excludedNames collections.
	 */
	private void scanCommonJars(Set<String> jarScanned, File docs, Vector<String> allLibs, Vector<File> everyLib,
			Vector<String> excludedNames) {
		File theDir = new File(docs, "javacommon");
		if (debug) {
			System.out.println("INFO: exploring " + theDir);
		}
		if (theDir.exists() && theDir.isDirectory()) {
			String[] entries = theDir.list();
			for (int i = 0; i < entries.length; ++i) {
				if (entries[i].endsWith(".jar") || entries[i].endsWith(".zip")) {
					if (!allLibs.contains(entries[i])) {
						allLibs.addElement(entries[i]);
						everyLib.addElement(new File(theDir, entries[i]));
					}
				}
				if (entries[i].endsWith("_excludedJars.txt")) {
					final File file = new File(theDir, entries[i]);
					final Path p = file.toPath();
					final String filepart = p.getParent().getFileName().toString() + File.separator + p.getFileName();
					if (!jarScanned.contains(filepart)) {
						readExcluded(excludedNames, file);
						jarScanned.add(filepart);
					}
				}
			}
			everyLib.addElement(theDir);
		}
	}

	/**
	 * A service routine that will scan all the JARs of the server folder and populate the given allLibs,
	 * everyLib and excludedNames collections.
	 */
	private void scanServerJars(Set<String> jarScanned, File docs, Vector<String> allLibs, Vector<File> everyLib,
			Vector<String> excludedNames) {
		File theDir = new File(docs, "javaserver");
		if (debug) {
			System.out.println("exploring " + theDir);
		}
		if (theDir.exists() && theDir.isDirectory()) {
			String[] entries = theDir.list();
			for (int i = 0; i < entries.length; ++i) {
				if (entries[i].endsWith(".jar") || entries[i].endsWith(".zip")) {
					if (!allLibs.contains(entries[i])) {
						allLibs.addElement(entries[i]);
						everyLib.addElement(new File(theDir, entries[i]));
					}
				}
				if (entries[i].endsWith("_excludedJars.txt")) {
					final File file = new File(theDir, entries[i]);
					final Path p = file.toPath();
					final String filepart = p.getParent().getFileName().toString() + File.separator + p.getFileName();
					if (!jarScanned.contains(filepart)) {
						readExcluded(excludedNames, file);
						jarScanned.add(filepart);
					}
				}
			}
			everyLib.addElement(theDir);
		}
	}

	/**
	 * createEM1ClassLoader : Creates a urlclassloader, using stuff from the legacy ENOVIA installation
	 * 
	 * @return the classloader
	 * @throws Exception if things go wrong
	 */
	ClassLoader createEM1ClassLoader() throws Exception {
		// Lookup order is the ENOVIA_INSTALL property, then the VPLMBaseDir property, then the
		// VPLMBaseDir environment variable.
		String eMatrixInstall = System.getProperty("ENOVIA_INSTALL");
		if (eMatrixInstall == null) {
			eMatrixInstall = System.getProperty("VPLMBaseDir");
		}
		if (eMatrixInstall == null) {
			eMatrixInstall = System.getenv("VPLMBaseDir");
		}

		if (eMatrixInstall == null) {
			System.out.println("'ENOVIA_INSTALL' is null. Cannot scan jars from runtime view.");
			System.exit(111);
		}
		Vector<URL> realClassPath = new Vector<URL>();

		// scan the directories
		findJARsFromLegacyENOVIAInstaller(realClassPath, eMatrixInstall, true);

		// create an array of URLs from the Vector
		URL[] urls = new URL[realClassPath.size()];
		realClassPath.copyInto(urls);

		ClassLoader loader = this.getClass().getClassLoader();

		return new URLClassLoader(urls, loader);
	}

	/**
	 * Lists the jars and class folders of a legacy ENOVIA installation and appends their URLs to realClassPath,
	 * skipping the excluded names.
	 * 
	 * @param realClassPath the URLs to complete
	 * @param eMatrixInstall the root of the legacy installation
	 * @param bWebInfLib whether STAGING/ematrix/WEB-INF/lib is scanned
	 * @throws Exception if anything fails
	 */
	void findJARsFromLegacyENOVIAInstaller(Vector<URL> realClassPath, String eMatrixInstall, boolean bWebInfLib)
			throws Exception {
		Vector<String> allLibs = new Vector<String>();
		Vector<File> everyLib = new Vector<File>();
		Vector<String> excludedNames = new Vector<String>();

		// first part java/lib
		File libFile = new File(eMatrixInstall, "java" + File.separatorChar + "lib");
		if (debug) {
			System.out.println("INFO: exploring " + libFile);
		}
		if (libFile.exists() && libFile.isDirectory()) {
			String[] entries = libFile.list();
			for (int i = 0; i < entries.length; ++i) {
				if (entries[i].endsWith(".jar") || entries[i].endsWith(".zip")) {
					if (!allLibs.contains(entries[i])) {
						allLibs.addElement(entries[i]);
						everyLib.addElement(new File(libFile, entries[i]));
					}
				}
				// Unlike the docs scan, every list found here is read, with no dedup by path.
				if (entries[i].endsWith("_excludedJars.txt")) {
					readExcluded(excludedNames, new File(libFile, entries[i]));
				}
			}
		}

		File classesFile = new File(eMatrixInstall, "java" + File.separatorChar + "classes");
		if (debug) {
			System.out.println("INFO: exploring " + classesFile);
		}
		if (classesFile.exists() && classesFile.isDirectory()) {
			everyLib.addElement(classesFile);
		}

		// properties directory added in the classpath
		File propertiesFile = new File(eMatrixInstall, "java" + File.separatorChar + "properties");
		if (debug) {
			System.out.println("INFO: exploring " + propertiesFile);
		}
		if (propertiesFile.exists() && propertiesFile.isDirectory()) {
			everyLib.addElement(propertiesFile);
		}

		// managed/properties added in the classpath
		File managedFile = new File(eMatrixInstall, "managed");
		propertiesFile = new File(managedFile, "properties");
		if (debug) {
			System.out.println("INFO: exploring " + propertiesFile);
		}
		if (propertiesFile.exists() && propertiesFile.isDirectory()) {
			everyLib.addElement(propertiesFile);
		}

		// now STAGING/ematrix/WEB-INF/lib and STAGING/ematrix/WEB-INF/classes
		File stagingFile = new File(eMatrixInstall, "STAGING/ematrix/WEB-INF");

		// WEB-INF/lib is scanned only when asked, but WEB-INF/classes is always added when
		// present.
		if (stagingFile.exists()) {
			if (bWebInfLib) {
				// loop on all jar files in staging/ematrix if any
				File webInfLibFile = new File(stagingFile, "lib");
				if (debug) {
					System.out.println("INFO: exploring " + webInfLibFile);
				}
				if (webInfLibFile.exists() && webInfLibFile.isDirectory()) {
					String[] entries = webInfLibFile.list();
					for (int i = 0; i < entries.length; ++i) {
						if (entries[i].endsWith(".jar") || entries[i].endsWith(".zip")) {
							if (!allLibs.contains(entries[i])) {
								allLibs.addElement(entries[i]);
								everyLib.addElement(new File(webInfLibFile, entries[i]));
							}
						}
						if (entries[i].endsWith("_excludedJars.txt")) {
							readExcluded(excludedNames, new File(webInfLibFile, entries[i]));
						}
					}
					everyLib.addElement(webInfLibFile);
				} else if (debug) {
					System.out.println("INFO: not a directory: " + webInfLibFile);
				}
			}

			// and STAGING/ematrix/WEB-INF/classes
			File webInfClassesFile = new File(stagingFile, "classes");
			if (debug) {
				System.out.println("INFO: exploring " + webInfClassesFile);
			}
			if (webInfClassesFile.exists() && webInfClassesFile.isDirectory()) {
				everyLib.addElement(webInfClassesFile);
			} else if (debug) {
				System.out.println("INFO: not a directory: " + webInfClassesFile);
			}
		}

		// we have a list of jars to use for classloader
		// stuff them the jars to be loaded by the classloader
		if (debug) {
			System.out.println("building array of URLs to be considered by the new URLClassLoader");
		}

		Enumeration<File> eClassPathIterator = everyLib.elements();
		while (eClassPathIterator.hasMoreElements()) {
			File currentLibrary = eClassPathIterator.nextElement();

			if (!excludedNames.contains(currentLibrary.getName())) {
				if (debug) {
					System.out.println("adding " + currentLibrary + " to URLs");
				}
				realClassPath.addElement(currentLibrary.toURI().toURL());
			}
		}
	}

	/**
	 * A simple routine that opens up the supplied fileName, and stuffs its trimmed lines into a supplied vector,
	 * skipping lines starting with "//" and the name given by MXMRUN_IGNORE_EXCLUDED.
	 */
	private void readExcluded(Vector<String> excludedNames, File fileName) {
		try (FileReader inFile = new FileReader(fileName)) {
			try (LineNumberReader lnr = new LineNumberReader(inFile);) {
				String currentLine = lnr.readLine();
				String toIgnore = System.getenv("MXMRUN_IGNORE_EXCLUDED");
				while (currentLine != null) {
					// Lines are trimmed first, so indented names and "//" comments still match.
					// Duplicates are added once.
					currentLine = currentLine.trim();
					if (!excludedNames.contains(currentLine) && !currentLine.startsWith("//")) {
						// MXMRUN_IGNORE_EXCLUDED names one entry, compared exactly after trimming.
						// That name stays on the classpath.
						if (toIgnore == null || !(toIgnore.equals(currentLine))) {
							if (debug) {
								System.out.println("excluding " + currentLine + " from file " + fileName);
							}
							excludedNames.addElement(currentLine);
						}
						else {
							if (debug) {
								System.out.println("ignoring exclude of " + currentLine + " from file " + fileName);
							}
						}
					}
					currentLine = lnr.readLine();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

}
