/*
 * Adapter that turns a list of HomeCard objects into company cards for a list view. The cards show
 * the name, the distance, the daily menu, the price, status badges and action icons. getView
 * inflates the home_card layout only when no recycled view is given, and caches its child views in
 * a ViewHolder stored as the view's tag. Every bind resets each child's text, visibility and click
 * listener, because a recycled view still holds the previous card's state. The context must be an
 * SRHomeActivity: the inflater needs an Activity, and most clicks call back into that activity.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.sytalia.android.R;
import com.sytalia.android.activity.SRHomeActivity;
import com.sytalia.android.app.MyApp;
import com.sytalia.android.object.HomeCard;
import com.sytalia.android.util.FontUtils;
import com.sytalia.android.util.Utils;
import com.sytalia.android.util.mzLog;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SRHomeCardsAdapter extends BaseAdapter {

	/**
	 * Backing list, mutated only through the add and remove methods; these do not call
	 * notifyDataSetChanged, so callers must do so after changing it.
	 */
	private ArrayList<HomeCard> items;
	private Context context;
	public static final String TAG = "SR_HOME_CARDS_ADAPTER";

	public SRHomeCardsAdapter(Context context) {
		this.context = context;
		items = new ArrayList<HomeCard>();
	}

	public void add(final HomeCard homeCard) {
		items.add(homeCard);
	}

	/**
	 * Inserts at the given index and shifts later cards down; the index must be between 0 and
	 * getCount(), otherwise ArrayList throws IndexOutOfBoundsException.
	 */
	public void add(int position, final HomeCard homeCard) {
	items.add(position, homeCard);
	}

	public void addAll(ArrayList<HomeCard> hc) {
		items.addAll(hc);
	}

	/**
	 * Removes the first card equal to the argument by HomeCard.equals; nothing changes if none
	 * matches.
	 */
	public void remove(HomeCard homeCard) {
		items.remove(homeCard);
	}

	public int getCount() {
		return items.size();
	}

	public HomeCard getItem(int position) {
		return items.get(position);
	}

	/**
	 * The id is just the position, so ids change whenever a card is inserted or removed before it.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reassigned on every getView call, so it only refers to the holder of the row currently being
	 * bound.
	 */
	protected ViewHolder holder;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final HomeCard homeCard = getItem(position);
		View v = convertView;

		// Inflate and look up children only for a new row; a recycled row reuses the holder found
		// in its tag.
		if (v == null) {
			LayoutInflater vi = ((Activity) context).getLayoutInflater();
			v = vi.inflate(R.layout.home_card, parent, false);
			holder = new ViewHolder();
			holder.homeCardLayoutTop = (LinearLayout) v
					.findViewById(R.id.homeCardLayoutTop);
			holder.homeCardName = (TextView) v
					.findViewById(R.id.homeCardName);
			holder.homeCardDistance = (TextView) v
					.findViewById(R.id.homeCardDistance);
			holder.homeCardMenu = (TextView) v
					.findViewById(R.id.homeCardMenu);
			holder.homeCardPriceLayout = (RelativeLayout) v
					.findViewById(R.id.homeCardPriceLayout);
			holder.homeCardPriceAmount = (TextView) v
					.findViewById(R.id.homeCardPriceAmount);
			holder.homeCardPriceCurrency = (TextView) v
					.findViewById(R.id.homeCardPriceCurrency);
			holder.homeCardOrder = (TextView) v
					.findViewById(R.id.homeCardOrder);			
			holder.homeCardMoreText = (TextView) v
					.findViewById(R.id.homeCardMoreText);
			holder.homeCardBadgeOpen = (ImageView) v
					.findViewById(R.id.homeCardBadgeOpen);
			holder.homeCardBadgeDelivery = (ImageView) v
					.findViewById(R.id.homeCardBadgeDelivery);
			holder.homeCardBadgeMenu = (ImageView) v
					.findViewById(R.id.homeCardBadgeMenu);
			holder.homeCardCall = (ImageView) v
					.findViewById(R.id.homeCardCall);
			holder.homeCardLocation = (ImageView) v
					.findViewById(R.id.homeCardLocation);
			holder.homeCardTransport = (ImageView) v
					.findViewById(R.id.homeCardTransport);
			holder.homeCardFavorite = (ImageView) v
					.findViewById(R.id.homeCardFavorite);
			holder.homeCardMore = (TextView) v
					.findViewById(R.id.homeCardMore);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		//Main listener, open the Details activity for the company
		holder.homeCardLayoutTop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((SRHomeActivity)context).goToCompany(homeCard.getCompanyId(), homeCard.getName(), position);
			}
		});
		
		//Card name
		holder.homeCardName.setText(homeCard.getName());
		FontUtils.setCustomFont(holder.homeCardName, context.getAssets());
		
		//Distance from user
		String distance = homeCard.getDistance();
		// Distance is shown only for cards whose only-delivery flag is the string "0"; for example
		// "1.2" becomes "1.2km".
		if (!Utils.isEmpty(distance) && homeCard.getOnlyDelivery().equals("0")) {
			distance = distance + "km";
			holder.homeCardDistance.setText(distance);
			holder.homeCardDistance.setVisibility(View.VISIBLE);
		} else {
			holder.homeCardDistance.setVisibility(View.GONE);
		}

		//Daily menu - starters, second_course, dessert, beverage, more text
		String menuText = "";		
		// Builds an HTML list with "<br>" between entries and none after the last, e.g.
		// {"Soup","Fish"} gives "- Soup<br>- Fish".
		String[] menus = homeCard.getMenus();
		int menusNr = menus.length;
		
		//Check for valid menus
		if (menusNr > 0) {
			for (int i = 0; i < menusNr; i++) {
				menuText = menuText + "- " + menus[i];
				if (i < (menusNr-1)) {
					menuText = menuText + "<br>";
				}			
			}		
			// Bread and water and the extra styled line are only appended when at least one menu
			// entry exists.
			if (!Utils.isEmpty(homeCard.getBreadAndWater())) {
				menuText = menuText + "<br>- " + homeCard.getBreadAndWater();
			}
			if (!Utils.isEmpty(homeCard.getMoreText())) {
				menuText = menuText + "<br><font color='#37803d'><b>- " + homeCard.getMoreText() + "</b></font>";
			}
		}
		if (menuText.length() > 0) {
			holder.homeCardMenu.setText(Html.fromHtml(menuText));
		} else {
			// Clears text left over from a recycled row when the card has no menu.
			holder.homeCardMenu.setText("");
		}

		//Base menu - custom text
		if (!Utils.isEmpty(homeCard.getExtraInfo())) {
			holder.homeCardMoreText.setText(homeCard.getExtraInfo());
			holder.homeCardMoreText.setVisibility(View.VISIBLE);
		} else {
			holder.homeCardMoreText.setVisibility(View.GONE);
		}
		
		//Order button
		holder.homeCardOrder.setVisibility((homeCard.isOrderButton()) ? View.VISIBLE : View.GONE);
		// The button can be visible but inactive; the click below checks isOrderEnabled again to
		// choose between ordering and a toast.
		holder.homeCardOrder.setBackgroundResource((homeCard.isOrderEnabled()) ? R.drawable.clickable_order_button : R.drawable.order_button_inactive);
		holder.homeCardOrder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String companyId = homeCard.getCompanyId();
				// Menu entries are joined with "|" for the order, e.g. {"Soup","Fish"} becomes
				// "Soup|Fish".
				String details = StringUtils.join(homeCard.getMenus(),"|");
				String price = homeCard.getPriceValue();
				if (homeCard.isOrderEnabled()) {
					((SRHomeActivity)context).addOrderFromDailyMenu(companyId, details, price); 
				} else {
					Toast.makeText(context, homeCard.getOrderToast(), Toast.LENGTH_LONG).show();
				}			
			}
		});
		
		//Price
		holder.homeCardPriceAmount.setText(homeCard.getPriceValue());
		FontUtils.setCustomFont(holder.homeCardPriceAmount, context.getAssets());
		holder.homeCardPriceCurrency.setText(homeCard.getPriceCurrency());
		
		// The price area opens the company details like the top layout and the More link do.
		holder.homeCardPriceLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((SRHomeActivity)context).goToCompany(homeCard.getCompanyId(), homeCard.getName(), position);
			}
		});
		
		//Badges
		//Badge open 
		String textToast = "";
		// Only-delivery "1" forces the grey badge whatever the open status is; otherwise the badge
		// is green only when the main status is "1" and red for any other value.
		if (homeCard.getOnlyDelivery().equals("1")) {
			holder.homeCardBadgeOpen.setImageResource(R.drawable.badge_open_grey);
			textToast = context.getString(R.string.badge_open_grey_text);
		} else {		
			if (homeCard.getMainOpenStatus().equals("1")) {
				holder.homeCardBadgeOpen.setImageResource(R.drawable.badge_open_green);
				textToast = context.getString(R.string.badge_open_green_text);
			} else {
				holder.homeCardBadgeOpen.setImageResource(R.drawable.badge_open_red);
				textToast = context.getString(R.string.badge_open_red_text);
			}
		}
		// textToast is reused for all three badges, so each badge listener captures its own final
		// copy taken before the next badge overwrites it.
		final String openBadgeToast = textToast;
		holder.homeCardBadgeOpen.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(context, openBadgeToast, Toast.LENGTH_LONG).show();
			}
		});
		
		//Badge delivery 
		if (homeCard.getDelivery().equals("0")) {
			// Delivery "0" gives the grey badge; any other value shows green or red from the
			// catering open status.
			holder.homeCardBadgeDelivery.setImageResource(R.drawable.badge_delivery_grey);
			textToast = context.getString(R.string.badge_delivery_grey_text);
		} else {		
			if (homeCard.getCateringOpenStatus().equals("1")) {
				holder.homeCardBadgeDelivery.setImageResource(R.drawable.badge_delivery_green);
				textToast = context.getString(R.string.badge_delivery_green_text);
			} else {
				holder.homeCardBadgeDelivery.setImageResource(R.drawable.badge_delivery_red);
				textToast = context.getString(R.string.badge_delivery_red_text);
			}
		}
		final String deliveryBadgeToast = textToast;
		holder.homeCardBadgeDelivery.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(context, deliveryBadgeToast, Toast.LENGTH_LONG).show();
			}
		});

		//Badge daily menu
		if (homeCard.getMzOpenStatus().equals("1")) {
			holder.homeCardBadgeMenu.setImageResource(R.drawable.badge_menu_green);
			textToast = context.getString(R.string.badge_menu_green_text);
		} else {
			holder.homeCardBadgeMenu.setImageResource(R.drawable.badge_menu_red);
			textToast = context.getString(R.string.badge_menu_red_text);
		}
		final String menuBadgeToast = textToast;
		holder.homeCardBadgeMenu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(context, menuBadgeToast, Toast.LENGTH_LONG).show();
			}
		});
		
		//Phones option - call the company
		if (homeCard.getPhones().length > 0) {
			holder.homeCardCall.setVisibility(View.VISIBLE);
			holder.homeCardCall.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					Utils.phoneClickAction(context, homeCard.getPhones());
					
					//Track the click event
					MyApp application = (MyApp) ((SRHomeActivity)context).getApplication();
					Tracker t = application.getDefaultTracker();
					if (t != null) {
						mzLog.d(TAG, "tracker not null, sending click event");
						t.send(new HitBuilders.EventBuilder()
						    .setCategory("Button clicks")
						    .setAction("Call")
						    .setLabel("Company: " + homeCard.getName())
						    .build());
					}
				}
			});
		} else {
			holder.homeCardCall.setVisibility(View.GONE);
		}
		
		//Location option - open in maps
		final double lat = homeCard.getLatitude();
		final double lng = homeCard.getLongitude();
		
		// A coordinate of exactly 0 in either axis, or no Play Services, hides the icon.
		if (lat != 0 && lng != 0 && ((MyApp)((SRHomeActivity)context).getApplication()).isPlayServicesAvailable()) {
			holder.homeCardLocation.setVisibility(View.VISIBLE);
			
			holder.homeCardLocation.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Create a Uri from an intent string. Use the result to create an Intent.
					Intent mapIntent = new Intent(android.content.Intent.ACTION_VIEW, 
					        Uri.parse("google.navigation:q=" + lat + "," + lng));
					// The context here is the hosting activity, but the flag makes the start
					// independent of that; if no app handles the google.navigation scheme,
					// startActivity throws ActivityNotFoundException and the tap does nothing.
					mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					// Attempt to start an activity that can handle the Intent
					try {
						context.startActivity(mapIntent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			holder.homeCardLocation.setVisibility(View.GONE);
		}
		
		//Transport details option
		final JSONArray transport = homeCard.getTransport();
		JSONObject transportObject;
		// Each entry becomes "<b>name</b> : value<br>", e.g. {"name":"Bus","value":"12"} gives
		// "<b>Bus</b> : 12<br>"; an entry missing either key is skipped.
		int transportItemsNr = transport.length();
		String transportDetails = "";
		
		if (transportItemsNr > 0) {
		
			holder.homeCardTransport.setVisibility(View.VISIBLE);
			
			for (int i = 0; i < transportItemsNr; i++) {
				try {
					transportObject = transport.getJSONObject(i);
					transportDetails = transportDetails + "<b>" + transportObject.getString("name") + "</b> : " + transportObject.getString("value") + "<br>";
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			//Dialog that opens when clicking the option
	    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    	builder.setTitle(context.getString(R.string.transport_info_title))        	
	        	.setCancelable(true)
	        	.setMessage(Html.fromHtml(transportDetails))
	        	.setPositiveButton(android.R.string.ok,
	        			   new DialogInterface.OnClickListener() {
	        			       public void onClick(DialogInterface dialog, int id) {
	        			            dialog.dismiss();
	        			       }
	        			   });
			final Dialog transportDialog = builder.create();
			
			
			holder.homeCardTransport.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					transportDialog.show();
				}
			});
		} else {
			holder.homeCardTransport.setVisibility(View.GONE);
		}
		
		//Favorite - add or remove from favorites
		if (homeCard.isFavorite()) {
			holder.homeCardFavorite.setImageResource(R.drawable.icon_star_home_card);
			holder.homeCardFavorite.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					((SRHomeActivity)context).removeFromFavorites(homeCard, position);
				}
			});
		} else {
			holder.homeCardFavorite.setImageResource(R.drawable.icon_star_empty_home_card);
			holder.homeCardFavorite.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((SRHomeActivity)context).addToFavorites(homeCard, position);
				}
			});
		}
			
		//More - open company details
		holder.homeCardMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_arrow_right_home_card, 0);
		holder.homeCardMore.setCompoundDrawablePadding(0);
		holder.homeCardMore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((SRHomeActivity)context).goToCompany(homeCard.getCompanyId(), homeCard.getName(), position);
			}
		});
		
		return v;
	}
	
	/**
	 * Inner class holding the child views looked up once per inflated row; the fields are filled
	 * in getView and read on later binds of the same row.
	 */
	public class ViewHolder {
		LinearLayout homeCardLayoutTop;	
		TextView homeCardName;
		TextView homeCardDistance;
		TextView homeCardMenu;
		RelativeLayout homeCardPriceLayout;
		TextView homeCardPriceAmount;
		TextView homeCardPriceCurrency;
		TextView homeCardOrder;
		TextView homeCardMoreText;
		ImageView homeCardBadgeOpen;
		ImageView homeCardBadgeDelivery;
		ImageView homeCardBadgeMenu;
		ImageView homeCardCall;
		ImageView homeCardLocation;
		ImageView homeCardTransport;
		ImageView homeCardFavorite;
		TextView homeCardMore;
	}
}
