/*
 * Shows a grid or list of images from a list of URL strings, loading each image in the background
 * into a recycled ImageView. Tapping an image opens FullScreenImageActivity with the whole URL
 * list and the tapped position as intent extras.
 */
package com.sytalia.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.sytalia.android.R;
import com.sytalia.android.activity.FullScreenImageActivity;
import com.sytalia.android.util.DrawableBackgroundDownloader;
import com.sytalia.android.util.mzLog;

import java.util.ArrayList;

public class GalleryAdapter extends BaseAdapter {

	/**
	 * The constructor keeps the caller's list itself, so changes made through add and by the
	 * caller are seen by both.
	 */
	private ArrayList<String> items;
	protected ViewHolder holder;
	private Context context;
	public static final String TAG = "GALLERY_ADAPTER";
	private DrawableBackgroundDownloader downloader;

	public GalleryAdapter(Context context,
			ArrayList<String> items) {
		this.context = context;
		this.items = items;
		this.downloader = new DrawableBackgroundDownloader(context, false);
	}

	/**
	 * Only appends to the list; the view refreshes only after notifyDataSetChanged is called.
	 */
	public void add(String imageUrl) {
		items.add(imageUrl);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public String getItem(int position) {
		return items.get(position);
	}

	/**
	 * Ids are just positions, so an id no longer matches its image once the list order changes.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		String imageUrl = getItem(position);
		View row = view;

		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(R.layout.gallery_item, parent, false);

			holder = new ViewHolder();
			holder.galleryItem = (ImageView) row.findViewById(R.id.galleryItem);

			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		// Called on every bind so a recycled ImageView gets the image for its current URL.
		downloader.loadDrawable(imageUrl, holder.galleryItem, null);
		// Passes the position captured for this bind, so the full-screen view opens at the image
		// that was tapped.
		holder.galleryItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mzLog.d(TAG, "position: " + position);
				Intent i = new Intent(context, FullScreenImageActivity.class);
				i.putStringArrayListExtra(
						"INTENT_EXTRA_GALLERY_IMAGES",
						items);
				i.putExtra("INTENT_EXTRA_POSITION",
						position);
				context.startActivity(i);
			}
		});
		return row;
	}

	public class ViewHolder {
		ImageView galleryItem;
	}
}
