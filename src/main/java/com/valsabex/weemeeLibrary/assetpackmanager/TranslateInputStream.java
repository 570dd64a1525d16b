package com.valsabex.weemeeLibrary.assetpackmanager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Used to read back translated smart asset files.
 * Pretty much identical to FileInputStream, except for the translation snippet in read()
 *
 */
public class TranslateInputStream extends FileInputStream {
	
	/**
	 * Each byte read is XORed with this value, undoing TranslateOutputStream with the same id.
	 */
	private final int magicNumber;
	
	private int index = 0;
	
	public TranslateInputStream(File file, int id) throws FileNotFoundException {
		super(file);
		magicNumber = id;
	}
	
	public int read() throws IOException {
		int num = super.read();
		// End of stream passes through untranslated so callers still see -1.
		if (num == -1) {
			return -1;
		}
		return num ^ magicNumber;
    }

	/** This is most important part of this class */
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int read = super.read(buffer, byteOffset, byteCount);
        
        // Walks back from the last byte read; read of -1 skips the loop. Index is counted from 0
        // within the bytes read, which start at byteOffset.
        index = read-1;
        while (index >= 0) {
        	buffer[byteOffset + index] = (byte) (buffer[byteOffset + index] ^ magicNumber);
        	index -= 1;
        }
        
        return read;
    }
}
