package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.data.BlockData;
import com.zalneren.callsautoresponder.data.ContactData;
import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.SendingMmsMessage;
import com.zalneren.callsautoresponder.data.SentData;
import com.zalneren.callsautoresponder.data.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import app.logging.Logger;

/**
 * The app's one database (autoresponses.db): a singleton over DbOpenHelper that hands out the
 * table classes, under the several names its callers use, and a few queries across tables.
 */
public class AppDatabase extends DbOpenHelper {

	private static final String TAG = "AppDatabase";
	private static final String DB_NAME = "autoresponses.db";
	/**
	 * Used only by ensureTable, for databases whose upgrade path never created profilers.
	 */
	private static final String PROFILERS_SQL = "create table profilers(_id integer primary key autoincrement, status_id integer, status_type integer, is_active boolean, working_now boolean, start_time varchar(8), end_time varchar(8), start_date varchar(16), end_date varchar(16), need_alarm boolean, is_repeat boolean, repeat_0 boolean,repeat_1 boolean,repeat_2 boolean,repeat_3 boolean,repeat_4 boolean,repeat_5 boolean,repeat_6 boolean,repeat_monthly boolean,repeat_yearly boolean,is_default boolean,last_run_id integer default 0 , sender_type integer,is_temporary boolean NOT NULL default 0 );";

	private static AppDatabase instance;
	/**
	 * Kept so the static accessors can reopen the database after reset() without a caller's
	 * context.
	 */
	private static Context appContext;
	private final Context context;

	private AppDatabase(Context context) {
		super(context);
		this.context = context;
	}

	public static synchronized AppDatabase getInstance(Context context) {
		if (instance == null) {
			// The application context, so the singleton never holds an activity; the given context
			// is used only when getApplicationContext returns null.
			Context app = context.getApplicationContext();
			appContext = app != null ? app : context;
			instance = new AppDatabase(appContext);
		}
		return instance;
	}

	/** The open instance, reopened with the context it was first made with when it was reset. */
	private static AppDatabase current() {
		// getInstance must have run once before; until then appContext is null and this throws.
		return getInstance(appContext);
	}

	public static AppDatabase getDatabase(Context context) {
		return getInstance(context);
	}

	/** Closes the open database, so the next access opens the file anew (after a restore). */
	public static synchronized void reset() {
		// Later accessors through getInstance build a new helper, which opens the file as it now
		// is.
		if (instance != null) {
			instance.close();
			instance = null;
		}
	}

	public SQLiteDatabase getDatabase() {
		return getWritableDatabase();
	}

	// ---- statics used by the tables and DbOpenHelper ----

	/** Seeds the status types, the default statuses and their messages (ids 1..n, by position). */
	public static void createDefaultRecords(Context context, SQLiteDatabase db) {
		StatusTypesTable.initDefaultStatusTypes(context, db);
		String[] texts = context.getResources().getStringArray(R.array.statuses_messages);
		// The last argument is the status id, as in Diagnostic: text i goes with status i + 1, so
		// statuses_messages must follow the order of the default statuses seeded next.
		for (int i = 0; i < texts.length; i++) {
			MessageTable.insertMessage(db, 1, texts[i], i + 1);
		}
		StatusTable.initDefaultStatuses(context, db);
	}

	/** Adds the default profile for the first default status; returns its id, or -1. */
	public static long createDefaultProfile(Context context, SQLiteDatabase db) {
		// Falls back to 1, the first seeded id, when no status is marked default.
		long statusId = 1;
		try (Cursor c = db.rawQuery("select id from statuses where is_default=1 order by id limit 1", null)) {
			if (c.moveToFirst()) {
				statusId = c.getLong(0);
			}
		}
		return ProfilesTable.initDefaultProfile(db, statusId);
	}

	/** Creates a table that only some upgrade paths make (settings, profilers) when it is missing. */
	public static void ensureTable(SQLiteDatabase db, String table) {
		// An existing table is never recreated, so rows an older version left stay as they are.
		if (DatabaseUtils.queryNumEntries(db, "sqlite_master", "type='table' AND name=?", new String[]{table}) > 0) {
			return;
		}
		// Any other table name is ignored without error.
		if ("settings".equals(table)) {
			db.execSQL(SettingsTable.createTableSql);
		} else if ("profilers".equals(table)) {
			db.execSQL(PROFILERS_SQL);
		}
	}

	/**
	 * [3, 7, 12] gives "3,7,12"; an empty list gives an empty string.
	 */
	public static String joinIds(ArrayList<Long> ids) {
		return TextUtils.join(",", ids);
	}

	public static String idsToString(ArrayList<Long> ids) {
		return joinIds(ids);
	}

	public static void printTable(SQLiteDatabase db, String table) {
		// Skipped when logging is off, since dumping the cursor reads every row.
		if (!Logger.enabled) {
			return;
		}
		try (Cursor c = db.query(table, null, null, null, null, null, null)) {
			Logger.debug(TAG, "table " + table + ":\n" + DatabaseUtils.dumpCursorToString(c));
		} catch (Exception e) {
			Logger.e(TAG, "printTable " + table, e);
		}
	}

	public static void notifyTableChanged(SQLiteDatabase db, String table) {
		Logger.debug(TAG, "table changed: " + table);
	}

	// ---- tables ----

	public StatusTable getStatusTable() { return new StatusTable(context, getWritableDatabase()); }
	public StatusTable getStatusData() { return getStatusTable(); }
	public StatusTable statusDao() { return getStatusTable(); }
	public static StatusTable getStatusDao() { return current().getStatusTable(); }
	public ProfilesTable getProfilesTbl() { return new ProfilesTable(context, getWritableDatabase()); }
	public ProfilesTable getProfilesTable() { return getProfilesTbl(); }
	public ProfilesTable getProfileData() { return getProfilesTbl(); }
	public ProfilesTable settingsDao() { return getProfilesTbl(); }
	public static ProfilesTable getProfileDao() { return current().getProfilesTbl(); }
	public SettingsTable getProfileDataTable() { return new SettingsTable(getWritableDatabase()); }
	public MessageTable getMessageTable() { return new MessageTable(context, getWritableDatabase()); }
	public MessageTable getMessagesTable() { return getMessageTable(); }
	public MessageTable getMessagesTbl() { return getMessageTable(); }
	public MessageTable getMessageData() { return getMessageTable(); }
	public MessageTable messageDao() { return getMessageTable(); }
	public static MessageTable getMessageDao() { return current().getMessageTable(); }
	public AttachmentsTbl getAttachmentData() { return new AttachmentsTbl(getWritableDatabase()); }
	public static AttachmentsTbl getAttachmentDao() { return current().getAttachmentData(); }
	public BlockListTbl getBlockListTable() { return new BlockListTbl(getWritableDatabase()); }
	public BlockListTbl getBlockListDao() { return getBlockListTable(); }
	public BlockListTbl getBlockListData() { return getBlockListTable(); }
	public ContactListV2Table getContactsTable() { return new ContactListV2Table(context, getWritableDatabase()); }
	public ContactListV2Table getContactListDao() { return getContactsTable(); }
	public ContactListV2Table getContactListData() { return getContactsTable(); }
	public ContactListV2Table getStatusHandler() { return getContactsTable(); }
	public GeneralSubscriptionTable getSubscriptionTable() { return new GeneralSubscriptionTable(getWritableDatabase()); }
	public GeneralSubscriptionTable getSubscriptionData() { return getSubscriptionTable(); }
	public SubscriptionsTable getStatus2Data() { return new SubscriptionsTable(getWritableDatabase()); }
	public KeywordIaBillingTbl getKeywordIaBillingTbl() { return new KeywordIaBillingTbl(getWritableDatabase()); }
	public KeywordIaBillingTbl getKeywordProductsTable() { return getKeywordIaBillingTbl(); }
	public KeywordIaBillingTbl getKeywordsTable() { return getKeywordIaBillingTbl(); }
	public KeywordIaBillingTbl getBillingDataTable() { return getKeywordIaBillingTbl(); }
	public KeywordIaBillingTbl billingDao() { return getKeywordIaBillingTbl(); }
	public KeywordSubscriptionsTbl getBillingTbl() { return new KeywordSubscriptionsTbl(getWritableDatabase()); }
	public KeywordSubscriptionsTbl getKeywordBillingTable() { return getBillingTbl(); }
	public KeywordSubscriptionsTbl getSubscriptionsTable() { return getBillingTbl(); }
	public KeywordSubscriptionsTbl keywordsPurchaseDao() { return getBillingTbl(); }
	public KeywordSubscriptionsTbl dashboardDao() { return getBillingTbl(); }
	public MenuTable getMenuTbl() { return new MenuTable(context, getWritableDatabase()); }
	public MenuTable getMenuTable() { return getMenuTbl(); }
	public MenuTable getProductsTable() { return getMenuTbl(); }
	public MenuCategoryTbl getMenuCategoryTbl() { return new MenuCategoryTbl(context, getWritableDatabase()); }
	public IaBillingTable getIaBillingTable() { return new IaBillingTable(context, getWritableDatabase()); }
	public IaBillingTable getFeaturesTable() { return getIaBillingTable(); }
	public LogsTbl logDao() { return new LogsTbl(getWritableDatabase()); }
	public LogsTbl getLogFlusher() { return logDao(); }
	public SendingMessagesTbl getSendingMessagesTbl() { return new SendingMessagesTbl(context, getWritableDatabase()); }
	public SendingMessagesTbl getSendingMessagesTable() { return getSendingMessagesTbl(); }
	public SendingMessagesTbl sendingMessages() { return getSendingMessagesTbl(); }
	public SendingMessagesTbl getLogTable() { return getSendingMessagesTbl(); }
	public KeyToTimeTable getKeyToTimeTable() { return new KeyToTimeTable(getWritableDatabase()); }
	public ActiveProfilesNextTimesTable getActiveProfilesNextTimesTable() { return new ActiveProfilesNextTimesTable(getWritableDatabase()); }

	// ---- queries across tables ----

	public int getCurrentProfileId() {
		return new CurrentWorkingProfileTable(getWritableDatabase()).getCurrentProfileId();
	}

	public void setCurrentProfileId(int profileId) {
		new CurrentWorkingProfileTable(getWritableDatabase()).setCurrentProfileId(profileId);
	}

	/**
	 * The profile with its status; with withLists the status also carries its contact and block
	 * lists. Null when there is no such profile.
	 */
	public static Profile getProfile(int profileId, boolean withLists) {
		AppDatabase db = current();
		Profile profile = db.getProfilesTbl().getProfileById(profileId);
		if (profile != null) {
			profile.setStatus(db.getStatusById(profile.getStatusId(), withLists));
		}
		return profile;
	}

	/** The status with its message; with withLists also its contact lists and block list. */
	public Status getStatusById(int statusId, boolean withLists) {
		Status status = StatusTable.getStatusById(getWritableDatabase(), statusId);
		// The message is loaded only when the status row brought none and has a message id; 0 or
		// less means no message.
		if (status != null && status.getMessage() == null && status.getMsgId() > 0) {
			status.setMessage(getMessageTable().getMessageById(status.getMsgId()));
		}
		if (status != null && withLists) {
			loadLists(status);
		}
		return status;
	}

	private void loadLists(Status status) {
		ContactListV2Table contacts = getContactsTable();
		// Contact lists are numbered 1 to 3; list 3 is the one insertSentMessage sends to.
		for (int list = 1; list <= 3; list++) {
			status.setContactList(list, contacts.getContacts(status.getId(), list));
		}
		status.setBlockList(getBlockListTable().getBlockList(status.getId()));
	}

	public int getProfileIdBySendingId(long sendingId) {
		return getSendingMessagesTbl().getProfileIdById(sendingId);
	}

	public ArrayList<ContactData> getPersonalizedContacts(int statusId, int listType) {
		return getContactsTable().getContacts(statusId, listType);
	}

	public ArrayList<BlockData> getBlockListCursor(int statusId) {
		return getBlockListTable().getBlockList(statusId);
	}

	/** The keywords of the statuses of the active keyword profiles, counted as their comma-separated parts. */
	public int getUsedKeywordsCount() {
		int count = 0;
		// Type 3 is the keyword profile type. Keywords "a,b,c" add 3; "a,b," adds 2, because split
		// drops trailing empty parts.
		for (Profile profile : getProfilesTbl().getActiveProfilesByType(3)) {
			Status status = profile.getStatus();
			if (!TextUtils.isEmpty(status.getKeywords())) {
				count += status.getKeywords().split(",").length;
			}
		}
		return count;
	}

	/**
	 * Queues a sender run: one row per contact of the status's sending list (list 3), sent as the
	 * message's type (1 SMS, 2 MMS).
	 */
	public void insertSentMessage(int profileId, String profileName, int statusId, String statusName, int runId, String text, int type) {
		Status status = StatusTable.getStatusById(getWritableDatabase(), statusId);
		// An unknown status queues nothing, without error.
		if (status == null) {
			return;
		}
		// List 3, the status's sending list; an empty list queues no rows.
		ArrayList<ContactData> contacts = getContactsTable().getContacts(statusId, 3);
		getSendingMessagesTbl().addForSending(profileId, runId, statusId, status.getType(), profileName,
				status.getMsgId(), type, contacts);
	}

	public void resetErrorMessage(int sentId) {
		getSendingMessagesTbl().setResendErrorMessages(sentId);
	}

	public void resetErrorMessages(long profileId, int runId) {
		getSendingMessagesTbl().setResendErrorAndCancelledMessages(profileId, runId);
	}

	/** A run has failed messages when any of its rows has status 3 (failed). */
	public boolean hasFailedMessages(int profileId, int runId) {
		// Only counts rows, so the readable database is enough.
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), "sending_mms_v2", "profile_id=? AND run_id=? AND status=3",
				new String[]{String.valueOf(profileId), String.valueOf(runId)}) > 0;
	}

	/**
	 * True when the run of this sending row (one row per contact) has no row left waiting, so
	 * every contact of the run has been answered.
	 */
	public boolean isContactResponded(int profileId, int sendingId) {
		SendingMmsMessage message = getSendingMessagesTbl().getSendingMessageById(sendingId);
		// An unknown sending id gives false.
		return message != null && getSendingMessagesTbl().isProfileFinished(profileId, message.getRunId());
	}

	/** Reads one row of SendingMessagesTbl's detail query. */
	public SentData readSentDetailData(Cursor cursor) {
		SentData data = new SentData();
		data.setId(cursor.getInt(0));
		data.setProfileId(cursor.getLong(1));
		data.setRunId(cursor.getInt(2));
		data.setStartSendingTime(cursor.getLong(3));
		data.setStatus(cursor.getInt(4));
		data.setContactLookup(cursor.getString(5));
		data.setPhoneNumber(cursor.getString(6));
		Message message = getMessageTable().getMessageById(cursor.getInt(7));
		if (message != null) {
			data.setSentText(message.getText());
		}
		data.setDisplayName(cursor.getString(9));
		byte[] bitmap = cursor.getBlob(10);
		// An empty blob means no picture; bytes that cannot be decoded leave a null bitmap.
		if (bitmap != null && bitmap.length > 0) {
			data.setBitmap(BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length));
		}
		data.setSentType(cursor.getInt(11));
		return data;
	}

	// ---- backup and restore ----

	/** A copy of the database file for upload, made with the database closed. */
	public File getSerializedDbFile() throws IOException {
		File copy = new File(context.getCacheDir(), "serialized_" + DB_NAME);
		// The same lock as getInstance and reset, so no instance is made or reset while the file
		// is copied.
		synchronized (AppDatabase.class) {
			// Closed first so the copy is a complete file; the next getWritableDatabase reopens
			// it.
			close();
			copyFile(context.getDatabasePath(DB_NAME), copy);
		}
		return copy;
	}

	public void releaseSerializedDbFile() {
		new File(context.getCacheDir(), "serialized_" + DB_NAME).delete();
	}

	/** Where a downloaded database is put before it replaces the live one. */
	public File getTempFile() {
		return new File(context.getCacheDir(), "restore_" + DB_NAME);
	}

	/** Puts the file in place of the database; the next access opens it (and upgrades it). */
	public void replaceWith(File file) throws IOException {
		// Order matters: close, copy over the live file, drop the temp file, then reset so the
		// next access opens and upgrades the copy.
		synchronized (AppDatabase.class) {
			close();
			copyFile(file, context.getDatabasePath(DB_NAME));
			file.delete();
			reset();
		}
	}

	public AppDatabase getWritable() {
		return this;
	}

	/** Closes the database so that what was written to its file is read again on the next access. */
	public void flush() {
		reset();
	}

	private static void copyFile(File from, File to) throws IOException {
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
			// Copies in 8 KB chunks; read returns -1 at end of file, which ends the loop.
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		}
	}
}
