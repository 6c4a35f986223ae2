/*
 * Backs the list of places, where each row shows a name, a distance, category pills, three status
 * badges and a links bar for calling, navigating and reading transport info. getView inflates a
 * row or recycles one through a ViewHolder tag. It then resets every visibility, image and click
 * listener from the Place at that position, because a recycled row still carries the previous
 * place's state. The adapter tracks one selected position, set from outside through
 * setSelectedPosition, and only that row can show its links bar and white header. The context must
 * be a PlacesActivity, as the casts in getView require.
 */
package com.sytalia.android.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.sytalia.android.R;
import com.sytalia.android.activity.CompanyActivity;
import com.sytalia.android.activity.PlacesActivity;
import com.sytalia.android.app.MyApp;
import com.sytalia.android.object.Place;
import com.sytalia.android.object.PlaceList;
import com.sytalia.android.util.Utils;
import com.sytalia.android.util.mzLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PlacesAdapter extends BaseAdapter {
	public static final String TAG = "PLACES_ADAPTER";

    private Context context;
    /**
     * Holds the caller's list itself rather than a copy; add and remove edit it in place and leave
     * redrawing to the caller.
     */
    private PlaceList items;
    /**
     * A value of -1 selects no row, since list positions start at 0.
     */
    private int selectedPosition;
    
    public PlacesAdapter(Context context, PlaceList items) {
        this.context = context;
        this.items = items;
        this.selectedPosition = -1;
    }

    public void add(Place item) {
        items.add(item);
    }

    public void add(int position, Place item) {
        items.add(position, item);
    }

    public void remove(Place item) {
        items.remove(item);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Place getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are inserted or removed earlier
        // in the list.
        return position;
    }

	/**
	 * Reassigned on every getView call, so it only ever refers to the row currently being bound.
	 */
	protected ViewHolder holder;
	public class ViewHolder {
		TextView placeName;
		TextView placeDistance;
		ImageView placeGo;
		ImageView placeBadgeOpen;
		ImageView placeBadgeDelivery;
		ImageView placeBadgeMenu;
		LinearLayout placeTop;
		LinearLayout placeLinks;
		TextView placeLinksOrder;
		TextView placeLinksNavigate;
		TextView placeLinksTransport;
		TextView placeLinksDivider1;
		TextView placeLinksDivider2;
		TextView placeBadgeRestaurant;
		TextView placeBadgePizza;
		TextView placeBadgeFastFood;
	}

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	// Declared final so the navigate listener below can capture the coordinates read further
    	// down.
    	final double lat, lng;
    	final Place place = getItem(position);

    	
    	View row = convertView;
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(R.layout.place_item, parent, false);
            holder = new ViewHolder();
            holder.placeName = (TextView) row.findViewById(R.id.placeName);
            holder.placeDistance = (TextView) row.findViewById(R.id.placeDistance);
    		holder.placeTop = (LinearLayout)  row.findViewById(R.id.placeTop);
    		holder.placeBadgeRestaurant = (TextView)  row.findViewById(R.id.placeBadgeRestaurant);
    		holder.placeBadgePizza = (TextView)  row.findViewById(R.id.placeBadgePizza);
    		holder.placeBadgeFastFood = (TextView)  row.findViewById(R.id.placeBadgeFastFood);
			holder.placeBadgeOpen = (ImageView)  row.findViewById(R.id.placeBadgeOpen);
			holder.placeBadgeDelivery = (ImageView)  row.findViewById(R.id.placeBadgeDelivery);
			holder.placeBadgeMenu = (ImageView)  row.findViewById(R.id.placeBadgeMenu);
			holder.placeLinks = (LinearLayout) row.findViewById(R.id.placeLinks);
			holder.placeLinksOrder = (TextView) row.findViewById(R.id.placeLinksOrder);
			holder.placeLinksDivider1 = (TextView) row.findViewById(R.id.placeLinksDivider1);
			holder.placeLinksNavigate = (TextView) row.findViewById(R.id.placeLinksNavigate);
			holder.placeLinksTransport = (TextView) row.findViewById(R.id.placeLinksTransport);
			holder.placeLinksDivider2 = (TextView) row.findViewById(R.id.placeLinksDivider2);
			holder.placeGo = (ImageView)  row.findViewById(R.id.placeGo);

			row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        //set name
        holder.placeName.setText(place.getName());

        //set distance
        String distance = place.getDistance();
		// A null or empty value hides the distance; otherwise a value of "2.5" is shown as
		// "2.5km".
		if ( (distance != null) && (!distance.equals(""))) {
	        holder.placeDistance.setText(distance+"km");
	        holder.placeDistance.setVisibility(View.VISIBLE);
        } else {
            holder.placeDistance.setVisibility(View.GONE);
        }

        //pills
		if (place.isRestaurant()) {
			holder.placeBadgeRestaurant.setVisibility(View.VISIBLE);
		} else {
			holder.placeBadgeRestaurant.setVisibility(View.GONE);
		}
		if (place.isPizza()) {
			holder.placeBadgePizza.setVisibility(View.VISIBLE);
		} else {
			holder.placeBadgePizza.setVisibility(View.GONE);
		}
		if (place.isFastFood()) {
			holder.placeBadgeFastFood.setVisibility(View.VISIBLE);
		} else {
			holder.placeBadgeFastFood.setVisibility(View.GONE);
		}
		
		// The value is assigned on every branch so the toast listener can capture it as final.
		// Delivery-only takes priority: with onlyDelivery "1" the badge is grey even when the main
		// open status is "1".
		final String openBadgeTextFinal;
		if (place.getOnlyDelivery().equals("1")) {
			holder.placeBadgeOpen.setImageResource(R.drawable.badge_open_grey);
			openBadgeTextFinal = context.getString(R.string.badge_open_grey_text);
		} else
		if (place.getMainOpenStatus().equals("1")) {
			holder.placeBadgeOpen.setImageResource(R.drawable.badge_open_green);
			openBadgeTextFinal = context.getString(R.string.badge_open_green_text);
		} else {
			holder.placeBadgeOpen.setImageResource(R.drawable.badge_open_red);
			openBadgeTextFinal = context.getString(R.string.badge_open_red_text);
		}
		holder.placeBadgeOpen.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(context, openBadgeTextFinal, Toast.LENGTH_LONG).show();
			}
		});

		final String deliveryBadgeTextFinal;
		// A delivery value of "0" gives grey whatever the catering status is; any other value
		// gives green when the catering open status is "1" and red otherwise.
		if (place.getDelivery().equals("0")) {
			holder.placeBadgeDelivery.setImageResource(R.drawable.badge_delivery_grey);
			deliveryBadgeTextFinal = context.getString(R.string.badge_delivery_grey_text);
		} else
		if (place.getCateringOpenStatus().equals("1")) {
			holder.placeBadgeDelivery.setImageResource(R.drawable.badge_delivery_green);
			deliveryBadgeTextFinal = context.getString(R.string.badge_delivery_green_text);
		} else {
			holder.placeBadgeDelivery.setImageResource(R.drawable.badge_delivery_red);
			deliveryBadgeTextFinal = context.getString(R.string.badge_delivery_red_text);
		}
		holder.placeBadgeDelivery.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(context, deliveryBadgeTextFinal, Toast.LENGTH_LONG).show();
			}
		});

		final String menuBadgeTextFinal;
		// When getHasMz is false the badge is grey and getMzOpenStatus is never read; when it is
		// true, "1" gives green and any other value gives red.
		if (place.getHasMz()) {
			if (place.getMzOpenStatus().equals("1")) {
				holder.placeBadgeMenu.setImageResource(R.drawable.badge_menu_green);
				menuBadgeTextFinal = context.getString(R.string.badge_menu_green_text);
			} else {
				holder.placeBadgeMenu.setImageResource(R.drawable.badge_menu_red);
				menuBadgeTextFinal = context.getString(R.string.badge_menu_red_text);
			}
		} else {
			holder.placeBadgeMenu.setImageResource(R.drawable.badge_menu_grey);
			menuBadgeTextFinal = context.getString(R.string.badge_menu_grey_text);
		}
		holder.placeBadgeMenu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(context, menuBadgeTextFinal, Toast.LENGTH_LONG).show();
			}
		});

		holder.placeGo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The arrow opens the company screen directly, without going through the row
				// selection.
				goToCompany(place.getCompanyId(), place.getName());
			}
		});

			//LINKS
			boolean hasAtLeastOnePhone = false;
			boolean hasAtLeastOneLink = false;
			boolean hasAtLeastOneTransport = false;

			// Any phone in the array is enough to enable the order link.
			if (place.getPhones().length > 0) hasAtLeastOnePhone = true;

			lat = place.getLatitude();
			lng = place.getLongitude();
			// Only strictly positive latitude and longitude count as a location, so 0,0 or any
			// negative coordinate hides navigation.
			if ((lat > 0) && (lng > 0))	hasAtLeastOneLink = true;
			
			if (place.getTransport().length() > 0)	hasAtLeastOneTransport = true;
			
			// Navigation is offered only when the app reports Play services, even if the place has
			// a valid location.
			boolean playservicesavailable = ((MyApp) ((PlacesActivity)context).getApplication()).isPlayServicesAvailable();
			if (!playservicesavailable) hasAtLeastOneLink = false;

			//hide the links bar if no link is available
			if ( !hasAtLeastOnePhone && !hasAtLeastOneLink && !hasAtLeastOneTransport ) {
				// With none of the three links, the bar stays hidden and the header keeps the
				// default background even for the selected row, because the selection check below
				// runs only in this else branch.
				holder.placeTop.setBackgroundResource(R.color.card_top_background);
				holder.placeLinks.setVisibility(View.GONE);
			} else {
            //ORDER
            if (hasAtLeastOnePhone) {
				holder.placeLinksOrder.setVisibility(View.VISIBLE);

				// Dials through Utils with the full phone array. Then, if the app's tracker
				// exists, it sends a "Call" click event labelled with the place name.
				holder.placeLinksOrder.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						Utils.phoneClickAction(context, place.getPhones());
                        Tracker t = ((MyApp) ((PlacesActivity)context).getApplication()).getDefaultTracker();
                        if (t != null) {
                            mzLog.d(PlacesAdapter.TAG, "tracker not null, sending click event");
                            t.send(new HitBuilders.EventBuilder()
                                            .setCategory("Button clicks")
                                            .setAction("Call")
                                            .setLabel("Company: " + place.getName())
                                            .build()
                            );
                        }
					}
				});
			} else {
				holder.placeLinksOrder.setVisibility(View.GONE);
			}

            //DIVIDER1
            if (hasAtLeastOnePhone && hasAtLeastOneLink) {
				// Divider1 separates the order link from the navigate link, so it needs both of
				// them.
				holder.placeLinksDivider1.setVisibility(View.VISIBLE);
			} else {
				holder.placeLinksDivider1.setVisibility(View.GONE);
			}

            //NAVIGATE
            if (hasAtLeastOneLink) {
				holder.placeLinksNavigate.setVisibility(View.VISIBLE);

				
				holder.placeLinksNavigate.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// With lat 45.1 and lng 9.2 this builds "google.navigation:q=45.1,9.2".
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
								Uri.parse("google.navigation:q=" + lat + "," + lng));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// If no installed app can handle the navigation scheme, the tap only logs
						// the exception and nothing opens.
						try {
							context.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace(); // no app handles the navigation scheme
						}
					}
				});
			} else {
				holder.placeLinksNavigate.setVisibility(View.GONE);
			}
			
			//DIVIDER2
            if (hasAtLeastOneLink && hasAtLeastOneTransport) {
            	// Divider2 shows only between navigate and transport, so a place with a phone and
            	// transport but no location shows no divider between those two links.
            	holder.placeLinksDivider2.setVisibility(View.VISIBLE);
			} else {
				holder.placeLinksDivider2.setVisibility(View.GONE);
			}
			
			//TRANSPORT
			if (hasAtLeastOneTransport) {
				holder.placeLinksTransport.setVisibility(View.VISIBLE);

				//create message
				String message = "";
				// Each transport entry becomes one HTML line, so {"name":"Bus","value":"12"} gives
				// "<b>Bus</b> : 12<br>". An entry missing either key throws JSONException, which
				// is logged, and that entry is skipped while the rest are kept.
				for (int i=0; i<place.getTransport().length();i++) {
					try {
					JSONObject jo = place.getTransport().getJSONObject(i);
					message = message + "<b>" + jo.getString("name") + "</b> : " + jo.getString("value") + "<br>";
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

		    	// The dialog is created each time a row with transport is bound, and the link
		    	// listener only shows it.
		    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
		        builder.setTitle(context.getString(R.string.transport_info_title)).setCancelable(true)
		                .setMessage(Html.fromHtml(message))
		                .setPositiveButton(android.R.string.ok,
		                		new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int id) {
		                        dialog.dismiss();
		                    }
		                });
		        final Dialog transportDialog = builder.create();

				holder.placeLinksTransport.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						transportDialog.show();
					}
				});

			} else {
				holder.placeLinksTransport.setVisibility(View.GONE);
			}


			//set background to a lighter color, if necessary
			if (getSelectedPosition() == position ) {
				// The selected row gets a white header and an open links bar. Every other row is
				// reset to collapsed, which also clears a previous selection left on a recycled
				// row.
				holder.placeTop.setBackgroundResource(android.R.color.white);
				holder.placeLinks.setVisibility(View.VISIBLE);
			} else {
				holder.placeTop.setBackgroundResource(R.color.card_top_background);
				holder.placeLinks.setVisibility(View.GONE);
			}
		}
		
		holder.placeTop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking the header passes this row's position to PlacesActivity.expandPlace;
				// selectedPosition is not changed here.
				mzLog.d(TAG, "clicked on " + place.getName());
				((PlacesActivity) context).expandPlace(position);
			}
		});

        return row;
    }

	/**
	 * Opens CompanyActivity with the company id and name as extras and the complete-menu tab flag
	 * set to true; the placeGo arrow in each row calls it.
	 */
	public void goToCompany(String companyId, String companyName) {
		Intent i = new Intent(context, CompanyActivity.class);
		i.putExtra("INTENT_EXTRA_COMPANY_ID", companyId);
		i.putExtra("INTENT_EXTRA_COMPANY_NAME", companyName);
		i.putExtra("INTENT_EXTRA_TAB_COMPLETE_MENU", true);
		context.startActivity(i);
    }
	
	public int getSelectedPosition() {
		return selectedPosition;
	}
	/**
	 * The setter only stores the value; rows change on their next getView call, so the list must
	 * be refreshed to show the new selection.
	 */
	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}
	
}
