/*
 * Builds the home screen cards, one per HomeCard, in a list. getView inflates or reuses a card and
 * binds the name, distance, menu lines, price, badges and action icons, and sets a listener for
 * each action. Most taps go back to the hosting HomeActivity: opening the company, adding a daily
 * menu order and changing favorites. Calls, navigation and transport info are handled here through
 * the phone helper, a navigation intent and a dialog. The adapter holds its own list, changed
 * through add, addAll and remove; the caller must call notifyDataSetChanged afterwards.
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
import com.sytalia.android.activity.HomeActivity;
import com.sytalia.android.app.MyApp;
import com.sytalia.android.object.HomeCard;
import com.sytalia.android.util.FontUtils;
import com.sytalia.android.util.Utils;
import com.sytalia.android.util.mzLog;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeCardsAdapter extends BaseAdapter {

	/**
	 * Created empty in the constructor and filled only through the add, addAll and remove methods.
	 */
	private ArrayList<HomeCard> items;
	protected ViewHolder holder;
	private Context context;
	public static final String TAG = "HOME_CARDS_ADAPTER";

	public HomeCardsAdapter(Context context) {
		this.context = context;
		this.items = new ArrayList<HomeCard>();
	}

	public void add(HomeCard item) {
		items.add(item);
	}

	/**
	 * Inserts at the given index, which must be between 0 and the current size.
	 */
	public void add(int position, HomeCard item) {
		items.add(position, item);
	}

	public void addAll(ArrayList<HomeCard> items) {
		this.items.addAll(items);
	}

	public void remove(HomeCard item) {
		items.remove(item);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public HomeCard getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, and the same position is passed to HomeActivity callbacks, so it
		// refers to the card's index at bind time.
		return position;
	}

	/**
	 * The context must be a HomeActivity: bind itself casts it when checking for Play services,
	 * and the click listeners cast it again.
	 */
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final HomeCard homeCard = getItem(position);
		View row = view;
		// Every listener and visibility below is set again on each bind, because a recycled row
		// still holds the state of the card it showed before.
		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(R.layout.home_card, parent, false);

			holder = new ViewHolder();
			holder.homeCardLayoutTop = (LinearLayout) row
					.findViewById(R.id.homeCardLayoutTop);
			holder.homeCardName = (TextView) row.findViewById(R.id.homeCardName);
			holder.homeCardDistance = (TextView) row
					.findViewById(R.id.homeCardDistance);
			holder.homeCardMenu = (TextView) row.findViewById(R.id.homeCardMenu);
			holder.homeCardPriceLayout = (RelativeLayout) row
					.findViewById(R.id.homeCardPriceLayout);
			holder.homeCardPriceAmount = (TextView) row
					.findViewById(R.id.homeCardPriceAmount);
			holder.homeCardPriceCurrency = (TextView) row
					.findViewById(R.id.homeCardPriceCurrency);
			holder.homeCardOrder = (TextView) row
					.findViewById(R.id.homeCardOrder);
			holder.homeCardMoreText = (TextView) row
					.findViewById(R.id.homeCardMoreText);
			holder.homeCardBadgeOpen = (ImageView) row
					.findViewById(R.id.homeCardBadgeOpen);
			holder.homeCardBadgeDelivery = (ImageView) row
					.findViewById(R.id.homeCardBadgeDelivery);
			holder.homeCardBadgeMenu = (ImageView) row
					.findViewById(R.id.homeCardBadgeMenu);
			holder.homeCardCall = (ImageView) row.findViewById(R.id.homeCardCall);
			holder.homeCardLocation = (ImageView) row
					.findViewById(R.id.homeCardLocation);
			holder.homeCardTransport = (ImageView) row
					.findViewById(R.id.homeCardTransport);
			holder.homeCardFavorite = (ImageView) row
					.findViewById(R.id.homeCardFavorite);
			holder.homeCardMore = (TextView) row.findViewById(R.id.homeCardMore);

			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		//
		// set on click listeners.
		//
		holder.homeCardLayoutTop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((HomeActivity) context).goToCompany(
						homeCard.getCompanyId(),
						homeCard.getName(),
						position);
			}
		});

		holder.homeCardName.setText(homeCard.getName());
		FontUtils.setCustomFont(holder.homeCardName, context.getAssets());
		String distance = homeCard.getDistance();
		// The distance shows only when it is not empty and the only-delivery flag is exactly "0";
		// for example "2.5" with flag "0" shows "2.5km", and any other flag hides it.
		if (Utils.isEmpty(distance) || !homeCard.getOnlyDelivery().equals("0")) {
			holder.homeCardDistance.setVisibility(View.GONE);
		} else {
			holder.homeCardDistance.setText(distance + "km");
			holder.homeCardDistance.setVisibility(View.VISIBLE);
		}

		//
		// Menu rows and details
		//
		String[] menus = homeCard.getMenus();
		String menusText = "";
		// Joins the menus as HTML lines, e.g. ["Soup", "Fish"] gives "- Soup<br>- Fish".
		int menusNr = menus.length;
		if (menusNr > 0) {
			for (int i = 0; i < menusNr; i++) {
				menusText += "- " + menus[i];
				if (i < (menusNr - 1)) {
					menusText += "<br>";
				}
			}
			// Bread and water and the extra text are added only when there is at least one menu;
			// with no menus the menu text stays empty.
			if (!Utils.isEmpty(homeCard.getBreadAndWater())) {
				 menusText += "<br>- " + homeCard.getBreadAndWater();
			}
			if (!Utils.isEmpty(homeCard.getMoreText())) {
				menusText += "<br><font color='#37803d'><b>- "
						+ homeCard.getMoreText() + "</b></font>";
			}
		}
		// An empty string is set directly because the text is only parsed as HTML when there is
		// something to show.
		if (menusText.length() > 0) {
			holder.homeCardMenu.setText(Html.fromHtml(menusText));
		} else {
			holder.homeCardMenu.setText("");
		}

		//
		// Extra info text
		//
		if (!Utils.isEmpty(homeCard.getExtraInfo())) {
			// Hidden with GONE when empty, so the card takes no space for it.
			holder.homeCardMoreText.setText(homeCard.getExtraInfo());
			holder.homeCardMoreText.setVisibility(View.VISIBLE);
		} else {
			holder.homeCardMoreText.setVisibility(View.GONE);
		}

		//
		// Order button
		//
		holder.homeCardOrder.setVisibility(homeCard.isOrderButton() ? View.VISIBLE : View.GONE);
		// A disabled order button is still shown and still clickable; it only looks inactive and,
		// when tapped, shows the card's order toast.
		holder.homeCardOrder.setBackgroundResource(homeCard.isOrderEnabled() ? R.drawable.clickable_order_button : R.drawable.order_button_inactive);
		holder.homeCardOrder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String companyId = homeCard.getCompanyId();
				// The menus are sent as one string joined by "|", e.g. ["Soup", "Fish"] becomes
				// "Soup|Fish".
				String details = StringUtils.join(homeCard.getMenus(), "|");
				String price = homeCard.getPriceValue();
				
				if (homeCard.isOrderEnabled()) {
					((HomeActivity) context).addOrderFromDailyMenu(companyId, details, price);
				} else {
					Toast.makeText(context, homeCard.getOrderToast(), Toast.LENGTH_LONG).show();
				}
			}
		});

		//
		// Price value and currency
		//
		holder.homeCardPriceAmount.setText(homeCard.getPriceValue());
		// The price block opens the same company screen as the top area and the more link.
		FontUtils.setCustomFont(holder.homeCardPriceAmount, context.getAssets());
		holder.homeCardPriceCurrency.setText(homeCard.getPriceCurrency());
		holder.homeCardPriceLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((HomeActivity) context).goToCompany(
						homeCard.getCompanyId(),
						homeCard.getName(),
						position);
			}
		});

		//
		// Badges
		//
		final String openBadgeText;
		// Only-delivery "1" takes priority and shows grey whatever the open status; otherwise the
		// main open status "1" shows green and any other value red.
		if (homeCard.getOnlyDelivery().equals("1")) {
			holder.homeCardBadgeOpen.setImageResource(R.drawable.badge_open_grey);
			openBadgeText = context.getString(R.string.badge_open_grey_text);
		} else if (homeCard.getMainOpenStatus().equals("1")) {
			holder.homeCardBadgeOpen.setImageResource(R.drawable.badge_open_green);
			openBadgeText = context.getString(R.string.badge_open_green_text);
		} else {
			holder.homeCardBadgeOpen.setImageResource(R.drawable.badge_open_red);
			openBadgeText = context.getString(R.string.badge_open_red_text);
		}

		holder.homeCardBadgeOpen.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(context, openBadgeText,
						Toast.LENGTH_LONG).show();
			}
		});

		final String deliveryBadgeText;
		// Delivery "0" shows grey; otherwise the catering open status picks green for "1" and red
		// for anything else.
		if (homeCard.getDelivery().equals("0")) {
			holder.homeCardBadgeDelivery.setImageResource(R.drawable.badge_delivery_grey);
			deliveryBadgeText = context.getString(R.string.badge_delivery_grey_text);
		} else if (homeCard.getCateringOpenStatus().equals("1")) {
			holder.homeCardBadgeDelivery.setImageResource(R.drawable.badge_delivery_green);
			deliveryBadgeText = context.getString(R.string.badge_delivery_green_text);
		} else {
			holder.homeCardBadgeDelivery.setImageResource(R.drawable.badge_delivery_red);
			deliveryBadgeText = context.getString(R.string.badge_delivery_red_text);
		}

		holder.homeCardBadgeDelivery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(context, deliveryBadgeText,
						Toast.LENGTH_LONG).show();
			}
		});

		final String menuBadgeText;
		// Only two states here: green for "1", red for any other value.
		if (homeCard.getMzOpenStatus().equals("1")) {
			holder.homeCardBadgeMenu.setImageResource(R.drawable.badge_menu_green);
			menuBadgeText = context.getString(R.string.badge_menu_green_text);
		} else {
			holder.homeCardBadgeMenu.setImageResource(R.drawable.badge_menu_red);
			menuBadgeText = context.getString(R.string.badge_menu_red_text);
		}

		holder.homeCardBadgeMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(context, menuBadgeText,
						Toast.LENGTH_LONG).show();
			}
		});

		//
		// Call
		//
		if (homeCard.getPhones().length > 0) {
			// The call icon shows only when there is at least one phone number, and the whole
			// array goes to the helper.
			holder.homeCardCall.setVisibility(View.VISIBLE);
			holder.homeCardCall.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Utils.phoneClickAction(context, homeCard.getPhones());
					//
					// Send event to Google Analytics
					//
					MyApp app = (MyApp) ((HomeActivity) context).getApplication();
					// The click event is sent only when the app has a tracker, so a null tracker
					// just skips the analytics hit.
					Tracker tracker = app.getDefaultTracker();
					if (tracker != null) {
						mzLog.d(TAG, "tracker not null, sending click event");
						tracker.send(new HitBuilders.EventBuilder()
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

		//
		// Location
		//
		final double lat = homeCard.getLatitude();
		final double lng = homeCard.getLongitude();
		// A coordinate of exactly 0 counts as missing, so the icon hides if either latitude or
		// longitude is 0, or if Play services are not available.
		if (lat != 0 && lng != 0
				&& ((MyApp) ((HomeActivity) context).getApplication())
						.isPlayServicesAvailable()) {
			holder.homeCardLocation.setVisibility(View.VISIBLE);
			holder.homeCardLocation.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(
							android.content.Intent.ACTION_VIEW, Uri
									.parse("google.navigation:q=" + lat + ","
											+ lng));
					// The new-task flag lets the intent start even when the context is not used as
					// an activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace(); // no app handles the navigation scheme
					}
				}
			});
		} else {
			holder.homeCardLocation.setVisibility(View.GONE);
		}

		//
		// Transport
		//
		int transportItemsNr = homeCard.getTransport().length();
		// The transport data is a JSON array of objects with "name" and "value"; e.g.
		// [{"name":"Bus","value":"12"}] builds "<b>Bus</b> : 12<br>".
		if (transportItemsNr > 0) {
			holder.homeCardTransport.setVisibility(View.VISIBLE);
			String message = "";
			for (int i = 0; i < transportItemsNr; i++) {
				try {
					// A bad entry is skipped after its stack trace is printed, and the loop goes
					// on with the rest.
					JSONObject obj = homeCard.getTransport().getJSONObject(i);
					message += "<b>" + obj.getString("name") + "</b> : "
							+ obj.getString("value") + "<br>";
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			//
			// Create dialog and specify what it does
			//
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
			dialogBuilder
					.setTitle(context.getString(R.string.transport_info_title))
					.setCancelable(true)
					.setMessage(Html.fromHtml(message))
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});
			// The dialog is built once per bind and only shown on tap, so it shows the transport
			// text of the card bound to this row.
			final Dialog transportDialog = dialogBuilder.create();

			holder.homeCardTransport.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					transportDialog.show();
				}
			});
		} else {
			holder.homeCardTransport.setVisibility(View.GONE);
		}

		// The star icon and its action follow the current favorite state: a filled star removes
		// the card from favorites, an empty one adds it.
		if (homeCard.isFavorite()) {
			holder.homeCardFavorite
					.setImageResource(R.drawable.icon_star_home_card);
			holder.homeCardFavorite.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((HomeActivity) context).removeFromFavorites(homeCard, position);
				}
			});
		} else {
			holder.homeCardFavorite
					.setImageResource(R.drawable.icon_star_empty_home_card);
			holder.homeCardFavorite.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((HomeActivity) context).addToFavorites(homeCard, position);
				}
			});
		}

		// The arrow and padding are set on every bind, even though they do not depend on the card.
		holder.homeCardMore.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.icon_arrow_right_home_card, 0);
		holder.homeCardMore.setCompoundDrawablePadding(0);
		holder.homeCardMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((HomeActivity) context).goToCompany(
						homeCard.getCompanyId(),
						homeCard.getName(),
						position);
			}
		});
		return row;
	}

	/**
	 * Holds every view of one card, found once at inflate time and stored as the row's tag for
	 * reuse.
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
