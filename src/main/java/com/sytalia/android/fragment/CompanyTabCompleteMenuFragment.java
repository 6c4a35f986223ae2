package com.sytalia.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sytalia.android.R;
import com.sytalia.android.activity.CompanyActivity;
import com.sytalia.android.adapter.CompleteMenuItemsAdapter;
import com.sytalia.android.object.CompleteMenuItemList;
import com.sytalia.android.util.mzLog;

import org.json.JSONArray;

/**
 * Shows the company's complete (à la carte) menu as a list of item cards.
 */
public class CompanyTabCompleteMenuFragment extends Fragment {

    protected static final String TAG = "COMPANY_TAB_COMPLETE_MENU_FRAGMENT";

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {

            rootView = inflater.inflate(R.layout.company_tab_complete_menu_fragment, container, false);

        }

        return rootView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        mzLog.i(TAG, "started");

        JSONArray dataArr = ((CompanyActivity)getActivity()).getTabDataCompleteMenu();

        CompleteMenuItemList items = new CompleteMenuItemList().fromJSONArray(dataArr);

        mzLog.d(TAG, "items nr: " + items.size());

        ListView listView = (ListView) rootView.findViewById(R.id.companyCompleteMenuList);

        // The adapter reads the order settings from its context, so it gets the CompanyActivity
        // itself rather than the fragment's context.
        CompleteMenuItemsAdapter adapter = new CompleteMenuItemsAdapter(getActivity(), items);
        listView.setAdapter(adapter);

    }

}
