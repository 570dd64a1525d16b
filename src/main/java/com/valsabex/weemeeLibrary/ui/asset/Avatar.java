/*
 * Holds one avatar: a gender, an optional name and at most one Asset per category, kept in an
 * EnumMap that iterates in category declaration order. Three paths carry this same state and must
 * stay in step: Parcel writing and reading, deepCopy, and a text form that toString writes and
 * fromString reads back, replacing the name, the gender and every asset.
 */
package com.valsabex.weemeeLibrary.ui.asset;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.EnumMap;
import java.util.Map;

public class Avatar implements Parcelable {
    public enum Gender {
        MALE, FEMALE, NEUTRAL// gender neutral
    }

    private static final String NAME = "name=";
    private static final String GENDER = "gender=";

    public static final Creator<Avatar> CREATOR = new Creator<Avatar>() {
        public Avatar createFromParcel(Parcel source) {
            return new Avatar(source);
        }

        public Avatar[] newArray(int size) {
            return new Avatar[size];
        }
    };

    /**
     * Keyed by each asset's own category, so put replaces any asset already held for that
     * category.
     */
    public Map<Asset.Category, Asset> assets = new EnumMap<Asset.Category, Asset>(Asset.Category.class);
    public Gender gender;
    public String name;

    public Avatar(Gender gender) {
        this.gender = gender;
    }

    public Avatar() {
        this.gender = Gender.MALE;
    }

    /**
     * Reads in exactly the order writeToParcel writes: asset count, typed asset array, name,
     * gender ordinal. Gender travels as an ordinal, so reordering the Gender constants changes
     * what parcelled data decodes to.
     */
    public Avatar(Parcel in) {
        int size = in.readInt();

        Asset[] assetArray = new Asset[size];
        in.readTypedArray(assetArray, Asset.CREATOR);
        for (Asset a : assetArray) {
            this.assets.put(a.category, a);
        }

        this.name = in.readString();

        this.gender = Gender.values()[in.readInt()];
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(assets.size());

        Asset[] assetArray = new Asset[assets.size()];
        assets.values().toArray(assetArray);

        dest.writeTypedArray(assetArray, 0);
        dest.writeString(this.name);
        dest.writeInt(this.gender.ordinal());
    }

    public void put(Asset asset) {
        assets.put(asset.category, asset);
    }

    public void put(Asset.Category c, Asset asset) {
        assets.put(c, asset);
    }

    public Asset get(Asset.Category category) {
        return assets.get(category);
    }

    public Avatar deepCopy() {
        Avatar a = new Avatar();

        //preserve the category ordering
        for (Asset.Category c : Asset.Category.values()) {
            Asset asset = assets.get(c);
            if (asset != null) {
                Asset copy = asset.deepCopy();
                a.put(copy);
            }
        }

        a.gender = this.gender;
        a.name = this.name;

        return a;
    }

    @Override
    public boolean equals(Object o) {
        // The name is not compared, so two avatars that differ only in name are equal. hashCode
        // hashes the same gender and assets.
        if (!(o instanceof Avatar)) return false;

        Avatar a = (Avatar) o;
        if (a.assets.size() != assets.size() || a.gender != gender) return false;

        for (Map.Entry<Asset.Category, Asset> e : assets.entrySet()) {
            if (!a.assets.containsKey(e.getKey()) || !a.assets.get(e.getKey()).equals(e.getValue())) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Agrees with equals, which ignores the name, as long as Asset.hashCode agrees with
        // Asset.equals.
        return gender.hashCode() * 31 + assets.hashCode();
    }

    @Override
    public String toString() {
        // For name Bob, gender MALE and one asset this yields "name=Bob;gender=MALE;\n", then the
        // asset's own text, then "\n".
        String s = "";

        s += NAME + name + ";";
        s += GENDER + gender + ";\n";

        //save in the category ordering
        for (Asset.Category c : Asset.Category.values()) {
            Asset asset = assets.get(c);
            if (asset != null) {
                s += asset.toString() + '\n';
            }
        }

        return s;
    }

    /**
     * Parses the toString layout. Traced on "name=Bob;gender=MALE;\n...": the name runs from index
     * 5 to the ';' at 8, giving Bob; the gender runs from 16 to the ';' at 20, giving MALE; pos
     * then skips ";\n" to 22, the first asset line. The name must not contain ';', an unknown
     * gender name makes Gender.valueOf throw, and every asset line, the last included, must end
     * with '\n'.
     */
    public void fromString(Resources resources, String data) {
        int pos = data.indexOf(NAME) + NAME.length();
        name = data.substring(pos, data.indexOf(';', pos));

        pos = data.indexOf(GENDER) + GENDER.length();
        gender = Gender.valueOf(data.substring(pos, data.indexOf(';', pos + 1)));
        pos = data.indexOf(';', pos + 1) + 2;

        // Only the parsed lines remain afterwards; each becomes an Asset stored under its own
        // category, so a later line for the same category replaces an earlier one.
        assets.clear();
        while (pos < data.length()) {
            Asset asset = new Asset();
            int nextpos = data.indexOf('\n', pos);
            String s = data.substring(pos, nextpos);
            asset.fromString(resources, s);
            put(asset);

            pos = nextpos + 1;
        }
    }
}
