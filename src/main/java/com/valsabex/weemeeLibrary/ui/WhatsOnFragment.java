/*
 * Shows a flipping carousel of store packs and opens the closet store when it is tapped. On resume
 * it either rebuilds the carousel from the pack list it already holds, or shows a spinner and
 * starts a background task. That task gets the pack directory XML from the server or from a copy
 * cached for one hour, and parses it with PackXMLHandler. When the task finishes it fills the
 * flipper with rotating pack views. It also compares the pack count with a stored count and shows
 * a one-time popup when it has grown. packList and task are kept across pause and resume, so a
 * loaded list is reused and only one load runs at a time.
 */
package com.valsabex.weemeeLibrary.ui;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valsabex.weemeeLibrary.R;
import com.valsabex.weemeeLibrary.activity.packstore.ClosetListActivity;
import com.valsabex.weemeeLibrary.assetpackmanager.Pack;
import com.valsabex.weemeeLibrary.assetpackmanager.PackXMLHandler;
import com.valsabex.weemeeLibrary.ui.customWidgets.SafeViewFlipper;
import com.valsabex.weemeeLibrary.utils.ImageCache;
import com.valsabex.weemeeLibrary.utils.ImageURLFetcher;
import com.valsabex.weemeeLibrary.utils.NetworkCheck;
import com.valsabex.weemeeLibrary.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class WhatsOnFragment extends Fragment {

	private static final String TAG = "WhatsOnFragment";

	private ViewGroup mRootView;

	private SafeViewFlipper flipper;

	private ProgressBar progressBar;

	private ImageURLFetcher mImageWorker;

	/**
	 * Kept after onPause clears the views, so onResume can rebuild the carousel without another
	 * network load; it is replaced only by a non-empty downloaded list.
	 */
	private ArrayList<Pack> packList = new ArrayList<Pack>();

	/**
	 * Current load; onResume starts a new one only when this is null or FINISHED.
	 */
	private LoadPackAdTask task;

	/**
	 * Flip animations, built lazily on the first carousel fill and reused after that.
	 */
	private Rotate3dAnimation out, in;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		 ImageCache.ImageCacheParams cacheParams = new
		 ImageCache.ImageCacheParams(getActivity(), "Closet");
		 // The disk cache is named "Closet" and the memory cache is limited to 5% of app memory.
		 cacheParams.setMemCacheSizePercent(getActivity(), 0.05f); // Set memory cache to 5% of app memory
		
		 // Images are fetched at the whats_on_height dimension, converted to whole pixels.
		 mImageWorker = new
		 ImageURLFetcher(getActivity(),(int)getResources().getDimension(R.dimen.whats_on_height));
		 mImageWorker.setLoadingImage(R.drawable.empty_photo);
		 // The cache is registered through the fragment manager; onDestroy closes it.
		 mImageWorker.addImageCache(getFragmentManager(), cacheParams);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_whats_on, container, false);

		flipper = (SafeViewFlipper) mRootView.findViewById(R.id.packViewFlipper);
		flipper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int enterAppTransition = getResources().getInteger(R.integer.pack_store_mode);

				try {
					Intent i = new Intent(getActivity(), ClosetListActivity.class);
					// On Jelly Bean and later the store opens with a scale-up from the flipper's
					// bounds; every value of pack_store_mode builds the same scale-up.
					if (Utils.hasJellyBean()) {
						ActivityOptions options = null;
						switch (enterAppTransition) {
							case 1 :
								options = ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
								break;
							default :
								options = ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
						}
						getActivity().startActivity(i, options.toBundle());
					} else {
						startActivity(i);
					}
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getActivity(), "Not installed.", Toast.LENGTH_SHORT).show();
				}
			}
		});

		progressBar = (ProgressBar) mRootView.findViewById(R.id.packFlipperProgress);

		// Keeps child drawing caches for the flip animations.
		mRootView.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);

		return mRootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancels a running load; a cancelled AsyncTask does not deliver onPostExecute, so it
		// never touches a stopped fragment.
		if(task != null && task.getStatus() == AsyncTask.Status.RUNNING) task.cancel(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Views are dropped on pause and rebuilt in onResume from packList or the spinner.
		flipper.removeAllViews();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (packList != null && packList.size() > 0) updateFlipperWithPacks(packList);
		else {
			// spawn activity indicator view
			flipper.stopFlipping();
			flipper.removeAllViews();
			// While loading, the progress bar is the flipper's only child.
			flipper.addView(progressBar);
			// With no network or a task already in flight, no new load starts and the spinner
			// stays.
			if ((task == null || task.getStatus() == AsyncTask.Status.FINISHED) && NetworkCheck.isConnected(getActivity())) {
				task = new LoadPackAdTask();
				task.execute(getActivity());
			}
		}
	}

	/**
	 * Returns the parsed pack list, or null if any step of the fetch or parse fails.
	 */
	class LoadPackAdTask extends AsyncTask<Context, Void, ArrayList<Pack>> {

		@Override
		protected ArrayList<Pack> doInBackground(Context... params) {
			Context context = params[0];

			try {

				// Fetch if 1 hour since last fetch.
				long ONE_HOUR = 3600 * 1000;
				// A stored value of 0 means no successful download has been recorded.
				long lastFetchFromServer = context.getSharedPreferences("pref_pack_file", Context.MODE_PRIVATE).getLong(
						"lastPackDirFetch", 0);
				long now = System.currentTimeMillis();
				boolean shouldFetchFromServer = true;
				// The cache counts as fresh only if the timestamp is positive, not in the future
				// and under an hour old; e.g. 40 minutes ago gives 2,400,000 < 3,600,000 ms, so
				// the cached file is used, while a future timestamp forces a refetch.
				if (lastFetchFromServer > 0 && lastFetchFromServer < now && now - lastFetchFromServer < ONE_HOUR) {
					shouldFetchFromServer = false;
				}

				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();

				XMLReader xr = sp.getXMLReader();

				PackXMLHandler myXMLHandler = new PackXMLHandler();
				xr.setContentHandler(myXMLHandler);
				InputStream inputStream;
				InputSource inputSource;
				URL srcUrl;

				if (shouldFetchFromServer) {
					// fetch server version
					srcUrl = new URL(context.getString(R.string.valsabex_server_url) + "packDirectoryHD.xml");
					// The timestamp is updated only when the copy to packDir.xml succeeded, so a
					// failed save means the next load downloads again.
					boolean copied = downloadAndSaveXMLFile(srcUrl, new File(Utils.getExternalCacheDir(context), "packDir.xml"));
					if (copied) {
						SharedPreferences prefs = context.getSharedPreferences("pref_pack_file", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putLong("lastPackDirFetch", System.currentTimeMillis());
						editor.commit();
					}
					// Parsing reads a second request to the same URL, not the file just saved.
					inputStream = srcUrl.openStream();
					inputSource = new InputSource(inputStream);
				} else {
					// When the cache is fresh the saved file is read; if it is missing, the code
					// falls back to the server download.
					File cachedXmlFile = new File(Utils.getExternalCacheDir(context), "packDir.xml");
					if (cachedXmlFile.exists()) {
						FileInputStream fis = new FileInputStream(cachedXmlFile);
						inputSource = new InputSource(fis);
					} else {
						// fetch server version
						srcUrl = new URL(context.getString(R.string.valsabex_server_url) + "packDirectoryHD.xml");
						boolean copied = downloadAndSaveXMLFile(srcUrl, new File(Utils.getExternalCacheDir(context), "packDir.xml"));
						if (copied) {
							SharedPreferences prefs = context.getSharedPreferences("pref_pack_file", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putLong("lastPackDirFetch", System.currentTimeMillis());
							editor.commit();
						}
						inputStream = srcUrl.openStream();
						inputSource = new InputSource(inputStream);
					}
				}

				// Any parse failure returns null; the finally block closes the stream whichever
				// way parsing ends.
				try {
					xr.parse(inputSource);
				} catch (Exception sax) {
					return null;
				} finally {
					inputSource.getByteStream().close();
				}
				return (myXMLHandler.packList != null ? myXMLHandler.packList : null);
			} catch (ParserConfigurationException pce) {
				pce.printStackTrace();
			} catch (SAXException saxe) {
				saxe.printStackTrace();
			} catch (MalformedURLException mal) {
				mal.printStackTrace();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<Pack> downloadedPacks) {
			// A null result leaves the spinner in place.
			if (downloadedPacks != null) {
				try {
					updateFlipperWithPacks(downloadedPacks);
				} catch (NullPointerException npe) {
					Log.i("Pack Flipper", "Flipper not live. Ignoring.");

				}

				// Show popup once to inform the user about new content in the
				// store.
				int currentPackCount = downloadedPacks.size();

				SharedPreferences settings = getActivity().getSharedPreferences("POPUP_SHOW", Context.MODE_PRIVATE);
				// A stored value of -1 marks the first load: the count is saved and no popup is
				// shown.
				int oldPackCount = settings.getInt("previousPackCount", -1);
				if (oldPackCount == -1) {
					SharedPreferences.Editor edit = settings.edit();
					edit.putInt("previousPackCount", currentPackCount);
					edit.commit();
				} else if (currentPackCount > oldPackCount) {
					// show popup
					if (getFragmentManager() != null) {
						NewPackPopup popup = NewPackPopup.newInstance(currentPackCount);
						popup.show(getFragmentManager(), "NewPackPopup");
					}
				}
			}
		}

		/**
		 * Streams the response into destFile in 1024-byte chunks until read returns -1. Returns
		 * false on any IOException and true otherwise, closing the file and disconnecting in both
		 * cases.
		 */
		private boolean downloadAndSaveXMLFile(URL srcUrl, File destFile) {
			FileOutputStream output = null;
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) srcUrl.openConnection();
				InputStream input = new BufferedInputStream(connection.getInputStream(), 8192);
				output = new FileOutputStream(destFile);

				byte data[] = new byte[1024];
				int count;
				while ((count = input.read(data)) > 0) {
					output.write(data, 0, count);
				}
			} catch (IOException ioe) {
				return false;
			} finally {
				if (output != null) {
					try {
						output.close();
					} catch (IOException ioe) {
					}
				}
				if (connection != null) {
					connection.disconnect();
				}
			}
			return true;
		}
	}

	/**
	 * The pack count travels in the arguments bundle, so a recreated dialog still has it.
	 */
	public static class NewPackPopup extends DialogFragment {

		int mPackCount;

		static NewPackPopup newInstance(int packCount) {
			NewPackPopup p = new NewPackPopup();

			Bundle args = new Bundle();
			args.putInt("packCount", packCount);
			p.setArguments(args);

			return p;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			mPackCount = getArguments().getInt("packCount");

			return new AlertDialog.Builder(getActivity()).setIcon(R.drawable.icon).setTitle(R.string.popup_newpack_title)
					.setMessage(R.string.popup_newpack_message).setPositiveButton("Closet Store", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Saves the count so the popup stays hidden until more packs appear,
							// then opens the store.
							if (getActivity() != null) {
								SharedPreferences settings = getActivity().getSharedPreferences("POPUP_SHOW",
										Context.MODE_PRIVATE);
								SharedPreferences.Editor edit = settings.edit();
								edit.putInt("previousPackCount", mPackCount);
								edit.commit();

								try {
									startActivity(new Intent(getActivity(), ClosetListActivity.class));

								} catch (ActivityNotFoundException e) {
									Toast.makeText(getActivity(), "Not installed.",
											Toast.LENGTH_SHORT).show();
								}

							}
						}

					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						// Cancel also saves the count, so the same pack count never triggers the
						// popup again.
						public void onClick(DialogInterface dialog, int whichButton) {
							SharedPreferences settings = getActivity().getSharedPreferences("POPUP_SHOW", Context.MODE_PRIVATE);
							SharedPreferences.Editor edit = settings.edit();
							edit.putInt("previousPackCount", mPackCount);
							edit.commit();

						}
					}).create();
		}
	}

	/**
	 * Does nothing for a null or empty list. Pack views are built only when there are more than
	 * two packs; otherwise the flipper is left empty.
	 */
	private void updateFlipperWithPacks(ArrayList<Pack> downloadedPacks) {

		if (downloadedPacks != null && !downloadedPacks.isEmpty()) {

			packList = downloadedPacks;

			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			flipper.removeAllViews();
			if (packList.size() > 2) {
				String baseURL = getString(R.string.valsabex_server_url);
				for (int i = 0; i < packList.size(); i++) {
					Pack thisPack = packList.get(i);
					// Packs with no icon are skipped; e.g. with five packs where the second has an
					// empty icon, packs 1, 3 and 4 are shown.
					if (thisPack.icon != null && !thisPack.icon.equalsIgnoreCase("")) {

						View v = inflater.inflate(R.layout.pack_flipper_item, null);

						ImageView image = (ImageView) v.findViewById(R.id.packFlipperIcon);

						// The icon path is appended to the server base URL.
						mImageWorker.loadImage(baseURL + thisPack.icon, image);

						TextView title = (TextView) v.findViewById(R.id.packFlipperTitle);
						title.setText(thisPack.title);

						TextView subtitle = (TextView) v.findViewById(R.id.packFlipperSubtitle);
						subtitle.setText(thisPack.subTitle);

						flipper.addView(v);

					}
					// Stops after the third view is added.
					if (flipper.getChildCount() > 2) {
						break;
					}
				}

			}
	        // The pivot is the flipper's centre at first build and is not recomputed if the size
	        // changes later.
	        if(out == null || in == null) {
	            out = new Rotate3dAnimation(0, 90, flipper.getWidth()/2.0f, flipper.getHeight()/2.0f, 310.0f, true);
	            in = new Rotate3dAnimation(270, 360, flipper.getWidth()/2.0f, flipper.getHeight()/2.0f, 310.0f, false);
	            out.setDuration(200);
	            in.setDuration(300);
	            // The outgoing view turns 0 to 90 degrees in 200 ms. The incoming one turns 270 to
	            // 360 in 300 ms, starting at 200 ms so it follows the first turn.
	            in.setStartOffset(200);
	        }
			flipper.setOutAnimation(out);
			flipper.setInAnimation(in);
			flipper.startFlipping();

		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mImageWorker != null) {
			// Releases the image cache set up in onCreate.
			mImageWorker.closeCache();
		}
	}
}
