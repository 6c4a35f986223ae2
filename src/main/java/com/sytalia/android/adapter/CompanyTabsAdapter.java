/*
 * Drives a view pager whose pages are chosen by a list of tab keys, mapping each key to a new
 * company tab fragment when the pager asks for that position. Created fragments are remembered by
 * position so getFragment can hand back a live page. destroyItem drops the entry when the pager
 * releases the page.
 */
package com.sytalia.android.adapter;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.sytalia.android.fragment.CompanyTabAboutFragment;
import com.sytalia.android.fragment.CompanyTabCompleteMenuFragment;
import com.sytalia.android.fragment.CompanyTabDailyMenuFragment;
import com.sytalia.android.fragment.CompanyTabGalleryFragment;
import com.sytalia.android.fragment.CompanyTabMapFragment;
import com.sytalia.android.fragment.CompanyTabOrdersFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class CompanyTabsAdapter extends FragmentStatePagerAdapter
{
    private ArrayList<String> tabLayouts;
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Fragment> mPageReferenceMap = new HashMap<>();

    protected static final String TAG = "COMPANY_TABS_ADAPTER";

    public CompanyTabsAdapter(FragmentManager fm, ArrayList<String> tabLayouts)
    {
        super(fm);

        this.tabLayouts = tabLayouts;
    }

    @Override
    public Fragment getItem(int i)
    {
        Fragment fragment = null;

        // Example: keys ["tab_about", "tab_map"] give two pages, and position 1 becomes a map
        // fragment; a key outside these six leaves the fragment null.
        switch (tabLayouts.get(i))
        {
            case "tab_daily_menu":
                fragment = new CompanyTabDailyMenuFragment();
                break;
            case "tab_complete_menu":
                fragment = new CompanyTabCompleteMenuFragment();
                break;
            case "tab_about":
                fragment = new CompanyTabAboutFragment();
                break;
            case "tab_orders":
                fragment = new CompanyTabOrdersFragment();
                break;
            case "tab_map":
                fragment = new CompanyTabMapFragment();
                break;
            case "tab_gallery":
                fragment = new CompanyTabGalleryFragment();
                break;
        }

        // A later call for the same position replaces the stored reference.
        mPageReferenceMap.put(i, fragment);

        return fragment;
    }

    @Override
    public int getCount()
    {
        return tabLayouts.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        super.destroyItem(container, position, object);

        mPageReferenceMap.remove(position);
    }

    public Fragment getFragment(int key)
    {
        // Returns null for a position that has no page created through getItem or whose page was
        // destroyed.
        return mPageReferenceMap.get(key);
    }
}
