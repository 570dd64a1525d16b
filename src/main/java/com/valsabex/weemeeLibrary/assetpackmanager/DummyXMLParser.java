package com.valsabex.weemeeLibrary.assetpackmanager;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Does nothing with what it reads: used only to see whether a document parses at all.
 */
public class DummyXMLParser extends DefaultHandler
{
}
