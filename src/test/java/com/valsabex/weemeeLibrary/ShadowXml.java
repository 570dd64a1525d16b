package com.valsabex.weemeeLibrary;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Robolectric host only (robolectric.properties): Xml.parse runs the platform's native expat
 * parser, which the host lacks; here the JDK's SAX parser does it, namespace-aware like expat.
 */
@Implements(Xml.class)
public class ShadowXml
{
	@Implementation
	protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler)
			throws IOException, SAXException
	{
		SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
		factory.setNamespaceAware(true);
		try
		{
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(contentHandler);
			InputSource source = new InputSource(in);
			// Xml.Encoding constants use underscores, while the JDK expects charset names with
			// hyphens; UTF_8 becomes UTF-8.
			source.setEncoding(encoding.name().replace('_', '-'));
			reader.parse(source);
		}
		catch (ParserConfigurationException e)
		{
			// The platform method declares only IOException and SAXException, so a parser
			// configuration failure is wrapped in one.
			throw new SAXException(e);
		}
	}
}
