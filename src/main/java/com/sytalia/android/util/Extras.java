/*
 * Collects the app's shared constants in one place: integer request codes, string keys for intent
 * extras and shared preferences, search filter keys, a paging size, request parameter keys and
 * values, and response field names. It has no methods and no state, so a writer and a reader of
 * the same key can share one definition.
 */
package com.sytalia.android.util;

/**
 * Every member is a public static final primitive or String literal, so each is a compile-time
 * constant that Java copies into any class that uses it; after changing a value, every class that
 * uses it must be recompiled.
 */
public class Extras {

	// REQUEST CODES FOR INTENTS
	public static final int REQUEST_COMPANY = 1000;
	/**
	 * The request codes run one by one from 1000 to 1006. Each must stay distinct so that two
	 * requests can never be confused when they are compared by value.
	 */
	public static final int REQUEST_MAP = 1001;
	public static final int REQUEST_LOCATION = 1002;
	public static final int REQUEST_VIEW_ORDER = 1003;
	public static final int REQUEST_BIZ_ORDERS = 1004;
	public static final int REQUEST_CHECK_ORDER = 1005;
	public static final int REQUEST_PRODUCT_DETAILS = 1006;
	// INTENT EXTRAS
	public static final String I_EXTRA_IS_FAVORITE = "INTENT_EXTRA_IS_FAVORITE";
	/**
	 * Each extra key's string is its field name with I_EXTRA written out as INTENT_EXTRA, so a key
	 * seen at run time leads back to its field.
	 */
	public static final String I_EXTRA_COMPANY_NAME = "INTENT_EXTRA_COMPANY_NAME";
	public static final String I_EXTRA_COMPANY_ID = "INTENT_EXTRA_COMPANY_ID";
	public static final String I_EXTRA_POSITION = "INTENT_EXTRA_POSITION";
	public static final String I_EXTRA_MENU_ID = "INTENT_EXTRA_MENU_ID";
	public static final String I_EXTRA_TIME_INTERVALS = "INTENT_EXTRA_TIME_INTERVALS";
	public static final String I_EXTRA_ADD_ORDER_COMPANY_ID = "INTENT_EXTRA_ADD_ORDER_COMPANY_ID";
	public static final String I_EXTRA_ADD_ORDER_ALREADY_SAVED = "INTENT_EXTRA_ADD_ORDER_ALREADY_SAVED";
	public static final String I_EXTRA_ADD_ORDER_PRICE = "INTENT_EXTRA_ADD_ORDER_PRICE";
	public static final String I_EXTRA_CHOOSE_COUNTRY_LIST = "INTENT_EXTRA_CHOOSE_COUNTRY_LIST";
	public static final String I_EXTRA_ADD_ORDER_ID = "INTENT_EXTRA_ADD_ORDER_ID";
	public static final String I_EXTRA_CHOOSE_CITY_LIST = "INTENT_EXTRA_CHOOSE_CITY_LIST";
	public static final String I_EXTRA_NO_LOCATION = "INTENT_EXTRA_NO_LOCATION";
	public static final String I_EXTRA_ORDER = "INTENT_EXTRA_ORDER";
	/**
	 * This key's string leaves out the BIZ part of the field's name, so code that matches on the
	 * literal key must use INTENT_EXTRA_ORDER_ID.
	 */
	public static final String I_EXTRA_BIZ_ORDER_ID = "INTENT_EXTRA_ORDER_ID";
	public static final String I_EXTRA_REJECTED_ORDERS = "INTENT_EXTRA_REJECTED_ORDERS";
	public static final String I_EXTRA_OLD_ORDERS = "INTENT_EXTRA_OLD_ORDERS";
	public static final String I_EXTRA_CHECK_ORDER = "INTENT_EXTRA_CHECK_ORDER";
	public static final String I_EXTRA_ADD_ORDER_TYPE = "INTENT_EXTRA_ADD_ORDER_TYPE";
	public static final String I_EXTRA_ADD_ORDER_DETAILS = "INTENT_EXTRA_ADD_ORDER_DETAILS";
	public static final String I_EXTRA_BIZ_PLACES = "INTENT_EXTRA_BIZ_PLACES";
	public static final String I_EXTRA_PLACES_RESTAURANTS = "INTENT_EXTRA_PLACES_RESTAURANTS";
	public static final String I_EXTRA_PLACES_PIZZAS = "INTENT_EXTRA_PLACES_PIZZAS";
	public static final String I_EXTRA_PLACES_FASTFOODS = "INTENT_EXTRA_PLACES_FASTFOODS";
	public static final String I_EXTRA_ADDRESS_HISTORY = "INTENT_EXTRA_ADDRESS_HISTORY";
	public static final String I_EXTRA_CATEGORY_NAME = "INTENT_EXTRA_CATEGORY_NAME";
	public static final String I_EXTRA_CATEGORY_ID = "INTENT_EXTRA_CATEGORY_ID";
	public static final String I_EXTRA_FROM_SEARCH = "INTENT_EXTRA_FROM_SEARCH";
	public static final String I_EXTRA_FAVORITE_COMPANY_ID = "INTENT_EXTRA_FAVORITE_COMPANY_ID";
	public static final String I_EXTRA_GALLERY_IMAGES = "INTENT_EXTRA_GALLERY_IMAGES";
	public static final String I_EXTRA_TAB_COMPLETE_MENU = "INTENT_EXTRA_TAB_COMPLETE_MENU";
	public static final String I_EXTRA_TAB_GALLERY = "INTENT_EXTRA_TAB_GALLERY";
	public static final String I_EXTRA_FROM_NOTIFICATION = "INTENT_EXTRA_FROM_NOTIFICATION";
	
	// SHARED PREFERENCES
	public static final String PREF_LAST_REFRESH = "PREF_LAST_REFRESH";
	/**
	 * This is a date pattern, not a key: day.month.year, then hours:minutes:seconds. HH counts
	 * hours 0 to 23, and MM (month) differs from mm (minute).
	 */
	public static final String PREF_LAST_REFRESH_FORMAT = "dd.MM.yyyy HH:mm:ss";
	public static final String PREF_COUNTRY_ID = "PREF_COUNTRY_ID";
	/**
	 * PREF_COUNTRY_ID and PREF_IDCOUNTRY are two separate keys with different strings, so a value
	 * saved under one cannot be read back under the other.
	 */
	public static final String PREF_IDCOUNTRY = "PREF_IDCOUNTRY";
	public static final String PREF_DETECTED_LONGITUDE = "PREF_DETECTED_LONGITUDE";
	public static final String PREF_DETECTED_LATITUDE = "PREF_DETECTED_LATITUDE";
	public static final String PREF_LANGUAGES = "PREF_LANGUAGES";
	public static final String PREF_LANGUAGE = "PREF_LANGUAGE";
	public static final String PREF_CITY_NAME = "PREF_CITY_NAME";
	public static final String PREF_CITY_ID = "PREF_CITY_ID";
	public static final String PREF_COMPLETE_MENU = "PREF_COMPLETE_MENU";
	/**
	 * REG_ID, APP_VERSION and PENDING_GCM_REG_ID have no PREF_ prefix, but their strings are still
	 * keys. Renaming any key string leaves values saved under the old string out of reach.
	 */
	public static final String REG_ID = "REG_ID";
	public static final String PREF_USER_DATA = "PREF_USER_DATA";
	public static final String APP_VERSION = "APP_VERSION";
	public static final String PREF_AUTH_TOKEN = "PREF_AUTH_TOKEN";
	public static final String PENDING_GCM_REG_ID = "PENDING_GCM_REG_ID";

	// SEARCH FILTERS
	public static final String SEARCH_PARAMS_KEYWORDS = "SEARCH_PARAMS_KEYWORDS";
	/**
	 * The search filter keys follow the same pattern as the ones above: each string repeats its
	 * field name exactly.
	 */
	public static final String SEARCH_PARAMS_MAX_PRICE = "SEARCH_PARAMS_MAX_PRICE";
	public static final String SEARCH_PARAMS_DISTANCE = "SEARCH_PARAMS_DISTANCE";
	public static final String SEARCH_PARAMS_PLACE_TYPE = "SEARCH_PARAMS_PLACE_TYPE";
	public static final String SEARCH_PARAMS_CATEGORY = "SEARCH_PARAMS_CATEGORY";
	public static final String SEARCH_PARAMS_CHECK_OPEN = "SEARCH_PARAMS_CHECK_OPEN";
	public static final String SEARCH_PARAMS_CHECK_MZ = "SEARCH_PARAMS_CHECK_MZ";
	public static final String SEARCH_PARAMS_CHECK_CATERING = "SEARCH_PARAMS_CHECK_CATERING";
	public static final String SEARCH_PARAMS_CHECK_ONLINE_ORDERS = "SEARCH_PARAMS_CHECK_ONLINE_ORDERS";

	// GCM
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	// ITEMS PER PAGE
	public static final int PERPAGE_COMPLETE_MENU = 10;
	
	// API PARAMS
	public static final String PARAMS_NEW_REG_ID = "newRegId";
	/**
	 * Each string here is the literal parameter key, so keys such as idfcat, maxpret or idmeniu
	 * stay exactly as written. Renaming the Java field is harmless, but editing the string changes
	 * the key itself.
	 */
	public static final String PARAMS_CATEGORY_ID = "idfcat";
	public static final String PARAMS_COUNTRY_ID = "idcountry";
	public static final String PARAMS_KEYWORDS = "keywords";
	public static final String PARAMS_MAX_PRICE = "maxpret";
	public static final String PARAMS_MAX_DISTANCE = "maxdistance";
	/**
	 * Unlike their neighbours, these three are values, not keys: the strings "1", "2" and "3" tell
	 * restaurant, pizza and fastfood apart.
	 */
	public static final String PARAMS_RESTAURANT = "1";
	public static final String PARAMS_PIZZA = "2";
	public static final String PARAMS_FASTFOOD = "3";
	public static final String PARAMS_IS_OPEN = "main_open_status";
	public static final String PARAMS_IS_CATERING = "catering_open_status";
	public static final String PARAMS_IS_MZ = "mz_open_status";
	public static final String PARAMS_IS_ONLINE_ORDERS = "with_online_orders";
	public static final String PARAMS_COMPANY_NAME = "name";
	public static final String PARAMS_COMPANY_ID = "idcmp";
	public static final String PARAMS_MENU_ID = "idmeniu";
	public static final String PARAMS_PERPAGE = "perPage";
	public static final String PARAMS_PAGE = "page";
	public static final String PARAMS_AUTH = "auth";
	public static final String PARAMS_VERSION = "version";
	public static final String PARAMS_OS = "os";
	public static final String PARAMS_REG_ID = "regId";
	public static final String PARAMS_LANGUAGE = "lang";
	public static final String PARAMS_DETAILS = "details";
	public static final String PARAMS_PRICE = "price";
	public static final String PARAMS_BADGE = "badge";
	public static final String PARAMS_ORDER_TYPE = "order_type";
	public static final String PARAMS_TOPPINGS = "toppings";
	public static final String PARAMS_AMBALAJ = "ambalaj";
	public static final String PARAMS_ONLY_FAVORITES = "onlyfavorites";
	
	// API RESULTS
	public static final String RESPONSE_SUCCESS = "success";
	/**
	 * RESPONSE_SUCCESS and JSON_SUCCESS hold the same string, "success", so a comparison against
	 * either gives the same result.
	 */
	public static final String JSON_SUCCESS = "success";
	public static final String JSON_RESULT = "result";
}
