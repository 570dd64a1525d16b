/*
 * Pager page fragment that shows one image, given by its number. When the host is a
 * ViewPagerActivity, the fragment uses that activity's hair-back image worker to load the image
 * into its view. The number is passed through the arguments bundle under "resId". Taps go to the
 * host when the host is a click listener and an action bar is available.
 */
package com.valsabex.weemeeLibrary.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.valsabex.weemeeLibrary.activity.ViewPagerActivity;
import com.valsabex.weemeeLibrary.utils.Utils;

public class HairBackImageFragment extends AbstractImageDetailFragment{

    public static HairBackImageFragment newInstance(int imageNum){
        final HairBackImageFragment f = new HairBackImageFragment();

        final Bundle args = new Bundle();
        args.putInt("resId", imageNum);

        f.setArguments(args);

        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        if (ViewPagerActivity.class.isInstance(getActivity())){
            Log.d("HAIRBACKFRAG", "loading: "+mImageNum);
            // The worker may be null, and then nothing is loaded.
            mImageWorker = ((ViewPagerActivity) getActivity()).getHairBackImageWorker();
            if (mImageWorker != null){
                mImageWorker.loadImage(mImageNum, mImageView);
            }
        }

        if (View.OnClickListener.class.isInstance(getActivity()) && Utils.hasActionBar()){
            mImageView.setOnClickListener((View.OnClickListener)getActivity());
        }

    }
}
