package com.lanvebex.enosysteminfra.enosysjarstarter;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.TreeSet;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;

/**
 * Application that the launcher tests put into an install tree: prints its arguments, the URLs of
 * the class loader that loaded it, whether that loader is the thread's context class loader,
 * text XML written and read back through the StAX factories, and the JAXP factory properties. The
 * nested classes have a main() the launcher must refuse or that throws.
 */
public class Probe {

	public static void main(String[] args) throws Exception {
		System.out.println("args=" + Arrays.toString(args));
		ClassLoader loader = Probe.class.getClassLoader();
		for (URL url : ((URLClassLoader) loader).getURLs()) {
			System.out.println("url=" + url);
		}
		System.out.println("context=" + (Thread.currentThread().getContextClassLoader() == loader));
		StringWriter xml = new StringWriter();
		XMLEventWriter writer = XMLOutputFactory.newFactory().createXMLEventWriter(xml);
		XMLEventFactory events = XMLEventFactory.newFactory();
		writer.add(events.createStartElement("", "", "a"));
		writer.add(events.createEndElement("", "", "a"));
		writer.close();
		XMLStreamReader reader = XMLInputFactory.newFactory().createXMLStreamReader(new StringReader(xml.toString()));
		reader.nextTag();
		System.out.println("stax=" + xml + " read " + reader.getLocalName());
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
