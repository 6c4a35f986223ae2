/*
 * Shows a list of images full screen in a swipeable pager, starting at the position the caller
 * asks for.
 */
package com.sytalia.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Window;
import android.view.WindowManager;

import com.sytalia.android.R;
import com.sytalia.android.adapter.FullScreenImageAdapter;
import com.sytalia.android.util.mzLog;

import java.util.ArrayList;

public class FullScreenImageActivity extends Activity {
    public static final String TAG = "FULLSCREEN_IMAGE_ACTIVITY";
    private FullScreenImageAdapter imageAdapter;
    private ViewPager viewPager;
    private ArrayList<String> imagesArr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.activity_fullscreen_image);
        mzLog.d(TAG, "onCreate");

        // The start page defaults to the first image.
        int position = getIntent().getIntExtra("INTENT_EXTRA_POSITION", 0);
        imagesArr = getIntent().getStringArrayListExtra("INTENT_EXTRA_GALLERY_IMAGES");

        // The caller must supply the image list extra, because its size is read here.
        mzLog.d(TAG, "imagesArr size: "+imagesArr.size()+", imagesArr: "+imagesArr);

        viewPager = (ViewPager) findViewById(R.id.fullScreenImagePager); 
        imageAdapter = new FullScreenImageAdapter(FullScreenImageActivity.this, imagesArr);
        viewPager.setAdapter(imageAdapter);
        // Called after setAdapter so the pager has pages to move to.
        viewPager.setCurrentItem(position);
    }

}
