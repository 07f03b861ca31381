/*
 * Fetches a menu catalog as JSON in the background, first for the device language and then in a
 * default form, and stores the parsed items in the database. requestMenuUpdate enqueues work with
 * a type, and onHandleWork builds the URL for that type. It then hands a Gson request to the
 * shared HTTP handler, whose listeners keep the same type. On success a new thread parses menu and
 * in-app entries into one list, saves it, refreshes purchases and schedules the next update 28
 * days later. On failure, type 1 falls back to type 2, and type 2 sets a retry alarm one day
 * later.
 */
package com.zalneren.callsautoresponder.service;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zalneren.callsautoresponder.callreceiver.UpdateReceiver;
import com.zalneren.callsautoresponder.data.MenuData;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.IaBillingTable;
import com.zalneren.callsautoresponder.request.GsonRequest;
import com.zalneren.callsautoresponder.request.HttpRequestHandler;
import com.zalneren.callsautoresponder.request.InAppItem;
import com.zalneren.callsautoresponder.request.MenuItem2;
import com.zalneren.callsautoresponder.request.ProductCatalog;
import com.zalneren.callsautoresponder.db.AppDatabase;
import com.zalneren.callsautoresponder.billing.BillingManager;

import com.zalneren.callsautoresponder.R;

import app.logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This is service for updating menu data by HTTP request in background way.
 */
public class DynamicMenuService extends JobIntentService {

	/**
	 * Application context set in onCreate; the listeners and their worker thread use it after
	 * onHandleWork has already returned.
	 */
	protected Context context;

	/**
	 * buildRequestUrl joins menuUrl and menuFileName with no separator between them.
	 */
	protected String menuUrl;
	protected String menuFileName;
	protected AppDatabase database;

	protected HttpRequestHandler requestManager;

	public DynamicMenuService() {
		super();
	}

	/**
	 * Returns the downloaded bytes directly, tagged with the item name; it is called from the
	 * parsing thread.
	 */
	private byte[] loadBitmapArray(String imageUrl, String itemName) {
		return requestManager.fetchBytes(imageUrl, "getBitmapArray_" + itemName);
	}

	/**
	 * Type 1 asks for a language-specific file and type 2 for the default file. For example, with
	 * language "de", type 1 gives menuUrl + menuFileName + "_de.json" and type 2 gives menuUrl +
	 * menuFileName + ".json". Any other type, or an empty language, leaves the URL empty.
	 */
	private String buildRequestUrl(int type) {
		String requestStr = "";
		if (type == 1) {
			String lang = Locale.getDefault().getLanguage();
			if (!TextUtils.isEmpty(lang)) {
				requestStr = menuUrl + menuFileName + "_" + lang + ".json";
			}
		} else if (type == 2) {
			requestStr = menuUrl + menuFileName + ".json";
		}
		Logger.d("DynamicMenuService", "getRequestByType requestStr=" + requestStr);
		return requestStr;
	}

	/**
	 * Both listeners share this fallback chain. A failed type 1 re-enqueues the service with type
	 * 2, while any other type sets a one-day alarm instead, so a run makes at most two requests.
	 */
	private void handleError(int type) {
		Logger.i("DynamicMenuService", "handleError mType=" + type);
		if (type == 1) {
			// If we tried to get menu for local language failed,
			// then try to get default menu
			DynamicMenuService.requestMenuUpdate(context, 2);
		} else {
			// If get menu for default language failed,
			// then give to try again next day
			Logger.i("DynamicMenuService", "set update menu on error alarm");
			UpdateReceiver.setUpdateAlarm(context, AlarmManager.INTERVAL_DAY, 1);
		}
	}

	/**
	 * Called from onCreate, so every field is set before onHandleWork runs; the file name comes
	 * from one of two resources, chosen by UiConst.isShowLinks.
	 */
	private void initialize() {
		context = this.getApplicationContext();
		requestManager = HttpRequestHandler.getInstance(context);
		SettingsHandler.getInstance(context);
		database = AppDatabase.getInstance(context);

		if (Logger.enabled) {
			Logger.d("DynamicMenuService", "_context=" + context);
		}

		menuUrl = context.getResources().getString(R.string.menu_url);

		int menuFileNameId = R.string.menu_alt_file_name;
		if (UiConst.isShowLinks(context)) {
			menuFileNameId = R.string.menu_file_name;
		} 
		menuFileName = context.getResources().getString(menuFileNameId);
	}

	/**
	 * Turns in-app entries into MenuData with order 2, after the plain menu entries with order 1.
	 * An entry whose feature has no constants in the billing table is skipped, while entries with
	 * no feature are kept. Each entry has its own try, so a bad one, such as a non-numeric
	 * categoryId that makes Integer.valueOf throw, is logged and dropped while the rest go on.
	 */
	private void parseInAppData(ArrayList<MenuData> menuDataSet, List<InAppItem> inAppItems) {
		IaBillingTable iabTable = database.getIaBillingTable();
		// Parse in app products data
		if (inAppItems != null) {
			Logger.d("DynamicMenuService", "inappData.size=" + inAppItems.size());
			for (int i = 0; i < inAppItems.size(); i++) {
				try {
					InAppItem appItem = inAppItems.get(i);
					MenuData data = new MenuData();
					data.setOrder(2);
					data.setStatic(false);

					if (!TextUtils.isEmpty(appItem.appFeature)) {
						String appFeature = appItem.appFeature;
						// Checking feature existing in current app version
						if (iabTable.getAppConstsByFeature(appFeature) == null) {
							Logger.d("DynamicMenuService", "Next billing feature=" + appFeature
									+ " NOT implemented in current version. Continue...");
							continue;
						}
						Logger.d("DynamicMenuService", "Next billing feature=" + appFeature
								+ " implemented in current version.");
						data.setAppFeature(appFeature);
					}
					data.setName(appItem.name);
					data.setSubname(appItem.subname);
					if (!TextUtils.isEmpty(appItem.categoryId)) {
						String catId = appItem.categoryId;
						if (TextUtils.isEmpty(catId)) {
							catId = "1";
						}
						// The category is only set when categoryId is present; otherwise the
						// MenuData keeps its own default.
						data.setCategoryId(Integer.valueOf(catId));
					}
					if (!TextUtils.isEmpty(appItem.icon)) {
						byte[] imageBytes = loadBitmapArray(appItem.icon, appItem.name);
						data.setLeftImageBytes(imageBytes);
					}
					data.setSku(appItem.sku);

					Logger.d("DynamicMenuService", "Add billing data: " + data.toString());
					menuDataSet.add(data);
				} catch (Exception e) {
					Logger.e("DynamicMenuService", "Parse exception: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Turns plain menu entries into MenuData with order 1. A missing categoryId becomes 1, so ""
	 * gives 1 and "3" gives 3. The icon becomes the left image bytes and the image becomes the
	 * right image bytes; each entry fails on its own, as in parseInAppData.
	 */
	private void parseMenuData(ArrayList<MenuData> menuDataSet, List<MenuItem2> menuItems) {
		if (menuItems != null) {
			for (int i = 0; i < menuItems.size(); i++) {
				try {
					MenuItem2 menuItem = menuItems.get(i);
					MenuData data = new MenuData();
					data.setOrder(1);
					data.setName(menuItem.name);
					if (!TextUtils.isEmpty(menuItem.icon)) {
						byte[] imageBytes = loadBitmapArray(menuItem.icon, data.getName());
						data.setLeftImageBytes(imageBytes);
					}
					if (!TextUtils.isEmpty(menuItem.image)) {
						byte[] imageBytes2 = loadBitmapArray(menuItem.image, data.getName());
						data.setRightImageBytes(imageBytes2);
					}
					String catId = menuItem.categoryId;
					if (TextUtils.isEmpty(catId)) {
						catId = "1";
					}
					data.setCategoryId(Integer.valueOf(catId));
					if (!TextUtils.isEmpty(menuItem.link)) {
						data.setLink(menuItem.link);
					}
					data.setStatic(false);

					menuDataSet.add(data);
				} catch (Exception e) {
					if (Logger.enabled)
						Logger.e("DynamicMenuService", "Parse menu exception: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Run service for getting menu data from web.
	 */
	public static void requestMenuUpdate(Context context, int type) {
		Logger.d("DynamicMenuService", "updateDynamicMenuData");
		Intent intent = new Intent();
		// onHandleWork reads this back, with 1 as the default when it is absent.
		intent.putExtra("type", type);
		intent.setAction("load_menu");
		enqueueWork(context, intent);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		if (intent == null) {
			if (Logger.enabled) {
				Logger.d("DynamicMenuService", "onHandleIntent NULL. return.");
			}
			return;
		}
		String action = intent.getAction();
		if (Logger.enabled) {
			Logger.d("DynamicMenuService", "onHandleIntent dynamic update action : " + action);
		}
		// Only load_menu is handled. The request is queued and this method returns at once, so the
		// result arrives later through the listeners.
		if ("load_menu".equals(action)) {
			int type = intent.getIntExtra("type", 1);
			String requestStr = buildRequestUrl(type);
			GsonRequest<ProductCatalog> mHttpRequest = new GsonRequest<ProductCatalog>(requestStr,
					ProductCatalog.class, null, new MenuResponseListener(type), new MenuErrorListener(type));

			requestManager.addRequestWithTag(mHttpRequest, "loadMenu");
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// initialize must run before any work is handled, because onHandleWork relies on
		// requestManager and the URL fields.
		initialize();
	}

	private static void enqueueWork(Context context, Intent intent) {
		// 1001 is this service's job id; JobIntentService expects the same id for every enqueue of
		// one class.
		JobIntentService.enqueueWork(context, DynamicMenuService.class, 1001, intent);
	}

	/**
	 * Keeps the request type so handleError knows whether to fall back to the default file.
	 */
	private class MenuErrorListener implements Response.ErrorListener {

		private int type;

		MenuErrorListener(int type) {
			this.type = type;
		}

		@Override
		public void onErrorResponse(VolleyError volleyError) {
			Logger.d("DynamicMenuService", "ErrorResponseListener onErrorResponse error=" + volleyError.getMessage());
			handleError(type);
		}
	}

	private class MenuResponseListener implements Response.Listener<ProductCatalog> {

		private int type;

		MenuResponseListener(int type) {
			this.type = type;
		}

		@Override
		public void onResponse(ProductCatalog response) {
			Logger.d("DynamicMenuService", "SucessfullyResponseListener onResponse response=" + response);
			// A null response stops here, with no save, retry or alarm. Otherwise parsing, which
			// includes image downloads, runs on its own thread rather than the one that delivers
			// the response.
			if (response != null) {
				// parsing is run in separate thread
				new Thread() {

					@Override
					public void run() {
						ArrayList<MenuData> menuDataSet = new ArrayList<MenuData>();
						try {
							parseMenuData(menuDataSet, response.menus);
							parseInAppData(menuDataSet, response.inAppItems);

							AppDatabase db = AppDatabase.getInstance(context);
							// Menu and in-app items are saved together as one list.
							db.getMenuTable().saveMenus(menuDataSet, true);

							// After a successful save, purchases are refreshed and the next update
							// is set 28 days ahead, as INTERVAL_DAY * 28.
							BillingManager billingManager = BillingManager.getInstance(context);
							billingManager.refreshPurchases(null);

							// new update will be next month
							UpdateReceiver.setUpdateAlarm(context, AlarmManager.INTERVAL_DAY * 28, 1);
						} catch (Exception e) {
							Logger.e("DynamicMenuService", "SucessfullyResponseListener onResponse exception=" + e.getMessage());
							// A failure in parsing, saving or scheduling takes the same fallback
							// path as a network error.
							handleError(type);
						}
					}
				}.start();
			}
		}
	}

}
