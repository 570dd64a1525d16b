package com.valsabex.weemeeLibrary.ui.asset;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.valsabex.weemeeLibrary.assetpackmanager.AssetPackManager;

import java.io.File;

/**
 * An asset described by a file, a name, a category and an optional colour; parcelled by file name
 * rather than by File.
 */
public class Asset implements Parcelable{

    // Name of the asset resource.
    // Commonly shared by both its outline and colour assets.
    public String name = "";

    // Category of the asset resource, e.g. Category.ACCESSORIES.
    public Category category = Category.ACCESSORIES;

    // Outline asset file.
    public File resourceId = null;

    // A mask containing the colour with which to colour this asset. If an asset
    // does not have this resource it should be seen as uncolourable.
    public File colourMaskResourceId = null;

    // Main color - equal to -1 if this asset is not meant to have a color.
    public int color = -1;

    public static enum Category {
        ACCESSORIES_LOWER,
        ACCESSORIES,
        ACCESSORIES_UPPER,
        BACKGROUNDS,
        BODIES,
        BOTTOMS,
        EMOTIONS,
        EYEWEAR,
        FACIAL,
        LIPS_TOGGLE,
        LIPS,
        FOOD,
        HAIRBACK,
        HAIRFRONT,
        HATS,
        HEAD_SHAPE,
        INTERESTS_LOWER,
        INTERESTS,
        MAKEUP,
        SHOES,
        TOPS
    }

    /**
     * Use a Builder to create Asset objects.
     */
    public static class Builder {
        private Asset asset = new Asset();
        public Builder withName(String name) {
            asset.name = name;
            return this;
        }
        
        public Builder withCategory(Category category){
            asset.category = category;
            return this;
        }
        public Builder withColor(int color) {
            asset.color = color;
            return this;
        }
        public Builder withResourceId(File resource) {
            asset.resourceId = resource;
            return this;
        }
        public Builder fromResource(Context context, File resource) {
            asset.resourceId = resource;
            asset.name = AssetPackManager.getFilename(resource);
            // Attempt to set the category automatically.
            String categoryName = asset.name.split("/")[1];
            String topCategory = categoryName.split("_")[0];
            // valueOf throws IllegalArgumentException when the uppercased prefix matches no
            // Category constant.
            asset.category = Category.valueOf(topCategory.toUpperCase());
            return this;
        }
        public Asset create() {
            return asset;
        }
    }

    public Asset() {
        color = -1;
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
     * -1 is the marker for "no colour", so an actual colour value of -1 reads as colourless.
     */
    public boolean hasColor() {
        return color != -1;
    }

    /**
     * Is this asset valid?
     */
    public boolean isValid() {
        // Needs both an outline file and a non-empty name; the colour mask is optional.
        return resourceId != null && !name.equals("");
    }

    /**
     * Is this asset valid - it has a draw with matching resource ID.
     * The colour resource ID might be null (in which case the asset is colourless).
     *
     * @return true, if asset of valid type.
     */
    public boolean isValid(Context c) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public Drawable getDrawable(Context c) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (resourceId != null) {
            String fileName = AssetPackManager.getFilename(resourceId);
            dest.writeString(fileName);
        } else {
            dest.writeString("");
        }
        if (colourMaskResourceId != null) {
            String fileName = AssetPackManager.getFilename(colourMaskResourceId);
            dest.writeString(fileName);
        } else {
            dest.writeString("");
        }
        dest.writeString(name);
        dest.writeInt(color);
        // Written as an ordinal, so reordering or inserting Category constants changes how parcels
        // read back.
        dest.writeInt(category.ordinal());
    }

    public static final Creator<Asset> CREATOR = new Creator<Asset>() {
        public Asset createFromParcel(Parcel in) {
            return new Asset(in);
        }
        public Asset[] newArray(int size) {
            return new Asset[size];
        }
    };

    public Asset(Parcel in) {
        // Fields must be read in exactly the order writeToParcel writes them.
        resourceId = AssetPackManager.getAssetFile(in.readString());
        colourMaskResourceId = AssetPackManager.getAssetFile(in.readString());
        name = in.readString();
        color = in.readInt();
        // An ordinal outside the enum range throws ArrayIndexOutOfBoundsException.
        category = Category.values()[in.readInt()];
    }

    /**
     * Check if the assets are the same, comparing only their name, category and colour.
     */
    @Override public boolean equals(Object o) {
        // Files are ignored, so two assets pointing at different files with the same name,
        // category and colour are equal; hashCode hashes the same three fields.
        if (o instanceof Asset) {
            Asset asset = (Asset) o;
            return asset.name.equals(this.name) &&
            		asset.category == this.category &&
            		asset.color == this.color;
        }
        return false;
    }

    @Override public int hashCode() {
        return (name.hashCode() * 31 + category.hashCode()) * 31 + color;
    }
    
    /**
     * Make a copy of this asset, excluding its resource ids.
     * @return A new asset object.
     */
    public Asset deepCopy() {
    	// The copy gets null files; callers must resolve them again before drawing.
    	Asset asset = new Asset();
    	asset.category = this.category;
    	asset.color = this.color;
    	asset.name = this.name;
    	return asset;
    }

    public String toString() {
        // Produces e.g. "name=hat_1;category=HATS;colour=-1;", the format fromString parses.
        String newAssetString = Asset.NAME + name + ";";
        newAssetString += Asset.CATEGORY + category + ";";
        newAssetString += Asset.COLOUR  + color + ";";
        return newAssetString;
    }

    /*
    * Allows this asset to be set according to a string from toString.
    */
    public void fromString(Resources resources, String assetString) {
        int startIndex = assetString.indexOf(Asset.NAME) + Asset.NAME.length();
        // Searching from startIndex itself, so that an empty name ends at its own ';'.
        int endIndex = assetString.indexOf(';', startIndex);
        name = assetString.substring(startIndex, endIndex);

        startIndex = assetString.indexOf(Asset.CATEGORY) + Asset.CATEGORY.length();
        endIndex = assetString.indexOf(';', startIndex + 1);
        // The enum name as written by toString; an unknown name throws IllegalArgumentException.
        category = Category.valueOf(assetString.substring(startIndex, endIndex));

        // Replace invalid resource names with their closest defined name.
        String updatedName = name;
        if (updatedName.equals("null") || updatedName.equals("")) {
            resourceId = null;
        } else {
            if (updatedName.equals("no asset")) {
                updatedName = "no_asset";
            }

            resourceId = AssetPackManager.getAssetFile(updatedName);
        }

        // The colour mask is looked up by swapping "_outline_" for "_colour_" in the outline name.
        updatedName = name.replace("_outline_", "_colour_");
        if (updatedName.equals("null") || updatedName.equals("")) {
            colourMaskResourceId = null;
        } else {
            if (updatedName.equals("no asset")) {
                updatedName = "no_asset";
            }
            colourMaskResourceId = AssetPackManager.getAssetFile(updatedName);
        }

        startIndex = assetString.indexOf(Asset.COLOUR) + Asset.COLOUR.length();
        endIndex = assetString.indexOf(';', startIndex + 1);
        // Parsed last but independent of the other fields' position, as each lookup uses indexOf
        // on its key.
        color = Integer.valueOf(assetString.substring(startIndex, endIndex));
    }

    // Strings for toString and fromString
    private static final String NAME = "name=";
    private static final String CATEGORY = "category=";
    private static final String COLOUR  = "colour=";
}
