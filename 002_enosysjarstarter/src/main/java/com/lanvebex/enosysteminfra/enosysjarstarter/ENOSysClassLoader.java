/*
 * Builds URLClassLoaders whose search path is put together from install directories named by
 * system properties and environment variables. createMKMKClassLoader walks each entry of the
 * install path list and scans docs/javaserver, docs/javacommon and/or docs/java according to the
 * OS mode, collecting jars and directories into shared vectors that drop repeated file names and
 * honour *_excludedJars.txt lists. When ADL_ODT_TMP is set, it also copies wsdl and xsd resources
 * into that staging directory. It then orders the URLs and may append entries from the legacy
 * installer scan, which createEM1ClassLoader uses on its own. Both loaders take this class's own
 * loader as parent.
 */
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
 * Stateless apart from the static debug flag, so each call to a create method rebuilds its URL
 * list from the current properties, environment and file system.
 */
public final class ENOSysClassLoader {

    /**
     * Name of a system property holding a path-separator list of jars to put first in the search
     * order.
     */
    private static final String PRELOAD_JARS = "ENOJsyLoaderPreload";
    /**
     * Name of an environment variable with the same format as PRELOAD_JARS; its entries are added
     * before those of the property.
     */
    private static final String PREPRELOAD_JARS = "DsyJsyLoaderPreload";
    /**
     * Name of a system property pointing to a text file that lists one preload entry per line; its
     * lines come before both lists above.
     */
    private static final String PRELOAD_FILE = "DSYLoaderPreloadFile";

    /**
     * Static and package-visible, so one setting governs the INFO and ERROR tracing of every
     * instance; output that is not guarded by it, such as the missing-install-path message, still
     * prints.
     */
    static boolean debug = false;

    /**
     * iOSMode picks which docs subdirectories are scanned in each install entry; the returned
     * loader is never null, because a missing install path ends the JVM instead.
     */
    ClassLoader createMKMKClassLoader(final OSModeEnum iOSMode) throws Exception {

    	// Lookup order is the CATInstallPath property, then the ENOVIA_INSTALL property, then the
    	// CATInstallPath environment variable; the first non-null value wins.
    	String  CATInstallPath = System.getProperty("CATInstallPath") ;
    	if( CATInstallPath == null ) CATInstallPath = System.getProperty("ENOVIA_INSTALL");
    	if( CATInstallPath == null ) CATInstallPath = System.getenv("CATInstallPath");
        // Exit code 111 is also used by createEM1ClassLoader for its own missing install
        // directory.
        if( CATInstallPath == null ) { System.out.println("ERROR: CATInstallPath and ENOVIA_INSTALL are null. Cannot scan jars from MKMK runtime view") ; System.exit(111); }
	
        // urls is the final ordered search path; preloadedUrls is placed in front of it at the
        // very end, and preloadedJars holds bare file names that are matched against scanned files
        // later.
        final Vector<URL> urls           = new Vector<URL>();
        final List<URL> preloadedUrls = new ArrayList<URL>();
        final Set<String> preloadedJars = new HashSet<String>();
        
        List<String> allJarItems = null;
        final String preloadJarsFile  = System.getProperty( PRELOAD_FILE );
        // A property naming a file that does not exist is ignored silently, and the preload list
        // then comes only from the environment variable and the property.
        if( preloadJarsFile != null ) {
        	final Path preloadJarsPath = Paths.get( preloadJarsFile );
            if (debug) System.out.println("INFO: list of JARs to pre-load given by file "+preloadJarsPath.toString());
            if (Files.exists(preloadJarsPath)) {
            	allJarItems = Files.readAllLines(preloadJarsPath);
            }
        }
        // Guarantees a list exists for the appends below even when no preload file was read.
        if( allJarItems == null ) {
        	 allJarItems = new ArrayList<String>();
        }
        final String varPrePreloadedJars = System.getenv( PREPRELOAD_JARS );
        if( varPrePreloadedJars != null ) {
        	// Splitting on File.pathSeparator means entries are separated by ';' on Windows and
        	// ':' elsewhere.
        	final String[] jars = varPrePreloadedJars.split(File.pathSeparator);
        	allJarItems.addAll(Arrays.asList(jars));
        }
        final String varPreloadedJars = System.getProperty( PRELOAD_JARS );
        if( varPreloadedJars != null ) {
        	final String[] jars = varPreloadedJars.split(File.pathSeparator);
        	allJarItems.addAll(Arrays.asList(jars));
        }
        // Absolute entries become URLs right away, in list order; any other entry is kept as a
        // bare file name. For example "/opt/x/a.jar" is prepended as is, while "b.jar" only takes
        // effect if a scanned jar or directory named b.jar turns up in the loop that builds the
        // URLs.
        for(String jar : allJarItems) {
        	final File file = new File(jar);
        	if( file.isAbsolute() ) {
	        	if (debug) System.out.println("INFO: prepending "+PRELOAD_JARS+"-defined "+file+" to URLs");
	        	preloadedUrls.add( file.toURI().toURL() );
        	} else {
        		preloadedJars.add( jar );
        	}
        }

        // System properties used for fixing a specific version of a jar available in multiple versions
        HashSet<String> priorityJars=null;
        // Names in ENOJsyLoaderPreJars are compared with scanned file names and moved to the front
        // of the non-preloaded URLs.
        final String priorityJarsVar = System.getProperty("ENOJsyLoaderPreJars");
        if (priorityJarsVar!=null) {
        	priorityJars = new HashSet<String>(Arrays.asList(priorityJarsVar.split(File.pathSeparator)));
        }

        boolean needsWebInfClasses = true;
        String flag = System.getProperty("ENOJsyLoaderWithoutWebRootClasses");
        // Only the value "true", in any letter case, turns the WEB-INF/classes lookup off; any
        // other value keeps it on.
        if (flag != null && flag.equalsIgnoreCase("true")) {
        	needsWebInfClasses = false;
        }

        boolean needWebInfLibDir = true;
        String withoutWebInfLibFlag = System.getProperty("ENOJsyLoaderWithoutWebInfLib");
        // Same rule for WEB-INF/lib, which is only passed on to the legacy installer scan.
        if (withoutWebInfLibFlag != null && withoutWebInfLibFlag.equalsIgnoreCase("true")) {
        	needWebInfLibDir = false;
        }
	
        // jarNames removes repeats by bare file name across every install entry and subdirectory,
        // so the first directory scanned that holds a given jar name supplies it and later copies
        // are ignored.
        final Vector<String> jarNames    = new Vector<String>(); // identifiant des jars deja pris en compte
        final Vector<File> jarFiles      = new Vector<File>();
        final Vector<String> excludedJarNames = new Vector<String>();

	    // StringTokenizer skips empty tokens, so a list such as "a;;b" on Windows yields only a
	    // and b.
	    final StringTokenizer stk       = new StringTokenizer(CATInstallPath, File.pathSeparator);

	    // will contain the set of WSDL files copied in the ADL_ODT_TMP staging directory
	    final Set<String> wsdlNames = new HashSet<String>();
	
	    // will contain the set of XSD files copied in the ADL_ODT_TMP staging directory
	    final Set<String> xsdNames = new HashSet<String>();
	    
	    // A null staging directory turns off every staging step: the resources URLs, the wsdl and
	    // xsd copies and the staging URL at the front.
	    final File adlOdtTmp = System.getenv("ADL_ODT_TMP") != null ? new File(System.getenv("ADL_ODT_TMP")) : null ;
	    
        // Keys are the parent directory name plus the file name, for example "javaserver" +
        // separator + "x_excludedJars.txt", so an exclusion file with the same name in the same
        // kind of subdirectory is read only once across all install entries.
        final Set<String> alreadyReadFiles = new HashSet<String>();

        // on veut au(x) répertoire(s) contenant les resource files
        // (dans environnement intégré uniquement) pour que l'API java.net.URL fonctionne
        while (stk.hasMoreTokens()) {
        	final String dirEntry = stk.nextToken();

	        // With a staging directory configured, each entry's resources directory is appended
	        // straight to urls here, before any scanned jar, so it sits ahead of all ordinary
	        // jars.
	        if( adlOdtTmp != null ) {
                final String resourcePath = dirEntry + File.separatorChar + "resources";
        		final File resources = new File(resourcePath);	
                if (debug) System.out.println("INFO: adding "+resourcePath+" to URLs");
	        	urls.addElement(resources.toURI().toURL());	
	        }	
    
	        // on a recupere le repertoire d'installation, on cherche la ou
	        // sont contenus les jars
	        final File docs = new File(dirEntry + File.separatorChar + "docs");
	        if (debug) System.out.println("INFO: exploring " + docs);
            // Scan order decides which duplicate wins: in SERVER mode an a.jar present in both
            // javaserver and javacommon is taken from javaserver, while CLIENT mode prefers java
            // over javacommon.
            if (docs.exists() && docs.isDirectory()) {
                /* exploring the content of java or java-server or both... */
                switch (iOSMode) {
                case SERVER:
                    scanServerJars(alreadyReadFiles, docs, jarNames, jarFiles, excludedJarNames);
                    scanCommonJars(alreadyReadFiles, docs, jarNames, jarFiles, excludedJarNames);
                    break;
                case CLIENT:
                    scanClientJars(alreadyReadFiles, docs, jarNames, jarFiles, excludedJarNames);
                    scanCommonJars(alreadyReadFiles, docs, jarNames, jarFiles, excludedJarNames);
                    break;
                case COMMON:
                    scanServerJars(alreadyReadFiles, docs, jarNames, jarFiles, excludedJarNames);
                    scanCommonJars(alreadyReadFiles, docs, jarNames, jarFiles, excludedJarNames);
                    scanClientJars(alreadyReadFiles, docs, jarNames, jarFiles, excludedJarNames);
                    break;
                // Modes other than the three listed scan nothing from docs, though the resources
                // and WEB-INF/classes steps below still run.
                default:
                    break;
                }

            }
	
	        final File resources 		  = new File(dirEntry   + File.separatorChar + "resources");
	        final File msgcatalog 		  = new File(resources  , "m1msgcatalog");
	        
	        // The message catalog directory goes into jarFiles rather than urls, so the preload,
	        // exclusion and priority checks also apply to it by the name m1msgcatalog.
	        if(msgcatalog.exists() && msgcatalog.isDirectory()) jarFiles.addElement(msgcatalog);
	
	        if (adlOdtTmp != null ) {
		        final File wsdl = new File( resources, "wsdl");
		        if( wsdl.exists() && wsdl.isDirectory() ) {
		            // wsdlNames carries over between install entries, so a wsdl file name already
		            // copied from an earlier entry is not copied again.
		            copyWsdls(wsdl, adlOdtTmp, wsdlNames);
		        }
            }
		
		    if (adlOdtTmp != null ) {
   		        final File xsd = new File( resources  , "xsd");
		        if(xsd.exists() && xsd.isDirectory()) {
	                // An empty baseName makes the duplicate keys start with a separator, such as
	                // separator + "sub" + separator + "a.xsd", which keeps files from different
	                // subdirectories apart.
	                copyXsds(  xsd
	                         , new File( adlOdtTmp
	                                   , "WEB-INF"
	                                   + File.separatorChar
	                                   + "resources"
	                                   + File.separatorChar
	                                   + "xsd" )
	                         , xsdNames, "" );
		        }
	        }

            /* Add the WEB-INF/classes directory... */
            if (debug) System.out.println("INFO: Add webroot/WEB-INF/classes  to CLASSPATH: "+needsWebInfClasses);
            // The classes directory is looked up under each install entry, so several entries can
            // each add one.
            if (needsWebInfClasses) {

                final File webroot = new File(dirEntry + File.separatorChar + "webroot");
                final File webinf  = new File(webroot  , "WEB-INF");
                final File classes = new File(webinf   , "classes");
                if (classes.exists() && classes.isDirectory()) {
                    jarFiles.addElement(classes);
                }
            }
        } // End of the while loop ...

        if (debug) System.out.println("INFO: building array of URLs to be considered by the new URLClassLoader");
        
        boolean useJavaSEJAXP = false;
        // Only the exact value "true" turns this on; with no property, or any other value, the JDK
        // factories are not forced.
        if (("true").equals(System.getProperty("x3dUseJavaSEJAXP")) ) {
        	useJavaSEJAXP = true;
        }
        if (("false").equals(System.getProperty("x3dUseJavaSEJAXP")) ){
        	useJavaSEJAXP = false;
        }
        if (debug && useJavaSEJAXP) System.out.println("INFO: x3dUseJavaSEJAXP enabled");
        
        // When this is "true", only entries matched by a preload name survive the loop below;
        // priority and jaxp-jdk.jar handling is skipped too.
        final boolean preloadedOnly = "true".equals( System.getProperty( "ENOJsyLoaderPreloadedOnly") );
        // The order of the checks matters: a preload match is taken first, so a preloaded name is
        // used even if it is also excluded or not a priority jar.
        for (Enumeration<File> enumeration = jarFiles.elements(); enumeration.hasMoreElements();) {
            final File jar = enumeration.nextElement();
            if( preloadedJars.contains( jar.getName() ) ) {
            	if( debug ) System.out.println( "INFO: prepending " + PRELOAD_JARS + "-defined " + jar + " to URLs" );            	
            	preloadedUrls.add( jar.toURI().toURL() );            	
            } else if (preloadedOnly) {
            	// skip jars that are not pre-loaded
            } else if (excludedJarNames.contains(jar.getName())) {
                // nothing to do
            } else if (priorityJars!=null&&priorityJars.contains(jar.getName())) {
            	if (debug) System.out.println("INFO: prepending "+jar+" to URLs");
            	// Each priority jar is inserted at index 0, so among several of them the one found
            	// last ends up first, ahead of the resources URLs added earlier.
            	urls.add(0, jar.toURI().toURL());
            } else if (("jaxp-jdk.jar").equals(jar.getName())) {
            	// set this jaxp jar in first
            	if (debug) System.out.println("INFO: JAXP factory jar "+jar);            
            	// jaxp-jdk.jar is moved to the front the same way as a priority jar.
            	urls.add(0, jar.toURI().toURL());
            } else {
            	if (debug) System.out.println("INFO: adding "+jar+" to URLs");            
            	urls.addElement(jar.toURI().toURL());
            }
        }
        
        if( adlOdtTmp != null ) {
        	// Inserted after the jar loop, so the staging directory comes before every priority
        	// jar; only the preloaded URLs added at the end go ahead of it.
        	urls.insertElementAt( adlOdtTmp.toURI().toURL(), 0 );
        	if( debug ) System.out.println( "INFO: adding "+adlOdtTmp.toURI().toURL()+" to URLs" );        	
        }

        final boolean isWithoutStaging = "true".equals(System.getProperty( "x3dWithoutStaging" ) );
        if (debug && isWithoutStaging) System.out.println("INFO: x3dWithoutStaging enabled");
        
        if (!isWithoutStaging) {
        	// The legacy installer is looked for next to the parent of the first CATInstallPath
        	// entry. Setting x3dWithoutStaging=true skips it, and nothing is done if no STAGING
        	// directory exists there.
        	final File enoviaInstallDir = new File(CATInstallPath.split(File.pathSeparator, 2)[0], "..");
        	// for path before STAGING is created, it is needed to check if STAGING exists or not
        	// use absolute path to enovia install directory here
        	final File testSTAGING = new File(enoviaInstallDir,"STAGING");
        	// The legacy scan appends to the end of urls and keeps its own name and exclusion
        	// lists, so jars already found above can be added a second time with lower precedence.
        	if( testSTAGING.exists() ) {
        		findJARsFromLegacyENOVIAInstaller(urls, enoviaInstallDir.getAbsolutePath(), needWebInfLibDir );
        	}
        }
        
        // Writes JVM-wide system properties, so the choice also affects XML factory lookups
        // outside the returned loader.
        if (useJavaSEJAXP) {
        	// Check the value of the JAXP factories. If it is not defined, then assume it needs to use the javase jaxp implementation of xerces xalan
        	Map<String,String> itfToImpl = new HashMap<String,String>();
        	itfToImpl.put("javax.xml.parsers.DocumentBuilderFactory"         , "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl" );
        	itfToImpl.put("javax.xml.parsers.SAXParserFactory"               , "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl" );
        	itfToImpl.put("javax.xml.transform.TransformerFactory"           , "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl" );
        	itfToImpl.put("javax.xml.xpath.XPathFactory"                     , "com.sun.org.apache.xpath.internal.jaxp.XPathFactoryImpl" );
        	itfToImpl.put("javax.xml.validation.SchemaFactory"               , "com.sun.org.apache.xerces.internal.jaxp.validation.XMLSchemaFactory" );
        	itfToImpl.put("javax.xml.stream.XMLInputFactory"                 , "com.sun.xml.internal.stream.XMLInputFactoryImpl" );
        	itfToImpl.put("javax.xml.stream.XMLOutputFactory"                , "com.sun.xml.internal.stream.XMLOutputFactoryImpl" );        	
        	itfToImpl.put("javax.xml.stream.XMLEventFactory"                 , "com.sun.xml.internal.stream.events.XMLEventFactoryImpl" );
        	for (Map.Entry<String, String> entry : itfToImpl.entrySet()) {
        		final String itf =  entry.getKey();
        		String impl = System.getProperty(itf);
        		// An existing property value is kept; only unset interfaces get the JDK internal
        		// implementation, for example javax.xml.xpath.XPathFactory is set only if no value
        		// was given.
        		if( impl == null ) {
        			impl = entry.getValue();
        			System.setProperty(itf, impl);
        		}
            	if( debug ) System.out.println("INFO: JAXP "+itf+" = "+impl);            	
        	}
        }

        // addAll at index 0 keeps the preloaded URLs in their collected order: absolute entries
        // first, then name matches in scan order.
        urls.addAll( 0, preloadedUrls );
        final URL[] urlArray = new URL[urls.size()];
        urls.copyInto(urlArray);

        final ClassLoader currentClassLoader = this.getClass().getClassLoader();
        
        // URLClassLoader asks its parent first by default, so classes the parent can already load
        // are not taken from these URLs.
        return (new URLClassLoader(urlArray, currentClassLoader));
    }

    /**
     * Copying the xsd of the zip in the staging
     * 
     * @param xsdSrc
     * @param xsdDest
     * @param xsdNames
     * @param baseName
     */
    private void copyXsds(File xsdSrc, File xsdDest, Set<String> xsdNames, final String baseName) {
        // mkdirs runs before the source is listed, so the destination tree exists even when
        // nothing is copied; if the source cannot be listed, the caught error ends the whole copy
        // quietly.
        try {
            xsdDest.mkdirs();
        
            String[] xsds = xsdSrc.list();
            for (int i = 0; i < xsds.length; i++) {
            	final File srcFile = new File( xsdSrc, xsds[i] );
            	final String localName = baseName + File.separatorChar + xsds[i];
            	// Subdirectories are copied recursively into the same relative place under
            	// xsdDest, and localName carries the relative path down into each call.
            	if( srcFile.isDirectory() ) {
            		File destFile = new File(xsdDest, xsds[i]);
            		copyXsds( srcFile, destFile, xsdNames, localName );
            	} else if (xsds[i].endsWith("xsd")) { 
            		// The key is the path relative to the xsd root, so b.xsd in two subdirectories
            		// is copied twice, but the same relative path from a later install entry is
            		// skipped and the first entry's copy stays.
            		if (!xsdNames.contains(localName))  {
            			xsdNames.add(localName);
            			copyFile(new File(xsdSrc, xsds[i]), new File(xsdDest, xsds[i]));
            		} else {
        				// nothing to do
        			}
                }
            }
        } catch(Throwable e) {
            // bof, don't stop all Kernel raising
        }
    }
    
    /**
     * dest is the staging root; files are written flat into its WEB-INF/resources/wsdl directory,
     * and only the top level of wsdlSrc is read.
     */
    private void copyWsdls(File wsdlSrc, File dest, Set<String> wsdlNames) {
        try {
            // all wsdl files are copied
            // in the dedicated staging directory
            File wsdlDest = new File( dest
                              , "WEB-INF" + File.separatorChar
                              + "resources" + File.separatorChar
                              + "wsdl" );
            wsdlDest.mkdirs();
            
            String[] wsdls = wsdlSrc.list();
            for (int i = 0; i < wsdls.length; i++) {
                // Limited to the .wsdl files
                if (wsdls[i].endsWith(".wsdl")) { 

                    // The key is the bare file name, so the first install entry that provides a
                    // given wsdl name wins.
                    if (!wsdlNames.contains(wsdls[i]))  {
                        wsdlNames.add(wsdls[i]);
                        copyFile(new File(wsdlSrc, wsdls[i]), new File(wsdlDest, wsdls[i]));
                    } else {
                        // nothing to do
                    }
                }
            }
        } catch(Throwable e) {
            // bof, don't stop all Kernel raising
        }
    }

    /**
     * An existing destination file is overwritten; a failure is printed only when debug is on and
     * never reaches the caller.
     */
    private void copyFile(File source, File dest) {
       if (debug) System.out.println("INFO: copy: " + source + " to: " + dest);

       try (FileOutputStream fos = new FileOutputStream(dest);
            InputStream fis = new FileInputStream(source)) {

           byte[] buffer = new byte[1024];
           int size=0;

           // Copies in 1024-byte blocks until read returns -1 at end of stream.
           while ((size = fis.read(buffer)) != -1) {
               fos.write(buffer, 0, size);
           }
       } catch(Throwable e) {
           if (debug) {
               System.out.println("ERROR: cannot copy: " + source + " to: " + dest);
               e.printStackTrace();
           }
       }
    }

    /**
     * Adds each new .jar or .zip name found in docs/java to the shared vectors, reads each new
     * exclusion file in it, and then adds the java directory itself as a classpath entry after its
     * archives.
     */
    private void scanClientJars(Set<String> alreadyReadFiles, File docs, Vector<String> jarNames, Vector<File> jarFiles, Vector<String> excludedJarNames) {
        final File javaDir                = new File(docs    , "java");        
        if (debug) System.out.println("INFO: exploring " + javaDir);

        if( javaDir.exists() && javaDir.isDirectory() ) {
        	final String[] jars = javaDir.list();
            for( int i=0; i<jars.length; ++i ) {
            	if (jars[i].endsWith(".jar") || jars[i].endsWith(".zip")) {
	                // A name already in jarNames, from an earlier directory or install entry, is
	                // skipped, and its File is not added again.
	                if (!jarNames.contains(jars[i])) {
	                    jarNames.addElement(jars[i]);
	                    final File newJar = new File(javaDir, jars[i]); 
	                    jarFiles.addElement(newJar);
	                }
                    }
                else {
                    if (jars[i].endsWith("_excludedJars.txt")) {
                    	final File excludedJarFile = new File(javaDir, jars[i]);
                    	final Path excludedJarPath = excludedJarFile.toPath();
                    	// Builds the key kept in alreadyReadFiles from the parent directory name
                    	// and the file name.
                    	final String excludedPath = excludedJarPath.getParent().getFileName().toString() + File.separator + excludedJarPath.getFileName();
                        if (!alreadyReadFiles.contains(excludedPath)) {
                            readExcluded(excludedJarNames, excludedJarFile);
                            alreadyReadFiles.add(excludedPath);
                        }
            	}
            }
        }		
        // Still inside the existence check, so the directory itself is added only when it exists,
        // and after its own archives.
        jarFiles.addElement(javaDir);
        }	
    }	

    /**
     * Same steps as scanClientJars, applied to docs/javacommon.
     */
    private void scanCommonJars(Set<String> alreadyReadFiles, File docs, Vector<String> jarNames, Vector<File> jarFiles, Vector<String> excludedJarNames) {
        final File javacommon             = new File(docs    , "javacommon");
        if (debug) System.out.println("INFO: exploring " + javacommon);

        if(javacommon.exists() && javacommon.isDirectory()) {
        	final String[] jars = javacommon.list();
            for(int i=0; i<jars.length; ++i) {
            	if (jars[i].endsWith(".jar") || jars[i].endsWith(".zip")) {
	                if (!jarNames.contains(jars[i])) {
	                    jarNames.addElement(jars[i]);
	                    jarFiles.addElement(new File(javacommon, jars[i]));
                }
                }
                else {
                    if (jars[i].endsWith("_excludedJars.txt")) { 
                    	final File excludedJarFile = new File(javacommon, jars[i]);
                    	final Path excludedJarPath = excludedJarFile.toPath();
                    	final String excludedPath = excludedJarPath.getParent().getFileName().toString() + File.separator + excludedJarPath.getFileName();
                        if (!alreadyReadFiles.contains(excludedPath)) {
                            readExcluded(excludedJarNames, excludedJarFile);
                            alreadyReadFiles.add(excludedPath);
                        }
            	}
            }
        }		
        jarFiles.addElement(javacommon);
	}
    }

    /**
     * Same steps as scanClientJars, applied to docs/javaserver; its trace line lacks the INFO
     * prefix.
     */
    private void scanServerJars(Set<String> alreadyReadFiles, File docs, Vector<String> jarNames, Vector<File> jarFiles, Vector<String> excludedJarNames) {

        final File javaserver       = new File(docs    , "javaserver");

        if (debug) System.out.println("exploring " + javaserver);
        
        if( javaserver.exists() && javaserver.isDirectory() ) {
        	final String[] jars = javaserver.list();
            for( int i=0; i<jars.length; ++i ) {
            	if (jars[i].endsWith(".jar") || jars[i].endsWith(".zip")) {
	                if (!jarNames.contains(jars[i])) {
	                    jarNames.addElement(jars[i]);
	                    jarFiles.addElement(new File(javaserver, jars[i]));
                }
                }
                else {
                    if (jars[i].endsWith("_excludedJars.txt")) { 
                    	final File excludedJarFile = new File(javaserver, jars[i]);
                    	final Path excludedJarPath = excludedJarFile.toPath();
                    	final String excludedPath = excludedJarPath.getParent().getFileName().toString() + File.separator + excludedJarPath.getFileName();
                        if (!alreadyReadFiles.contains(excludedPath)) {
                            readExcluded(excludedJarNames, excludedJarFile);
                            alreadyReadFiles.add(excludedPath);
                        }
            	}
            }
        }		
        jarFiles.addElement(javaserver);
	}
    }

    /**
	 * Creates a ClassLoader for EM1. Only reads runtime view.
	 */
	ClassLoader createEM1ClassLoader() throws Exception {
        String enoviaInstall = System.getProperty("ENOVIA_INSTALL") ;
        if( enoviaInstall == null ) enoviaInstall = System.getProperty("VPLMBaseDir");
        if( enoviaInstall == null ) enoviaInstall = System.getenv("VPLMBaseDir");
        
	    if( enoviaInstall == null ) {
	        System.out.println("'ENOVIA_INSTALL' is null. Cannot scan jars from runtime view.");
	        System.exit(111);
	    }

	    final Vector<URL> urls = new Vector<URL>();
	    // Always includes WEB-INF/lib, unlike the call from createMKMKClassLoader, which follows
	    // ENOJsyLoaderWithoutWebInfLib.
	    findJARsFromLegacyENOVIAInstaller(urls, enoviaInstall, true);

	    /** Construction de l'ensemble des URLs que les classes vont consulter **/
	    final URL[] urlArray = new URL[urls.size()];
        urls.copyInto(urlArray);

        // creation du URLClassLoader
        final ClassLoader currentClassLoader = this.getClass().getClassLoader();
        return (new URLClassLoader(urlArray, currentClassLoader));
	}

    /**
     * Appends to urls in a fixed order: java/lib archives, java/classes, java/properties,
     * managed/properties, then the WEB-INF/lib archives, the lib directory itself and
     * WEB-INF/classes under STAGING/ematrix; each directory is added only if it exists.
     */
    void findJARsFromLegacyENOVIAInstaller(Vector<URL> urls, String enoviaInstall, boolean needWebInfLibDir) throws Exception
    {
        // These lists are local, so names removed and exclusions read here apply only to this scan
        // and not to the caller's own scan.
        final Vector<String> jarNames    = new Vector<String>(); // identifiant des jars deja pris en compte
        final Vector<File> jarFiles      = new Vector<File>();
        final Vector<String> excludedJarNames = new Vector<String>();

        // recuperation des jars du repertoire java/lib
        final File JavaDir    = new File(enoviaInstall, "java");
        final File javaLibDir = new File(JavaDir, "lib");

        if (debug) System.out.println("INFO: exploring " + javaLibDir);
        if(javaLibDir.exists() && javaLibDir.isDirectory()) {
        	final String[] jars = javaLibDir.list();
            for( int i=0; i<jars.length; ++i ) {
            	if (jars[i].endsWith(".jar") || jars[i].endsWith(".zip")) {
	                if (!jarNames.contains(jars[i])) {
	                    jarNames.addElement(jars[i]);
	                    jarFiles.addElement(new File(javaLibDir, jars[i]));
                }
            }
                else {
                    // Unlike the docs scans, exclusion files here are not tracked by path;
                    // readExcluded still skips names that are already listed.
                    if (jars[i].endsWith("_excludedJars.txt")) { 
                        readExcluded(excludedJarNames, new File(javaLibDir, jars[i]));
            }
            }
        }		
	    }

        // ajout du repertoire java/classes
        final File  javaClassesDir = new File(JavaDir, "classes");
        if (debug) System.out.println("INFO: exploring " + javaClassesDir);
        if (javaClassesDir.exists() && javaClassesDir.isDirectory()) {
            jarFiles.addElement(javaClassesDir);
        }
        // ajout du repertoire java/properties
        final File  javaPropertiesDir = new File(JavaDir, "properties");
        if (debug) System.out.println("INFO: exploring " + javaPropertiesDir);
        if (javaPropertiesDir.exists() && javaPropertiesDir.isDirectory()) {
            jarFiles.addElement(javaPropertiesDir);
        }
        
        // ajout du repertoire managed/properties
        final File managedDir = new File(enoviaInstall, "managed");
        final File managedPropertiesDir = new File(managedDir, "properties");
        if (debug) System.out.println("INFO: exploring " + managedPropertiesDir);
        if (managedPropertiesDir.exists() && managedPropertiesDir.isDirectory()) {
            jarFiles.addElement(managedPropertiesDir);
        }

        // recuperation des jars de WEB-INF/lib et de WEB-INF/classes
        final File webinfDir = new File(enoviaInstall, "STAGING/ematrix/WEB-INF");

        /** recherche de tous les jars qui sont situes dans le sous repertoire lib/ et classes/ du repertoire 'install' **/
	    if (webinfDir.exists()) {

	        // dans l'environnement WEB-INF standard, on charge web-inf/lib
	        if (needWebInfLibDir) {
	            final File webinfLib = new File(webinfDir, "lib");
                if (debug) System.out.println("INFO: exploring " + webinfLib);
                if (webinfLib.exists() && webinfLib.isDirectory()) {
                    final String[] jars = webinfLib.list();
                    for( int i=0; i<jars.length; ++i ) {
                        if (jars[i].endsWith(".jar") || jars[i].endsWith(".zip")) {
                            if (!jarNames.contains(jars[i])) {
                                jarNames.addElement(jars[i]);
                                jarFiles.addElement(new File(webinfLib, jars[i]));
		    }
                        }
                        else {
                            if (jars[i].endsWith("_excludedJars.txt")) { 
                                readExcluded(excludedJarNames, new File(webinfLib, jars[i]));
                            }
                        }
                    }
                    // The lib directory itself follows its archives, so loose resources in it are
                    // also found.
                    jarFiles.addElement(webinfLib);
                } else {
                    if (debug) System.out.println("INFO: not a directory: " + webinfLib);
                }
	        }
	
            final File webinfClasses = new File(webinfDir, "classes");
            if (debug) System.out.println("INFO: exploring " + webinfClasses);
            if (webinfClasses.exists() && webinfClasses.isDirectory()) {
                jarFiles.addElement(webinfClasses);
            } else {
                if (debug) System.out.println("INFO: not a directory: " + webinfClasses);
            }
        }

        if (debug) System.out.println("building array of URLs to be considered by the new URLClassLoader");

        /** Construction de l'ensemble des URLs que les classes vont consulter **/
        for (Enumeration<File> enumeration = jarFiles.elements(); enumeration.hasMoreElements();) {
            final File jar = enumeration.nextElement();
            // Exclusion is matched by bare file name, so a directory whose name is listed is
            // dropped as well.
            if (excludedJarNames.contains(jar.getName())) {
            }
            else {
                if (debug) System.out.println("adding " + jar + " to URLs");
                urls.addElement(jar.toURI().toURL());
            }
        }
    }

    /**
     * Each line is trimmed and added once; lines starting with // are skipped, and a name equal to
     * MXMRUN_IGNORE_EXCLUDED is not excluded. For example, with that variable set to foo.jar, a
     * line " foo.jar " is traced but not added.
     */
    private void readExcluded(Vector<String> excludedJarNames, File excludedJarFile) {
        LineNumberReader lineReader = null;
        try {
           try ( FileReader fileReader = new FileReader(excludedJarFile) ) {

                lineReader = new LineNumberReader(fileReader);
                String line = lineReader.readLine();
                final String ignoreExcluded = System.getenv("MXMRUN_IGNORE_EXCLUDED");
                // The environment variable is read once per file, so it holds only a single name
                // to exempt.
                while (line != null) {
                    final String name = line.trim();
                    if (!excludedJarNames.contains(name)) {
                        if (name.startsWith("//")) {
                            // Comment
                        }
                        else {
                            if (ignoreExcluded!=null && ignoreExcluded.equals(name)) {
                                if (ENOSysClassLoader.debug) System.out.println("ignoring exclude of "+name+" from file "+excludedJarFile);
                            }
                            else {
                                if (ENOSysClassLoader.debug) System.out.println("excluding "+name+" from file "+excludedJarFile);
                                excludedJarNames.addElement(name);
                            }
                        }
                    }
                    line = lineReader.readLine();
                }
		        }
        } catch (Throwable e) {
        	e.printStackTrace();
       }
}
 }
