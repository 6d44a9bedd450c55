/*
 * Builds small install trees of jars, folders and text files under a JUnit temporary root,
 * launches JarStarter on them in a child JVM through ChildJvm, and checks what the Probe
 * application prints there. The tests write a tree with jar, dir and file, then call run. run
 * keeps the child's exit code and outputs, and turns every "url=" line of Probe into a path
 * relative to the root, so an expected class path reads as a plain list of strings in loader
 * order. The root is also the child's working folder, so relative install values such as em1 or n
 * land inside the tree.
 */
package com.lanvebex.enosysteminfra.enosysjarstarter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the launcher in a child JVM, as a user would, over install trees built in a temporary
 * folder that is also the child's working folder. Parts 001 and 002 both run these tests.
 */
class JarStarterTest {

	/** The probe classes that every jar made here holds. */
	private static final List<String> PROBES = List.of("com/lanvebex/enosysteminfra/enosysjarstarter/Probe",
			"com/lanvebex/enosysteminfra/enosysjarstarter/Probe$NotPublic",
			"com/lanvebex/enosysteminfra/enosysjarstarter/Probe$NotStatic",
			"com/lanvebex/enosysteminfra/enosysjarstarter/Probe$WrongParameters",
			"com/lanvebex/enosysteminfra/enosysjarstarter/Probe$Thrower",
			"com/lanvebex/supervision/parser/MonitoringDefValidator");

	/** Environment variables that the launcher reads: only a test sets them in the child. */
	private static final List<String> READ_ENV = List.of("ENOLoaderVerbose", "ENOLoaderNoExitOnPreqError",
			"VPLMBaseDir", "CATInstallPath", "DsyJsyLoaderPreload", "ADL_ODT_TMP", "MXMRUN_IGNORE_EXCLUDED",
			"DSY_NOJAVACHECKER", "DSY_NOJAVACKER");

	/**
	 * Probe as the class to launch; run passes every word starting with -D as a JVM option, so
	 * this reaches the launcher as a system property.
	 */
	private static final String PROBE = "-DENOLoaderMainClass=" + Probe.class.getName();
	/**
	 * Install value for the view used when ENOrtvType is absent; a launch without it fails with
	 * the 'ENOVIA_INSTALL' is null message.
	 */
	private static final String EM1 = "-DENOVIA_INSTALL=em1";
	private static final String MKMK = "-DENOrtvType=MKMK";

	@TempDir
	Path root;

	/** What a launch gave: the exit code, the outputs and the probe's URLs relative to the root. */
	record Run(int code, String out, String err, List<String> urls) {
	}

	@Test
	void em1TreeGivesItsFoldersInOrderLessTheExcludedJars() throws Exception {
		// b.jar is made to be excluded; c.jar sits in the STAGING tree, which the expected list
		// puts after the em1 folders.
		jar("em1/java/lib/a.jar", "em1/java/lib/b.jar", "em1/STAGING/ematrix/WEB-INF/lib/c.jar");
		// The expected list shows the '//' line skipped and the padded b.jar trimmed and left out;
		// c.jar is listed too, yet stays on the class path while MXMRUN_IGNORE_EXCLUDED names it.
		file("em1/java/lib/x_excludedJars.txt", "// jars left out", "  b.jar", "c.jar");
		dir("em1/java/classes", "em1/java/properties", "em1/managed/properties", "em1/STAGING/ematrix/WEB-INF/classes");
		List<String> expected = List.of("em1/java/lib/a.jar", "em1/java/classes", "em1/java/properties",
				"em1/managed/properties", "em1/STAGING/ematrix/WEB-INF/lib/c.jar", "em1/STAGING/ematrix/WEB-INF/lib",
				"em1/STAGING/ematrix/WEB-INF/classes");

		// ENOVIA_INSTALL given as a property wins over VPLMBaseDir=elsewhere; one and two, having
		// no -D, become the application's arguments.
		Run byProperty = run(Map.of("MXMRUN_IGNORE_EXCLUDED", "c.jar", "VPLMBaseDir", "elsewhere"), EM1, PROBE,
				"one", "two");
		assertEquals(0, byProperty.code(), byProperty.err());
		assertTrue(byProperty.out().startsWith("args=[one, two]\n"));
		assertEquals(expected, byProperty.urls());
		// The EM1 view leaves the thread's context class loader different from Probe's loader; the
		// MKMK test expects the reverse.
		assertTrue(byProperty.out().contains("\ncontext=false\n"));

		assertEquals(expected, run(Map.of("MXMRUN_IGNORE_EXCLUDED", "c.jar", "VPLMBaseDir", "em1"), PROBE).urls());
	}

	@Test
	void mkmkViewScansTheOsModeFoldersNodeByNode() throws Exception {
		jar("n1/docs/javaserver/s.jar", "n1/docs/javacommon/dup.jar", "n1/docs/javacommon/gone.jar",
				"n1/docs/java/c.jar", "n2/docs/javacommon/dup.jar");
		// The list sits in n2, yet n1's gone.jar appears in none of the runs below, so an
		// exclusion reaches jars of other nodes.
		file("n2/docs/javacommon/n2_excludedJars.txt", "gone.jar");
		dir("n1/resources/m1msgcatalog", "n1/webroot/WEB-INF/classes", "n2/docs/javaserver");
		String nodes = "-DCATInstallPath=n1" + File.pathSeparator + "n2";

		Run server = run(MKMK, nodes, PROBE);
		// Default mode: per node the javaserver jars, then that folder, then javacommon likewise,
		// then n1's message catalog and web-root classes; n2's dup.jar is left out, a name n1
		// already gave.
		assertEquals(List.of("n1/docs/javaserver/s.jar", "n1/docs/javaserver", "n1/docs/javacommon/dup.jar",
				"n1/docs/javacommon", "n1/resources/m1msgcatalog", "n1/webroot/WEB-INF/classes", "n2/docs/javaserver",
				"n2/docs/javacommon"), server.urls());
		assertTrue(server.out().contains("\ncontext=true\n"));
		assertFalse(server.out().contains("javax.xml."));

		// CLIENT mode takes docs/java in place of docs/javaserver, the flag drops the web-root
		// classes, and n2, which has no docs/java, gives its javacommon folder alone.
		assertEquals(List.of("n1/docs/java/c.jar", "n1/docs/java", "n1/docs/javacommon/dup.jar", "n1/docs/javacommon",
				"n1/resources/m1msgcatalog", "n2/docs/javacommon"),
				run(MKMK, nodes, PROBE, "-DENOLoaderOSMode=CLIENT", "-DENOJsyLoaderWithoutWebRootClasses=True").urls());
		assertEquals(List.of("n1/docs/javaserver/s.jar", "n1/docs/javaserver", "n1/docs/javacommon/dup.jar",
				"n1/docs/javacommon", "n1/docs/java/c.jar", "n1/docs/java", "n1/resources/m1msgcatalog",
				"n1/webroot/WEB-INF/classes", "n2/docs/javaserver", "n2/docs/javacommon"),
				run(MKMK, nodes, PROBE, "-DENOLoaderOSMode=COMMON").urls());
		// The value is matched by case: lower-case server is refused.
		assertFails("ERROR: wrong ENOLoaderOSMode value. Exiting with code 111.",
				run(MKMK, nodes, PROBE, "-DENOLoaderOSMode=server"));
	}

	@Test
	void classPathOrderIsPreloadTempPreJarsResourcesScanLegacy() throws Exception {
		// A.jar, B.jar, Q.jar and jaxp-jdk.jar are placed ahead of n/resources in the expected
		// list and are not repeated among the scanned entries after it.
		jar("n/docs/javaserver/A.jar", "n/docs/javaserver/X.jar", "n/docs/javacommon/B.jar", "n/docs/javacommon/Q.jar",
				"n/docs/java/jaxp-jdk.jar", "STAGING/ematrix/WEB-INF/lib/L.jar");
		dir("STAGING/ematrix/WEB-INF/classes");
		// preload.txt holds F.jar's absolute path; neither F.jar nor P.jar is ever created, yet
		// both open the expected list.
		file("preload.txt", root.resolve("F.jar").toString());
		// DsyJsyLoaderPreload names Q.jar by file name, and the expected list resolves it to the
		// one in n/docs/javacommon; tmp is relative to the working folder.
		Map<String, String> env = Map.of("ADL_ODT_TMP", "tmp", "DsyJsyLoaderPreload", "Q.jar");
		// The pre-jars are given as A.jar then B.jar, but the expected list has B.jar before
		// A.jar.
		List<String> words = List.of(MKMK, "-DCATInstallPath=n", "-DENOLoaderOSMode=COMMON", PROBE,
				"-DDSYLoaderPreloadFile=preload.txt", "-DENOJsyLoaderPreload=" + root.resolve("P.jar"),
				"-DENOJsyLoaderPreJars=A.jar" + File.pathSeparator + "B.jar");
		List<String> legacy = List.of("STAGING/ematrix/WEB-INF/lib/L.jar", "STAGING/ematrix/WEB-INF/lib",
				"STAGING/ematrix/WEB-INF/classes");

		// P, T, J, B, A, R, X, L as createMKMKClassLoader's comment gives it
		List<String> expected = new ArrayList<>(List.of("F.jar", "P.jar", "n/docs/javacommon/Q.jar", "tmp",
				"n/docs/java/jaxp-jdk.jar", "n/docs/javacommon/B.jar", "n/docs/javaserver/A.jar", "n/resources",
				"n/docs/javaserver/X.jar", "n/docs/javaserver", "n/docs/javacommon", "n/docs/java"));
		expected.addAll(legacy);
		assertEquals(expected, run(env, words.toArray(new String[0])).urls());

		List<String> preloadedOnly = new ArrayList<>(words);
		preloadedOnly.add("-DENOJsyLoaderPreloadedOnly=true");
		// ENOJsyLoaderPreloadedOnly drops the scanned jars and docs folders, pre-jars and
		// jaxp-jdk.jar included, and keeps the preloads, tmp, n/resources and the legacy tree.
		expected = new ArrayList<>(List.of("F.jar", "P.jar", "n/docs/javacommon/Q.jar", "tmp", "n/resources"));
		expected.addAll(legacy);
		assertEquals(expected, run(env, preloadedOnly.toArray(new String[0])).urls());
	}

	@Test
	void adlTemporaryFolderGetsTheWsdlAndXsdFilesAndComesFirst() throws Exception {
		jar("n1/docs/javaserver/s.jar");
		// Each file holds its node's name, so a copy shows which node it came from.
		file("n1/resources/wsdl/a.wsdl", "n1");
		file("n1/resources/wsdl/notes.txt", "n1");
		file("n1/resources/xsd/sub/b.xsd", "n1");
		file("n2/resources/wsdl/a.wsdl", "n2");
		file("n2/resources/xsd/sub/b.xsd", "n2");
		file("n2/resources/xsd/c.xsd", "n2");

		Run run = run(Map.of("ADL_ODT_TMP", "tmp"), MKMK, "-DCATInstallPath=n1" + File.pathSeparator + "n2", PROBE);
		// The temporary folder comes first, then each node's resources folder, before any scanned
		// jar.
		assertEquals(List.of("tmp", "n1/resources", "n2/resources", "n1/docs/javaserver/s.jar", "n1/docs/javaserver"),
				run.urls());
		Path copies = root.resolve("tmp/WEB-INF/resources");
		// a.wsdl is in both nodes and n1's copy is the one kept.
		assertEquals("n1\n", Files.readString(copies.resolve("wsdl/a.wsdl")));
		assertFalse(Files.exists(copies.resolve("wsdl/notes.txt")));
		assertEquals("n1\n", Files.readString(copies.resolve("xsd/sub/b.xsd")));
		// c.xsd exists in n2 alone, so n2 still adds files n1 lacks.
		assertEquals("n2\n", Files.readString(copies.resolve("xsd/c.xsd")));
	}

	@Test
	void stagingBesideTheInstallAddsTheLegacyTreeLast() throws Exception {
		jar("n/docs/javaserver/s.jar", "STAGING/ematrix/WEB-INF/lib/L.jar");
		dir("STAGING/ematrix/WEB-INF/classes");

		List<String> withLegacy = List.of("n/docs/javaserver/s.jar", "n/docs/javaserver",
				"STAGING/ematrix/WEB-INF/lib/L.jar", "STAGING/ematrix/WEB-INF/lib", "STAGING/ematrix/WEB-INF/classes");
		assertEquals(withLegacy, run(MKMK, "-DCATInstallPath=n", PROBE).urls());
		assertEquals(withLegacy, run(MKMK, "-DCATInstallPath=n" + File.pathSeparator + "other", PROBE).urls());
		// x3dWithoutStaging drops the whole legacy tree, and the next flag drops its lib part.
		assertEquals(List.of("n/docs/javaserver/s.jar", "n/docs/javaserver"),
				run(MKMK, "-DCATInstallPath=n", PROBE, "-Dx3dWithoutStaging=true").urls());
		assertEquals(List.of("n/docs/javaserver/s.jar", "n/docs/javaserver", "STAGING/ematrix/WEB-INF/classes"),
				run(MKMK, "-DCATInstallPath=n", PROBE, "-DENOJsyLoaderWithoutWebInfLib=true").urls());
	}

	@Test
	void jaxpDefaultsFillOnlyTheUnsetFactoryProperties() throws Exception {
		jar("n/docs/javaserver/s.jar");

		Run given = run(MKMK, "-DCATInstallPath=n", PROBE, "-Dx3dUseJavaSEJAXP=true",
				"-Djavax.xml.xpath.XPathFactory=given.Factory");
		// Eight javax.xml properties, the given one counted, each printed by Probe on its own
		// line.
		assertEquals(8, given.out().lines().filter(line -> line.startsWith("javax.xml.")).count(), given.err());
		assertTrue(given.out().contains("\njavax.xml.xpath.XPathFactory=given.Factory\n"));
		assertTrue(given.out().contains("\nstax=<a></a> read a\n"), given.err());

		// No JAXP flag here, yet under MonitoringDefValidator's name the JDK's internal
		// DocumentBuilderFactory is set.
		Run validator = run(MKMK, "-DCATInstallPath=n",
				"-DENOLoaderMainClass=com.lanvebex.supervision.parser.MonitoringDefValidator");
		assertTrue(validator.out().contains("\njavax.xml.parsers.DocumentBuilderFactory="
				+ "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl\n"));
	}

	@Test
	void prerequisiteCheckStopsTheLaunchOfARejectedJava() throws Exception {
		// Runs only where JavaChecker.isSupported("32") refuses this JVM; the message that call
		// leaves is what the child is expected to print.
		assumeFalse(JavaChecker.isSupported("32"), "this Java passes the check");
		String expected = "ERROR: unsupported Java version.\n" + JavaChecker.getMessage() + "\n";
		jar("em1/java/lib/a.jar");

		// ENOLoaderCheckPreq given without a value turns the check on.
		Run stopped = run(EM1, PROBE, "-DENOLoaderCheckPreq");
		assertEquals(112, stopped.code());
		assertEquals(expected, stopped.out());

		// The variable counts by being set: its value here is empty.
		Run goesOn = run(Map.of("ENOLoaderNoExitOnPreqError", ""), EM1, PROBE, "-DENOLoaderCheckPreq");
		assertEquals(0, goesOn.code());
		assertTrue(goesOn.out().startsWith(expected + "args=[]\n"));
	}

	@Test
	void launchErrorsExitWith111AndTheirMessage() throws Exception {
		jar("em1/java/lib/a.jar");
		String probe = PROBE + "$";
		String name = Probe.class.getName() + "$";

		assertFails("ERROR: missing -DENOLoaderMainClass argument. Exiting with code 111.", run(EM1));
		assertFails("ERROR: wrong ENOrtvType value. Exiting with code 111.", run(EM1, PROBE, "-DENOrtvType=EM2"));
		assertFails("ERROR: class not found: no.Such", run(EM1, "-DENOLoaderMainClass=no.Such"));
		assertFails("ERROR: missing \"main\" method with public visibility in class: " + name + "NotPublic",
				run(EM1, probe + "NotPublic"));
		assertFails("ERROR: missing 'static' modifier on the main() method in class: " + name + "NotStatic",
				run(EM1, probe + "NotStatic"));
		assertFails("ERROR: no main() method taking exactly one argument of type java.lang.String[] in class: "
				+ name + "WrongParameters", run(EM1, probe + "WrongParameters"));
		assertFails("'ENOVIA_INSTALL' is null. Cannot scan jars from runtime view.", run(PROBE));
		assertFails("ERROR: CATInstallPath and ENOVIA_INSTALL are null. Cannot scan jars from MKMK runtime view",
				run(MKMK, PROBE));

		// An exception from main also ends in 111, with its stack trace on standard error instead
		// of a message line.
		Run thrown = run(EM1, probe + "Thrower");
		assertEquals(111, thrown.code());
		assertTrue(thrown.err().startsWith("java.lang.IllegalStateException: probe failure\n"));

		// VPLMLoaderMainClass is accepted in place of ENOLoaderMainClass.
		assertTrue(run(EM1, "-DVPLMLoaderMainClass=" + Probe.class.getName()).out().startsWith("args=[]\n"));
	}

	@Test
	void verboseModeTracesTheLaunch() throws Exception {
		jar("em1/java/lib/a.jar");
		String trace = "INFO: DS class loader verbose mode is set\n";

		assertTrue(run(EM1, PROBE, "-DENOLoaderVerbose=TRUE").out().startsWith(trace));
		Run byVariable = run(Map.of("ENOLoaderVerbose", "true"), EM1, PROBE);
		assertTrue(byVariable.out().startsWith(trace));
		assertTrue(byVariable.out().contains("\nINFO: exploring "));
		// The property set to false wins over the variable set to true.
		assertTrue(run(Map.of("ENOLoaderVerbose", "true"), EM1, PROBE, "-DENOLoaderVerbose=false").out()
				.startsWith("args=[]\n"));
	}

	/**
	 * A launch failure must exit 111 and print the message line and nothing else.
	 */
	private static void assertFails(String message, Run run) {
		assertEquals(111, run.code());
		assertEquals(message + "\n", run.out());
	}

	private Run run(String... words) throws Exception {
		return run(Map.of(), words);
	}

	/** Launches JarStarter in the root: words starting with -D are JVM options, the others its arguments. */
	private Run run(Map<String, String> env, String... words) throws Exception {
		// The child's class path is made from where JarStarter and its helpers were loaded, so
		// Probe has to come from the tree's jars; READ_ENV is cleared so the machine's own
		// settings can't steer the launch.
		ChildJvm.Result result = ChildJvm.run(root,
				List.of(JarStarter.class, JavaChecker.class, Messages.class, OSModeEnum.class), READ_ENV, env, words);
		List<String> urls = new ArrayList<>();
		// Each url= line loses its prefix, becomes a path through its file URI, is normalized and
		// made relative to the root: the URL of the folder em1/java/classes under the root becomes
		// em1/java/classes.
		result.out().lines().filter(line -> line.startsWith("url=")).forEach(
				line -> urls.add(root.relativize(Paths.get(URI.create(line.substring(4))).normalize()).toString()));
		return new Run(result.code(), result.out(), result.err(), urls);
	}

	/** Writes jars holding the probe classes. */
	private void jar(String... paths) throws IOException {
		for (String path : paths) {
			Path jar = root.resolve(path);
			Files.createDirectories(jar.getParent());
			// Every jar gets all PROBES classes, copied from the test class path, so any jar can
			// supply Probe whatever order the launcher picks.
			try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
				for (String probe : PROBES) {
					out.putNextEntry(new JarEntry(probe + ".class"));
					try (InputStream in = Probe.class.getResourceAsStream("/" + probe + ".class")) {
						in.transferTo(out);
					}
				}
			}
		}
	}

	private void dir(String... paths) throws IOException {
		for (String path : paths) {
			Files.createDirectories(root.resolve(path));
		}
	}

	private void file(String path, String... lines) throws IOException {
		Files.createDirectories(root.resolve(path).getParent());
		Files.write(root.resolve(path), List.of(lines));
	}
}
