/*
 * Describes one avatar part: a name, a category, an optional colour (-1 for none), and the
 * asset-pack files for its image and colour mask, looked up by name through AssetPackManager.
 * Instances come from the constructors, Builder, a Parcel, or fromString, which parses the
 * "name=;category=;colour=;" text that toString writes and derives both files from the name.
 * Parcels carry file names rather than files, and equals and deepCopy use only name, category and
 * colour.
 */
package com.valsabex.weemeeLibrary.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.valsabex.weemeeLibrary.assetpackmanager.AssetPackManager;

import java.io.File;

public class Asset implements Parcelable {
    private static final String NAME = "name=";
    private static final String CATEGORY = "category=";
    private static final String COLOUR = "colour=";

    public enum Category {
        ACCESSORIES_LOWER, ACCESSORIES, ACCESSORIES_UPPER, BACKGROUNDS, BODIES, BOTTOMS, EMOTIONS, EYEWEAR, FACIAL, LIPS_TOGGLE, LIPS, FOOD, HAIRBACK, HAIRFRONT, HATS, HEAD_SHAPE, INTERESTS_LOWER, INTERESTS, MAKEUP, SHOES, TOPS
    }

    /**
     * Fills one Asset in place; create returns that same instance, so later with-calls on the
     * builder still change an asset already handed out.
     */
    public static class Builder {
        private Asset asset;

        public Builder() {
            asset = new Asset();
        }

        public Builder withName(String name) {
            asset.name = name;
            return this;
        }

        public Builder withCategory(Category category) {
            asset.category = category;
            return this;
        }

        public Builder withResourceId(File resourceId) {
            asset.resourceId = resourceId;
            return this;
        }

        public Builder withColor(int color) {
            asset.color = color;
            return this;
        }

        public Asset create() {
            return asset;
        }

        public Builder fromResource(Context context, File file) {
            asset.resourceId = file;
            asset.name = AssetPackManager.getFilename(file);
            // The category is the second path segment up to its first underscore, uppercased:
            // "pack/hats_red" gives "hats_red", then "hats", then HATS. A name with no "/" or no
            // matching constant throws.
            asset.category = Category.valueOf(asset.name.split("/")[1].split("_")[0].toUpperCase());
            return this;
        }
    }

    /**
     * A default asset has no files and an empty name, so isValid() is false until both are set.
     */
    public Asset() {
        resourceId = null;
        colourMaskResourceId = null;
        name = "";
        category = Category.ACCESSORIES;
    }

    public Asset(Category category) {
        this();
        this.category = category;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them; the category travels as its
     * ordinal, so reordering Category constants changes which category a parcel decodes to.
     */
    public Asset(Parcel in) {
        String filename;
        filename = in.readString();
        resourceId = AssetPackManager.getAssetFile(filename);
        filename = in.readString();
        colourMaskResourceId = AssetPackManager.getAssetFile(filename);
        name = in.readString();
        color = in.readInt();
        category = Category.values()[in.readInt()];
    }

    public boolean hasColor() {
        return color != -1;
    }

    public boolean isValid() {
        return resourceId != null && !name.equals("");
    }

    public boolean isValid(Context context) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public Drawable getDrawable(Context context) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        String filename = "";
        // A missing file is written as an empty string so the reader always finds two file-name
        // strings before the name.
        if (resourceId != null) {
            filename = AssetPackManager.getFilename(resourceId);
            dest.writeString(filename);
        } else {
            filename = "";
            dest.writeString(filename);
        }
        if (colourMaskResourceId != null) {
            filename = AssetPackManager.getFilename(colourMaskResourceId);
            dest.writeString(filename);
        } else {
            filename = "";
            dest.writeString(filename);
        }

        dest.writeString(name);
        dest.writeInt(color);
        dest.writeInt(category.ordinal());
    }

    public static final Parcelable.Creator<Asset> CREATOR = new Parcelable.Creator<Asset>() {
        public Asset createFromParcel(Parcel in) {
            return new Asset(in);
        }

        public Asset[] newArray(int size) {
            return new Asset[size];
        }
    };

    @Override
    public boolean equals(Object object) {
        if (object instanceof Asset) {
            Asset asset = (Asset)object;
            // Only name, category and colour are compared; the two files play no part.
            return (asset.name.equals(name) && asset.category == category && asset.color == color);
        }
        return false;
    }

    // Resource files are not copied
    public Asset deepCopy() {
        // The copy keeps the default null files, so isValid() is false on it.
        Asset asset = new Asset();
        asset.category = this.category;
        asset.color = color;
        asset.name = name;
        return asset;
    }

    @Override
    public String toString() {
        // Produces the text fromString parses, e.g. "name=hat1;category=HATS;colour=-1;".
        String string = "name=" + name + ";";
        string += "category=" + category + ";";
        string += "colour=" + color + ";";
        return string;
    }

    public void fromString(Resources resources, String string) {
        String filename;

        // Each value runs up to the next ";" searched from one past its start; the name, which
        // is empty for a default asset, from its start, so that it ends at its own ";".
        int i = string.indexOf(NAME) + NAME.length();
        int j = string.indexOf(';', i);
        name = string.substring(i, j);

        i = string.indexOf(CATEGORY) + CATEGORY.length();
        j = string.indexOf(';', i + 1);
        String categoryString = string.substring(i, j);
        category = Asset.Category.valueOf(categoryString);

        // The image file is looked up by the full name; "null" or an empty name leaves it null,
        // and "no asset" is looked up as "no_asset".
        filename = name;
        if (filename.equals("null") || filename.equals("")) {
            resourceId = null;
        } else {
            if (filename.equals("no asset")) {
                filename = "no_asset";
            }
            resourceId = AssetPackManager.getAssetFile(filename);
        }

        // The colour mask is looked up under the name with "_colour_" in place of "_outline_", so
        // "hat_outline_1" gives "hat_colour_1"; a name without "_outline_" is looked up unchanged.
        filename = name.replace("_outline_", "_colour_");
        if (filename.equals("null") || filename.equals("")) {
            colourMaskResourceId = null;
        } else {
            if (filename.equals("no asset")) {
                filename = "no_asset";
            }
            colourMaskResourceId = AssetPackManager.getAssetFile(filename);
        }

        i = string.indexOf(COLOUR) + COLOUR.length();
        j = string.indexOf(';', i + 1);
        String colourString = string.substring(i, j);
        // The colour text must be a decimal int such as "-1", or Integer.valueOf throws
        // NumberFormatException.
        color = Integer.valueOf(colourString);
    }

    public int color = -1;
    public File resourceId = null;
    public File colourMaskResourceId = null;
    public String name;
    public Category category;
}
