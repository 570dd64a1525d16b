package com.valsabex.weemeeLibrary.assetpackmanager;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a pack's resources.xml into AssetPackManager:
 * each &lt;list name="KEY"&gt; adds its &lt;item&gt; file names to the key's assets, an empty item adding
 * null, and each &lt;booleans name="KEY"&gt; adds its &lt;item&gt; values to the key's booleans.
 */
public class ResourceParser extends DefaultHandler
{
	private final String packName;
	private String listKey;
	private String booleansKey;
	private StringBuilder text;

	public ResourceParser(String packName)
	{
		this.packName = packName;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
	{
		if (localName.equals("list"))
		{
			listKey = atts.getValue("name");
		}
		else if (localName.equals("booleans"))
		{
			booleansKey = atts.getValue("name");
		}
		else if (localName.equals("item"))
		{
			text = new StringBuilder();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		if (text != null)
		{
			text.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		if (localName.equals("list"))
		{
			listKey = null;
		}
		else if (localName.equals("booleans"))
		{
			booleansKey = null;
		}
		else if (localName.equals("item") && text != null)
		{
			String value = text.toString().trim();
			if (listKey != null)
			{
				AssetPackManager.addAsset(listKey, packName, value.length() == 0 ? null : value);
			}
			else if (booleansKey != null)
			{
				AssetPackManager.addBoolean(booleansKey, Boolean.valueOf(value));
			}
			text = null;
		}
	}
}
