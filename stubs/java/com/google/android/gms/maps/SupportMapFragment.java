/*
 * Stand-in for Google Play services' maps library: SupportMapFragment, a support-library
 * Fragment (usable from a layout's <fragment class="..."> tag). Its view is an empty
 * FrameLayout; getMap() returns the fragment's one stand-in GoogleMap, which counts as loaded
 * once this view has been made.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    public SupportMapFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        getMap().onViewReady();
        return view;
    }

    public GoogleMap getMap() {
        if (map == null) map = new GoogleMap();
        return map;
    }
}
