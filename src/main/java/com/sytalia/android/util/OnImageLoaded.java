package com.sytalia.android.util;

import android.graphics.Bitmap;

/**
 * Callback that receives a loaded bitmap, or a notice that loading was canceled.
 */
public interface OnImageLoaded {
	void onImageLoaded(Bitmap image);

	void onCanceled();
}
