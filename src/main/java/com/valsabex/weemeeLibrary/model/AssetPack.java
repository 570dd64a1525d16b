/*
 * Holds an asset pack's name, path, two sizes and last-modified date. It gives value equality,
 * hashing and ordering over name, path and the two sizes; the date takes part in none of them.
 */
package com.valsabex.weemeeLibrary.model;

import java.util.Date;

public class AssetPack implements Comparable<AssetPack> {
    private int fileSize;
    private Date lastModifiedDate;
    private String name, path;
    private int uncompressedSize;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setUncompressedSize(int unpackedSize) {
        this.uncompressedSize = unpackedSize;
    }

    public int getUncompressedSize() {
        return uncompressedSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setLastModifiedDate(Date date) {
        lastModifiedDate = date;
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        AssetPack oAssetPack = (AssetPack) o;
        return (this.name.equals(oAssetPack.name) && this.path.equals(oAssetPack.path)
                && this.uncompressedSize == oAssetPack.uncompressedSize && this.fileSize == oAssetPack.fileSize);
    }

    @Override
    public int hashCode() {
        // Combines with bitwise AND the four fields equals compares, so equal packs always hash
        // alike; a null name or path throws NullPointerException here and in equals.
        return name.hashCode() & path.hashCode() & uncompressedSize & fileSize;
    }

    @Override
    public int compareTo(AssetPack another) {
        // Orders by name, then path, file size and uncompressed size; 0 only for equal packs.
        int order = this.name.compareTo(another.name);
        if (order == 0) order = this.path.compareTo(another.path);
        // Sizes compare by subtraction, so the smaller size sorts first.
        if (order == 0) order = this.fileSize - another.fileSize;
        return order != 0 ? order : this.uncompressedSize - another.uncompressedSize;
    }

}
