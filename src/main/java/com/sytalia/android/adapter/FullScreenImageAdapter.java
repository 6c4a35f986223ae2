package com.sytalia.android.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sytalia.android.R;
import com.sytalia.android.util.DrawableBackgroundDownloader;
import com.sytalia.android.util.mzLog;

import java.util.ArrayList;

/**
 * Pager adapter showing the gallery images one per page, each scaled to fit the screen.
 */
public class FullScreenImageAdapter extends PagerAdapter {

	private Activity activity;
	private ArrayList<String> items;
	public static final String TAG = "FULLSCREEN_IMAGE_ADAPTER";
	private DrawableBackgroundDownloader downloader;

	public FullScreenImageAdapter(Activity activity,
			ArrayList<String> items) {
		this.activity = activity;
		this.items = items;
		this.downloader = new DrawableBackgroundDownloader(activity, false);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = (ImageView) activity.getLayoutInflater()
				.inflate(R.layout.fullscreen_image_item, container, false);

		String imageUrl = getFullImageUrl(items.get(position));
		mzLog.d(TAG, "position: " + position + ", imageUrl: " + imageUrl);
		downloader.loadDrawable(imageUrl, imageView, null);

		container.addView(imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/**
	 * The gallery passes thumbnail urls (".../tn_a.jpg"); the full size image has the same name
	 * without the "tn_" prefix (".../a.jpg"). Other urls are used as they are.
	 */
	private String getFullImageUrl(String imageUrl) {
		int pos = imageUrl.lastIndexOf("/tn_");
		if (pos >= 0) {
			return imageUrl.substring(0, pos + 1) + imageUrl.substring(pos + 4);
		}
		return imageUrl;
	}
}
