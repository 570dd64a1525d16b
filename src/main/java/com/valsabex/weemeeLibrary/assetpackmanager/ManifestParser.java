/*
 * A SAX content handler that turns manifest elements into AssetPack objects and appends them to a
 * list supplied by the caller. startElement builds a pack from the attributes of any element and
 * holds it as current. endElement then adds it to the list unless an equal pack is already there,
 * and clears it. The other callbacks do nothing.
 */
package com.valsabex.weemeeLibrary.assetpackmanager;

import android.util.Log;

import com.valsabex.weemeeLibrary.ui.asset.AssetPack;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class ManifestParser implements ContentHandler {

    private static final String TAG = ManifestParser.class.getSimpleName();
    private AssetPack currentAssetPack = null;
    /**
     * The caller's own list; the parser only appends to it.
     */
    private ArrayList<AssetPack> assetPackList;

    public ManifestParser(ArrayList<AssetPack> assetPackList) {
        this.assetPackList = assetPackList;
    }

    public ArrayList<AssetPack> getAssetPackList() {
        return assetPackList;
    }

    public void setDocumentLocator(Locator locator) {
    }

    public void startDocument() throws SAXException {
    }

    public void skippedEntity(String name) throws SAXException {
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
    }

    /**
     * Every element becomes a candidate pack, whatever its name, and attributes it lacks leave
     * AssetPack's defaults. If a number fails to parse, the exception is logged and
     * currentAssetPack is not replaced, so that element adds nothing unless an enclosing element's
     * pack is still current.
     */
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
            throws SAXException {
        try {
            AssetPack assetPack = new AssetPack();

            String strFileSize = atts.getValue("file-size");
            String strUncompressedSize = atts.getValue("uncompressed-size");
            String strLastModified = atts.getValue("last-modified");
            String strPath = atts.getValue("path");
            String strName = atts.getValue("name");
            String strFileCount = atts.getValue("fileCount");

            assetPack.setName(strName);
            assetPack.setPath(strPath);

            if (strFileSize != null) {
                // Sizes must fit in an int; larger values throw NumberFormatException, which is
                // caught below.
                int fileSizeInt = Integer.parseInt(strFileSize);
                assetPack.setFileSize(fileSizeInt);
            }

            if (strUncompressedSize != null) {
                int uncompressedSize = Integer.parseInt(strUncompressedSize);
                assetPack.setUncompressedSize(uncompressedSize);
            }

            if (strLastModified != null) {
                int lastModifiedSeconds = Integer.parseInt(strLastModified);
                Calendar cal = Calendar.getInstance();
                // last-modified is in seconds; multiplying by 1000L in long avoids int overflow,
                // so 1,500,000,000 s becomes 1,500,000,000,000 ms.
                cal.setTimeInMillis(lastModifiedSeconds * 1000L);
                Date lastModified = cal.getTime();

                assetPack.setLastModifiedDate(lastModified);
            }

            if (strFileCount != null) {
                int fileCountValue = Integer.parseInt(strFileCount);
                assetPack.setAssetFileCount(fileCountValue);
            }

            currentAssetPack = assetPack;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public void endDocument() throws SAXException {

    }

    public void endPrefixMapping(String prefix) throws SAXException {

    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {

    }

    public void processingInstruction(String target, String data) throws SAXException {

    }

    /**
     * With nested elements, the inner end clears currentAssetPack, so the outer end adds nothing.
     * A root element holding pack children therefore never becomes a pack itself.
     */
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {

        // Avoid adding the same pack to the list twice
        if (currentAssetPack != null && !assetPackList.contains(currentAssetPack)) {
            assetPackList.add(currentAssetPack);
        }

        currentAssetPack = null;
    }

    public void characters(char[] ch, int start, int length) throws SAXException {

    }

}
