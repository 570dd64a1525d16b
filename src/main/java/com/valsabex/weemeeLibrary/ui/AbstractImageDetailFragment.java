package com.valsabex.weemeeLibrary.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valsabex.weemeeLibrary.utils.ImageWorker;

/**
 * Base of the pager pages: one image, numbered by the argument "resId", shown top-centred at the
 * argument "scaleFactor" (1 when absent) so it lines up with the layer views. Subclasses load it
 * through mImageWorker in onActivityCreated.
 */
public abstract class AbstractImageDetailFragment extends Fragment {

    protected int mImageNum;
    protected ImageView mImageView;
    protected ImageWorker mImageWorker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments this is -1; with arguments that lack "resId", getInt gives 0.
        mImageNum = getArguments() != null ? getArguments().getInt("resId") : -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TopCentredImageView imageView = new TopCentredImageView(getActivity());
        // Without arguments the image is drawn at its own scale, as with a factor of 1.
        imageView.setmScaleFactor(getArguments() != null ? getArguments().getFloat("scaleFactor", 1f) : 1f);
        mImageView = imageView;
        return mImageView;
    }

    /**
     * Cancels the page's pending image load, so no late result lands in a dropped page.
     */
    public void cancelWork() {
        if (mImageView != null) {
            ImageWorker.cancelWork(mImageView);
            // Dropping the AsyncDrawable also means a task that is still running no longer finds
            // this view as its own, so it puts nothing in it.
            mImageView.setImageDrawable(null);
        }
    }
}
