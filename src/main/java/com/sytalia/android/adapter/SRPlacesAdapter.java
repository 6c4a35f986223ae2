/*
 * Supplies the rows of a place list, each showing a place's name, distance, category badges and
 * three status icons, plus an optional strip of call, navigate and transport links. getView binds
 * a Place into a recycled row through a ViewHolder and attaches click handlers that show toasts,
 * open the company screen, dial, start navigation or show a transport dialog. Only the row whose
 * position equals selectedPosition is drawn expanded. A tap on a row's top area hands its position
 * to the hosting SRPlacesActivity, and the context must be that activity, since getView casts it
 * to it.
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
import com.sytalia.android.activity.SRPlacesActivity;
import com.sytalia.android.app.MyApp;
import com.sytalia.android.object.Place;
import com.sytalia.android.object.PlaceList;
import com.sytalia.android.util.Utils;
import com.sytalia.android.util.mzLog;

import org.json.JSONException;
import org.json.JSONObject;

public class SRPlacesAdapter extends BaseAdapter {
	
	public static final String TAG = "SR_PLACES_ADAPTER";
	
	private Context context;
	/**
	 * Backing list read by getCount and getItem; the add and remove methods change it directly.
	 */
	private PlaceList items;
	
	//for accordion layout
	protected ViewHolder holder;
	
	
	/**
	 * Position of the expanded row; -1 matches no position, since positions start at 0, so every
	 * row starts collapsed.
	 */
	private int selectedPosition;
	
	public SRPlacesAdapter (Context context, PlaceList items) {
		this.context = context;
		this.items = items;
		selectedPosition = -1;
	}
	
	/**
	 * These mutators do not call notifyDataSetChanged, so callers must refresh the list themselves
	 * after changing it.
	 */
	public void add(Place item) {
		items.add(item);
	}
	
	public void add(int i, Place item) {
		items.add(i, item);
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
		// The position doubles as the id, so ids shift when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Place place = getItem(position);
		

		View v = convertView;
		
		// A null convertView means no recycled row is available, so the layout is inflated and its
		// child lookups are cached once in a holder stored as the view's tag.
		if (v == null) {
			LayoutInflater inflater =  ((Activity)context).getLayoutInflater();  
			v = inflater.inflate(R.layout.place_item, parent, false);
			
			// The holder field is overwritten on every bind and always refers to the row currently
			// being filled.
			holder = new ViewHolder();
			holder.placeName = (TextView) v.findViewById(R.id.placeName);
			holder.placeDistance = (TextView) v.findViewById(R.id.placeDistance);
			holder.placeTop = (LinearLayout) v.findViewById(R.id.placeTop);
			holder.placeBadgeRestaurant = (TextView) v.findViewById(R.id.placeBadgeRestaurant);
			holder.placeBadgePizza = (TextView) v.findViewById(R.id.placeBadgePizza);
			holder.placeBadgeFastFood = (TextView) v.findViewById(R.id.placeBadgeFastFood);
			holder.placeBadgeOpen = (ImageView) v.findViewById(R.id.placeBadgeOpen);
			holder.placeBadgeDelivery = (ImageView) v.findViewById(R.id.placeBadgeDelivery);
			holder.placeBadgeMenu = (ImageView) v.findViewById(R.id.placeBadgeMenu);
			holder.placeLinks = (LinearLayout) v.findViewById(R.id.placeLinks);
			holder.placeLinksOrder = (TextView) v.findViewById(R.id.placeLinksOrder);
			holder.placeLinksDivider1 = (TextView) v.findViewById(R.id.placeLinksDivider1);
			holder.placeLinksNavigate = (TextView) v.findViewById(R.id.placeLinksNavigate);
			holder.placeLinksTransport = (TextView) v.findViewById(R.id.placeLinksTransport);
			holder.placeLinksDivider2 = (TextView) v.findViewById(R.id.placeLinksDivider2);
			holder.placeGo = (ImageView) v.findViewById(R.id.placeGo);
			
			
			v.setTag(holder);
			
		} else {
			holder = (ViewHolder) v.getTag();
		}

		holder.placeName.setText(place.getName());
		
		//distance
		String distance = place.getDistance();
		// A distance of "2.5" is shown as "2.5km"; null or empty hides the label instead of
		// leaving a bare unit.
		if (distance != null && !distance.equals("")) {
			holder.placeDistance.setText(distance + "km");
			holder.placeDistance.setVisibility(View.VISIBLE);
		} else {
			holder.placeDistance.setVisibility(View.GONE);
		}
		
		//badges
		if (place.isRestaurant()) {
			// Each branch sets visibility both ways because recycled rows still carry the state of
			// whatever place they showed before.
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
		
		final String openBadgeTextFinal; 
		// A delivery-only place always gets the grey open badge, whatever its main open status;
		// otherwise "1" means green and any other value red.
		if (place.getOnlyDelivery().equals("1")) {
			//grey
			holder.placeBadgeOpen.setImageResource(R.drawable.badge_open_grey);
			openBadgeTextFinal = context.getString(R.string.badge_open_grey_text);
		} else {
			if (place.getMainOpenStatus().equals("1")) {
				//green
				holder.placeBadgeOpen.setImageResource(R.drawable.badge_open_green);
				openBadgeTextFinal = context.getString(R.string.badge_open_green_text);
			} else {
				//red
				holder.placeBadgeOpen.setImageResource(R.drawable.badge_open_red);
				openBadgeTextFinal = context.getString(R.string.badge_open_red_text);
			}
		}
		// The toast text is captured in a final local so the listener shows the message chosen for
		// this place, not for a later bind.
		holder.placeBadgeOpen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(context, openBadgeTextFinal, Toast.LENGTH_LONG).show();
			}
		});
		
		final String deliveryBadgeTextFinal;
		// A delivery flag of "0" gives grey; otherwise the catering open status picks green for
		// "1" and red for anything else.
		if (place.getDelivery().equals("0")) {
			//grey
			holder.placeBadgeDelivery.setImageResource(R.drawable.badge_delivery_grey);
			deliveryBadgeTextFinal = context.getString(R.string.badge_delivery_grey_text);
		} else {
			if (place.getCateringOpenStatus().equals("1")) {
				//green
				holder.placeBadgeDelivery.setImageResource(R.drawable.badge_delivery_green);
				deliveryBadgeTextFinal = context.getString(R.string.badge_delivery_green_text);
			} else {
				//red
				holder.placeBadgeDelivery.setImageResource(R.drawable.badge_delivery_red);
				deliveryBadgeTextFinal = context.getString(R.string.badge_delivery_red_text);
			}
		}
		holder.placeBadgeDelivery.setVisibility(View.VISIBLE);
		holder.placeBadgeDelivery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(context, deliveryBadgeTextFinal, Toast.LENGTH_LONG).show();
			}
		});
		
		final String menuBadgeTextFinal;
		// Without an Mz flag the menu badge is grey; with it, an Mz open status of "1" gives green
		// and any other value red.
		if (place.getHasMz()) {
			if (place.getMzOpenStatus().equals("1")) {
				//green
				holder.placeBadgeMenu.setImageResource(R.drawable.badge_menu_green);
				menuBadgeTextFinal = context.getString(R.string.badge_menu_green_text);
			} else {
				//red
				holder.placeBadgeMenu.setImageResource(R.drawable.badge_menu_red);
				menuBadgeTextFinal = context.getString(R.string.badge_menu_red_text);
			}
		} else {
			//grey
			holder.placeBadgeMenu.setImageResource(R.drawable.badge_menu_grey);
			menuBadgeTextFinal = context.getString(R.string.badge_menu_grey_text);
		}
		holder.placeBadgeMenu.setVisibility(View.VISIBLE);
		holder.placeBadgeMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(context, menuBadgeTextFinal, Toast.LENGTH_LONG).show();
			}
		});
		
		
		//go to company - when place icon is clicked
		holder.placeGo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToCompany(place.getCompanyId(), place.getName());

			}
		});
		
		
		
		//display link stuff
		boolean canDial = false;
		// Calling is offered as soon as there is at least one phone number; the whole array goes
		// to Utils.phoneClickAction on click.
		Integer numberOfPhones = place.getPhones().length;
		if (numberOfPhones > 0) {
			canDial = true;
		}
		

		final double lat = place.getLatitude();
		final double lng = place.getLongitude();
		boolean canNavigate = false;
		// Either coordinate at exactly 0 disables navigation, so lat 45.0 with lng 0 shows no
		// navigate link.
		if (lat != 0 && lng != 0) {
			canNavigate = true;
		}
		
		boolean hasTransport = false;
		if (place.getTransport().length() > 0){
			hasTransport = true;
		}
		
		//check if device has Play Services, otherwise don't show navigation option since it opens Google Maps
		boolean isPlayServicesAvailable = ((MyApp)((SRPlacesActivity)context).getApplication()).isPlayServicesAvailable();
		if (!isPlayServicesAvailable) {
			canNavigate = false;
		}
		
		// With no link to offer, the row is always collapsed and the selection check is skipped,
		// so tapping it never reveals an empty strip.
		if (!canDial && !canNavigate && !hasTransport) {
			//collapsed view
			
			holder.placeTop.setBackgroundResource(R.color.card_top_background);
			holder.placeLinks.setVisibility(View.GONE);
			
		} else {
			
			//dial
			if (canDial) {
				holder.placeLinksOrder.setVisibility(View.VISIBLE);
				holder.placeLinksOrder.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Utils.phoneClickAction(context, place.getPhones());
						
						//track click event
						MyApp application = (MyApp)((SRPlacesActivity)context).getApplication();
						Tracker t = application.getDefaultTracker();
						
						if (t != null) {
							mzLog.d(TAG, "tracker not null, sending click event");
							// The call event is sent only when the application returns a tracker,
							// labelled with the place name.
							t.send(new HitBuilders.EventBuilder()
			                .setCategory("Button clicks")
			                .setAction("Call")
			                .setLabel("Company: " + place.getName())
			                .build());
						}

					}
				});
			} else {
				holder.placeLinksOrder.setVisibility(View.GONE);
			}
			
			//divider between dial and navigate
			if (canDial && canNavigate) {
				holder.placeLinksDivider1.setVisibility(View.VISIBLE);
			} else {
				holder.placeLinksDivider1.setVisibility(View.GONE);
			}
			
			//navigate
			if (canNavigate) {
				
				holder.placeLinksNavigate.setVisibility(View.VISIBLE);
				holder.placeLinksNavigate.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
		                // Builds a URI like "google.navigation:q=45.1,9.2"; the new-task flag lets
		                // it start from the adapter's context.
		                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
		                      Uri.parse("google.navigation:q=" + lat + "," + lng));
		                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                try {
		                	context.startActivity(intent);
		                } catch (ActivityNotFoundException e) {
		                	// If no app handles the scheme, the tap just logs the exception and
		                	// nothing opens.
		                	e.printStackTrace(); // no app handles the navigation scheme
		                }
					}
				});
				
			} else {
				holder.placeLinksNavigate.setVisibility(View.GONE);
			}
			
			//divider between navigate and transport info
			if (canNavigate && hasTransport) {
				holder.placeLinksDivider2.setVisibility(View.VISIBLE);
			} else {
				holder.placeLinksDivider2.setVisibility(View.GONE);
			}
			
			
			//transport
			if (hasTransport) {
				holder.placeLinksTransport.setVisibility(View.VISIBLE);
				
				// Each transport entry becomes "<b>name</b> : value<br>", so {name "Bus", value
				// "12"} adds a bold "Bus : 12" line; entries that fail to parse are logged and
				// skipped.
				String message = "";
				for (int i = 0;i < place.getTransport().length();i++){
					
					try {
						JSONObject obj = place.getTransport().getJSONObject(i);
						message += "<b>" + obj.getString("name") + "</b>" + " : " + obj.getString("value") + "<br>";
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
				
				// The dialog is built during binding with this place's message and only shown on
				// tap, so it holds the text from the last bind of the row.
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
				dialogBuilder.setTitle(context.getString(R.string.transport_info_title))
				.setCancelable(true)
				.setMessage(Html.fromHtml(message))
		        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                dialog.dismiss();
		            }
		        });
				
				final Dialog transportDialog = dialogBuilder.create();
				
				holder.placeLinksTransport.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						transportDialog.show();
					}
				});
			
			} else {
				holder.placeLinksTransport.setVisibility(View.GONE);
			}
			
			
			//expanded view
			if (getSelectedPosition() == position) {
				
				holder.placeTop.setBackgroundResource(android.R.color.white);
				holder.placeLinks.setVisibility(View.VISIBLE);
				
			} else {
				
				holder.placeTop.setBackgroundResource(R.color.card_top_background);
				holder.placeLinks.setVisibility(View.GONE);
				
			}
			
		}

		
		// The row does not expand itself here; it passes its position to the activity's
		// expandPlace.
		holder.placeTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				mzLog.d(TAG, "clicked on " + place.getName());
				((SRPlacesActivity)context).expandPlace(position);
			}
		});
		
		
		return v;

	}
	
	/**
	 * Opens CompanyActivity, passing the id and name under the two extra keys that screen reads.
	 */
	public void goToCompany(String companyId, String companyName) {
		
    	//launch company activity
    	Intent i = new Intent(context, CompanyActivity.class);
    	i.putExtra("INTENT_EXTRA_COMPANY_ID", companyId);
    	i.putExtra("INTENT_EXTRA_COMPANY_NAME", companyName);
    	context.startActivity(i);
	}
	
	
	
	/**
	 * Caches the row's child views so recycled rows skip repeated findViewById lookups.
	 */
	public class ViewHolder {
		TextView placeName;
		TextView placeDistance;
		LinearLayout placeTop;
		
		TextView placeBadgeRestaurant;
		TextView placeBadgePizza;
		TextView placeBadgeFastFood;
		ImageView placeBadgeOpen;
		ImageView placeBadgeDelivery;
		ImageView placeBadgeMenu;
		
		LinearLayout placeLinks;
		TextView placeLinksOrder;
		TextView placeLinksDivider1;
		TextView placeLinksNavigate;
		TextView placeLinksTransport;
		TextView placeLinksDivider2;
		
		ImageView placeGo;
	}
	

	public int getSelectedPosition() {
		return selectedPosition;
	}

	/**
	 * Takes effect only on the next getView pass for the affected rows.
	 */
	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}
	
	
}
