/*
 * Shows the company's gallery images in a three-column grid. onActivityCreated turns each file
 * name from the activity's gallery JSON array into a full URL. If any URLs exist, it sizes the
 * grid with InitilizeGridLayout and hands them to GalleryAdapter.
 */
package com.sytalia.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.sytalia.android.R;
import com.sytalia.android.activity.CompanyActivity;
import com.sytalia.android.adapter.GalleryAdapter;
import com.sytalia.android.util.Utils;
import com.sytalia.android.util.mzLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class CompanyTabGalleryFragment extends Fragment {

    private View rootView;
    private Context context;

    private GridView gridView;
    private static final int GRID_PADDING = 8; // in dp
    private static final int GRID_COLUMNS = 3;

    protected static final String TAG = "COMPANY_TAB_GALLERY_FRAGMENT";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = container.getContext();

        if (rootView == null) {

            rootView = inflater.inflate(R.layout.company_tab_gallery_fragment, container, false);

        }

        return rootView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        mzLog.i(TAG, "started");

        final ArrayList<String> imagesArr = new ArrayList<String>();

        JSONArray dataObj = ((CompanyActivity)getActivity()).getTabDataGallery();

        final int imagesNr = dataObj.length();
        if (imagesNr > 0) {

            for (int i = 0; i < imagesNr; i++) {

                try {

                    String imageUrl = (String) dataObj.get(i);
                    // Prefixes the gallery_url string resource and "/tn_", so "a.jpg" becomes
                    // gallery_url + "/tn_a.jpg".
                    imageUrl = getString(R.string.gallery_url) + "/tn_" + imageUrl;

                    imagesArr.add(imageUrl);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }

        // With no images, the grid is neither sized nor given an adapter.
        if (imagesArr.size() > 0) {

            // gridView must be set before InitilizeGridLayout, which configures this field.
            gridView = (GridView) rootView.findViewById(R.id.companyGalleryGridView);

            InitilizeGridLayout(context);

            GalleryAdapter galleryAdapter = new GalleryAdapter(context, imagesArr);
            gridView.setAdapter(galleryAdapter);

        }

    }

    /**
     * Fits GRID_COLUMNS equal columns into the screen width, with GRID_PADDING dp on the outer
     * edges and between columns, and turns off stretching so the computed width is kept.
     */
    private void InitilizeGridLayout(Context CurrentContext) {

        float padding = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, GRID_PADDING,
                CurrentContext.getResources().getDisplayMetrics());

        // Three columns have four gaps around them. Example: a 1080 px screen with 16 px padding
        // (8 dp at density 2) gives (1080 - 64) / 3, truncated to 338.
        int columnWidth = (int) ((Utils.getScreenWidth(CurrentContext) - ((GRID_COLUMNS + 1) * padding)) / GRID_COLUMNS);

        gridView.setNumColumns(GRID_COLUMNS);
        gridView.setColumnWidth(columnWidth);
        gridView.setStretchMode(GridView.NO_STRETCH);
        gridView.setPadding((int) padding, (int) padding, (int) padding, (int) padding);
        gridView.setHorizontalSpacing((int) padding);
        gridView.setVerticalSpacing((int) padding);

    }

}
