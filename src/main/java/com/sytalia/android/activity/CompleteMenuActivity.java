/*
 * Shows the menu categories for the user's location. On creation a background task posts the
 * latitude and longitude held by the application object, parses the JSON reply into
 * CompleteMenuCard objects and binds them to the list through a custom adapter. Each row shows the
 * category name, a white icon picked from the category id and the card's nr text. Tapping a row
 * opens CompleteMenuCategoryActivity with the category id and name as extras. A non-success reply
 * closes the activity, while an empty or unparsable reply leaves the list empty.
 */
package com.sytalia.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sytalia.android.R;
import com.sytalia.android.app.MyApp;
import com.sytalia.android.object.CompleteMenuCard;
import com.sytalia.android.util.MyHttpClient;
import com.sytalia.android.util.Utils;
import com.sytalia.android.util.mzLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompleteMenuActivity extends BaseActivity {

    private static String TAG = "COMPLETE_MENU_ACTIVITY";

    /**
     * Set in onCreate before the task starts, because the background task reads the coordinates
     * from it.
     */
    private MyApp myApp;
    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mzLog.i(TAG, "onCreate");

        setContentView(R.layout.activity_complete_menu);
        setPageTitle(getResources().getString(R.string.complete_menu_activity));

        myApp = (MyApp) getApplication();

        mListView = (ListView) findViewById(R.id.completeMenuCardsList);
        // The request runs off the main thread and the adapter is set only in onPostExecute, so
        // the list stays empty until the reply arrives.
        new LoadCompleteMenuCards().execute();
    }

    /* private class for the list (custom adapter) */
    private class CompleteMenuAdapter extends BaseAdapter {

        public static final String TAG = "COMPLETE_MENU_CARDS_ADAPTER";
        private Context context;
        private ArrayList<CompleteMenuCard> items;

        /**
         * Points at the holder of the row currently being bound. Each row view keeps its own
         * holder in its tag, and this field is simply overwritten on each getView call.
         */
        protected ViewHolder holder;

        /**
         * context must be an Activity, because getView casts it to get the layout inflater.
         */
        public CompleteMenuAdapter(Context context, ArrayList<CompleteMenuCard> items) {
            super();
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public CompleteMenuCard getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int pos) {
            // The row position doubles as the id, since the items carry no separate stable id
            // here.
            return pos;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            CompleteMenuCard item = getItem(position);
            // Recycled rows reuse the holder stored in the view tag, which avoids repeating the
            // findViewById lookups.
            if (view == null) {
                view = ((Activity) context).getLayoutInflater().inflate(R.layout.complete_menu_card, parent, false);
                holder = new ViewHolder();
                holder.itemLayout = (LinearLayout) view.findViewById(R.id.completeMenuCardLayout);
                holder.itemTitle = (TextView) view.findViewById(R.id.completeMenuCardTitle);
                holder.itemNr = (TextView) view.findViewById(R.id.completeMenuCardNr);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // category id -> white category icon
            int drawableResId = 0;
            // An unlisted id keeps drawableResId at 0, which clears any left drawable, including
            // one left on a recycled row. For example, id 15 gives pizza_white, while id 1 matches
            // no case and the row shows no icon.
            switch (item.getCategoryId()) {
                case 16:      drawableResId = R.drawable.altele_white; break;
                case 17:      drawableResId = R.drawable.dulciuri_white; break;
                case 18:      drawableResId = R.drawable.fast_food_white; break;
                case 2:       drawableResId = R.drawable.garnituri_white; break;
                case 3:       drawableResId = R.drawable.gustari_calde_white; break;
                case 19:      drawableResId = R.drawable.mancaruri_de_baza_white; break;
                case 11:      drawableResId = R.drawable.muraturi_white; break;
                case 4:       drawableResId = R.drawable.paste_white; break;
                case 15:      drawableResId = R.drawable.pizza_white; break;
                case 5:       drawableResId = R.drawable.platouri_white; break;
                case 6:       drawableResId = R.drawable.porc_white; break;
                case 9:       drawableResId = R.drawable.peste_white; break;
                case 7:       drawableResId = R.drawable.pui_white; break;
                case 10:      drawableResId = R.drawable.salate_white; break;
                case 12:      drawableResId = R.drawable.sosuri_white; break;
                case 13:      drawableResId = R.drawable.specialitati_white; break;
                case 14:      drawableResId = R.drawable.supe_white; break;
                case 20:      drawableResId = R.drawable.topping_white; break;
                case 8:       drawableResId = R.drawable.vita_white; break;
            }
            holder.itemTitle.setCompoundDrawablesWithIntrinsicBounds(drawableResId, 0, 0, 0);
            holder.itemTitle.setText(item.getName());
            holder.itemNr.setText(item.getNr());

            // A new listener is attached on every bind, so a recycled row opens the category it
            // now shows and not the one it was first created for.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent i = new Intent(context, CompleteMenuCategoryActivity.class);
                    i.putExtra("INTENT_EXTRA_CATEGORY_ID", item.getCategoryId());
                    i.putExtra("INTENT_EXTRA_CATEGORY_NAME", item.getName());
                    context.startActivity(i);
                }
            });

            return view;
        }

        public class ViewHolder {
            LinearLayout itemLayout;
            TextView itemTitle;
            TextView itemNr;
        }
    }


    /**
     * Takes no real parameters or progress. The String result is the raw response body, or null
     * when the request threw.
     */
    private class LoadCompleteMenuCards extends AsyncTask<String, String, String> {

        protected void onPreExecute() {}

        protected String doInBackground(String... parameters) {
            String result = null;
            MyHttpClient http = MyHttpClient.newInstance(CompleteMenuActivity.this);
            try {
                http.addPostParam("lat", String.valueOf(myApp.getLatitude()));
                http.addPostParam("lng", String.valueOf(myApp.getLongitude()));
                result = http.doPost("https://api.foodapp.example/index/categories");
            } catch (Exception e) {
                // The error is logged and null is returned, and onPostExecute treats null as empty
                // and does nothing.
                mzLog.e(TAG, "Error sending POST: " + (e.getMessage() != null ? e.getMessage() : "UNKNOWN"), e);
            }
            return result;
        }

        protected void onPostExecute(String result) {
            JSONObject resultObj;
            // onPostExecute runs on the main thread, so it can set the list adapter directly.
            if (!Utils.isEmpty(result)) {
                try {
                    resultObj = new JSONObject(result);
                    if (Utils.isSuccess(resultObj)) {
                        ArrayList<CompleteMenuCard> items = new ArrayList<CompleteMenuCard>();
                        JSONArray itemsArr = resultObj.getJSONArray("items");
                        if (itemsArr.length() > 0) {
                            for (int i = 0; i < itemsArr.length(); i++) {
                                items.add(new CompleteMenuCard().fromJSON(itemsArr.getJSONObject(i)));
                            }
                        }
                        // An empty items array still installs an adapter, which gives an empty
                        // list rather than closing the screen.
                        CompleteMenuAdapter mAdapter = new CompleteMenuAdapter(CompleteMenuActivity.this, items);
                        mListView.setAdapter(mAdapter);
                    } else {
                        mzLog.d(TAG, "no categories");
                        // A non-success reply closes the screen and returns the user to the
                        // previous activity.
                        finish();
                    }
                } catch (Exception e) {
                    // A parse failure leaves the list without an adapter, and the screen stays
                    // open and empty.
                    e.printStackTrace();
                }
            }
        }
    }
}
