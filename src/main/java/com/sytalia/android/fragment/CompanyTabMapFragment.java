/*
 * Shows the company's location on a map nested in this fragment's layout. Once the map reports it
 * has loaded, a callback reads the coordinates, name and address from CompanyActivity. It then
 * adds a marker with an open info window and animates the camera to that point.
 */
package com.sytalia.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.sytalia.android.R;
import com.sytalia.android.activity.CompanyActivity;
import com.sytalia.android.util.mzLog;

public class CompanyTabMapFragment extends Fragment {

    private View rootView;
    private Context context;

    protected static final String TAG = "COMPANY_TAB_MAP_FRAGMENT";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = container.getContext();

        if (rootView == null) {

            rootView = inflater.inflate(R.layout.company_tab_map_fragment, container, false);

        }

        return rootView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        mzLog.i(TAG, "started");

        // The map fragment is a child declared in this fragment's layout, so it is found through
        // the child fragment manager.
        SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.companyMap);

        final GoogleMap map = supportMapFragment.getMap();

        // Marker and camera are set only after the map loads, in a callback that may run well
        // after this method returns.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {

                // the screen may be gone before the map has loaded
                if (getActivity() == null) {
                    return;
                }

                double latitude = ((CompanyActivity)getActivity()).getCompanyLatitude();
                double longitude = ((CompanyActivity)getActivity()).getCompanyLongitude();

                // A coordinate of exactly 0 is treated as unset, so a latitude or longitude of 0
                // leaves the map with no marker and no camera move.
                if (latitude != 0 && longitude != 0) {

                    MarkerOptions markerOptions = new MarkerOptions();

                    markerOptions.position(new LatLng(latitude, longitude));

                    markerOptions.title(((CompanyActivity)getActivity()).getCompanyName());

                    String snippet = ((CompanyActivity)getActivity()).getCompanyAddress();

                    // A null or empty address leaves the marker with only its title.
                    if (snippet != null && !snippet.equals("")) {
                        markerOptions.snippet(snippet);
                    }

                    int defaultZoomLevel = 15;

                    Marker marker = map.addMarker(markerOptions);
                    // Opens the title bubble at once instead of waiting for a tap.
                    marker.showInfoWindow();

                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), defaultZoomLevel));

                }

            }
        });

    }

}
