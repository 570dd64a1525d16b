package com.valsabex.weemeeLibrary;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The SAX parsers of SAXParserFactory.newInstance() as Android makes them: Android's parser processes
 * namespaces unless told not to, so handlers get each element's local name (PackXMLHandler matches on
 * it); the JDK's default factory gives an empty local name. The build sets the system property
 * javax.xml.parsers.SAXParserFactory to this class for the tests.
 */
public class NamespaceAwareSAXParserFactory extends SAXParserFactory {
	/**
	 * newDefaultInstance ignores the system property. newInstance would read the property, which
	 * names this class, and so build this wrapper again.
	 */
	private final SAXParserFactory factory = SAXParserFactory.newDefaultInstance();

	public NamespaceAwareSAXParserFactory() {
		// Set once on the inner factory. setNamespaceAware called on this wrapper is not passed
		// on, so parsers always process namespaces.
		factory.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return factory.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		// Passed on to the inner factory, so features apply to every parser made after the call.
		factory.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return factory.getFeature(name);
	}
}
