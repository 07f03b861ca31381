/*
 * Stores the app's navigation menu in the SQLite table "menu" and turns its rows into MenuData for
 * the UI. A default set of items is built from device features and inserted when the table is set
 * up or reset, while dynamic items can be swapped in, replacing only non-static rows. Reads go
 * through queryMenu, which orders rows by category then id, drops items that isItemAllowed rejects
 * for the current feature flags and login state, and folds rows that share a name and have a
 * subname under one parent. The visibility rules and the icon lookup both match rows by their
 * localized display name, so the constructor loads those strings before any query runs.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.data.MenuData;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiConst;

import app.logging.Logger;
import app.res.DrawableIds;
import com.zalneren.callsautoresponder.R;

import java.util.ArrayList;
import java.util.List;

public class MenuTable {

	/**
	 * Where clause for a single row by primary key; the caller passes the id as the one bind
	 * argument.
	 */
	public static final String ID_WHERE = "id" + "=?";
	/**
	 * Selects non-static rows, the only ones replaceMenuData deletes when replacing.
	 */
	private static final String STATIC_FALSE_WHERE = "static" + "=0";
	private static final String VISIBLE_WHERE = "visible" + "=1";
	/**
	 * Selects rows whose "type" column is 2; readMenuItem reads that column into the item's order.
	 */
	private static final String TYPE_TWO_WHERE = "type" + "=" + 2;

	/**
	 * Used to resolve strings and feature flags on every visibility check, not only at
	 * construction.
	 */
	private Context context;
	private SQLiteDatabase db;
	private String facebookLoginTxt;
	private String facebookLogoutTxt;
	private String setStatusTxt;

	private String editResponderStatus;
	private String editKeywordStatus;
	private String editSenderStatus;

	private String settingsTxt;
	private String whatsSettingsTxt;
	private String sentListTxt;
	private String keywordDashboardTxt;
	private String aboutTxt;
	private String featureRequestTxt;
	private String bugReportTxt;
	private String rateUsTxt;
	private String copyDatabaseTxt;
	private String sendServerLogsTxt;
	private String groupManagementTxt;
	private String subscriptionTxt;
	private String responderStatusTxt;
	private String keywordStatusTxt;
	private String senderStatusTxt;
	private String subscriptionMngTxt;
	private String editSubscrMsgStatus;
	private String helpTxt;
	private String backupTxt;
	private String diagnosticTxt;
	private String unlockWhatsappTxt;
	private String importCSVProfilesTxt;

	/**
	 * Loads every display name once so isItemAllowed and getMenuIcon can compare row names against
	 * them. The names come from the current locale, so rows stored under another language match
	 * none of these fields.
	 */
	public MenuTable(Context context, SQLiteDatabase db) {
		this.context = context;
		this.db = db;
		this.facebookLoginTxt = this.context.getString(R.string.menu_facebook_login);
		this.facebookLogoutTxt = this.context.getString(R.string.menu_facebook_logout);
		this.setStatusTxt = this.context.getString(R.string.menu_set_status);

		this.editResponderStatus = this.context.getString(R.string.menu_edit_responder_status);
		this.editKeywordStatus = this.context.getString(R.string.menu_edit_keyword_status);
		this.editSenderStatus = this.context.getString(R.string.menu_edit_sender_status);

		this.settingsTxt = this.context.getString(R.string.menu_settings);
		this.whatsSettingsTxt = this.context.getString(R.string.menu_whats_settings);

		this.sentListTxt = this.context.getString(R.string.menu_sent_list);
		this.keywordDashboardTxt = this.context.getString(R.string.menu_keyword_dashboard);
		this.aboutTxt = this.context.getString(R.string.menu_about);
		this.featureRequestTxt = this.context.getString(R.string.menu_request_feature);
		this.bugReportTxt = this.context.getString(R.string.menu_bug_report);
		this.rateUsTxt = this.context.getString(R.string.menu_rate_us);
		this.copyDatabaseTxt = this.context.getString(R.string.menu_copy_db);
		this.sendServerLogsTxt = this.context.getString(R.string.menu_stop_send_server_logs);
		this.groupManagementTxt = this.context.getString(R.string.menu_group_management);
		this.subscriptionTxt = this.context.getString(R.string.menu_subscription);
		// Loads the same resources as editResponderStatus, editKeywordStatus and editSenderStatus
		// above; isItemAllowed uses these copies.
		this.responderStatusTxt = this.context.getString(R.string.menu_edit_responder_status);
		this.keywordStatusTxt = this.context.getString(R.string.menu_edit_keyword_status);
		this.senderStatusTxt = this.context.getString(R.string.menu_edit_sender_status);
		this.subscriptionMngTxt = this.context.getString(R.string.menu_subscription_management);
		this.editSubscrMsgStatus = this.context.getString(R.string.menu_edit_subscr_msg_status);
		this.helpTxt = this.context.getString(R.string.menu_help);
		this.backupTxt = this.context.getString(R.string.menu_backup);
		this.diagnosticTxt = this.context.getString(R.string.menu_diagnostic);
		this.unlockWhatsappTxt = this.context.getString(R.string.menu_unlock_whatsapp);
		this.importCSVProfilesTxt = this.context.getString(R.string.menu_import_csv_profiles);
	}

	/**
	 * The order of these names fixes the cursor indexes that readMenuItem reads, so a column added
	 * or moved here must be matched there.
	 */
	private static final String[] COLUMNS = { "id", "name", "subname", "icon", "left_image", "image",
			"open_screen", "link", "category_id", "static", "type", "iabilling_sku", "iabilling_feature", "visible" };

	/**
	 * Reads the current cursor row by position using the COLUMNS order. Any exception, including
	 * one from the category lookup, is logged and turns into a null result, which queryMenu skips.
	 */
	private MenuData readMenuItem(Cursor cursor, MenuCategoryTbl menuCategoryTbl) {
		try {
			int id = cursor.getInt(0);
			String name = cursor.getString(1);
			String subname = cursor.getString(2);
			byte[] icon = cursor.getBlob(3);
			int leftImage = cursor.getInt(4);
			byte[] image = cursor.getBlob(5);
			String openScreen = cursor.getString(6);
			String link = cursor.getString(7);

			int categoryId = cursor.getInt(8);
			MenuCategoryTbl.Category category = menuCategoryTbl.getCategory(categoryId);
			int isStatic = cursor.getInt(9);
			// The "type" column is read as the item's order.
			int order = cursor.getInt(10);
			String skuValue = cursor.getString(11);
			String featureValue = cursor.getString(12);

			int visible = cursor.getInt(13);

			// The integer columns "static" and "visible" become booleans by comparing against 1,
			// so any other stored value reads as false.
			return new MenuData(id, name, subname, icon, leftImage, image, openScreen, link, categoryId, category.name,
					category.show, isStatic == 1, order, skuValue, featureValue, visible == 1);
		} catch (Exception e) {
			Logger.error("MenuTbl", "Exception extractData " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Builds insert values from a MenuData. Empty strings and null byte arrays are left out, so
	 * those columns get NULL or their schema default on insert. The left image bytes go to "icon"
	 * and the right to "image"; the "left_image" column is not written here and is filled later by
	 * refreshIcons. The method may change the passed object's category id.
	 */
	public static ContentValues toContentValues(MenuData data, SQLiteDatabase db) {
		ContentValues cv = new ContentValues();
		if (!TextUtils.isEmpty(data.getName()))
			cv.put("name", data.getName());
		if (!TextUtils.isEmpty(data.getSubname()))
			cv.put("subname", data.getSubname());
		if (data.getLeftImageBytes() != null)
			cv.put("icon", data.getLeftImageBytes());
		if (data.getRightImageBytes() != null)
			cv.put("image", data.getRightImageBytes());
		if (!TextUtils.isEmpty(data.getTag()))
			cv.put("open_screen", data.getTag());
		if (!TextUtils.isEmpty(data.getLink()))
			cv.put("link", data.getLink());

		if (data.getOrder() > 0) {
			cv.put("type", data.getOrder());
		}

		// When a category name is given with a negative id, the id is looked up by name and stored
		// back into the passed MenuData.
		if (data.getCategoryName() != null && data.getCategoryId() < 0) {
			data.setCategoryId(MenuCategoryTbl.getCategoryId(data.getCategoryName(), db));
		}
		cv.put("category_id", data.getCategoryId());

		// ContentValues stores the boolean as 1 or 0, which readMenuItem compares against 1.
		cv.put("static", data.isStatic());
		cv.put("type", data.getOrder());
		if (!TextUtils.isEmpty(data.getSku())) {
			cv.put("iabilling_sku", data.getSku());
		}
		if (!TextUtils.isEmpty(data.getAppFeature())) {
			cv.put("iabilling_feature", data.getAppFeature());
		}
		return cv;
	}

	/**
	 * Builds the default items in the order they are inserted, so on a fresh table that order sets
	 * their autoincrement ids. Which items appear depends on device features: the sent-list item
	 * needs MMS support or SMS not saved natively, the keyword dashboard needs keywords, and the
	 * WhatsApp-only mode swaps the settings item for its own and adds the unlock item.
	 */
	private static MenuData[] buildDefaultMenu(Context context) {

		final String statusesScreen = CallsAutoresponderApplication.getStatusesScreen(context);
		final String sentMessagesScreen = CallsAutoresponderApplication.getSentMessagesScreen(context);
		final String settingsScreen = CallsAutoresponderApplication.getSettingsScreen(context);
		final boolean addSentListMenu;
		if (UiConst.hasMms(context) || !UiConst.isSaveSmsInNative(context)) {
			addSentListMenu = true;
		} else {
			addSentListMenu = false;
		}
		final boolean isKeyword = UiConst.hasKeywords(context);
		final boolean isWhatsappAddon = UiConst.isWhatsappResponderOnly(context);

		List<MenuData> menuList = new ArrayList<MenuData>();
		// 0
		menuList.add(new MenuData(null, DrawableIds.ic_launcher, 1, false, true, null));
		// 1
		menuList.add(new MenuData(context.getString(R.string.menu_facebook_login), DrawableIds.ic_menu_login,
				1, false, true, "com.facebook.accountkit.AccountKitActivity"));
		menuList.add(new MenuData(context.getString(R.string.menu_facebook_logout), DrawableIds.ic_menu_logout,
				1, false, true, "com.facebook.accountkit.AccountKitActivity"));
		// 3
		menuList.add(new MenuData(context.getString(R.string.menu_set_status), DrawableIds.ic_set_status_turn_status,
				1, false, true, statusesScreen));

		menuList.add(new MenuData(context.getString(R.string.menu_edit_responder_status),
				DrawableIds.ic_edistatus_plus, 1, false, true,
				"com.zalneren.callsautoresponder.screen.EditResponderStatus"));
		menuList.add(new MenuData(context.getString(R.string.menu_edit_keyword_status), DrawableIds.ic_menu_add_status,
				1, false, true,
				"com.zalneren.callsautoresponder.screen.EditKeywordRespStatus"));
		menuList.add(new MenuData(context.getString(R.string.menu_edit_sender_status),
				DrawableIds.ic_add_edit_schedule, 1, false, true,
				"com.zalneren.callsautoresponder.screen.EditSenderStatus"));
		menuList.add(new MenuData(context.getString(R.string.menu_edit_subscr_msg_status),
				DrawableIds.ic_add_edit_subscription, 1, false, true,
				"com.zalneren.callsautoresponder.screen.EditSubscriptionMsgStatus"));
		menuList.add(new MenuData(context.getString(R.string.menu_subscription_management),
				DrawableIds.ic_subscription_management, 1, false, true,
				"com.zalneren.callsautoresponder.screen.EditSubscriptionMessage"));

		// Exactly one of the two settings items is added, chosen by the WhatsApp-only mode.
		if (isWhatsappAddon) {
			menuList.add(new MenuData(context.getString(R.string.menu_whats_settings),
					DrawableIds.ic_menu_whats_settings, 1, false, true,
					"com.zalneren.callsautoresponder.screen.Settings_2"));
		} else {
			menuList.add(new MenuData(context.getString(R.string.menu_settings), DrawableIds.ic_menu_settings,
					1, false, true, settingsScreen));
		}

		if (addSentListMenu) {
			menuList.add(new MenuData(context.getString(R.string.menu_sent_list), DrawableIds.ic_menu_sent_list,
					1, false, true, sentMessagesScreen));
		}
		if (isKeyword) {
			menuList.add(new MenuData(context.getString(R.string.menu_keyword_dashboard),
					DrawableIds.ic_subscription_managment, 1, false, true,
					"com.zalneren.callsautoresponder.screen.KeywordDashboard"));
		}
		menuList.add(new MenuData(context.getString(R.string.menu_import_csv_profiles),
				DrawableIds.ic_csv_import, 1, false, true,
				"com.zalneren.callsautoresponder.screen.ImportCSVProfiles"));
		menuList.add(new MenuData(context.getString(R.string.menu_group_management),
				DrawableIds.ic_group_managment, 1, false, true,
				"com.zalneren.callsautoresponder.screen.GroupChooser"));
		menuList.add(new MenuData(context.getString(R.string.menu_subscription),
				DrawableIds.ic_subscription_managment, 1, false, true,
				"com.zalneren.callsautoresponder.screen.Subscription"));
		menuList.add(new MenuData(context.getString(R.string.menu_backup), DrawableIds.ic_menu_backup,
				1, false, true, "com.zalneren.callsautoresponder.screen.BackupStore"));
		menuList.add(new MenuData(context.getString(R.string.menu_diagnostic), DrawableIds.ic_menu_diagnostic,
				1, false, true, "com.zalneren.callsautoresponder.screen.Diagnostic"));

		if (isWhatsappAddon) {
			menuList.add(createUnlockWhatsappItem(context));
		}

		menuList.add(new MenuData(context.getString(R.string.menu_help), DrawableIds.ic_menu_help,
				6, false, true, "com.zalneren.callsautoresponder.screen.Help"));
		menuList.add(new MenuData(context.getString(R.string.menu_about), DrawableIds.ic_menu_about,
				6, false, true, "com.zalneren.callsautoresponder.screen.About"));
		menuList.add(new MenuData(context.getString(R.string.menu_request_feature),
				DrawableIds.ic_menu_feature_request, 4, true, true,
				"com.zalneren.callsautoresponder.screen.FeatureRequest"));
		menuList.add(new MenuData(context.getString(R.string.menu_bug_report), DrawableIds.ic_menu_bug_report,
				4, true, true, "com.zalneren.callsautoresponder.screen.BugReport"));
		menuList.add(new MenuData(context.getString(R.string.menu_rate_us), DrawableIds.ic_menu_rate_us,
				5, true, true, "com.zalneren.callsautoresponder.screen.SupportUs"));
		// The empty screen string is skipped by toContentValues, so this row's open_screen stays
		// NULL.
		menuList.add(new MenuData(context.getString(R.string.menu_copy_db), DrawableIds.ic_menu_help,
				6, false, true, ""));

		return menuList.toArray(new MenuData[] {});
	}

	/**
	 * Runs the query, filters and groups the rows. Grouping only looks at the last parent, and
	 * rows without a subname do not reset it, so rows named A(sub x), B, A(sub y) end as parents A
	 * and B, with both A rows under the first A. Any exception ends the loop and the items
	 * gathered so far are returned. The skipEmptyMenuItems flag is not read here.
	 */
	private synchronized ArrayList<MenuData> queryMenu(String where, boolean skipEmptyMenuItems) {
		ArrayList<MenuData> recordsList = new ArrayList<MenuData>();
		Cursor cursor = null;
		MenuData menuData = null;
		MenuData lastItem = null;
		// Category names and show flags are looked up per row from this table.
		MenuCategoryTbl menuCategoryTbl = AppDatabase.getInstance(context).getMenuCategoryTbl();
		try {
			cursor = db.query("menu", COLUMNS, where, null, null, null, "category_id asc, id asc");
			if (cursor == null) {
				return recordsList;
			}
			while (cursor.moveToNext()) {
				menuData = readMenuItem(cursor, menuCategoryTbl);

				Logger.debug("MenuTbl", "getMenu next : " + (menuData == null ? "NULL" : menuData.toString()));
				if (menuData == null) {
					continue;
				}

				if (!isItemAllowed(menuData)) {
					continue;
				}

				if (TextUtils.isEmpty(menuData.getSubname())) {
					recordsList.add(menuData);
				} else {
					// items with a subname are grouped under the first item of the same name
					if (lastItem == null || !lastItem.getName().equals(menuData.getName())) {
						lastItem = menuData;
						recordsList.add(lastItem);
					}
					// The parent was just added as its own first sub-item, so a group of n rows
					// holds n sub-items.
					lastItem.addSubItem(menuData);
				}
			}
		} catch (Exception e) {
			if (Logger.debugEnabled) {
				Logger.error("MenuTbl", "Error getMenu", e);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return recordsList;
	}

	/**
	 * Builds the WhatsApp unlock item carrying an in-app billing SKU and feature key, which
	 * getSkuList, getMenuDataBySku and getMenuDataByFeature can then find.
	 */
	public static MenuData createUnlockWhatsappItem(Context context) {
		return new MenuData(context.getString(R.string.menu_unlock_whatsapp), DrawableIds.ic_menu_unlock,
				3, false, true, 2, "autoreplyforwa.unlock.basic2",
				"unlock.whatsapp", true);
	}

	/**
	 * Inserts all defaults in one transaction. SQLiteDatabase.insert returns -1 rather than
	 * throwing on a failed row, so only an exception rolls back every insert; endTransaction in
	 * finally commits only if setTransactionSuccessful was reached.
	 */
	public static void insertDefaultMenu(Context context, SQLiteDatabase database) {

		MenuData[] menuDataList = buildDefaultMenu(context);
		try {
			database.beginTransaction();
			for (int i = 0; i < menuDataList.length; i++) {
				database.insert("menu", null, toContentValues(menuDataList[i], database));
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			if (Logger.debugEnabled) {
				Logger.error("MenuTbl", "Init Default Statuses exception : " + e.toString(), e);
			}
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Returns false when any rule matches the item's name. Facebook items need Facebook login
	 * support, and the user_login setting shows only one of them: login when false, logout when
	 * true. Copy database, send server logs and diagnostic are always rejected. Group management,
	 * the three subscription items, keyword and sender statuses and CSV import are gated on their
	 * features. The responder status shows for a responder or in WhatsApp-only mode, and the
	 * general settings item needs a responder, sender or keywords. Settings are read again on
	 * every call.
	 */
	private boolean isItemAllowed(MenuData menuData) {
		final boolean isPro = SettingsHandler.getInstance(context).getBoolean("user_login", false);
		final boolean isResponderOn = UiConst.isWhatsappResponderOn(context);
		return !((!UiConst.hasFacebookLogin(context) && (facebookLoginTxt.equals(menuData.getName()) || facebookLogoutTxt
				.equals(menuData.getName())))
				|| (isPro && facebookLoginTxt.equals(menuData.getName())) || (!isPro && facebookLogoutTxt.equals(menuData
				.getName())) || (copyDatabaseTxt.equals(menuData.getName()))
				|| (sendServerLogsTxt.equals(menuData.getName()))
				|| (!UiConst.hasGroupManagement(context) && (groupManagementTxt.equals(menuData.getName()))) || ((!UiConst
				.hasSubscription(context) && (subscriptionTxt.equals(menuData.getName()))))
				|| (!UiConst.hasSubscription(context) && (subscriptionMngTxt.equals(menuData.getName())))
				|| (!UiConst.hasSubscription(context) && (editSubscrMsgStatus.equals(menuData.getName())))
				|| ((responderStatusTxt.equals(menuData.getName())) && !UiConst.isResponder(context) && !UiConst.isWhatsappResponderOnly(context))
				|| ((!UiConst.hasKeywords(context) && (keywordStatusTxt.equals(menuData.getName()))))
				|| ((!UiConst.isSender(context) && (senderStatusTxt.equals(menuData.getName()))))
				|| ((whatsSettingsTxt.equals(menuData.getName())) && !UiConst.isWhatsappResponderOnly(context))
				|| ((settingsTxt.equals(menuData.getName())) && !UiConst.isResponder(context)
						&& !UiConst.isSender(context) && !UiConst.hasKeywords(context)) || 
				(diagnosticTxt.equals(menuData.getName()))
				|| (!UiConst.hasCsvProfileImport(context) && (importCSVProfilesTxt.equals(menuData.getName())))
				);
	}

	/**
	 * Appends every non-empty SKU from all rows, visible or not, to iabProducts, keeping
	 * duplicates; iabSubscriptions is only written to the log. Errors are logged and leave
	 * whatever was added so far.
	 */
	public void getSkuList(List<String> iabProducts, List<String> iabSubscriptions) {
		if (Logger.debugEnabled)
			Logger.debug("MenuTbl", "getSkuList");
		Cursor cursor = null;
		try {
			cursor = db.query("menu", new String[] { "iabilling_sku" }, null, null, null, null, null);
			if (cursor == null) {
				return;
			}
			while (cursor.moveToNext()) {
				final String sku = cursor.getString(0);
				if (TextUtils.isEmpty(sku)) {
					continue;
				}
				iabProducts.add(sku);
			}
			if (Logger.debugEnabled)
				Logger.debug("MenuTbl", "getSkuList return inaps " + iabProducts.toString() + " subs "
						+ iabSubscriptions.toString());
		} catch (Exception e) {
			Logger.error("MenuTbl", "Error getMenu", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	/**
	 * Rows with type 2, filtered and grouped by queryMenu like the visible list.
	 */
	public ArrayList<MenuData> getSpecialMenuItems() {
		return queryMenu(TYPE_TWO_WHERE, false);
	}

	/**
	 * The visible list goes through the same filtering and grouping as every other queryMenu
	 * result.
	 */
	public synchronized ArrayList<MenuData> getVisibleMenuItems() {
		return queryMenu(VISIBLE_WHERE, true);
	}

	/**
	 * Returns the first row whose billing feature equals the argument, or null when none matches
	 * or reading fails. No sort order is given, so with several matches the one returned is not
	 * fixed.
	 */
	public MenuData getMenuDataByFeature(String feature) {
		Cursor cursor = null;
		try {
			cursor = db.query("menu", COLUMNS, "iabilling_feature=?", new String[] { feature }, null, null,
					null);
			if (cursor == null) {
				return null;
			}
			MenuCategoryTbl menuCategoryTbl = AppDatabase.getInstance(context).getMenuCategoryTbl();

			while (cursor.moveToNext()) {
				MenuData found = readMenuItem(cursor, menuCategoryTbl);
				Logger.debug("MenuTbl", "getMenuData found : " + found.toString());
				return found;
			}
		} catch (Exception e) {
			Logger.error("MenuTbl", "Error getMenu", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Same lookup as getMenuDataByFeature but on the SKU column; null when nothing matches or an
	 * exception is caught.
	 */
	public MenuData getMenuDataBySku(String sku) {
		Logger.debug("MenuTbl", "getMenuDataBySku " + sku);
		Cursor cursor = null;
		try {
			cursor = db.query("menu", COLUMNS, "iabilling_sku=?", new String[] { sku }, null, null, null);
			if (cursor == null) {
				return null;
			}
			MenuCategoryTbl menuCategoryTbl = AppDatabase.getInstance(context).getMenuCategoryTbl();

			while (cursor.moveToNext()) {
				MenuData found = readMenuItem(cursor, menuCategoryTbl);
				Logger.debug("MenuTbl", "getMenuDataBySku found : " + found.toString());
				return found;
			}
		} catch (Exception e) {
			Logger.error("MenuTbl", "Error getMenuDataBySku", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Maps a localized display name to its drawable id; a null name gives the launcher icon, and
	 * any name not listed, such as the subscription management items, gives -1.
	 */
	public int getMenuIcon(String name) {
		if (name == null) {
			return DrawableIds.ic_launcher;
		}
		if (name.equals(facebookLoginTxt)) {
			return DrawableIds.ic_menu_login;
		} else if (name.equals(facebookLogoutTxt)) {
			return DrawableIds.ic_menu_logout;
		} else if (name.equals(setStatusTxt)) {
			return DrawableIds.ic_set_status_turn_status;
		} else if (name.equals(editResponderStatus)) {
			return DrawableIds.ic_edistatus_plus;
		} else if (name.equals(editKeywordStatus)) {
			return DrawableIds.ic_menu_add_status;
		} else if (name.equals(editSenderStatus)) {
			return DrawableIds.ic_add_edit_schedule;
		} else if (name.equals(whatsSettingsTxt)) {
			return DrawableIds.ic_menu_whats_settings;
		} else if (name.equals(settingsTxt)) {
			return DrawableIds.ic_menu_settings;
		} else if (name.equals(sentListTxt)) {
			return DrawableIds.ic_menu_sent_list;
		} else if (name.equals(keywordDashboardTxt)) {
			return DrawableIds.ic_subscription_managment;
		} else if (name.equals(groupManagementTxt)) {
			return DrawableIds.ic_group_managment;
		} else if (name.equals(subscriptionTxt)) {
			return DrawableIds.ic_subscription_managment;
		} else if (name.equals(helpTxt)) {
			return DrawableIds.ic_menu_help;
		} else if (name.equals(aboutTxt)) {
			return DrawableIds.ic_menu_about;
		} else if (name.equals(featureRequestTxt)) {
			return DrawableIds.ic_menu_feature_request;
		} else if (name.equals(bugReportTxt)) {
			return DrawableIds.ic_menu_bug_report;
		} else if (name.equals(rateUsTxt)) {
			return DrawableIds.ic_menu_rate_us;
		} else if (name.equals(copyDatabaseTxt)) {
			return DrawableIds.ic_menu_help;
		} else if (name.equals(backupTxt)) {
			return DrawableIds.ic_menu_backup;
		} else if (name.equals(diagnosticTxt)) {
			return DrawableIds.ic_menu_diagnostic;
		} else if (name.equals(unlockWhatsappTxt)) {
			return DrawableIds.ic_menu_remove_ads;
		} else if (name.equals(importCSVProfilesTxt)) {
			return DrawableIds.ic_csv_import;
		}
		return -1;
	}

	/**
	 * Rebuilds the default items with the given context and writes each one's resolved drawable id
	 * into "left_image" of the rows with the same name. One ContentValues is reused and cleared
	 * after each update. Rows with no matching name are left alone, and an exception stops the
	 * remaining updates without a transaction to undo earlier ones.
	 */
	public void refreshIcons(Context context) {
		if (Logger.debugEnabled)
			Logger.debug("MenuTbl", "DB refreshIcons for Menu");
		final MenuData[] resetMenuValues = buildDefaultMenu(context);
		ContentValues cv = new ContentValues(2);
		String whereName = "name" + "=?";
		try {
			for (int i = 0; i < resetMenuValues.length; i++) {
				cv.put("left_image", resetMenuValues[i].resolveId(context));
				int updated = db.update("menu", cv, whereName, new String[] { resetMenuValues[i].getName() });
				if (Logger.debugEnabled)
					Logger.debug("MenuTbl", "refresh menu icons updated rows=" + updated + " menu="
							+ resetMenuValues[i].toString());
				cv.clear();
			}
		} catch (Exception e) {
			if (Logger.debugEnabled) {
				Logger.error("MenuTbl", "Init Default Statuses exception : " + e.toString(), e);
			}
		}
	}

	/**
	 * Updates only the visible flag of one row; zero rows change if the id is absent, and failures
	 * are logged in debug builds only.
	 */
	public void setMenuVisible(int id, boolean visible) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("visible", visible);
			int updated = db.update("menu", cv, ID_WHERE, new String[] { String.valueOf(id) });
			if (Logger.debugEnabled) {
				Logger.debug("MenuTbl", "setMenuVisible id=" + id + " visible=" + visible + " count=" + updated);
			}
		} catch (Exception e) {
			if (Logger.debugEnabled) {
				Logger.warn("MenuTbl", "setMenuVisible exception : " + e.toString());
			}
		}
	}

	/**
	 * Drops and recreates the menu table inside a transaction, which removes dynamic rows and any
	 * visibility changes, then inserts the defaults. The insert step runs after the transaction
	 * ends, whether or not the drop and create succeeded.
	 */
	public synchronized void resetMenuTable() {
		Logger.debug("MenuTbl", "updateMenuData");
		String dropTable = new StringBuffer("DROP TABLE ").append("menu").toString();
		try {
			db.beginTransaction();
			db.execSQL(dropTable);
			// "visible" defaults to 1, so rows inserted without it, as toContentValues produces,
			// start visible.
			db.execSQL("create table menu(id integer primary key autoincrement, name text, subname text, icon blob, left_image integer, image blob, open_screen varchar(100), link varchar(500), category_id integer NOT NULL, static boolean NOT NULL, type integer, iabilling_sku varchar(300),iabilling_feature varchar(50),visible boolean NOT NULL default 1 );");
			db.setTransactionSuccessful();
		} catch (Exception ew) {
			if (Logger.debugEnabled) {
				Logger.error("MenuTbl", "deleted from update Menu data error : " + ew.getMessage(), ew);
			}
		} finally {
			db.endTransaction();
		}
		insertDefaultMenu(context, db);
	}

	/**
	 * In one transaction, optionally deletes all non-static rows and inserts the given items;
	 * static rows always remain. A null list with replaceExisting true just clears the dynamic
	 * rows. An exception rolls back both steps, and a failure while ending the transaction is
	 * logged instead of thrown.
	 */
	public synchronized void replaceMenuData(ArrayList<MenuData> newDynamicMenuData, boolean replaceExisting) {
		Logger.debug("MenuTbl", "updateMenuData dataList size=" + (newDynamicMenuData == null ? "null" : newDynamicMenuData.size()));
		try {
			db.beginTransaction();
			if (replaceExisting) {
				int deleted = db.delete("menu", STATIC_FALSE_WHERE, null);
				Logger.debug("MenuTbl", "deleted " + deleted + " dynamic menu rows");
			}
			if (newDynamicMenuData != null) {
				for (MenuData menuData : newDynamicMenuData) {
					db.insert("menu", null, toContentValues(menuData, db));
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception ew) {
			Logger.error("MenuTbl", "Error insert new dynamic menu data : " + ew.getMessage(), ew);
		} finally {
			try {
				db.endTransaction();
			} catch (SQLiteException e) {
				Logger.error("MenuTbl", "Error commit : " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Same as replaceMenuData, including its locking.
	 */
	public void saveMenus(ArrayList<MenuData> newDynamicMenuData, boolean replaceExisting) { replaceMenuData(newDynamicMenuData, replaceExisting); }
	public void fillSkuLists(List<String> iabProducts, List<String> iabSubscriptions) { getSkuList(iabProducts, iabSubscriptions); }
	/**
	 * Returns the visible, filtered and grouped items, not every row.
	 */
	public ArrayList<MenuData> getAllItems() { return getVisibleMenuItems(); }

	/** The icon (drawable id) stored for the menu row with this name, or -1. */
	public int getIdByName(String name) {
		// try-with-resources closes the cursor. Only the first matching row is read, and a NULL
		// left_image also gives -1. There is no catch here, so query exceptions reach the caller,
		// unlike the other readers in this class.
		try (Cursor c = db.query("menu", new String[]{"left_image"}, "name=?", new String[]{name}, null, null, null)) {
			return c.moveToFirst() && !c.isNull(0) ? c.getInt(0) : -1;
		}
	}
}
