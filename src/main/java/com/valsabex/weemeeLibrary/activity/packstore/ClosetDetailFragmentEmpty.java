/*
 * Fills the detail pane with a fixed layout while no closet is chosen; it holds no state and reads
 * no arguments.
 */
package com.valsabex.weemeeLibrary.activity.packstore;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valsabex.weemeeLibrary.R;

/**
 * Placeholder fragment shown in the detail pane of {@link ClosetListActivity}
 * before a closet has been selected.
 */
public class ClosetDetailFragmentEmpty extends Fragment {
  

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the view to the container
        // itself.
        View rootView = inflater.inflate(
                R.layout.fragment_closet_empty, container, false);

        return rootView;
    }
}
