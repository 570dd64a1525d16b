/*
 * Holds metadata for one asset pack (name, path, two sizes, modification date and file count)
 * through plain setters and getters. Equality, hashing and ordering use only the name, path and
 * the two sizes.
 */
package com.valsabex.weemeeLibrary.ui.asset;

import java.util.Date;

/*
Container for the asset packs
 */
public class AssetPack implements Comparable<AssetPack> {
    private String name;
    private String path;
    private int uncompressedSize;
    private int fileSize;
    /**
     * Like assetFileCount, this takes no part in equals, hashCode or compareTo.
     */
    private java.util.Date lastModifiedDate;
    private int assetFileCount;

    public void setName(String name){
        this.name = name;
    }

    public String getName(){
        return this.name;
    }

    public void setPath(String path){
        this.path = path;
    }

    public String getPath(){
        return this.path;
    }

    public void setUncompressedSize(int uncompressedSize){
        this.uncompressedSize = uncompressedSize;
    }

    public int getUncompressedSize(){
        return this.uncompressedSize;
    }

    public void setFileSize(int fileSize){
        this.fileSize = fileSize;
    }

    public int getFileSize(){
        return this.fileSize;
    }

    public void setLastModifiedDate(Date lastModifiedDate){
        this.lastModifiedDate = lastModifiedDate;
    }

    public Date getLastModifiedDate(){
        return this.lastModifiedDate;
    }
    public int getAssetFileCount() {
		return assetFileCount;
	}

	public void setAssetFileCount(int assetFileCount) {
		this.assetFileCount = assetFileCount;
	}

	@Override
    public boolean equals(Object obj){
        // Two packs are equal when name, path, uncompressed size and file size all match; the date
        // and the file count are ignored.
        if (obj!=null) {
            final AssetPack other = (AssetPack) obj;
            return name.equals(other.name) && path.equals(other.path) && uncompressedSize == other.uncompressedSize && fileSize == other.fileSize;
        }
        return false;
    }

    /**
     * Combines the same four fields that equals compares, so equal packs always get equal hashes.
     */
    @Override
    public int hashCode(){
        //not a great hash... but whatever.
        return name.hashCode() & path.hashCode() & uncompressedSize & fileSize;
    }

    @Override
    public int compareTo(AssetPack another) {
        // Orders by name, then path, file size and uncompressed size; 0 only for equal packs.
        int order = name.compareTo(another.name);
        if (order == 0) order = path.compareTo(another.path);
        // Size differences are returned directly; file sizes of 500 and 300 give 200, which sorts
        // the larger pack later.
        if (order == 0) order = fileSize - another.fileSize;
        return order != 0 ? order : uncompressedSize - another.uncompressedSize;
    }

}
