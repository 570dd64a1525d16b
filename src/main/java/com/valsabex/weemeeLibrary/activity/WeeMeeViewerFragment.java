package com.valsabex.weemeeLibrary.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valsabex.weemeeLibrary.R;
import com.valsabex.weemeeLibrary.ui.TopCentredImageView;

/**
 * One page of WeeMeeViewerActivity: the saved WeeMee image at a path, drawn top-centred.
 */
public class WeeMeeViewerFragment extends Fragment {

	private static final String IMAGE_DATA_EXTRA = "extra_image_data";

	private String mImagePath;
	private TopCentredImageView mImageView;

	public static WeeMeeViewerFragment newInstance(String imagePath) {
		WeeMeeViewerFragment f = new WeeMeeViewerFragment();

		Bundle args = new Bundle();
		args.putString(IMAGE_DATA_EXTRA, imagePath);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImagePath = getArguments().getString(IMAGE_DATA_EXTRA);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.weemee_viewer_page, container, false);
		mImageView = (TopCentredImageView) v.findViewById(R.id.weemee_image);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The activity's worker loads the image off the main thread through its shared cache.
		if (getActivity() instanceof WeeMeeViewerActivity) {
			WeeMeeViewerActivity activity = (WeeMeeViewerActivity) getActivity();
			activity.getImageWorker().loadImage(mImagePath, mImageView);
			mImageView.setOnClickListener(activity);
		}
	}
}
