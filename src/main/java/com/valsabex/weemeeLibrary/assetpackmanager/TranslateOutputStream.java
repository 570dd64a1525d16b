package com.valsabex.weemeeLibrary.assetpackmanager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Used to translate smart asset file while unzipping.
 * Basically makes bitmap into mysterious thing only WeeMee can recognize.
 * Pretty much identical to FileOutputStream, except for translating bitmap in write()
 *
 */
public class TranslateOutputStream extends FileOutputStream {
	/**
	 * XOR key applied to every written byte; reading with the same key restores the data.
	 */
	private final int magicNumber;	
	
	/**
	 * Create a new instance of TranslateOutputStream
	 * @param file
	 * @param id
	 * @throws FileNotFoundException
	 */
	public TranslateOutputStream(File file, int id) throws FileNotFoundException {
		super(file);
		
		magicNumber = id;
	}
	
	/**
	 * Translates bytes with magicNumber to protect this file.
	 * @param buffer
	 */
	private void translateBuffer(byte[] buffer) {
		// Alters the whole caller's array in place, not only the range about to be written.
		for (int i = 0; i < buffer.length; i+=1) {
			buffer[i] = (byte) (buffer[i] ^ magicNumber);
		}
	}
	
	@Override
	public void write(int oneByte) throws IOException {
		oneByte = oneByte ^ magicNumber;
		super.write(oneByte);
	}
	
	@Override
	public void write(byte[] buffer, int offset, int byteCount) throws IOException {
		// The caller's buffer is changed, so it must not be reused as source data after this call.
		translateBuffer(buffer);
		super.write(buffer, offset, byteCount);
	}
}
