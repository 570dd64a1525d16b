package com.valsabex.weemeeLibrary.ui;

import android.os.Bundle;
import android.view.View;

import com.valsabex.weemeeLibrary.activity.ViewPagerActivity;
import com.valsabex.weemeeLibrary.ui.asset.AssetImage;
import com.valsabex.weemeeLibrary.utils.Utils;

/**
 * This class is used to display a detail view for a given image. The image is taken from the
 * asset model of the hosting {@link ViewPagerActivity} and loaded by its asset image worker.
 */
public class ImageDetailFragment extends AbstractImageDetailFragment{



    /**
     * Factory method to generate a new instance of the fragment
     * given an image number.
     *
     * @param imageNum The image number to load
     * @param scaleFactor The scale factor to store with the image number
     * @return A new instance of ImageDetailFragment with imageNum extra
     */
    public static ImageDetailFragment newInstance(int imageNum, float scaleFactor){

        // Arguments are kept in a Bundle so they survive the fragment being recreated by the
        // system.
        final ImageDetailFragment f = new ImageDetailFragment();
        final Bundle args = new Bundle();
        args.putInt("resId", imageNum);

        // Only the scale factor is stored here; nothing in this class reads it back.
        args.putFloat("scaleFactor", scaleFactor);

        f.setArguments(args);

        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // The activity can be null if the fragment is detached by this point.
        if (getActivity() != null){

            if (ViewPagerActivity.class.isInstance(getActivity())){
                mImageWorker = ((ViewPagerActivity)getActivity()).getAssetImageWorker();
                // The asset is looked up by this fragment's image number in the activity's asset
                // model.
                AssetImage assetImage = ((ViewPagerActivity)getActivity()).getAssetModel().getAssetImageAtIndex(mImageNum);

                // Without a worker the image view is left empty.
                if (mImageWorker != null){
                    mImageWorker.loadImage(assetImage, mImageView);
                }
            }

            if (View.OnClickListener.class.isInstance(getActivity()) && Utils.hasActionBar()){
                mImageView.setOnClickListener((View.OnClickListener)getActivity());
            }
        }
    }
}
