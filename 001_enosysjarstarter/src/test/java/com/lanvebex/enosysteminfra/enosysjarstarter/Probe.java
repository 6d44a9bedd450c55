package com.lanvebex.enosysteminfra.enosysjarstarter;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.TreeSet;

/**
 * Application that the launcher tests put into an install tree: prints its arguments, the URLs of
 * the class loader that loaded it, whether that loader is the thread's context class loader, and
 * the JAXP factory properties. The nested classes have a main() the launcher must refuse or that
 * throws.
 */
public class Probe {

	public static void main(String[] args) {
		System.out.println("args=" + Arrays.toString(args));
		ClassLoader loader = Probe.class.getClassLoader();
		for (URL url : ((URLClassLoader) loader).getURLs()) {
			System.out.println("url=" + url);
		}
		System.out.println("context=" + (Thread.currentThread().getContextClassLoader() == loader));
		for (String name : new TreeSet<>(System.getProperties().stringPropertyNames())) {
			if (name.startsWith("javax.xml.")) {
				System.out.println(name + "=" + System.getProperty(name));
			}
		}
	}

	public static class NotPublic {
		static void main(String[] args) {
		}
	}

	public static class NotStatic {
		public void main(String[] args) {
		}
	}

	public static class WrongParameters {
		public static void main(int[] args) {
		}
	}

	public static class Thrower {
		public static void main(String[] args) {
			throw new IllegalStateException("probe failure");
		}
	}
}
