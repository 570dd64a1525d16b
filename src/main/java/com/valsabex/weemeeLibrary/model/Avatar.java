/*
 * Models an avatar as a name, a gender and at most one Asset per category, kept in an EnumMap. It
 * travels in a Parcel as the asset count, the assets as a typed array, the name and the gender
 * ordinal. As text, toString writes a header line plus one Asset line each, which fromString reads
 * back.
 */
package com.valsabex.weemeeLibrary.model;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.valsabex.weemeeLibrary.model.Asset.Category;

import java.util.EnumMap;
import java.util.Map;

public class Avatar implements Parcelable {
    private static final String NAME = "name=";
    private static final String GENDER = "gender=";

    public Map<Category, Asset> assets;
    public String name;
    public Gender gender;

    public enum Gender {
        MALE, FEMALE, NEUTRAL
    }

    public Avatar() {
        assets = new EnumMap<Category, Asset>(Category.class);
        gender = Gender.MALE;
    }

    public Avatar(Gender gender) {
        assets = new EnumMap<Category, Asset>(Category.class);
        this.gender = gender;
    }

    /**
     * Each asset is re-keyed by its own category, so two parcelled assets sharing a category leave
     * only the later one.
     */
    public Avatar(Parcel in) {
        assets = new EnumMap<Category, Asset>(Category.class);
        Asset[] array = new Asset[in.readInt()];
        in.readTypedArray(array, Asset.CREATOR);
        for (Asset asset : array) {
            assets.put(asset.category, asset);
        }
        name = in.readString();
        gender = Gender.values()[in.readInt()];
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The count goes first so the reader can size the array that readTypedArray fills.
        dest.writeInt(assets.size());
        Asset[] array = new Asset[assets.size()];
        assets.values().toArray(array);
        dest.writeTypedArray(array, 0);
        dest.writeString(name);
        dest.writeInt(gender.ordinal());
    }

    public static final Parcelable.Creator<Avatar> CREATOR = new Parcelable.Creator<Avatar>() {
        public Avatar createFromParcel(Parcel in) {
            return new Avatar(in);
        }

        public Avatar[] newArray(int size) {
            return new Avatar[size];
        }
    };

    public void put(Asset asset) {
        assets.put(asset.category, asset);
    }

    /**
     * The key need not match asset.category; such an entry is re-keyed by the asset's category
     * after a parcel or text round trip.
     */
    public void put(Category category, Asset asset) {
        assets.put(category, asset);
    }

    public Asset get(Category category) {
        return assets.get(category);
    }

    public Avatar deepCopy() {
        Avatar a = new Avatar();
        for (Category category : Category.values()) {
            Asset asset = assets.get(category);
            if (asset != null) {
                // Asset.deepCopy drops the files, so the copied assets are not valid until their
                // files are set again.
                Asset copy = asset.deepCopy();
                a.put(copy);
            }
        }
        a.gender = gender;
        a.name = name;
        return a;
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof Avatar) {
            Avatar avatar = (Avatar) object;
            // Equal sizes plus every key of this map being present in the other imply both hold
            // the same categories.
            if (avatar.assets.size() != assets.size() || avatar.gender != gender)
                return false;
            for (Map.Entry<Category, Asset> entrySet : assets.entrySet()) {
                if (!avatar.assets.containsKey(entrySet.getKey()))
                    return false;
                Asset asset = avatar.assets.get(entrySet.getKey());
                if (!asset.equals(entrySet.getValue()))
                    return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // The text is "name=N;gender=G;\n" followed by one Asset line per category in Category
        // order, each ending in "\n".
        String string = "name=" + name + ";";
        string += "gender=" + gender + ";" + "\n" ;
        for (Category category : Category.values()) {
            Asset asset = assets.get(category);
            if (asset != null) {
                string += asset.toString() + "\n";
            }
        }
        return string;
    }

    public void fromString(Resources res, String string) {
        int i = string.indexOf(NAME) + NAME.length();
        int j = string.indexOf(';', i);
        name = string.substring(i, j);
        i = string.indexOf(GENDER) + GENDER.length();
        j = string.indexOf(';', i + 1);
        String genderString = string.substring(i, j);
        gender = Gender.valueOf(genderString);
        // Skips the ";" after the gender and the "\n" after it. For
        // "name=Bob;gender=MALE;\nname=x;category=HATS;colour=-1;\n", i lands on the second
        // "name=".
        i = string.indexOf(';', i + 1) + 2;
        assets.clear();
        // Each asset line must end in "\n"; a last line without one makes indexOf return -1 and
        // substring throw.
        while(i < string.length()) {
            Asset asset = new Asset();
            j = string.indexOf('\n', i);
            String assetString = string.substring(i, j);
            asset.fromString(res, assetString);
            this.put(asset);
            i = j + 1;
        }
    }
}
