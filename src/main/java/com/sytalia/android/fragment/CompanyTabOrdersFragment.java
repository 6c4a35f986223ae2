/*
 * Fills the orders tab from a JSON object held by CompanyActivity. Rows of the
 * "catering_short_orar" array are built in code as TextViews with a bold value. The "description"
 * array is joined into one HTML string for a TextView already in the layout.
 */
package com.sytalia.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytalia.android.R;
import com.sytalia.android.activity.CompanyActivity;
import com.sytalia.android.util.Utils;
import com.sytalia.android.util.mzLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyTabOrdersFragment extends Fragment {

    protected static final String TAG = "COMPANY_TAB_ORDERS_FRAGMENT";

    private View rootView;
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = container.getContext();

        if (rootView == null) {

            rootView = inflater.inflate(R.layout.company_tab_orders_fragment, container, false);

        }

        return rootView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        mzLog.i(TAG, "started");

        JSONObject dataObj = ((CompanyActivity)getActivity()).getTabDataOrders();

        try {

            LinearLayout ordersLayout = (LinearLayout) rootView.findViewById(R.id.companyOrders);

            // Starting from an empty array means a missing or invalid "catering_short_orar" key
            // adds no rows, and the description below is still shown.
            JSONArray orarCateringArr = new JSONArray();

            try {

                orarCateringArr = dataObj.getJSONArray("catering_short_orar");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            final int orarCateringNr = orarCateringArr.length();

            // The hours block is made visible only when it has rows.
            if (orarCateringNr > 0) {

                LinearLayout orarCateringLayout = (LinearLayout) rootView.findViewById(R.id.companyOrdersOrarCatering);
                orarCateringLayout.setVisibility(View.VISIBLE);
                // the kept root view may still hold the rows of an earlier view
                orarCateringLayout.removeAllViews();

                // One LayoutParams object is shared by every row: full width, as tall as the text.
                ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // 10 and 15 are passed through Utils.convertDpToPx, and the results are used as
                // view padding in pixels.
                int paddingBottom = Utils.convertDpToPx(context, 10);
                int paddingLeft = Utils.convertDpToPx(context, 15);

                for (int i = 0; i < orarCateringNr; i++) {

                    try {

                        JSONObject orarObj = orarCateringArr.getJSONObject(i);

                        // Example: title "Mon-Fri" and orar "9-17" give "Mon-Fri <b>9-17</b>", so
                        // only the value is bold.
                        String viewText = orarObj.getString("title") + " <b>" + orarObj.getString("orar") + "</b>";

                        TextView mView = new TextView(context);
                        mView.setPadding(paddingLeft, 0, paddingLeft, paddingBottom);
                        mView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        mView.setTextColor(context.getResources().getColor(R.color.dark_grey_text));
                        mView.setText(Html.fromHtml(viewText));
                        mView.setLayoutParams(lparams);
                        orarCateringLayout.addView(mView);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }

            // Unlike the hours, a missing "description" throws to the outer catch and ends the
            // method, leaving any hour rows already added.
            JSONArray descriptionArr = dataObj.getJSONArray("description");

            final int descriptionNr = descriptionArr.length();

            if (descriptionNr > 0) {

                String description = "";

                for (int i = 0; i < descriptionNr; i++) {

                    // Elements are joined with "<br>" between them, so ["a", "b"] becomes "a<br>b"
                    // and shows as two lines.
                    description += descriptionArr.get(i).toString();

                    if (i < (descriptionNr - 1)) {
                        description += "<br>";
                    }

                }

                // An empty result leaves the description view's text as it was.
                if(!description.equals("")) {
                    TextView descriptionView = (TextView) ordersLayout.findViewById(R.id.companyOrdersDescription);
                    descriptionView.setText(Html.fromHtml(description));
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
