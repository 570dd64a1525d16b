/*
 * Static tables for building avatars: ordered category lists for male and female avatars, matching
 * icon resource arrays, and colour palettes for skin, clothing, eyes, hair and makeup, each paired
 * with an array of colour names. getMaxSizeOfColourArrays reports the length of the largest
 * palette.
 */
package com.valsabex.weemeeLibrary.ui.asset;

import com.valsabex.weemeeLibrary.R;

/**
 * This class contains arrays of category and colours for each category
 */

public class WeeMeeResourceArrays {

    /**
     * Both category lists hold 14 entries in the same order and differ only at index 9, FACIAL for
     * male and LIPS_TOGGLE for female.
     */
    public static final Asset.Category[] MALE_CATEGORIES = {Asset.Category.BACKGROUNDS, Asset.Category.BODIES, Asset.Category.BOTTOMS,
            Asset.Category.TOPS, Asset.Category.SHOES, Asset.Category.ACCESSORIES, Asset.Category.HEAD_SHAPE, Asset.Category.EMOTIONS,
            Asset.Category.HAIRFRONT, Asset.Category.FACIAL, Asset.Category.EYEWEAR, Asset.Category.HATS,
            Asset.Category.FOOD, Asset.Category.INTERESTS};
    public static final Asset.Category[] FEMALE_CATEGORIES = {Asset.Category.BACKGROUNDS, Asset.Category.BODIES, Asset.Category.BOTTOMS,
            Asset.Category.TOPS, Asset.Category.SHOES, Asset.Category.ACCESSORIES, Asset.Category.HEAD_SHAPE, Asset.Category.EMOTIONS,
            Asset.Category.HAIRFRONT, Asset.Category.LIPS_TOGGLE, Asset.Category.EYEWEAR, Asset.Category.HATS,
            Asset.Category.FOOD, Asset.Category.INTERESTS};

    /**
     * The icon arrays also hold 14 entries and differ from each other only at index 9, as the
     * category arrays do, so icon i can be paired with category i of the same gender.
     */
    public static final int[] UNSELECTED_MALE_CATEGORY_IMAGES = {R.drawable.icon_environments, R.drawable.icon_bodyshape, R.drawable.icon_bottoms,
            R.drawable.icon_tops, R.drawable.icon_footwear, R.drawable.icon_accessories, R.drawable.icon_headshape, R.drawable.icon_emotions,
            R.drawable.icon_hair, R.drawable.icon_facialhair, R.drawable.icon_eyewear, R.drawable.icon_headwear,
            R.drawable.icon_food, R.drawable.icon_interests};
    public static final int[] UNSELECTED_FEMALE_CATEGORY_IMAGES = {R.drawable.icon_environments, R.drawable.icon_bodyshape, R.drawable.icon_bottoms,
            R.drawable.icon_tops, R.drawable.icon_footwear, R.drawable.icon_accessories, R.drawable.icon_headshape, R.drawable.icon_emotions,
            R.drawable.icon_hair, R.drawable.icon_lipstick, R.drawable.icon_eyewear, R.drawable.icon_headwear,
            R.drawable.icon_food, R.drawable.icon_interests};

    /**
     * Each palette sits beside a names array of the same length: 6 skin, 24 clothing, 6 eye, 24
     * hair and 8 makeup entries. Keep each pair the same length when editing.
     */
    public static final int[] SKIN_COLOURS = new int[]{0xffffe1c4, 0xfffff4ea, 0xffe0b774, 0xffc78c58, 0xff995c48, 0xff633f2e};
    public static final String[] SKIN_COLOURS_STRINGS = new String[]{"sand", "white", "tanned", "darktanned", "brown", "darkbrown"};

    public static final int[] CLOTHING_COLOURS = new int[]{0xffffffff, 0xfffbecd0, 0xfffff04e, 0xffff9928, 0xfff56d0a, 0xffcc3300, 0xff80002e, 0xfff762f7, 0xfffebaf9, 0xff7b578e, 0xff671c77, 0xff82aee3, 0xff235298, 0xff25326b, 0xff35cac2, 0xff75b13b, 0xff227517, 0xff495514, 0xffbd9160, 0xff6a3e36, 0xff330000, 0xff999999, 0xff666666, 0xff333333};
    public static final String[] CLOTHING_COLOURS_STRINGS = new String[]{"white", "sand", "yellow", "lightorange", "orange", "red", "darkred", "pink", "lightpink", "lightpurple", "purple", "lightblue", "blue", "darkblue", "turquoise", "lightgreen", "green", "darkgreen", "lightbrown", "brown", "darkbrown", "lightgrey", "grey", "black"};

    public static final int[] EYE_COLOURS = new int[]{0xff9eb73c, 0xff4eb0d6, 0xff351b00, 0xffc89704, 0xff713800, 0xffacba44};
    public static final String[] EYE_COLOURS_STRINGS = new String[]{"green", "blue", "black", "hazel", "brown", "grey"};

    public static final int[] HAIR_COLOURS = new int[]{0xffffffff, 0xffa4b544, 0xff3f4b18, 0xff3a8acb, 0xff003366, 0xff572d4b, 0xff810581, 0xffff9dff, 0xffd1016f, 0xff7c0202, 0xffba3412, 0xffe13800, 0xffce7c01, 0xff8e6948, 0xfff0c678, 0xffffe56b, 0xffddad2b, 0xffb57431, 0xff823b18, 0xff633407, 0xff4c1a00, 0xffbebfc9, 0xff696f74, 0xff333333};
    public static final String[] HAIR_COLOURS_STRINGS = new String[]{"white", "lightgreen", "darkgreen", "lightblue", "darkblue", "darkpurple", "purple", "lightpink", "pink", "darkred", "red", "lightred", "ginger", "greybrown", "sandy", "yellow", "blonde", "darkginger", "reddybrown", "brown", "darkbrown", "lightgrey", "darkgrey", "black"};

    public static final int[] MAKEUP_COLOURS = new int[]{0xfff00000, 0xffb31919, 0xff681c1c, 0xfff698e5, 0xffee26cb, 0xff465ded, 0xff9305d5, 0xff2c0000};
    public static final String[] MAKEUP_COLOURS_STRINGS = new String[]{"red", "darkred", "verydarkred", "lightpink", "darkpink", "blue", "purple", "black"};

    /**
     * Takes the largest palette length: max(0, 6) is 6, clothing raises it to 24, and eye 6, hair
     * 24 and makeup 8 leave it there, so it returns 24. A new palette is counted only once it is
     * added here.
     */
    public static int getMaxSizeOfColourArrays() {

        int max = 0;
        max = Math.max(max, SKIN_COLOURS.length);
        max = Math.max(max, CLOTHING_COLOURS.length);
        max = Math.max(max, EYE_COLOURS.length);
        max = Math.max(max, HAIR_COLOURS.length);
        max = Math.max(max, MAKEUP_COLOURS.length);

        return max;
    }
}
