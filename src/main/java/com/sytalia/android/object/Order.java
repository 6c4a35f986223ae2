/*
 * Holds one order: identity and status strings, the ordered items and discounts as JSON arrays,
 * and the price summary lines shown with it. fromJSON fills it from the server's object.
 * writeToParcel and the Parcel constructor carry it between components, and CREATOR rebuilds it
 * through that constructor. The Parcel form writes every field as a string in one fixed order, so
 * the read and write lists must be changed together. fromJSON stops at the first missing key and
 * leaves the defaults for the rest.
 */
package com.sytalia.android.object;

import android.os.Parcel;
import android.os.Parcelable;

import com.sytalia.android.util.mzLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A customer order with its items, discounts and price summary; built from JSON and passed between
 * screens as a Parcelable. Text fields start empty and the arrays start as empty arrays, so the
 * getters never return null.
 */
public class Order implements FromJSON, Parcelable {
	public static final String TAG = "ORDER_OBJECT";

	private String id = "", companyId = "", name = "", statusId = "", statusColor = "",
			statusMessage = "", data = "", price = "", shareLink = "";
	/**
	 * Summary fields hold display text as received. Prices stay strings and are not summed or
	 * checked here.
	 */
	private String summaryMenu = "", summaryMenuPrice = "", summaryDiscount = "", summaryPackaging = "",
			summaryPackagingPrice = "", summaryDelivery = "", summaryDeliveryPrice = "",
			summaryTotalPrice = "", belowMinOrderMessage = "", estimatedTime = "", rejectReason = "";
	/**
	 * The non-null defaults matter to writeToParcel, which calls toString on both arrays.
	 */
	private JSONArray items = new JSONArray(), discounts = new JSONArray();
	private boolean belowMinOrder;

	@SuppressWarnings("unused")
    public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {

        public Order createFromParcel(Parcel source) {
            return new Order(source);
        }

        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

	public Order() {}

	@Override
	public Order fromJSON(JSONObject json) {
		try {
			// Each getString throws at the first missing key. The fields before it are set, and
			// the rest keep their empty defaults.
			this.setId(json.getString("id"));
			this.setCompanyId(json.getString("idcmp"));
			this.setName(json.getString("name"));
			this.setStatusId(json.getString("status_id"));
			this.setStatusColor(json.getString("status_color"));
			this.setStatusMessage(json.getString("status_message"));
			this.setData(json.getString("data"));
			this.setPrice(json.getString("price"));
			// getJSONArray throws unless the value is a JSON array, so a string or null "items"
			// stops the parse here.
			this.setItems(json.getJSONArray("items"));
			this.setDiscounts(json.getJSONArray("discounts"));
			this.setShareLink(json.getString("share_link"));
			this.setSummaryMenu(json.getString("sumar_meniuri"));
			this.setSummaryMenuPrice(json.getString("sumar_meniuri_price"));
			this.setSummaryDiscount(json.getString("sumar_discount"));
			this.setSummaryPackaging(json.getString("sumar_ambalaj"));
			this.setSummaryPackagingPrice(json.getString("sumar_ambalaj_price"));
			// An empty delivery text hides the delivery row.
			this.setSummaryDelivery(json.getString("sumar_transport"));
			this.setSummaryDeliveryPrice(json.getString("sumar_transport_price"));
			this.setSummaryTotalPrice(json.getString("sumar_total_price"));
			// Below the minimum order only when "below_minorder" is exactly the string "1".
			this.setBelowMinOrder(json.getString("below_minorder").equals("1"));
			this.setBelowMinOrderMessage(json.getString("below_minorder_msg"));
			this.setEstimatedTime(json.getString("estimated_time"));
			this.setRejectReason(json.getString("reject_reason"));
		} catch (JSONException e) {
			// The error is only logged and the partly filled order is still returned, so the
			// return value does not show whether the parse failed.
			mzLog.e(TAG, "FAILED TO PARSE JSON " + e.getMessage());
		}

		return this;
	}

	/**
	 * Returns 0 because no file descriptors are written.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * The read order must match writeToParcel. The arrays travel as JSON text and the flag as the
	 * string "1" or "0".
	 */
	public Order(Parcel source) {
		this.setId(source.readString());
		this.setCompanyId(source.readString());
		this.setName(source.readString());
		this.setStatusId(source.readString());
		this.setStatusColor(source.readString());
		this.setStatusMessage(source.readString());
		this.setData(source.readString());
		this.setPrice(source.readString());
		// Items and discounts come back as new JSONArray objects parsed from text, not as the
		// instances that were written.
		this.setItems(readJSONArray(source));
		this.setDiscounts(readJSONArray(source));
		this.setShareLink(source.readString());
		this.setSummaryMenu(source.readString());
		this.setSummaryMenuPrice(source.readString());
		this.setSummaryDiscount(source.readString());
		this.setSummaryPackaging(source.readString());
		this.setSummaryPackagingPrice(source.readString());
		this.setSummaryDelivery(source.readString());
		this.setSummaryDeliveryPrice(source.readString());
		this.setSummaryTotalPrice(source.readString());
		// readString must not return null here, or equals throws. writeToParcel always writes "1"
		// or "0" at this position.
		this.setBelowMinOrder(source.readString().equals("1"));
		this.setBelowMinOrderMessage(source.readString());
		this.setEstimatedTime(source.readString());
		this.setRejectReason(source.readString());
	}

	/**
	 * Writes 23 values in the constructor's order: eight strings, the two arrays as JSON text,
	 * nine strings, the flag, and three more strings.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.getId());
		dest.writeString(this.getCompanyId());
		dest.writeString(this.getName());
		dest.writeString(this.getStatusId());
		dest.writeString(this.getStatusColor());
		dest.writeString(this.getStatusMessage());
		dest.writeString(this.getData());
		dest.writeString(this.getPrice());
		// JSONArray.toString gives compact JSON text such as [{"id":"7"}], which readJSONArray
		// parses back.
		dest.writeString(this.getItems().toString());
		dest.writeString(this.getDiscounts().toString());
		dest.writeString(this.getShareLink());
		dest.writeString(this.getSummaryMenu());
		dest.writeString(this.getSummaryMenuPrice());
		dest.writeString(this.getSummaryDiscount());
		dest.writeString(this.getSummaryPackaging());
		dest.writeString(this.getSummaryPackagingPrice());
		dest.writeString(this.getSummaryDelivery());
		dest.writeString(this.getSummaryDeliveryPrice());
		dest.writeString(this.getSummaryTotalPrice());
		// The flag travels as a string to match the constructor, which compares it with "1".
		dest.writeString(this.isBelowMinOrder()?"1":"0");
		dest.writeString(this.getBelowMinOrderMessage());
		dest.writeString(this.getEstimatedTime());
		dest.writeString(this.getRejectReason());
	}

	/**
	 * Reads an array written as JSON text; unreadable text gives an empty array.
	 */
	private static JSONArray readJSONArray(Parcel source) {
		try {
			// Consumes exactly one string from the parcel whether or not it parses, which keeps
			// the reads that follow aligned.
			return new JSONArray(source.readString());
		} catch (JSONException e) {
			mzLog.e(TAG, "FAILED TO PARSE JSON " + e.getMessage());
		}

		// Reached only when the text fails to parse.
		return new JSONArray();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStatusId() {
		return statusId;
	}

	public void setStatusId(String statusId) {
		this.statusId = statusId;
	}

	public String getStatusColor() {
		return statusColor;
	}

	public void setStatusColor(String statusColor) {
		this.statusColor = statusColor;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	/**
	 * Returns the held array, so a caller's changes show up in this order and in what
	 * writeToParcel writes.
	 */
	public JSONArray getItems() {
		return items;
	}

	/**
	 * Must not be given null, because writeToParcel calls toString on this array.
	 */
	public void setItems(JSONArray items) {
		this.items = items;
	}

	public JSONArray getDiscounts() {
		return discounts;
	}

	public void setDiscounts(JSONArray discounts) {
		this.discounts = discounts;
	}

	public String getShareLink() {
		return shareLink;
	}

	public void setShareLink(String shareLink) {
		this.shareLink = shareLink;
	}

	public String getSummaryMenu() {
		return summaryMenu;
	}

	public void setSummaryMenu(String summaryMenu) {
		this.summaryMenu = summaryMenu;
	}

	public String getSummaryMenuPrice() {
		return summaryMenuPrice;
	}

	public void setSummaryMenuPrice(String summaryMenuPrice) {
		this.summaryMenuPrice = summaryMenuPrice;
	}

	public String getSummaryDiscount() {
		return summaryDiscount;
	}

	public void setSummaryDiscount(String summaryDiscount) {
		this.summaryDiscount = summaryDiscount;
	}

	public String getSummaryPackaging() {
		return summaryPackaging;
	}

	public void setSummaryPackaging(String summaryPackaging) {
		this.summaryPackaging = summaryPackaging;
	}

	public String getSummaryPackagingPrice() {
		return summaryPackagingPrice;
	}

	public void setSummaryPackagingPrice(String summaryPackagingPrice) {
		this.summaryPackagingPrice = summaryPackagingPrice;
	}

	public String getSummaryDelivery() {
		return summaryDelivery;
	}

	public void setSummaryDelivery(String summaryDelivery) {
		this.summaryDelivery = summaryDelivery;
	}

	public String getSummaryDeliveryPrice() {
		return summaryDeliveryPrice;
	}

	public void setSummaryDeliveryPrice(String summaryDeliveryPrice) {
		this.summaryDeliveryPrice = summaryDeliveryPrice;
	}

	public String getSummaryTotalPrice() {
		return summaryTotalPrice;
	}

	public void setSummaryTotalPrice(String summaryTotalPrice) {
		this.summaryTotalPrice = summaryTotalPrice;
	}

	/**
	 * Defaults to false, which is also what fromJSON leaves when parsing stops before
	 * "below_minorder".
	 */
	public boolean isBelowMinOrder() {
		return belowMinOrder;
	}

	public void setBelowMinOrder(boolean belowMinOrder) {
		this.belowMinOrder = belowMinOrder;
	}

	public String getBelowMinOrderMessage() {
		return belowMinOrderMessage;
	}

	public void setBelowMinOrderMessage(String belowMinOrderMessage) {
		this.belowMinOrderMessage = belowMinOrderMessage;
	}

	public String getEstimatedTime() {
		return estimatedTime;
	}

	public void setEstimatedTime(String estimatedTime) {
		this.estimatedTime = estimatedTime;
	}

	public String getRejectReason() {
		return rejectReason;
	}

	public void setRejectReason(String rejectReason) {
		this.rejectReason = rejectReason;
	}

}
