package com.valsabex.weemeeLibrary.assetpackmanager;

import android.util.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PackXMLHandler extends DefaultHandler {
    /**
     * Set by an opening element and cleared by the first characters() call, which starts
     * currentValue; inText then joins the chunks that SAX splits a text node into (at an entity).
     * An opening element clears currentValue, so an empty element reads as null.
     */
    Boolean currentElement = false;
    boolean inText = false;
    //This represents current string captured from XML nodes
    String currentValue = null;
    //this stores the list of parsed data objects
    public ArrayList<Pack> packList = null;
    //this keeps the current pack in process
    private Pack currentPack = null;
    
    /**
     * Country code taken from the price element's "name" attribute, used as the key in the pack's
     * price map.
     */
    private String currentPriceCountry = "";

    public ArrayList<Pack> getPackList() {
        return packList;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        currentValue = null;

        //if element is packs then construct list object
        if (localName.equalsIgnoreCase("packs")) {
            // A second "packs" element reuses the list and empties it, dropping packs parsed
            // before it.
            if (packList == null) {
                packList = new ArrayList<Pack>();
            } else {
                packList.clear();
            }
        } else if (localName.equalsIgnoreCase("pack")) {
            //create new pack instance
            currentPack = new Pack();
        } else if (localName.equalsIgnoreCase("price")) {
        	currentPriceCountry = attributes.getValue("name");
        	currentElement = true;
        } else {
            currentElement = true;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        // Cleared before assigning so text after this closing tag is not captured into
        // currentValue.
        currentElement = false;
        inText = false;


        /** set value */
        if (localName.equalsIgnoreCase("name"))
            currentPack.packId = currentValue;
        else if (localName.equalsIgnoreCase("title"))
            currentPack.title= currentValue;
        else if (localName.equalsIgnoreCase("subtitle"))
            currentPack.subTitle = currentValue;
        else if (localName.equalsIgnoreCase("details"))
            currentPack.details = currentValue;
        else if (localName.equalsIgnoreCase("icon"))
            currentPack.icon = currentValue;
        else if (localName.equalsIgnoreCase("banner"))
            currentPack.banner = currentValue;
        else if (localName.equalsIgnoreCase("screenshots")) {
            // A count that does not parse leaves 0, so the pack fails validation.
            try {
                currentPack.screenShots = Integer.parseInt(currentValue);
            } catch (NumberFormatException nfe) {};
        }
        else if (localName.equalsIgnoreCase("price")) {
        	// A price that does not parse as a number is skipped; the pack may still fail
        	// validation if no price remains.
        	try {
        		if (currentValue != null) {
        			currentPack.addPrice(currentPriceCountry, Double.parseDouble(currentValue));
        		}
        	} catch (NumberFormatException nfe) {};
        }

        //Once package is completed then only add to arraylists
        else if (localName.equalsIgnoreCase("pack")) {
        	// Only packs that pass validate() enter the list; rejected ones are logged and
        	// dropped.
        	if (currentPack.validate()) {
        		packList.add(currentPack);
        	} else {
        		Log.e("WeeMeePackParsing", "FAIL. Pack did not validate fully");
        	}
        }

    }

    @Override
    public void endDocument() {
        // will be called on when document end
        Log.v("WeeMeePackParsing", "Finished. Pack size: " + (packList != null ? packList.size() : 0));
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        if (currentElement) {
            currentValue = new String(ch, start, length);
            currentElement = false;
            inText = true;
        } else if (inText) {
            currentValue += new String(ch, start, length);
        }
    }
}
