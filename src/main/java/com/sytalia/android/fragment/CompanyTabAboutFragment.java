/*
 * Builds the company's About tab by reading one JSON object from the hosting CompanyActivity and
 * appending a TextView row for each non-empty value to a LinearLayout. onCreateView inflates the
 * layout once and returns the same view afterwards, while onActivityCreated fills it, guarded by
 * rowsAdded. Address, phones, e-mail and website go through addRow, which skips empty text.
 * Schedule and description entries are checked for emptiness by the caller and go through
 * addHtmlRow. Both use buildRow for the shared width, padding, size and colour, and buildRow needs
 * the context saved in onCreateView.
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

/**
 * Shows the company's details: address, phones, e-mail, website, schedule and description, one
 * text row per non-empty value.
 */
public class CompanyTabAboutFragment extends Fragment {

    protected static final String TAG = "COMPANY_TAB_ABOUT_FRAGMENT";

    private View rootView;
    private Context context;

    // The root view is kept across view recreation, so its rows are added only once.
    private boolean rowsAdded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Taken from the container, so a non-null container is required here. buildRow later uses
        // this context for dp conversion, resources and new TextViews.
        context = container.getContext();

        // Inflated only on the first call, so the same view is returned afterwards with the rows
        // it already holds.
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.company_tab_about_fragment, container, false);

        }

        return rootView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        mzLog.i(TAG, "started");

        if (rowsAdded) {
            return;
        }
        // Set before any row is added, so the check above skips the whole build on every later
        // call.
        rowsAdded = true;

        // The cast requires the host to be a CompanyActivity, and the returned object must be
        // non-null because its methods are called directly.
        JSONObject dataObj = ((CompanyActivity)getActivity()).getTabDataAbout();

        LinearLayout aboutLayout = (LinearLayout) rootView.findViewById(R.id.companyAbout);

        // Each key is optional: a missing or empty one only leaves out its rows.
        addRow(aboutLayout, dataObj.optString("address"));

        // optJSONArray gives null when "tel" is missing or is not an array, and then no phone rows
        // are added.
        JSONArray phonesArr = dataObj.optJSONArray("tel");
        if (phonesArr != null) {
            for (int i = 0; i < phonesArr.length(); i++) {
                // optString turns a numeric entry into its text, so phone numbers sent as numbers
                // still show.
                addRow(aboutLayout, phonesArr.optString(i));
            }
        }

        addRow(aboutLayout, dataObj.optString("email"));
        addRow(aboutLayout, dataObj.optString("website"));

        JSONArray orarArr = dataObj.optJSONArray("orar");
        if (orarArr != null) {
            for (int i = 0; i < orarArr.length(); i++) {

                try {

                    // getJSONObject throws for an entry that is not an object, and getString
                    // throws for a missing "orar" or "title". Either case goes to the catch below.
                    JSONObject orarObj = orarArr.getJSONObject(i);

                    // Each schedule line is the title followed by the hours in bold, e.g.
                    // "Mon-Fri <b>9-17</b>".
                    String orar = orarObj.getString("orar");
                    if (!Utils.isEmpty(orar)) {
                        addHtmlRow(aboutLayout, orarObj.getString("title") + " <b>" + orar + "</b>");
                    }

                } catch (JSONException e) {
                    // A bad schedule entry is skipped and the rest are still shown.
                    e.printStackTrace();
                }

            }
        }

        // Descriptions are rendered as HTML, so markup in them is formatted. Empty ones are
        // filtered here because addHtmlRow does no empty check of its own.
        JSONArray descriptionArr = dataObj.optJSONArray("description");
        if (descriptionArr != null) {
            for (int i = 0; i < descriptionArr.length(); i++) {
                String description = descriptionArr.optString(i);
                if (!Utils.isEmpty(description)) {
                    addHtmlRow(aboutLayout, description);
                }
            }
        }

    }

    /**
     * Adds a plain text row, unless the value is empty.
     */
    private void addRow(LinearLayout layout, String value) {

        if (Utils.isEmpty(value)) {
            return;
        }

        TextView mView = buildRow();
        mView.setText(value);
        layout.addView(mView);

    }

    /**
     * Unlike addRow, this does not skip empty input. Html.fromHtml turns tags such as <b> into
     * styled text.
     */
    private void addHtmlRow(LinearLayout layout, String html) {

        TextView mView = buildRow();
        mView.setText(Html.fromHtml(html));
        layout.addView(mView);

    }

    private TextView buildRow() {

        ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Padding is given in dp and converted to pixels: 15 dp on the left and right, 10 dp below
        // and none above.
        int paddingBottom = Utils.convertDpToPx(context, 10);
        int paddingLeft = Utils.convertDpToPx(context, 15);

        TextView mView = new TextView(context);
        mView.setPadding(paddingLeft, 0, paddingLeft, paddingBottom);
        // The size is in sp, so it follows the user's font scale.
        mView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mView.setTextColor(context.getResources().getColor(R.color.dark_grey_text));
        mView.setLayoutParams(lparams);

        return mView;

    }

}
