/*
 * Builds the male and female avatar editors from asset-pack file lists: for each category it
 * fetches file lists by key from AssetPackManager.getAssets and wraps each file in an AssetImage.
 * Most categories yield two ImageLists from parallel lists, one of thumbnails added to the
 * ImageLists selector and one of full-size images added to the ImageListLayers editor at a fixed
 * layer position. Dependent groups add only an editor layer, bound to the position of a parent
 * group. The same WeeMeePaint object is handed to every category given that paint, such as
 * skinPaint for bodies and head shapes. The addAssetGroup overloads differ only in which optional
 * lists and paint they forward, filling the gaps with null.
 */
package com.valsabex.weemeeLibrary.assetpackmanager;

import android.util.Log;

import com.valsabex.weemeeLibrary.ui.asset.Asset;
import com.valsabex.weemeeLibrary.ui.asset.AssetImage;
import com.valsabex.weemeeLibrary.ui.asset.ImageList;
import com.valsabex.weemeeLibrary.ui.asset.ImageListLayers;
import com.valsabex.weemeeLibrary.ui.asset.ImageLists;
import com.valsabex.weemeeLibrary.ui.asset.WeeMeePaint;
import com.valsabex.weemeeLibrary.ui.asset.WeeMeeResourceArrays;
import com.valsabex.weemeeLibrary.utils.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * Holds no state; every member is static, so the load methods can be called for any pair of editor
 * and selector objects.
 */
public class AssetManager {

//MALE

    public static void loadMaleAssets(ImageListLayers maleAvatarEditor, ImageLists maleSelector, WeeMeePaint skinPaint, WeeMeePaint hairPaint, WeeMeePaint accessoryPaint) {

//background

        addAssetGroup(maleAvatarEditor, maleSelector, Asset.Category.BACKGROUNDS, AssetPackManager.getAssets("BACKGROUND_THUMBS"), AssetPackManager.getAssets("BACKGROUND"),   null, 0);

//body

        addAssetGroup(maleAvatarEditor, maleSelector, Asset.Category.BODIES,   AssetPackManager.getAssets("BODIES_MALE_COLOUR_THUMBS"),   AssetPackManager.getAssets("BODIES_MALE_OUTLINE_THUMBS"), AssetPackManager.getAssets("BODIES_MALE_COLOUR"),   AssetPackManager.getAssets("BODIES_MALE_OUTLINE"), WeeMeeResourceArrays.SKIN_COLOURS, skinPaint, 2);
        // Takes the overload without a paint, so bottoms get a null paint in both the selector and
        // the editor list.
        addAssetGroup(maleAvatarEditor, maleSelector, Asset.Category.BOTTOMS,  AssetPackManager.getAssets("BOTTOMS_MALE_COLOUR_THUMBS"),  AssetPackManager.getAssets("BOTTOMS_MALE_OUTLINE_THUMBS"), AssetPackManager.getAssets("BOTTOMS_MALE_COLOUR"),  AssetPackManager.getAssets("BOTTOMS_MALE_OUTLINE"), WeeMeeResourceArrays.CLOTHING_COLOURS, 3);
        addAssetGroup(maleAvatarEditor, maleSelector, Asset.Category.TOPS,     AssetPackManager.getAssets("TOPS_MALE_COLOUR_THUMBS"),     AssetPackManager.getAssets("TOPS_MALE_OUTLINE_THUMBS"),    AssetPackManager.getAssets("TOPS_MALE_COLOUR"),     AssetPackManager.getAssets("TOPS_MALE_OUTLINE"),               WeeMeeResourceArrays.CLOTHING_COLOURS, 4);
        addAssetGroup(maleAvatarEditor, maleSelector, Asset.Category.SHOES,    AssetPackManager.getAssets("SHOES_MALE_COLOUR_THUMBS"),    AssetPackManager.getAssets("SHOES_MALE_OUTLINE_THUMBS"),   AssetPackManager.getAssets("SHOES_MALE_COLOUR"),    AssetPackManager.getAssets("SHOES_MALE_OUTLINE"),              WeeMeeResourceArrays.CLOTHING_COLOURS, 5);
        addAssetGroup(maleAvatarEditor, maleSelector, Asset.Category.ACCESSORIES, AssetPackManager.getAssets("ACCESSORIES_MALE_COLOUR_THUMBS"), AssetPackManager.getAssets("ACCESSORIES_MALE_OUTLINE_THUMBS"), AssetPackManager.getAssets("ACCESSORIES_MALE_COLOUR"), AssetPackManager.getAssets("ACCESSORIES_MALE_OUTLINE"), WeeMeeResourceArrays.CLOTHING_COLOURS, accessoryPaint, 6);

//head

        addAssetGroup(maleAvatarEditor, maleSelector, Asset.Category.HEAD_SHAPE, AssetPackManager.getAssets("HEADS_COLOUR_THUMBS"), AssetPackManager.getAssets("HEADS_OUTLINE_THUMBS"), AssetPackManager.getAssets("HEADS_COLOUR"), AssetPackManager.getAssets("HEADS_OUTLINE"), AssetPackManager.getAssets("HEAD_SHAPE_MASKS"), WeeMeeResourceArrays.SKIN_COLOURS, skinPaint, 9);
        // Emotions sit at layer position 10 here but at 11 in the female set, where the later
        // female positions each shift up by one.
        addAssetGroup(maleAvatarEditor, maleSelector, Asset.Category.EMOTIONS, AssetPackManager.getAssets("EMOTIONS_COLOUR_THUMBS"), AssetPackManager.getAssets("EMOTIONS_OUTLINE_THUMBS"), AssetPackManager.getAssets("EMOTIONS_COLOUR"), AssetPackManager.getAssets("EMOTIONS_OUTLINE"), WeeMeeResourceArrays.EYE_COLOURS, 10);
        addAssetGroup(maleAvatarEditor, maleSelector, Asset.Category.HAIRFRONT, AssetPackManager.getAssets("HAIR_FRONT_MALE_COLOUR_THUMBS"), AssetPackManager.getAssets("HAIR_FRONT_MALE_OUTLINE_THUMBS"), AssetPackManager.getAssets("HAIR_FRONT_MALE_COLOUR"), AssetPackManager.getAssets("HAIR_FRONT_MALE_OUTLINE"), WeeMeeResourceArrays.HAIR_COLOURS, hairPaint, 11);
        // Uses the hair colour palette without hairPaint, so this list gets a null paint.
        addAssetGroup(maleAvatarEditor, maleSelector, Asset.Category.FACIAL, AssetPackManager.getAssets("FACIAL_COLOUR_THUMBS"), AssetPackManager.getAssets("FACIAL_OUTLINE_THUMBS"), AssetPackManager.getAssets("FACIAL_COLOUR"), AssetPackManager.getAssets("FACIAL_OUTLINE"), WeeMeeResourceArrays.HAIR_COLOURS, 13);
        addAssetGroup(maleAvatarEditor, maleSelector, Asset.Category.EYEWEAR, AssetPackManager.getAssets("EYEWEAR_COLOUR_THUMBS"), AssetPackManager.getAssets("EYEWEAR_OUTLINE_THUMBS"), AssetPackManager.getAssets("EYEWEAR_COLOUR"), AssetPackManager.getAssets("EYEWEAR_OUTLINE"), WeeMeeResourceArrays.CLOTHING_COLOURS, 14);
        addAssetGroup(maleAvatarEditor, maleSelector, Asset.Category.HATS, AssetPackManager.getAssets("HATS_MALE_COLOUR_THUMBS"), AssetPackManager.getAssets("HATS_MALE_OUTLINE_THUMBS"), AssetPackManager.getAssets("HATS_MALE_COLOUR"), AssetPackManager.getAssets("HATS_MALE_OUTLINE"), WeeMeeResourceArrays.CLOTHING_COLOURS, 15);
        // Food gets null colour ids as well as a null paint.
        addAssetGroup(maleAvatarEditor, maleSelector, Asset.Category.FOOD, AssetPackManager.getAssets("FOOD_COLOUR_THUMBS"), AssetPackManager.getAssets("FOOD_OUTLINE_THUMBS"), AssetPackManager.getAssets("FOOD_COLOUR"), AssetPackManager.getAssets("FOOD_OUTLINE"), null, 16);
        addAssetGroup(maleAvatarEditor, maleSelector, Asset.Category.INTERESTS, AssetPackManager.getAssets("INTERESTS_COLOUR_THUMBS"), AssetPackManager.getAssets("INTERESTS_OUTLINE_THUMBS"), AssetPackManager.getAssets("INTERESTS_COLOUR"), AssetPackManager.getAssets("INTERESTS_OUTLINE"), WeeMeeResourceArrays.CLOTHING_COLOURS, 17);

        //dependent assets - separate layer linked to a parent layer

        addDependantAssetGroup(maleAvatarEditor, Asset.Category.ACCESSORIES_LOWER, AssetPackManager.getAssets("ACCESSORIES_LOWER_MALE_COLOUR"), AssetPackManager.getAssets("ACCESSORIES_LOWER_MALE_OUTLINE"), WeeMeeResourceArrays.CLOTHING_COLOURS, accessoryPaint, 6, 1);
        // The parent value 11 matches the position given to HAIRFRONT above, and the back hair
        // itself goes to position 7, below the head at 9.
        addDependantAssetGroup(maleAvatarEditor, Asset.Category.HAIRBACK, AssetPackManager.getAssets("HAIR_BACK_MALE_COLOUR"), AssetPackManager.getAssets("HAIR_BACK_MALE_OUTLINE"), WeeMeeResourceArrays.HAIR_COLOURS, hairPaint, 11, 7);
        // Parent 17 is the INTERESTS position, and this lower layer goes to position 8.
        addDependantAssetGroup(maleAvatarEditor, Asset.Category.INTERESTS_LOWER, AssetPackManager.getAssets("INTERESTS_LOWER_COLOUR"), AssetPackManager.getAssets("INTERESTS_LOWER_OUTLINE"), WeeMeeResourceArrays.CLOTHING_COLOURS, hairPaint, 17, 8);
        // Parent 6 is the ACCESSORIES position, the same parent as ACCESSORIES_LOWER, but this
        // layer sits at 12 while the lower one sits at 1.
        addDependantAssetGroup(maleAvatarEditor, Asset.Category.ACCESSORIES_UPPER, AssetPackManager.getAssets("ACCESSORIES_UPPER_MALE_COLOUR"), AssetPackManager.getAssets("ACCESSORIES_UPPER_MALE_OUTLINE"), WeeMeeResourceArrays.CLOTHING_COLOURS, accessoryPaint, 6, 12);


    }


//FEMALE

    public static void loadFemaleAssets(ImageListLayers femaleAvatarEditor, ImageLists femaleSelector, WeeMeePaint skinPaint, WeeMeePaint hairPaint, WeeMeePaint accessoryPaint, WeeMeePaint makeUpPaint) {

//background

        addAssetGroup(femaleAvatarEditor, femaleSelector, Asset.Category.BACKGROUNDS,       AssetPackManager.getAssets("BACKGROUND_THUMBS"), AssetPackManager.getAssets("BACKGROUND"), null, 0);

//body

        addAssetGroup(femaleAvatarEditor, femaleSelector, Asset.Category.BODIES, AssetPackManager.getAssets("BODIES_FEMALE_COLOUR_THUMBS"), AssetPackManager.getAssets("BODIES_FEMALE_OUTLINE_THUMBS"), AssetPackManager.getAssets("BODIES_FEMALE_COLOUR"), AssetPackManager.getAssets("BODIES_FEMALE_OUTLINE"),  WeeMeeResourceArrays.SKIN_COLOURS, skinPaint, 2);
        // Female bottoms, tops and shoes keep the same positions (3, 4, 5) as the male set.
        addAssetGroup(femaleAvatarEditor, femaleSelector, Asset.Category.BOTTOMS, AssetPackManager.getAssets("BOTTOMS_FEMALE_COLOUR_THUMBS"), AssetPackManager.getAssets("BOTTOMS_FEMALE_OUTLINE_THUMBS"), AssetPackManager.getAssets("BOTTOMS_FEMALE_COLOUR"), AssetPackManager.getAssets("BOTTOMS_FEMALE_OUTLINE"), WeeMeeResourceArrays.CLOTHING_COLOURS, 3);
        addAssetGroup(femaleAvatarEditor, femaleSelector, Asset.Category.TOPS, AssetPackManager.getAssets("TOPS_FEMALE_COLOUR_THUMBS"), AssetPackManager.getAssets("TOPS_FEMALE_OUTLINE_THUMBS"), AssetPackManager.getAssets("TOPS_FEMALE_COLOUR"), AssetPackManager.getAssets("TOPS_FEMALE_OUTLINE"), WeeMeeResourceArrays.CLOTHING_COLOURS, 4);
        addAssetGroup(femaleAvatarEditor, femaleSelector, Asset.Category.SHOES, AssetPackManager.getAssets("SHOES_FEMALE_COLOUR_THUMBS"), AssetPackManager.getAssets("SHOES_FEMALE_OUTLINE_THUMBS"), AssetPackManager.getAssets("SHOES_FEMALE_COLOUR"), AssetPackManager.getAssets("SHOES_FEMALE_OUTLINE"), WeeMeeResourceArrays.CLOTHING_COLOURS, 5);
        addAssetGroup(femaleAvatarEditor, femaleSelector, Asset.Category.ACCESSORIES, AssetPackManager.getAssets("ACCESSORIES_FEMALE_COLOUR_THUMBS"), AssetPackManager.getAssets("ACCESSORIES_FEMALE_OUTLINE_THUMBS"), AssetPackManager.getAssets("ACCESSORIES_FEMALE_COLOUR"), AssetPackManager.getAssets("ACCESSORIES_FEMALE_OUTLINE"), WeeMeeResourceArrays.CLOTHING_COLOURS, accessoryPaint, 6);

//head

        addAssetGroup(femaleAvatarEditor, femaleSelector, Asset.Category.HEAD_SHAPE, AssetPackManager.getAssets("HEADS_COLOUR_THUMBS"), AssetPackManager.getAssets("HEADS_OUTLINE_THUMBS"), AssetPackManager.getAssets("HEADS_COLOUR"), AssetPackManager.getAssets("HEADS_OUTLINE"), AssetPackManager.getAssets("HEAD_SHAPE_MASKS"), WeeMeeResourceArrays.SKIN_COLOURS, skinPaint, 9);
        // Position 11 here rather than 10, because the female LIPS dependent layer added below
        // takes 10.
        addAssetGroup(femaleAvatarEditor, femaleSelector, Asset.Category.EMOTIONS, AssetPackManager.getAssets("EMOTIONS_COLOUR_THUMBS"), AssetPackManager.getAssets("EMOTIONS_OUTLINE_THUMBS"), AssetPackManager.getAssets("EMOTIONS_COLOUR"), AssetPackManager.getAssets("EMOTIONS_OUTLINE"), WeeMeeResourceArrays.EYE_COLOURS, 11);
        addAssetGroup(femaleAvatarEditor, femaleSelector, Asset.Category.HAIRFRONT, AssetPackManager.getAssets("HAIR_FRONT_FEMALE_COLOUR_THUMBS"), AssetPackManager.getAssets("HAIR_FRONT_FEMALE_OUTLINE_THUMBS"), AssetPackManager.getAssets("HAIR_FRONT_FEMALE_COLOUR"), AssetPackManager.getAssets("HAIR_FRONT_FEMALE_OUTLINE"), WeeMeeResourceArrays.HAIR_COLOURS, hairPaint, 12);
        // Goes through the toggle variant, so the selector list for LIPS_TOGGLE gets a selection
        // callback; the editor layer goes to position 14 and the final argument is 10.
        addAssetGroupToggle(femaleAvatarEditor, femaleSelector, Asset.Category.LIPS_TOGGLE, AssetPackManager.getAssets("LIPSTICK_TOGGLE_COLOUR_THUMBS"), AssetPackManager.getAssets("LIPSTICK_TOGGLE_OUTLINE_THUMBS"), AssetPackManager.getAssets("LIPSTICK_TOGGLE_COLOUR"), AssetPackManager.getAssets("LIPSTICK_TOGGLE_OUTLINE"), WeeMeeResourceArrays.MAKEUP_COLOURS, makeUpPaint,14, 10);
        addAssetGroup(femaleAvatarEditor, femaleSelector, Asset.Category.EYEWEAR, AssetPackManager.getAssets("EYEWEAR_COLOUR_THUMBS"), AssetPackManager.getAssets("EYEWEAR_OUTLINE_THUMBS"), AssetPackManager.getAssets("EYEWEAR_COLOUR"), AssetPackManager.getAssets("EYEWEAR_OUTLINE"), WeeMeeResourceArrays.CLOTHING_COLOURS, 15);
        addAssetGroup(femaleAvatarEditor, femaleSelector, Asset.Category.HATS, AssetPackManager.getAssets("HATS_FEMALE_COLOUR_THUMBS"), AssetPackManager.getAssets("HATS_FEMALE_OUTLINE_THUMBS"), AssetPackManager.getAssets("HATS_FEMALE_COLOUR"), AssetPackManager.getAssets("HATS_FEMALE_OUTLINE"), WeeMeeResourceArrays.CLOTHING_COLOURS, 16);
        addAssetGroup(femaleAvatarEditor, femaleSelector, Asset.Category.FOOD, AssetPackManager.getAssets("FOOD_COLOUR_THUMBS"), AssetPackManager.getAssets("FOOD_OUTLINE_THUMBS"), AssetPackManager.getAssets("FOOD_COLOUR"), AssetPackManager.getAssets("FOOD_OUTLINE"), null, 17);
        // Interests end at 18 in the female set, against 17 in the male set.
        addAssetGroup(femaleAvatarEditor, femaleSelector, Asset.Category.INTERESTS, AssetPackManager.getAssets("INTERESTS_COLOUR_THUMBS"), AssetPackManager.getAssets("INTERESTS_OUTLINE_THUMBS"), AssetPackManager.getAssets("INTERESTS_COLOUR"), AssetPackManager.getAssets("INTERESTS_OUTLINE"), WeeMeeResourceArrays.CLOTHING_COLOURS, 18);


        //dependent assets
        addDependantAssetGroup(femaleAvatarEditor, Asset.Category.ACCESSORIES_LOWER, AssetPackManager.getAssets("ACCESSORIES_LOWER_FEMALE_COLOUR"), AssetPackManager.getAssets("ACCESSORIES_LOWER_FEMALE_OUTLINE"), WeeMeeResourceArrays.CLOTHING_COLOURS, accessoryPaint, 6, 1);
        // Parent 12 is the female HAIRFRONT position.
        addDependantAssetGroup(femaleAvatarEditor, Asset.Category.HAIRBACK, AssetPackManager.getAssets("HAIR_BACK_FEMALE_COLOUR"), AssetPackManager.getAssets("HAIR_BACK_FEMALE_OUTLINE"), WeeMeeResourceArrays.HAIR_COLOURS, hairPaint, 12, 7);
        // Parent 18 is the female INTERESTS position.
        addDependantAssetGroup(femaleAvatarEditor, Asset.Category.INTERESTS_LOWER, AssetPackManager.getAssets("INTERESTS_LOWER_COLOUR"), AssetPackManager.getAssets("INTERESTS_LOWER_OUTLINE"), WeeMeeResourceArrays.CLOTHING_COLOURS, hairPaint, 18, 8);
        // Parent 11 is the female EMOTIONS position; the lips layer itself goes to position 10,
        // one below emotions.
        addDependantAssetGroup(femaleAvatarEditor, Asset.Category.LIPS, AssetPackManager.getAssets("LIPSTICK_COLOUR"), AssetPackManager.getAssets("LIPSTICK_OUTLINE"), WeeMeeResourceArrays.MAKEUP_COLOURS, makeUpPaint, 11, 10);
        // Lips start hidden right after their layer is added.
        femaleAvatarEditor.setVisible(Asset.Category.LIPS,false);
        // Both layers must already be added at this point, because each is fetched from the editor
        // by category before being passed in.
        femaleAvatarEditor.setImageListAsMergedAssetList(femaleAvatarEditor.getLayer(Asset.Category.LIPS),femaleAvatarEditor.getLayer(Asset.Category.EMOTIONS));
        // Upper accessories take position 13, hanging off the same parent 6 as the lower
        // accessories.
        addDependantAssetGroup(femaleAvatarEditor, Asset.Category.ACCESSORIES_UPPER, AssetPackManager.getAssets("ACCESSORIES_UPPER_FEMALE_COLOUR"), AssetPackManager.getAssets("ACCESSORIES_UPPER_FEMALE_OUTLINE"), WeeMeeResourceArrays.CLOTHING_COLOURS, accessoryPaint, 6, 13);

    }

    /**
     * Builds one selector list, passing the thumbnail count to the ImageList constructor. Each
     * item pairs index i of both lists, so a non-null colourMaskThumbIds must hold at least as
     * many entries as outlineThumbIds, or get(i) throws IndexOutOfBoundsException. An empty
     * outline list gives an empty ImageList that is still added.
     */
    private static void addImageListToSelector(ImageLists imageLists, Asset.Category category, ArrayList<File> colourMaskThumbIds, ArrayList<File> outlineThumbIds, int[] colourIds, WeeMeePaint colourPaint) {

        ImageList imageList = new ImageList(colourIds, colourPaint, outlineThumbIds.size());

        for (int i = 0; i < outlineThumbIds.size(); i++) {

            // Thumbnails never carry a shape mask and always get a y offset of 0.
            imageList.add(new AssetImage((colourMaskThumbIds == null) ? null : colourMaskThumbIds.get(i), outlineThumbIds.get(i), null, 0));
        }

        imageLists.addImageList(category, imageList, 0);
    }

    /**
     * Same as the overload above, with the given SelectionCallBack attached before the list is
     * registered.
     */
    private static void addImageListToSelector(ImageLists imageLists, Asset.Category category, ArrayList<File> colourMaskThumbIds, ArrayList<File> outlineThumbIds, int[] colourIds, WeeMeePaint colourPaint, ImageList.SelectionCallBack imageListSelected) {

        ImageList imageList = new ImageList(colourIds, colourPaint, outlineThumbIds.size());

        for (int i = 0; i < outlineThumbIds.size(); i++) {

            imageList.add(new AssetImage((colourMaskThumbIds == null) ? null : colourMaskThumbIds.get(i), outlineThumbIds.get(i), null, 0));
        }

        // Set before addImageList, so the list already carries its callback when the selector
        // receives it.
        imageList.setCallback(imageListSelected);

        imageLists.addImageList(category, imageList, 0);
    }

    /**
     * Builds one editor layer list; a parentLayer of -1 marks a top-level layer, and any other
     * value is passed to the ImageList constructor that takes a parent position.
     */
    private static void addImageListToAvatarEditor(ImageListLayers imageListLayers, Asset.Category category, ArrayList<File> colourMaskIds, ArrayList<File> outlineIds, ArrayList<File> shapeMaskIds, int[] colourIds, WeeMeePaint colourPaint, int parentLayer, int imageListPosition) {

        ImageList imageList;

        if (parentLayer == -1) {

            imageList = new ImageList(colourIds, colourPaint, outlineIds.size());

        } else {

            imageList = new ImageList(colourIds, colourPaint, parentLayer, outlineIds.size());
        }

        // Only logs when shape masks are present; the masks themselves are attached per image in
        // the loop below.
        if (shapeMaskIds != null) {
            Log.d("AssetManager", "Got shape masks for " + category);
        }
        // The outline list sets the item count, so any non-null colour or shape mask list must be
        // at least that long.
        for (int i = 0; i < outlineIds.size(); i++) {

            // Backgrounds are drawn without offset; every other category gets the offset from
            // Utils.getAssetYOffset(null).
            imageList.add(new AssetImage((colourMaskIds == null) ? null : colourMaskIds.get(i), outlineIds.get(i), (shapeMaskIds == null) ? null : shapeMaskIds.get(i),
                    (category==Asset.Category.BACKGROUNDS)?0: Utils.getAssetYOffset(null)));
        }

        // The layer is placed at imageListPosition, the value the dependent groups refer to
        // through their parent argument.
        imageListLayers.addLayer(category, imageList, 0, imageListPosition, null);
    }

//dependent asset group has a parent asset layer and no selector list of its own

    private static void addDependantAssetGroup(ImageListLayers imageListLayers, Asset.Category category, ArrayList<File> colourMaskIds, ArrayList<File> outlineIds, int[] colourIds, WeeMeePaint colourPaint, int parentLayer, int imageListPosition) {

        // Creates no selector list and no shape masks, so the category is only reachable through
        // its parent layer.
        addImageListToAvatarEditor(imageListLayers, category, colourMaskIds, outlineIds, null, colourIds, colourPaint, parentLayer, imageListPosition);

    }

    /**
     * The only overload that forwards shape masks; it is used for HEAD_SHAPE with the
     * HEAD_SHAPE_MASKS list.
     */
    private static void addAssetGroup(ImageListLayers imageListLayers, ImageLists imageLists, Asset.Category category, ArrayList<File> colourMaskThumbIds, ArrayList<File> outlineThumbIds, ArrayList<File> colourMaskIds, ArrayList<File> outlineIds, ArrayList<File> shapeMaskIds, int[] colourIds, WeeMeePaint colourPaint, int imageListPosition) {

        // The selector list comes first, then the editor layer; both get the same colour ids and
        // paint.
        addImageListToSelector(imageLists, category, colourMaskThumbIds, outlineThumbIds, colourIds, colourPaint);
        addImageListToAvatarEditor(imageListLayers, category, colourMaskIds, outlineIds, shapeMaskIds, colourIds, colourPaint, -1, imageListPosition);

    }

    /**
     * Forwards a paint but passes null shape masks and -1 as parent, making a top-level layer.
     */
    private static void addAssetGroup(ImageListLayers imageListLayers, ImageLists imageLists, Asset.Category category, ArrayList<File> colourMaskThumbIds, ArrayList<File> outlineThumbIds, ArrayList<File> colourMaskIds, ArrayList<File> outlineIds, int[] colourIds, WeeMeePaint colourPaint, int imageListPosition) {

        addImageListToSelector(imageLists, category, colourMaskThumbIds, outlineThumbIds, colourIds, colourPaint);
        addImageListToAvatarEditor(imageListLayers, category, colourMaskIds, outlineIds, null, colourIds, colourPaint, -1, imageListPosition);

    }

    /**
     * Like the overload above, except the selector list is given a SelectionCallBack;
     * togglableImageListCounter is not read in this body.
     */
    private static void addAssetGroupToggle(ImageListLayers imageListLayers, ImageLists imageLists, Asset.Category category, ArrayList<File> colourMaskThumbIds, ArrayList<File> outlineThumbIds, ArrayList<File> colourMaskIds, ArrayList<File> outlineIds, int[] colourIds, WeeMeePaint colourPaint, int imageListPosition, int togglableImageListCounter) {

        // The callback only writes the selected item number to the log under the tag "toggle".
        ImageList.SelectionCallBack buttonToggle = new ImageList.SelectionCallBack() {
            @Override
            public void onNewSelection(int selectionNumber) {
                Log.d("toggle", selectionNumber + "");
            }
        };

        // Only the selector list gets the callback; the editor layer below is built exactly as in
        // the plain groups.
        addImageListToSelector(imageLists, category, colourMaskThumbIds, outlineThumbIds, colourIds, colourPaint, buttonToggle);
        addImageListToAvatarEditor(imageListLayers, category, colourMaskIds, outlineIds, null, colourIds, colourPaint, -1, imageListPosition);

    }

    /**
     * Used for categories without their own paint: null is passed as the paint to both lists.
     */
    private static void addAssetGroup(ImageListLayers imageListLayers, ImageLists imageLists, Asset.Category category, ArrayList<File> colourMaskThumbIds, ArrayList<File> outlineThumbIds, ArrayList<File> colourMaskIds, ArrayList<File> outlineIds, int[] colourIds, int imageListPosition) {

        addImageListToSelector(imageLists, category, colourMaskThumbIds, outlineThumbIds, colourIds, null);
        addImageListToAvatarEditor(imageListLayers, category, colourMaskIds, outlineIds, null, colourIds, null, -1, imageListPosition);

    }

    /**
     * Single-image variant used for BACKGROUNDS: with no colour mask list, the one file list goes
     * in the outline slot for both the thumbnails and the full images.
     */
    private static void addAssetGroup(ImageListLayers imageListLayers, ImageLists imageLists, Asset.Category category, ArrayList<File> bitmapThumbIds, ArrayList<File> bitmapIds, int[] colourIds, int imageListPosition) {

        // Null colour masks mean each thumbnail AssetImage carries only its bitmap file.
        addImageListToSelector(imageLists, category, null, bitmapThumbIds, colourIds, null);
        // Because the category is BACKGROUNDS in the calls above, these images get a y offset of 0
        // in addImageListToAvatarEditor.
        addImageListToAvatarEditor(imageListLayers, category, null, bitmapIds, null, colourIds, null, -1, imageListPosition);

    }

}
