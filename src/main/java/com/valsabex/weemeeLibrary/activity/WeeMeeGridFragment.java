package com.valsabex.weemeeLibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.valsabex.weemeeLibrary.R;
import com.valsabex.weemeeLibrary.utils.ImageCache;
import com.valsabex.weemeeLibrary.utils.ImageFileFetcher;
import com.valsabex.weemeeLibrary.utils.ThumbnailCreator;
import com.valsabex.weemeeLibrary.utils.Utils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Grid of the thumbnails of the saved WeeMees; a tap opens the WeeMee viewer at the tapped one.
 */
public class WeeMeeGridFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Set when a WeeMee was deleted, so the grid reloads its items when it shows again.
	 */
	public static boolean update = false;

	private int mThumbnailSize;
	private ImageFileFetcher mImageWorker;
	private ThumbnailAdapter mAdapter;
	private ArrayList<WeeMeeGridItem> mItems = new ArrayList<WeeMeeGridItem>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The size the editor gives the thumbnails it saves: three columns after 24 pixels of margin.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		mThumbnailSize = (metrics.widthPixels - 24) / 3;

		mImageWorker = new ImageFileFetcher(getActivity(), mThumbnailSize);
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "Thumbs");
		cacheParams.setMemCacheSizePercent(getActivity(), .1f);
		mImageWorker.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);

		mAdapter = new ThumbnailAdapter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.weemee_grid, container, false);
		GridView grid = (GridView) v.findViewById(R.id.weemee_grid);
		grid.setEmptyView(v.findViewById(R.id.weemee_grid_empty));
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(this);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		reload();
	}

	@Override
	public void onResume() {
		super.onResume();
		mImageWorker.setExitTasksEarly(false);
		if (update) {
			reload();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mImageWorker.setExitTasksEarly(true);
	}

	/**
	 * Makes the thumbnails that are missing, then lists the saved WeeMees.
	 */
	private void reload() {
		update = false;
		new ThumbnailCreator(getActivity(), mThumbnailSize) {
			@Override
			public void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				loadItems();
			}
		}.execute();
	}

	private void loadItems() {
		File[] images = new File(Utils.AVATAR_IMAGE_FILE_DIR).listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				String name = f.getName();
				return f.isFile() && name.endsWith(".png") && !name.endsWith("_backup.png");
			}
		});

		mItems.clear();
		if (images != null) {
			Arrays.sort(images);
			for (File image : images) {
				String name = image.getName();
				mItems.add(new WeeMeeGridItem(name.substring(0, name.length() - 4), image));
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Intent intent = new Intent(getActivity(), WeeMeeViewerActivity.class);
		intent.putParcelableArrayListExtra(WeeMeeViewerActivity.WEEMEE_IMAGE_ARRAY, mItems);
		intent.putExtra(WeeMeeViewerActivity.WEEMEE_INDEX, position);
		startActivity(intent);
	}

	/**
	 * One saved WeeMee: its name and its image file.
	 */
	public static class WeeMeeGridItem implements Parcelable {
		public String name;
		public File avatarImage;

		public WeeMeeGridItem(String name, File avatarImage) {
			this.name = name;
			this.avatarImage = avatarImage;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(name);
			dest.writeString(avatarImage.getAbsolutePath());
		}

		public static final Parcelable.Creator<WeeMeeGridItem> CREATOR = new Parcelable.Creator<WeeMeeGridItem>() {
			@Override
			public WeeMeeGridItem createFromParcel(Parcel in) {
				return new WeeMeeGridItem(in.readString(), new File(in.readString()));
			}

			@Override
			public WeeMeeGridItem[] newArray(int size) {
				return new WeeMeeGridItem[size];
			}
		};
	}

	/**
	 * Square image views, each loading the thumbnail of its WeeMee from the .thumbs folder.
	 */
	private class ThumbnailAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = (ImageView) convertView;
			if (imageView == null) {
				imageView = new ImageView(getActivity());
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mThumbnailSize));
			}
			String name = mItems.get(position).name;
			imageView.setContentDescription(name);
			mImageWorker.loadImage(Utils.AVATAR_IMAGE_FILE_DIR + ".thumbs" + File.separator + ".thumb_" + name + ".png", imageView);
			return imageView;
		}
	}
}
