/*
 * Creates and migrates the app's SQLite database under Android's SQLiteOpenHelper. On a device
 * with no database, onCreate builds every table directly in its latest shape and then seeds
 * default rows through populateDefaultData. On a device with an older database, onUpgrade runs, in
 * ascending order, each upgrade step whose target version is above the stored one, so the schema
 * is rebuilt step by step up to DB_VERSION. Most steps catch and log their own exceptions, so one
 * failed step does not stop the later ones. Besides SQL, several steps act on state outside the
 * database: values read and saved through SettingsHandler, profile activation and deactivation
 * requests, a folder on external storage, menu refresh requests and a final upgrade event. All of
 * these use the Context kept by the constructor.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Time;

import app.logging.Logger;
import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.callreceiver.AlarmRestartReceiver;
import com.zalneren.callsautoresponder.callreceiver.StatusHandlerUtils;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.service.DynamicMenuService;
import com.zalneren.callsautoresponder.utils.FileUtils;
import com.zalneren.callsautoresponder.utils.ProfileTimeUtils;
import com.zalneren.callsautoresponder.utils.SharedPreferenceData;

import java.io.File;
import java.util.ArrayList;

/**
 * The upgrade methods are declared in no particular order; the order in which they run is fixed
 * solely by the chain of version checks in onUpgrade near the end of the class.
 */
public class DbOpenHelper extends SQLiteOpenHelper {

	/**
	 * Set once in the constructor and shared by every step, which uses it for string resources,
	 * SettingsHandler, the table seeding helpers and the broadcast and service calls.
	 */
	private Context context;

	/**
	 * Passed to SQLiteOpenHelper: a database stored at a lower version makes the helper call
	 * onUpgrade, a missing one makes it call onCreate. The last block in onUpgrade targets 43, so
	 * adding a step means raising this number, adding a matching `oldVersion <` block and changing
	 * onCreate so a fresh install gets the same schema directly.
	 */
	private static final int DB_VERSION = 43;
	/**
	 * The helper opens or creates a file by this name in the app's database directory; a different
	 * name would start from an empty file and run onCreate.
	 */
	private static final String DB_NAME = "autoresponses.db";

	/**
	 * Version 4 moves scheduling out of statuses into a new profilers table: it creates profilers,
	 * renames the first menu entry, rebuilds statuses while copying each active status's times
	 * into profilers, and adds profile_id to sending_mms.
	 */
	private void upgradeToDB4(SQLiteDatabase db) {
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "DB upgrade to version 4 start.");
		}

		try {
			// SQLiteOpenHelper already runs onUpgrade inside its own transaction, so this one is
			// nested; on Android, ending a nested transaction without setTransactionSuccessful, as
			// the catch path does, makes the outer transaction roll back when it ends.
			db.beginTransaction();
			// profilers is created here with the same column list onCreate uses, and it has to
			// exist before recreateStatusesTable, whose copyTimeDateColumnsToProfilers inserts
			// into it.
			db.execSQL("create table profilers(_id integer primary key autoincrement, status_id integer, status_type integer, is_active boolean, working_now boolean, start_time varchar(8), end_time varchar(8), start_date varchar(16), end_date varchar(16), need_alarm boolean, is_repeat boolean, repeat_0 boolean,repeat_1 boolean,repeat_2 boolean,repeat_3 boolean,repeat_4 boolean,repeat_5 boolean,repeat_6 boolean,repeat_monthly boolean,repeat_yearly boolean,is_default boolean,last_run_id integer default 0 , sender_type integer,is_temporary boolean NOT NULL default 0 );");
			// Independent of the statuses work; it only rewrites one menu row from string
			// resources.
			execMenuTblUpgrade(db);

			// Needs the start_time, end_time, start_date and end_date columns that version 3 added
			// to statuses, since those values are read out before the table is dropped.
			recreateStatusesTable(db);
			// sending_mms was created in version 3; version 15 later copies this profile_id column
			// into sending_mms_v2, so it has to be added here.
			db.execSQL("ALTER TABLE sending_mms ADD profile_id integer");

			// Reached only when every statement above ran without throwing; any exception jumps to
			// the catch with the transaction still unmarked.
			db.setTransactionSuccessful();

		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.warning("DbOpenHelper", "Error upgrade DB to version 4 : " + e.getMessage());
			}
		} finally {
			db.endTransaction();
		}

		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "DB upgrade to version 4 finish.");
		}
	}

	/**
	 * Rewrites the name and the screen to open for the menu row selected by MenuTable.ID_WHERE
	 * with argument 1, using the set-status title and the first-activity class name from
	 * resources. The returned count is only logged, so when no such row exists nothing changes and
	 * no error is raised.
	 */
	private void execMenuTblUpgrade(SQLiteDatabase db) {
		final String newTitle = context
				.getString(R.string.menu_set_status);
		
		final String setFirstActivityClassName = context.getResources().getString(R.string.set_first_activity_class);
		
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "execMenuTblUpgradeToDB4 set setProfileClassName to " + setFirstActivityClassName);
		}

		ContentValues cv = new ContentValues();
		cv.put("name", newTitle);
		cv.put("open_screen", setFirstActivityClassName);
		// update returns the number of rows changed; 0 means the row for id 1 was not found.
		final int updateRows = db.update("menu", cv,
				MenuTable.ID_WHERE, new String[] { String.valueOf(1) });

		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "the number of rows affected " + updateRows);
		}
	}

	/**
	 * Rebuilds statuses in its latest shape while keeping only five columns. The order matters:
	 * back up the five columns into a temporary table, copy the scheduling columns into profilers
	 * while the old statuses still has them, drop and recreate statuses, copy the five columns
	 * back, then drop the temporary table. Every other column of the old statuses, including the
	 * time and date columns, is gone after this; ids are copied unchanged so references by status
	 * id stay valid.
	 */
	private void recreateStatusesTable(SQLiteDatabase db) {
		final String statusColumns = "id, type, name, message_id, is_default";

		// Same column set as the new statuses table; only the five listed columns receive data,
		// the rest take their declared defaults in the temporary copy.
		final String SQL_CREATE_TEMP_TABLE = "CREATE TEMPORARY TABLE backup_store (id integer primary key autoincrement, type integer, name text not null, message_id integer, is_default boolean NOT NULL,send_opt_in boolean NOT NULL default 0,add_legal_text boolean NOT NULL default 0,add_privacy_policy boolean NOT NULL default 0,add_signature boolean NOT NULL default 0,add_opt_out boolean NOT NULL default 0,subscription_id integer, keywords varchar(202), is_keyword_part_of_sentence boolean NOT NULL default 0, visible boolean NOT NULL default 1,respond_to_sms boolean NOT NULL default 1, respond_to_whatsapp boolean NOT NULL default 0, respond_to_whatsapp_business boolean NOT NULL default 0, respond_to_facebook boolean NOT NULL default 0, respond_to_google_voice boolean NOT NULL default 0, respond_to_hangouts boolean NOT NULL default 0, respond_to_instagram boolean NOT NULL default 0, respond_to_telegram boolean NOT NULL default 0, respond_to_linkedin boolean NOT NULL default 0, respond_to_viber boolean NOT NULL default 0, respond_to_skype boolean NOT NULL default 0 );";

		// The column list maps the five selected columns by name onto backup_store: id, type,
		// name, message_id and is_default.
		final String SQL_COPY_OLD_DATA_BACKUP = "INSERT INTO backup_store (" + statusColumns + ") SELECT " + statusColumns + " FROM statuses";

		// Also mapped by name, so the other columns of the new statuses table take their
		// defaults.
		final String SQL_COPY_OLD_DATA = "INSERT INTO statuses (" + statusColumns + ") SELECT " + statusColumns + " FROM backup_store";

		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "EXEC " + SQL_CREATE_TEMP_TABLE);
		}
		// Created as TEMPORARY, so it exists only for this database connection and is not stored
		// in the file.
		db.execSQL(SQL_CREATE_TEMP_TABLE);

		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "EXEC " + SQL_COPY_OLD_DATA_BACKUP);
		}
		db.execSQL(SQL_COPY_OLD_DATA_BACKUP);

		// Has to run before the drop below, since after it the old time and date columns no longer
		// exist to be read.
		copyTimeDateColumnsToProfilers(db);

		db.execSQL("DROP TABLE statuses");
		// Same statement onCreate uses for statuses, so upgraded and fresh databases end with the
		// same columns.
		db.execSQL("create table statuses(id integer primary key autoincrement, type integer, name text not null, message_id integer, is_default boolean NOT NULL,send_opt_in boolean NOT NULL default 0,add_legal_text boolean NOT NULL default 0,add_privacy_policy boolean NOT NULL default 0,add_signature boolean NOT NULL default 0,add_opt_out boolean NOT NULL default 0,subscription_id integer, keywords varchar(202), is_keyword_part_of_sentence boolean NOT NULL default 0, visible boolean NOT NULL default 1,respond_to_sms boolean NOT NULL default 1, respond_to_whatsapp boolean NOT NULL default 0, respond_to_whatsapp_business boolean NOT NULL default 0, respond_to_facebook boolean NOT NULL default 0, respond_to_google_voice boolean NOT NULL default 0, respond_to_hangouts boolean NOT NULL default 0, respond_to_instagram boolean NOT NULL default 0, respond_to_telegram boolean NOT NULL default 0, respond_to_linkedin boolean NOT NULL default 0, respond_to_viber boolean NOT NULL default 0, respond_to_skype boolean NOT NULL default 0 );");

		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "EXEC " + SQL_COPY_OLD_DATA);
		}
		// Copies ids explicitly, so each status keeps its old id and message_id links stay intact.
		db.execSQL(SQL_COPY_OLD_DATA);

		final String SQL_DROP_TEMP_TABLE = "DROP TABLE backup_store;";

		// Dropped so that recreateProfilersTable, which runs later in the same upgrade and also
		// creates a temporary table named backup_store, does not collide with it.
		db.execSQL(SQL_DROP_TEMP_TABLE);
	}

	/**
	 * Replaces both menu tables with empty ones in the latest shape and reseeds them, discarding
	 * every stored menu row, including dynamic entries. DROP TABLE without IF EXISTS throws when a
	 * table is missing; each caller catches that, and the recreate and seeding after the failed
	 * drop are then skipped.
	 */
	private void recreateMenuTables(SQLiteDatabase db) {
		db.execSQL("DROP TABLE dynamic_menu");
		db.execSQL("DROP TABLE menu");

		db.execSQL("create table dynamic_menu(id integer primary key autoincrement, name text, show boolean);");

		db.execSQL("create table menu(id integer primary key autoincrement, name text, subname text, icon blob, left_image integer, image blob, open_screen varchar(100), link varchar(500), category_id integer NOT NULL, static boolean NOT NULL, type integer, iabilling_sku varchar(300),iabilling_feature varchar(50),visible boolean NOT NULL default 1 );");

		// Categories are seeded before menu rows, the same order populateDefaultData uses for a
		// fresh database.
		MenuCategoryTbl.initDefaultCategories(context, db);

		MenuTable.insertDefaultMenu(context, db);

		Logger.info("DbOpenHelper", "Recreate menu tables.");
	}

	/**
	 * Drops and recreates iabilling with the latest columns and refills it with the default
	 * billing rows; any stored billing rows are discarded.
	 */
	private void recreateIabillingTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE iabilling");
		db.execSQL("create table iabilling(id integer primary key autoincrement, name varchar(50), app_consts varchar(200) );");
		IaBillingTable.initDefaultBillingData(context, db);
	}

	/**
	 * Version 40 adds the two tables used for profile timing and the currently working profile,
	 * then asks the application object to restore profiles. There is no transaction of its own
	 * here: a failure is logged and the tables created before it stay in place.
	 */
	private void upgradeToDB40(SQLiteDatabase db) {
		Logger.info("DbOpenHelper", "DB upgrade to version 40 start.");

		try {
			// Created before restoreProfiles runs, so that call sees a schema that already has
			// both tables.
			db.execSQL("create table activeProfilesNextTimes(_id integer primary key autoincrement, time_on long, time_off long, current_profile_id integer, repeated boolean );");

			db.execSQL("create table currentWorkingProfile(_id integer, current_profile_id integer );");

			final CallsAutoresponderApplication app = CallsAutoresponderApplication
					.getInstance(context);
			// Called while onUpgrade is still in progress, with the same context the helper was
			// built with.
			app.restoreProfiles(context);
		} catch (Exception e) {
			Logger.warning("DbOpenHelper",
					"Error upgrade DB to version 40 : " + e.getMessage());
		}

		Logger.info("DbOpenHelper", "DB upgrade to version 40 end.");
	}

	/**
	 * Version 41 only rebuilds and reseeds the menu tables; stored menu rows are lost.
	 */
	private void upgradeToDB41(SQLiteDatabase db) {
		Logger.info("DbOpenHelper", "DB upgrade to version 41 start.");
		
		try {
			recreateMenuTables(db);
		} catch (Exception e) {
			Logger.warning("DbOpenHelper",
					"Error upgrade DB to version 41 : " + e.getMessage());
		}
		
		Logger.info("DbOpenHelper", "DB upgrade to version 41 end.");
	}

	/**
	 * Version 42 replaces the billing rows with defaults and adds the hangouts flag to statuses.
	 * The steps are not in a transaction, so if the ALTER throws the reseeded billing rows stay.
	 */
	private void upgradeToDB42(SQLiteDatabase db) {
		Logger.info("DbOpenHelper", "DB upgrade to version 42 start.");
		
		try {
			// Clears all rows first so initDefaultBillingData does not add a second copy of the
			// defaults.
			db.execSQL("delete from iabilling");
			IaBillingTable.initDefaultBillingData(context, db);
			// NOT NULL with default 0, so every existing status gets 0 for the new column.
			db.execSQL("ALTER TABLE statuses ADD respond_to_hangouts boolean NOT NULL default 0");
			if (Logger.enabled) {
				Logger.info("DbOpenHelper", "Added respond to hangouts to settings table");
			}		
		} catch (Exception e) {
			Logger.warning("DbOpenHelper",
					"Error upgrade DB to version 42 : " + e.getMessage());
		}

		Logger.info("DbOpenHelper", "DB upgrade to version 42 end.");
	}

	/**
	 * Version 43 reseeds billing, adds five responder flags to statuses, then rebuilds the menu
	 * and billing tables. A throw at any statement skips every statement after it, including the
	 * rebuilds.
	 */
	private void upgradeToDB43(SQLiteDatabase db) {
		Logger.info("DbOpenHelper", "DB upgrade to version 43 start.");
		
		try {
			db.execSQL("delete from iabilling");
			IaBillingTable.initDefaultBillingData(context, db);
			
			// Each ALTER is separate because SQLite adds one column per statement; existing rows
			// get 0 in each.
			db.execSQL("ALTER TABLE statuses ADD respond_to_instagram boolean NOT NULL default 0");
			db.execSQL("ALTER TABLE statuses ADD respond_to_telegram boolean NOT NULL default 0");
			db.execSQL("ALTER TABLE statuses ADD respond_to_linkedin boolean NOT NULL default 0");
			db.execSQL("ALTER TABLE statuses ADD respond_to_viber boolean NOT NULL default 0");
			db.execSQL("ALTER TABLE statuses ADD respond_to_skype boolean NOT NULL default 0");
			if (Logger.enabled) {
				Logger.info("DbOpenHelper", "Added respond to instagram, telegram, linkedin, viber, skype to settings table");
			}		

			recreateMenuTables(db);
			
			// Drops iabilling and seeds it again, so the billing rows written at the start of this
			// step are replaced once more.
			recreateIabillingTable(db);
		} catch (Exception e) {
			Logger.warning("DbOpenHelper",
					"Error upgrade DB to version 43 : " + e.getMessage());
		}

		Logger.info("DbOpenHelper", "DB upgrade to version 43 end.");
	}

	/**
	 * Version 5 creates the settings table from SettingsTable.createTableSql. Later steps (7, 15,
	 * 18, 19, 20, 30, 32) add columns to settings, so this must come first, which the version
	 * order in onUpgrade ensures.
	 */
	private void upgradeToDB5(SQLiteDatabase db) {
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "DB upgrade to version 5 start.");
		}

		try {
			db.beginTransaction();
			db.execSQL(SettingsTable.createTableSql);
			db.setTransactionSuccessful();

		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.warning("DbOpenHelper", "Error upgrade DB to version 5 : " + e.getMessage());
			}
		} finally {
			db.endTransaction();
		}

		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "DB upgrade to version 5 finish.");
		}
	}

	/**
	 * Part of version 4: turns each active status into one new profilers row. For the status saved
	 * as current in settings, the stored dates are kept as they are; for any other status,
	 * ProfileTimeUtils recomputes start and end dates relative to now. A row counts as active only
	 * if its end is after now and isWithinMinuteOf does not report it as close to now. The saved
	 * current status, when still active, is then activated again under its new profile id. Any
	 * exception ends the loop and is logged; rows inserted before it stay.
	 */
	private void copyTimeDateColumnsToProfilers(SQLiteDatabase db) {
		Cursor cursor = null;
		// Read once so every row is judged against the same instant.
		final long currentTime = System.currentTimeMillis();
		
		try {
			final String[] columns = { "id", "start_time",
					"start_date", "end_time", "end_date" };

			// Only rows matched by StatusTable.SELECTION_ACTIVE, with no selection arguments,
			// become profiles; the columns are read by position, 0 to 4, in the order of this
			// array.
			cursor = db.query("statuses", columns,
					StatusTable.SELECTION_ACTIVE, null, null, null, null);

			if (cursor != null) {
				if (Logger.enabled) {
					Logger.info("DbOpenHelper", "copyTimeDateColumnsToProfilersDb ..");
				}

				// Set in both branches below on every pass, so a value never carries over from the
				// previous row.
				boolean isNotRepeatingProfile = false;
				// Reused for every row and cleared after each insert, so no key from one row leaks
				// into the next.
				final ContentValues cv = new ContentValues();
				while (cursor.moveToNext()) {
					// Read on every pass; -1 comes back when no current status is saved, and since
					// status ids from autoincrement start at 1, no row matches then and every row
					// goes through the recompute branch.
					final int currentStatusId = SettingsHandler.getInstance(context).getInt("current_status_id", -1);
					final Profile profile = new Profile();

					profile.setStatusId(cursor.getInt(0));
					profile.setStartTime(cursor.getString(1));
					profile.setStartDate(cursor.getString(2));
					profile.setEndTime(cursor.getString(3));
					profile.setEndDate(cursor.getString(4));

					// Keeps the old status's own dates for the one status that was running, so its
					// schedule is not shifted by the recompute.
					if(profile.getStatusId() == currentStatusId) {
						if (Logger.enabled) {
							Logger.info("DbOpenHelper", "use for this profile data from old status table.");
						}
						isNotRepeatingProfile = true;
					} else {
						// Replaces the stored start and end dates with the ones
						// getCorrectStartAndEndStatusDay derives from the profile and currentTime.
						ProfileTimeUtils.setStartEndDates(profile,
								ProfileTimeUtils.getCorrectStartAndEndStatusDay(profile, currentTime));
						isNotRepeatingProfile = false;
					}
					// Turns the end time and end date strings into epoch milliseconds for the
					// active check below.
					long endDateTime = ProfileTimeUtils.getMillisFromDateAndTime(
							profile.getEndTime(), profile.getEndDate());
					final boolean isActiveProfile = endDateTime > currentTime && !ProfileTimeUtils.isWithinMinuteOf(endDateTime, currentTime);

					cv.put("status_id", profile.getStatusId());
					cv.put("is_active", isActiveProfile);
					cv.put("start_time", profile.getStartTime());
					cv.put("start_date", profile.getStartDate());
					cv.put("end_time", profile.getEndTime());
					cv.put("end_date", profile.getEndDate());
					// Every migrated profile starts with all seven weekday flags and is_repeat set
					// to false; columns not set here, such as status_type or need_alarm, stay NULL
					// or take their declared defaults.
					cv.put("repeat_0", false);
					cv.put("repeat_1", false);
					cv.put("repeat_2", false);
					cv.put("repeat_3", false);
					cv.put("repeat_4", false);
					cv.put("repeat_5", false);
					cv.put("repeat_6", false);
					cv.put("is_repeat", false);

					// insert returns the new row id, or -1 if the row could not be inserted; the
					// id is only logged here and passed on below.
					final long newProfileId = db.insert(
							"profilers", null, cv);
					if (Logger.enabled) {
						Logger.info("DbOpenHelper", "create new profile id=" + newProfileId + " for status id=" + profile.getStatusId() + " start time=" + profile.getStartTime() +
						" start date=" + profile.getStartDate() + " end time=" + profile.getEndTime() + " end date=" + profile.getEndDate());
					}

					cv.clear();
					
					// Only the profile built from the saved current status, and only while it is
					// still active, is sent for activation; the long row id is narrowed to int for
					// the call.
					if (isNotRepeatingProfile && isActiveProfile) {
						StatusHandlerUtils.sendActivateProfile(true, context, (int) newProfileId);
					}
				}

			}

		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.info("DbOpenHelper", "upgrade default values MessagesTbl exception: " + e.getMessage());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			cursor = null;
		}

	}

	/**
	 * Part of version 3: adds seven columns to statuses, then carries over the status that
	 * settings record as running. None of the ALTERs is guarded here, so a failure throws to
	 * upgradeToDB3's catch and skips the rest of that step. Only a running status of type 1 with a
	 * saved end time gets its times written into its row and is marked active; a running status of
	 * type 3 is cleared from settings and deactivated instead.
	 */
	private void upgradeStatusTable(SQLiteDatabase db) {
		final String SQL_ADD_TYPE_COLUMN = "ALTER TABLE statuses ADD type integer";

		db.execSQL(SQL_ADD_TYPE_COLUMN);
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "next upgrade StatusTbl sql:" + SQL_ADD_TYPE_COLUMN);
		}

		final String SQL_ADD_RESPONDER_TYPE_COLUMN = "ALTER TABLE statuses ADD responder_type integer";
		db.execSQL(SQL_ADD_RESPONDER_TYPE_COLUMN);
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "next upgrade StatusTbl sql:" + SQL_ADD_RESPONDER_TYPE_COLUMN);
		}

		final String SQL_ADD_START_TIME_COLUMN = "ALTER TABLE statuses ADD start_time varchar(8)";
		db.execSQL(SQL_ADD_START_TIME_COLUMN);
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "next upgrade StatusTbl sql:" + SQL_ADD_START_TIME_COLUMN);
		}
		
		final String SQL_ADD_END_TIME_COLUMN = "ALTER TABLE statuses ADD end_time varchar(8)";
		db.execSQL(SQL_ADD_END_TIME_COLUMN);
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "next upgrade StatusTbl sql:" + SQL_ADD_END_TIME_COLUMN);
		}
		
		// NOT NULL with a default, so existing rows get a value and SQLite accepts the new column.
		final String SQL_ADD_IS_ACTIVE_COLUMN = "ALTER TABLE statuses ADD is_active boolean NOT NULL DEFAULT FALSE";
		
		db.execSQL(SQL_ADD_IS_ACTIVE_COLUMN);
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "next upgrade StatusTbl sql:" + SQL_ADD_IS_ACTIVE_COLUMN);
		}
		
		final String SQL_ADD_START_DATE_COLUMN = "ALTER TABLE statuses ADD start_date varchar(16)";
		
		db.execSQL(SQL_ADD_START_DATE_COLUMN);
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "next upgrade StatusTbl sql:" + SQL_ADD_START_DATE_COLUMN);
		}
		
		final String SQL_ADD_END_DATE_COLUMN = "ALTER TABLE statuses ADD end_date varchar(16)";
		
		db.execSQL(SQL_ADD_END_DATE_COLUMN);
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "next upgrade StatusTbl sql:" + SQL_ADD_END_DATE_COLUMN);
		}
		
		SettingsHandler handler = SettingsHandler.getInstance(context);
		final int currentStatusId = handler.getInt("current_status_id", -1);
		
		if(Logger.enabled) {
			Logger.info("DbOpenHelper", "Update Current status process for currentStatusId=" + currentStatusId);
		}
		
		// -1 is the default for a missing key, so the migration below only runs when some status
		// id is saved.
		if(currentStatusId > -1) {
			final int currentStatusType = handler.getInt("current_status_type", -1);
			
			long startTime = -1L;
			long endTime = -1L;
			
			// Only types 1 and 3 are handled; for any other type startTime and endTime stay -1 and
			// nothing is written.
			switch (currentStatusType) {
			case 1: {
				startTime = handler.getLong("status_time_from", -1L);
				endTime = handler.getLong("status_time_to", -1L);

				break;
			} case 3: {
				// Clears the saved current status first, then requests deactivation of the same id
				// read above.
				handler.saveInt("current_status_id", -1, true);

				StatusHandlerUtils.sendDeactivateProfile(true, context, currentStatusId);

				break;
			}
			}
			
			// False for type 3 and other types, and for type 1 when no end time was saved, since
			// both getLong calls default to -1.
			if(endTime > -1L) {
				Time newStartTime = new Time();
				// Time.set(long) splits the epoch milliseconds into fields in the device's default
				// time zone.
				newStartTime.set(startTime);
				
				Time newEndTime = new Time();
				newEndTime.set(endTime);
				
				if(Logger.enabled) {
					Logger.info("DbOpenHelper", "Update time to currently working status id="
											+ currentStatusId
											+ " type="
											+ currentStatusType
											+ " startTime="
											+ newStartTime.hour
											+ ":"
											+ newStartTime.minute
											+ " endTime="
											+ newEndTime.hour
											+ ":"
											+ newEndTime.minute);
				}
				
				final ContentValues cv = new ContentValues();
				// Hours and minutes are written without zero padding, so 09:05 is stored as "9:5".
				cv.put("start_time",
						newStartTime.hour + ":" + newStartTime.minute);
				cv.put("end_time", newEndTime.hour + ":"
						+ newEndTime.minute);
				
				// Time.month is 0-based and monthDay runs from 1, and both are passed to
				// formatDateKey exactly as Time holds them.
				cv.put("start_date", ProfileTimeUtils.formatDateKey(newStartTime.monthDay, newStartTime.month, newStartTime.year));
				cv.put("end_date", ProfileTimeUtils.formatDateKey(newEndTime.monthDay, newEndTime.month, newEndTime.year));
				
				// Marks only the row found by StatusTable.SELECTION_BY_ID with the saved id; every
				// other status keeps is_active at its default.
				cv.put("is_active", true);
				
				db.update("statuses", cv,
						StatusTable.SELECTION_BY_ID,
						new String[] { String.valueOf(currentStatusId) });

			}
		}
	}
	
	/**
	 * Part of version 3: adds a type and a status id column to messages and fills the status id
	 * for every message. Each message is looked up by its id, first in statuses and, when that
	 * returns a negative id, in the contact list table; the result is stored as returned, a
	 * negative value included. Default status types are seeded at the end.
	 */
	private void upgradeMessagesTable(SQLiteDatabase db) {
		// The concatenation gives "DEFAULT 1", so existing messages read 1 in _type.
		final String SQL_ADD_TYPE_COLUMN = "ALTER TABLE messages ADD _type integer DEFAULT " + 1;

		db.execSQL(SQL_ADD_TYPE_COLUMN);
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "next upgrade MessagesTbl sql:" + SQL_ADD_TYPE_COLUMN);
		}

		final String SQL_ADD_STATUS_ID_COLUMN = "ALTER TABLE messages ADD _statusId integer";
		
		db.execSQL(SQL_ADD_STATUS_ID_COLUMN);
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "next upgrade MessagesTbl sql:" + SQL_ADD_STATUS_ID_COLUMN);
		}

		Cursor cursor = null;
		try {
			final String[] columns = { "_id" };

			cursor = db.query("messages", columns, null,
					null, null, null, null);

			if (cursor != null) {
				if (Logger.enabled) {
					Logger.info("DbOpenHelper", "upgrade default values MessagesTbl");
				}

				final ContentValues cv = new ContentValues();

				while (cursor.moveToNext()) {
					final int messageId = cursor.getInt(0);

					int newStatusId = StatusTable.getStatusIdByMessageId(db,
							messageId);
					// A negative id from StatusTable is treated as no match, and only then is the
					// contact list table consulted.
					if (newStatusId < 0) {
						newStatusId = ContactListV2Table.getStatusIdByMessageId(
								db, messageId);
					}
					cv.put("_statusId", newStatusId);
					// Updates the one message row selected by MessageTable.idSelection with this
					// message's id; cv is cleared afterward for reuse.
					db.update("messages", cv, MessageTable.idSelection,
							new String[] { String.valueOf(messageId) });
					cv.clear();
				}

			}

		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.info("DbOpenHelper", "upgrade default values MessagesTbl exception: " + e.getMessage());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			cursor = null;
		}
		
		// Outside the try, so an exception here goes to upgradeToDB3's catch; it relies on
		// status_types, which upgradeToDB3 creates before calling upgradeStatusTable.
		StatusTypesTable.initDefault(context, db);
	}

	/**
	 * Builds "update statuses set type=1", which has no WHERE clause and so sets type 1 on every
	 * status row.
	 */
	private String buildStatusTypeUpdateSql() {
		return new StringBuilder().append("update ").append("statuses").append(" set ")
				.append("type").append("=")
				.append(1).toString();
	}

	/**
	 * Version 3 adds status types, the scheduling and type columns on statuses and messages,
	 * attachments and the first sending_mms table. The order matters: status_types must exist
	 * before upgradeMessagesTable seeds it, and the type column must exist before the update that
	 * sets it. A throw skips every later statement, and the transaction is then left unmarked.
	 */
	private void upgradeToDB3(SQLiteDatabase db) {
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "DB upgrade to version 3 start.");
		}
		
		try {
			db.beginTransaction();
			db.execSQL("create table status_types(id integer primary key, name text not null);");
			upgradeStatusTable(db);
			upgradeMessagesTable(db);
			// Runs after upgradeStatusTable added the type column and sets every existing status
			// to type 1.
			db.execSQL(buildStatusTypeUpdateSql());
			
			db.execSQL("create table attachments(id integer primary key autoincrement, message_id integer, type integer, file_name varchar(80), url varchar(300));");
			
			if (Logger.enabled) {
				Logger.info("DbOpenHelper", "Create old sending messages table sql=create table sending_mms(id integer primary key autoincrement, lookup text default '', phone_number varchar(30), send_type integer, message integer, retry_index integer, due_time long, error_type integer, status integer, multipart_sent varchar(30) );");
			}
			// This first sending_mms table is altered in version 4 and copied into sending_mms_v2
			// and dropped in version 15.
			db.execSQL("create table sending_mms(id integer primary key autoincrement, lookup text default '', phone_number varchar(30), send_type integer, message integer, retry_index integer, due_time long, error_type integer, status integer, multipart_sent varchar(30) );");
			db.setTransactionSuccessful();
			
		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.warning("DbOpenHelper", "Error upgrade DB to version 3 : " + e.getMessage());
			}
		} finally {
			db.endTransaction();
		}
		
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "DB upgrade to version 3 finish.");
		}
	}

	/**
	 * Parses entries of the form key|time separated by ";" and stores each as a sent record for
	 * profileId. The key is the text before the first "|" and the time is the rest parsed as a
	 * Long. For "a|100;b|200;c|x;d" it stores (a, 100) and (b, 200); "c|x" throws
	 * NumberFormatException, which is caught and logged so later entries still run, and "d" has no
	 * "|" and is skipped.
	 */
	private void insertSentPhoneNumbersToTbl(SQLiteDatabase db, int profileId, String sentPhonesKeysValues) {
		Logger.debug("DbOpenHelper", "insertSentPhoneNumbersToTbl profileId=" + profileId + " numbers=" + sentPhonesKeysValues);
		String[] keysTimes = sentPhonesKeysValues.split(";");
		Long sentTime = null;
		
		
		for (String keyToTimeStr : keysTimes) {
			int index = keyToTimeStr.indexOf("|");
			// Requires at least one character before the separator; an entry starting with "|"
			// gives index 0 and is skipped.
			if (index > 0) {
				try {
					String key = keyToTimeStr.substring(0, index);
					// Everything after the first "|" must be a number, so "k|1|2" throws on "1|2"
					// and is dropped.
					sentTime = Long.valueOf(keyToTimeStr.substring(index + 1));
					KeyToTimeTable.insertRecord(db, profileId, key, sentTime);
				} catch (Exception e) {
					if (Logger.enabled) {
						Logger.error("DbOpenHelper", "Restore sent numbers error: " + e.getMessage(), e);
					}
				}
	
			}
		}
	}
	
	/**
	 * Same key|time format as insertSentPhoneNumbersToTbl, but each entry is filed under the
	 * working profile whose status keywords the key ends with; an entry that matches no working
	 * profile is dropped. The list of working profiles is read once before the loop.
	 */
	private void insertKeywordSentKeyTimes(SQLiteDatabase db, String sentPhonesKeysValues) {
		Logger.debug("DbOpenHelper", "insertKeywoedKeyTimeToTbl keys=" + sentPhonesKeysValues);
		String[] keysTimes = sentPhonesKeysValues.split(";");
		Long sentTime = null;
		ArrayList<Profile> profiles = null;
		
		profiles = ProfilesTable.getWorkingProfiles(db);
		for (String keyToTimeStr : keysTimes) {
			int index = keyToTimeStr.indexOf("|");
			if (index > 0) {
				try {
					String key = keyToTimeStr.substring(0, index);
					sentTime = Long.valueOf(keyToTimeStr.substring(index + 1));
					// Looked up per entry; a null result means no working profile's keywords
					// matched.
					Profile profile = findWorkingKeywordProfile(profiles, key);
					if (profile != null) {
						KeyToTimeTable.insertRecord(db, profile.getId(), key, sentTime);
					}
				} catch (Exception e) {
					Logger.error("DbOpenHelper", "Restore sent numbers error: " + e.getMessage(), e);
				}
	
			}
		}
	}
	
	/**
	 * Returns the first profile in list order whose status keywords are a suffix of the key, so
	 * when several match, the earlier one wins. A profile without a status is skipped; if
	 * getKeywords returns null, String.endsWith throws a NullPointerException, which the caller's
	 * per-entry catch logs.
	 */
	private Profile findWorkingKeywordProfile(ArrayList<Profile> profiles, String key) {
		for (Profile profile : profiles) {
			Status status = profile.getStatus();
			if (status != null && key.endsWith(status.getKeywords())) {
				Logger.debug("DbOpenHelper", "getWorkingKeywordProfile "  + profile.getId() + " key=" + key);
				return profile;
			}
		}
		return null;
	}
	
	/**
	 * Version 24 creates sentToNumbers and moves the sent-number records kept in settings into it.
	 * Responder builds move the record for the saved current profile; builds with keywords move
	 * the keyword record, matched to working profiles. The table is created before either move so
	 * both can write to it.
	 */
	private void upgradeToDB24(SQLiteDatabase db) {
		Logger.info("DbOpenHelper", "DB upgrade to version 24 start.");
		
		final SettingsHandler handler = SettingsHandler.getInstance(context);
		try {
			db.beginTransaction();
			
			db.execSQL("create table sentToNumbers(_id integer primary key autoincrement, profile_id integer,key varchar(250), time long );");
			
			if(UiConst.isResponder(context)) {
				final int currentProfileId = handler.getInt("current_profile_id", -1);
				// -1 is the default when no current profile is saved, and the move is then
				// skipped.
				if (currentProfileId > -1) {
					insertSentPhoneNumbersToTbl(db, currentProfileId, handler.getString("sent_resp_numbers", ""));
				}
			}
			
			if (UiConst.hasKeywords(context)) {
				insertKeywordSentKeyTimes(db, SettingsHandler.getInstance(context).getString("sent_keywords_resp_numbers", ""));
			}
			
			db.setTransactionSuccessful();
		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.warning("DbOpenHelper", "Error upgrade DB to version 24 : " + e.getMessage());
			}
		} finally {
			db.endTransaction();
		}

		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "DB upgrade to version 24 finish.");
		}
	}

	/**
	 * Version 25 replaces keywordiabilling with an empty table in the latest shape and reseeds it.
	 * onCreate only creates this table when keywords are enabled; where it is missing, the DROP
	 * throws, the catch logs it and no table is created.
	 */
	private void upgradeToDB25(SQLiteDatabase db) {
		Logger.info("DbOpenHelper", "DB upgrade to version 25 start.");
		
		try {
			db.execSQL("DROP TABLE keywordiabilling");
			db.execSQL("create table keywordiabilling(_id integer primary key autoincrement, google_sku varchar(50), period integer, count integer, price varchar(16), active boolean,title varchar(30),price_description varchar(30),show_order integer, period_description varchar(30), sku_type varchar(10) );");
			KeywordIaBillingTbl.initDefaultBillingData(context, db);
		} catch (Exception e) {
			Logger.warning("DbOpenHelper",
					"Error upgrade DB to version 25 : " + e.getMessage());
		}
		
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "DB upgrade to version 25 finish.");
		}
	}	
	
	/**
	 * Part of version 6: rebuilds profilers with the latest column list and keeps fourteen data
	 * columns plus the key. The backup reads the key from a column named id in profilers and
	 * writes it to _id; columns outside the list (status_type, working_now, need_alarm,
	 * is_default, sender_type and others) take their defaults or NULL. Like recreateStatusesTable,
	 * it uses a temporary backup_store that is dropped at the end.
	 */
	private void recreateProfilersTable(SQLiteDatabase db) {
		final String oldTableColumns = new StringBuilder()
				.append("status_id").append(", ")
				.append("is_active").append(", ")
				.append("start_time").append(", ")
				.append("end_time").append(", ")
				.append("start_date").append(", ")
				.append("end_date").append(", ")
				.append("is_repeat").append(", ")
				.append("repeat_0").append(", ")
				.append("repeat_1").append(", ")
				.append("repeat_2").append(", ")
				.append("repeat_3").append(", ")
				.append("repeat_4").append(", ")
				.append("repeat_5").append(", ")
				.append("repeat_6").toString();
		// The key column is named id on the read side and _id on the write side, so the two lists
		// differ only in their first entry.
		final String oldTableColumnsWithId = "id, " + oldTableColumns;
		
		final String newTableColumnsWithId = "_id, " + oldTableColumns;

		final String SQL_CREATE_TEMP_TABLE = "CREATE TEMPORARY TABLE backup_store (_id integer primary key autoincrement, status_id integer, status_type integer, is_active boolean, working_now boolean, start_time varchar(8), end_time varchar(8), start_date varchar(16), end_date varchar(16), need_alarm boolean, is_repeat boolean, repeat_0 boolean,repeat_1 boolean,repeat_2 boolean,repeat_3 boolean,repeat_4 boolean,repeat_5 boolean,repeat_6 boolean,repeat_monthly boolean,repeat_yearly boolean,is_default boolean,last_run_id integer default 0 , sender_type integer,is_temporary boolean NOT NULL default 0 );";

		final String SQL_COPY_OLD_DATA_BACKUP = "INSERT INTO backup_store ("
				+ newTableColumnsWithId
				+ ")" 
				+ " SELECT " + oldTableColumnsWithId + " FROM profilers";

		// The explicit column list maps the selected columns by name onto the new profilers
		// table, so the column order in the create statement does not matter here.
		final String SQL_COPY_OLD_DATA = "INSERT INTO profilers (" + newTableColumnsWithId + ") SELECT " + newTableColumnsWithId + " FROM backup_store";

		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "EXEC " + SQL_CREATE_TEMP_TABLE);
		}
		db.execSQL(SQL_CREATE_TEMP_TABLE);

		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "EXEC " + SQL_COPY_OLD_DATA_BACKUP);
		}
		db.execSQL(SQL_COPY_OLD_DATA_BACKUP);

		// Dropped only after the backup copy, so the rows live in backup_store while profilers is
		// recreated.
		db.execSQL("DROP TABLE profilers");
		
		// Same statement onCreate uses, so the rebuilt table matches a fresh install.
		db.execSQL("create table profilers(_id integer primary key autoincrement, status_id integer, status_type integer, is_active boolean, working_now boolean, start_time varchar(8), end_time varchar(8), start_date varchar(16), end_date varchar(16), need_alarm boolean, is_repeat boolean, repeat_0 boolean,repeat_1 boolean,repeat_2 boolean,repeat_3 boolean,repeat_4 boolean,repeat_5 boolean,repeat_6 boolean,repeat_monthly boolean,repeat_yearly boolean,is_default boolean,last_run_id integer default 0 , sender_type integer,is_temporary boolean NOT NULL default 0 );");
		
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "EXEC " + SQL_COPY_OLD_DATA);
		}
		db.execSQL(SQL_COPY_OLD_DATA);

		final String SQL_DROP_TEMP_TABLE = "DROP TABLE backup_store;";

		// Dropped so later steps on the same connection can create a temporary table of that name
		// again.
		db.execSQL(SQL_DROP_TEMP_TABLE);
	}

	/**
	 * Version 26 empties menu and inserts the default entries. There is no transaction here, so if
	 * insertDefaultMenu throws after the delete, the catch logs it and the menu keeps only the
	 * rows inserted before the failure.
	 */
	private void upgradeToDB26(SQLiteDatabase db) {
		Logger.info("DbOpenHelper", "DB upgrade to version 26 start.");
		
		try {
			
			db.execSQL("delete from menu");
			
			MenuTable.insertDefaultMenu(context, db);
		} catch (Exception e) {
			Logger.warning("DbOpenHelper",
					"Error upgrade DB to version 26 : " + e.getMessage());
		}
		
		Logger.info("DbOpenHelper", "DB upgrade to version 26 end.");
	}

	private void upgradeToDB27(SQLiteDatabase db) {
		Logger.info("DbOpenHelper", "DB upgrade to version 27 start.");
		
		try {
			// NOT NULL with default 1, so every existing status becomes visible.
			final String SQL_ADD_VISIBLE_COLUMN = "ALTER TABLE statuses ADD visible boolean NOT NULL default 1";

			db.execSQL(SQL_ADD_VISIBLE_COLUMN);
			Logger.info("DbOpenHelper", "upgrade StatusTbl sql:" + SQL_ADD_VISIBLE_COLUMN);
		} catch (Exception e) {
			Logger.warning("DbOpenHelper",
					"Error upgrade DB to version 27 : " + e.getMessage());
		}

		Logger.info("DbOpenHelper", "DB upgrade to version 27 end.");
	}
	
	/**
	 * Version 28 sets every status visible, then adds the diagnostic status, hidden, and a type 1
	 * message holding the diagnostic text linked to it. Both names come from string resources, so
	 * version 29 can find the same rows by name later.
	 */
	private void upgradeToDB28(SQLiteDatabase db) {
		Logger.info("DbOpenHelper", "DB upgrade to version 28 start.");
		
		try {
			final String SQL_UPDATE_STATUS_VISIBILITY = "UPDATE statuses set visible=1";

			db.execSQL(SQL_UPDATE_STATUS_VISIBILITY);
			Logger.info("DbOpenHelper", "Set all old statuses visibility to true. StatusTbl sql:" + SQL_UPDATE_STATUS_VISIBILITY);
			
			final String statusName = context.getResources().getString(R.string.diagnostic_hidden_status_name);
			final String msgText = context.getResources().getString(R.string.diagnostic_test_message);
			
			final long statusId = StatusTable.insertStatusWithFlags(db, statusName, false, false);
			// The new status id is narrowed to int for the message's status link.
			final long messageId = MessageTable.insertMessage(db, 1, msgText, (int)statusId);
			Logger.info("DbOpenHelper", "insert diagnostic hidden status statusId=" + statusId + " messageId=" + messageId);
			
		} catch (Exception e) {
			Logger.warning("DbOpenHelper",
					"Error upgrade DB to version 28 : " + e.getMessage());
		}

		Logger.info("DbOpenHelper", "DB upgrade to version 28 end.");
	}

	/**
	 * Version 29 sets visible to 1 on every status whose name is not the diagnostic name, then
	 * finds the diagnostic status by name and its message by text, and stores that message id on
	 * the status through StatusTable.setMessageId.
	 */
	private void upgradeToDB29(SQLiteDatabase db) {
		Logger.info("DbOpenHelper", "DB upgrade to version 29 start.");
		
		try {
			final String statusName = context.getResources().getString(R.string.diagnostic_hidden_status_name);
			final String msgText = context.getResources().getString(R.string.diagnostic_test_message);
			
			ContentValues cv = new ContentValues();
			cv.put("visible", 1);
			// StatusTable.SELECTION_NOT_NAME is bound to the diagnostic name, so that one status
			// is left out of the update.
			int count = db.update("statuses", cv, StatusTable.SELECTION_NOT_NAME, new String[] {statusName});
			Logger.info("DbOpenHelper", "Update visibilty for all visible statuses. count=" + count);
			
			long statusId = StatusTable.findStatusIdByName(db, statusName);
			long messageId = MessageTable.getMessageIdByName(db, msgText);
			Logger.info("DbOpenHelper", "Update messageId=" + msgText + " for diagnostic status statusId=" + statusId);
			StatusTable.setMessageId(db, statusId, messageId);
		} catch (Exception e) {
			Logger.warning("DbOpenHelper",
					"Error upgrade DB to version 29 : " + e.getMessage());
		}

		Logger.info("DbOpenHelper", "DB upgrade to version 29 end.");
	}
	
	/**
	 * Version 30 adds WhatsApp flags to statuses and four columns to settings, then writes
	 * explicit values into every row. The settings columns have no defaults, so without the second
	 * update existing rows would hold NULL. If any ALTER throws, the updates after it are skipped.
	 */
	private void upgradeToDB30(SQLiteDatabase db) {
		Logger.info("DbOpenHelper", "DB upgrade to version 30 start.");
		
		try {
			db.execSQL("ALTER TABLE statuses ADD respond_to_whatsapp boolean NOT NULL default 0");
			
			db.execSQL("ALTER TABLE statuses ADD respond_to_whatsapp_business boolean NOT NULL default 0");
			
			db.execSQL("ALTER TABLE settings ADD settings_type integer");
			
			db.execSQL("ALTER TABLE settings ADD respond_to_whatsapp_groups boolean");
			
			db.execSQL("ALTER TABLE settings ADD respond_to_whatsapp_business_groups boolean");
			
			db.execSQL("ALTER TABLE settings ADD tts_only_no_respond boolean");
			
			ContentValues cv = new ContentValues();
			cv.put("respond_to_whatsapp", false);
			cv.put("respond_to_whatsapp_business", false);
			// A null selection updates every row in the table.
			db.update("statuses", cv, null, null);
			cv.clear();
			
			cv.put("settings_type", 1);
			cv.put("respond_to_whatsapp_groups", false);
			cv.put("respond_to_whatsapp_business_groups", false);
			cv.put("tts_only_no_respond", false);
			// Every settings row gets settings_type 1 and false for the three new flags.
			db.update("settings", cv, null, null);
		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.warning("DbOpenHelper", "Error upgrade DB to version 30 : " + e.getMessage());
			}
		}
		Logger.info("DbOpenHelper", "DB upgrade to version 30 end.");
	}
	
	/**
	 * Version 19 adds columns to sending_mms_v2, profilers and settings, sets working_now to 0
	 * where it is NULL, and derives sender_type for existing profiles. The is_temporary column is
	 * added before insertSenderTypeForExistingProfilers, whose query filters on it.
	 */
	private void upgradeToDB19(SQLiteDatabase db) {
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "DB upgrade to version 19 start.");
		}
		
		try {
			db.execSQL("ALTER TABLE sending_mms_v2 ADD status_type integer");
			if (Logger.enabled) {
				Logger.info("DbOpenHelper", "Run sql:" + "ALTER TABLE sending_mms_v2 ADD status_type integer");
			}
			
			db.execSQL("ALTER TABLE sending_mms_v2 ADD is_test_message boolean NOT NULL default 0");
			if (Logger.enabled) {
				Logger.info("DbOpenHelper", "Run sql:" + "ALTER TABLE sending_mms_v2 ADD is_test_message boolean NOT NULL default 0");
			}
			
			db.execSQL("ALTER TABLE sending_mms_v2 ADD keywords varchar(202)");
			if (Logger.enabled) {
				Logger.info("DbOpenHelper", "Run sql:" + "ALTER TABLE sending_mms_v2 ADD keywords varchar(202)");
			}

			db.execSQL("ALTER TABLE profilers ADD is_temporary boolean NOT NULL default 0");
			if (Logger.enabled) {
				Logger.info("DbOpenHelper", "Run sql:" + "ALTER TABLE profilers ADD is_temporary boolean NOT NULL default 0");
			}

			db.execSQL("ALTER TABLE settings ADD once_in_min integer");
			if (Logger.enabled) {
				Logger.info("DbOpenHelper", "Run sql:" + "ALTER TABLE settings ADD once_in_min integer");
			}
			
			db.execSQL("ALTER TABLE settings ADD speech_rate integer");
			if (Logger.enabled) {
				Logger.info("DbOpenHelper", "Run sql:" + "ALTER TABLE settings ADD speech_rate integer");
			}
			
			final ContentValues cv = new ContentValues();

			cv.put("working_now", 0);

			// working_now was added in version 16 without a default, so rows still holding NULL
			// are set to 0 here.
			db.update("profilers", cv, "working_now IS NULL",
					null);
			
			insertSenderTypeForExistingProfilers(db);
			
		} catch (Exception e) {
			if(Logger.enabled) {
				Logger.error("DbOpenHelper", "upgradeToDB19 Exception : " + e.getMessage(), e);
			}
		}
		
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "DB upgrade to version 19 finish.");
		}
	}
	
	/**
	 * Version 16 reseeds billing, creates the subscription tables, adds status_type and
	 * working_now to profilers and fills them, adds keyword and message option columns to
	 * statuses, and replaces the menu. A throw at any statement skips the rest, since the whole
	 * step is in one try.
	 */
	private void upgradeToDB16(SQLiteDatabase db) {
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "DB upgrade to version 16 start.");
		}
		
		try {
			// Cleared first so initDefaultBillingData does not add the default rows a second time.
			db.execSQL("delete from iabilling");
			
			IaBillingTable.initDefaultBillingData(context, db);
			
			db.execSQL(SubscriptionsTable.createTableSql);
			db.execSQL(SubscribersTable.createTableSql);
			db.execSQL(GeneralSubscriptionTable.createTableSql);
			GeneralSubscriptionTable.initDefaultStatuses(context, db);
			
			db.execSQL("ALTER TABLE profilers ADD status_type int");
			
			db.execSQL("ALTER TABLE profilers ADD working_now boolean");
			
			// Needs the status_type column added just above; it copies each status's type onto its
			// profiles.
			updateProfilersStatusType(db);
			
			// Needs working_now, also added just above, and sets it false on every profile.
			resetWorkingNowFlags(db);
			
			db.execSQL("ALTER TABLE statuses ADD keywords varchar(202)");

			db.execSQL("ALTER TABLE statuses ADD send_opt_in boolean NOT NULL default FALSE");
			if (Logger.enabled) {
				Logger.info("DbOpenHelper", "Run sql:" + "ALTER TABLE statuses ADD send_opt_in boolean NOT NULL default FALSE");
			}

			db.execSQL("ALTER TABLE statuses ADD add_legal_text boolean NOT NULL default FALSE");
			if (Logger.enabled) {
				Logger.info("DbOpenHelper", "Run sql:" + "ALTER TABLE statuses ADD add_legal_text boolean NOT NULL default FALSE");
			}

			db.execSQL("ALTER TABLE statuses ADD add_privacy_policy boolean NOT NULL default FALSE");
			if (Logger.enabled) {
				Logger.info("DbOpenHelper", "Run sql:" + "ALTER TABLE statuses ADD add_privacy_policy boolean NOT NULL default FALSE");
			}

			db.execSQL("ALTER TABLE statuses ADD add_signature boolean NOT NULL default FALSE");
			if (Logger.enabled) {
				Logger.info("DbOpenHelper", "Run sql:" + "ALTER TABLE statuses ADD add_signature boolean NOT NULL default FALSE");
			}
			
			db.execSQL("ALTER TABLE statuses ADD add_opt_out boolean NOT NULL default FALSE");
			if (Logger.enabled) {
				Logger.info("DbOpenHelper", "Run sql:" + "ALTER TABLE statuses ADD add_opt_out boolean NOT NULL default FALSE");
			}
			//updates menu
			db.execSQL("delete from menu");
			MenuTable.insertDefaultMenu(context, db);
		} catch (Exception e) {
			if(Logger.enabled) {
				Logger.error("DbOpenHelper", "upgradeToDB16 Exception : " + e.getMessage(), e);
			}
		}
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "DB upgrade to version 16 finish.");
		}
	}

	/**
	 * Version 17 adds a subscription id column to statuses.
	 */
	private void upgradeToDB17(SQLiteDatabase db) {
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "DB upgrade to version 17 start.");
		}

		try {
			db.execSQL("ALTER TABLE statuses ADD subscription_id int");
			if (Logger.enabled) {
				Logger.info("DbOpenHelper", "Run sql:"
						+ "ALTER TABLE statuses ADD subscription_id int");
			}
		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.error("DbOpenHelper",
						"upgradeToDB17 Exception : " + e.getMessage(), e);
			}
		}
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "DB upgrade to version 17 finish.");
		}
	}

	/**
	 * Version 18 adds two keyword flags to settings and a sender type column to profilers;
	 * insertSenderTypeForExistingProfilers fills that column in version 19.
	 */
	private void upgradeToDB18(SQLiteDatabase db) {
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "DB upgrade to version 18 start.");
		}

		try {

			db.execSQL("ALTER TABLE settings ADD silent_keyword boolean");
			if (Logger.enabled) {
				Logger.info("DbOpenHelper",
						"Run sql:" + "ALTER TABLE settings ADD silent_keyword boolean");
			}

			db.execSQL("ALTER TABLE settings ADD vibrate_off_keyword boolean");
			if (Logger.enabled) {
				Logger.info("DbOpenHelper",
						"Run sql:" + "ALTER TABLE settings ADD vibrate_off_keyword boolean");
			}

			db.execSQL("ALTER TABLE profilers ADD sender_type integer");
			if (Logger.enabled) {
				Logger.info("DbOpenHelper", "Run sql:"
						+ "ALTER TABLE profilers ADD sender_type integer");
			}

		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.error("DbOpenHelper",
						"upgradeToDB17 Exception : " + e.getMessage(), e);
			}
		}
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "DB upgrade to version 18 finish.");
		}
	}

	/**
	 * Part of version 19: sets sender_type on profiles of status type 1 that are neither the
	 * default nor temporary. A profile with an end date gets 1 and one whose end date is null or
	 * has no characters gets 2, as TextUtils.isEmpty decides. Any exception ends the loop and is
	 * logged.
	 */
	private void insertSenderTypeForExistingProfilers(SQLiteDatabase db) {
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "insertSenderTypeForexistingProfilers");
		}

		Cursor cursor = null;
		try {
			cursor = db.query("profilers",
					ProfilesTable.PROFILE_COLUMNS,
					"status_type=? AND is_default=0 AND is_temporary=0", 
					new String[] { String.valueOf(1) }, null, null,
					null);

			if (cursor != null) {
				if (Logger.enabled) {
					Logger.info("DbOpenHelper",
							"insertSenderTypeForexistingProfilers found "
									+ cursor.getCount() + " profilers for update.");
				}
				int senderType;
				while (cursor.moveToNext()) {
					Profile profile = ProfilesTable.fromCursor(cursor);
					
					if (!TextUtils.isEmpty(profile.getEndDate())) {
						senderType = 1;
					} else {
						senderType = 2;
					}
					if (Logger.enabled) {
						Logger.info("DbOpenHelper", "set senderType=" + senderType + " for profile id=" + profile.getId());
					}
					
					ContentValues cv = new ContentValues();
					cv.put("sender_type", senderType);
					// Updates the single row with this profile's _id.
					db.update("profilers", cv, "_id=?",
							new String[] { String.valueOf(profile.getId()) });
				}
			}
		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.error("DbOpenHelper", "insertSenderTypeForexistingProfilers exception:"
						+ e.getMessage(), e);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			cursor = null;
		}
	}
	
	/**
	 * Part of version 16: copies each status's type onto every profile with that status_id.
	 * Profiles whose status_id matches no status keep NULL in status_type.
	 */
	private void updateProfilersStatusType(SQLiteDatabase db) {
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "updateStatusesNames");
		}

		Cursor cursor = null;
		try {
			cursor = db.query("statuses",
					StatusTable.COLUMNS_ID_TYPE, null,
					null, null, null, null);

			if (cursor != null) {

				while (cursor.moveToNext()) {
					// Reads by position, so StatusTable.COLUMNS_ID_TYPE must list the id first and
					// the type second.
					final int id = cursor.getInt(0);

					int type = cursor.getInt(1);

					ContentValues cv = new ContentValues();
					cv.put("status_type", type);
					db.update("profilers", cv, "status_id=?",
							new String[] { String.valueOf(id) });

				}
			}
		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.error("DbOpenHelper", "updateStatusesNames exception:"
						+ e.getMessage(), e);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			cursor = null;
		}
	}
	
	/**
	 * Sets working_now to false on every profile row, since the update has no selection; the count
	 * is only logged.
	 */
	private void resetWorkingNowFlags(SQLiteDatabase db) {
		ContentValues cv = new ContentValues();
		cv.put("working_now", false);
		
		int count = db.update("profilers", cv, null, null);
		
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "Update HAS_KEYWORDS and WORKING_NOW in rows count=" + count);
		}
	}
	
	/**
	 * Part of version 15: fills status_name on each sending_mms_v2 row by resolving its profile to
	 * a status and that status to a name. When the name comes back null or with no characters, the
	 * string resource for a deleted status is stored instead, so every visited row gets some name.
	 */
	private void updateSendingMmsStatusNames(SQLiteDatabase db) {
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "updateStatusesNames");
		}

		Cursor cursor = null;
		try {
			cursor = db.query("sending_mms_v2",
					SendingMessagesTbl.ID_PROFILE_PROJECTION, null, null,
					null, null, null);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					// Reads by position, so SendingMessagesTbl.ID_PROFILE_PROJECTION must list the
					// row id first and the profile id second.
					final long id = cursor.getLong(0);

					final long profileId = cursor.getLong(1);
					
					int statusId = ProfilesTable.getStatusIdByProfileId(db, profileId);

					String statusName = StatusTable.getStatusNameById(db,
							statusId);
					
					if (Logger.enabled) {
						Logger.info("DbOpenHelper", "updateStatusesNames next send id=" + id
								+ " statusId=" + statusId + " statusName=" + statusName);
					}

					if (TextUtils.isEmpty(statusName)) {
						statusName = context
								.getString(R.string.status_was_deleted);
					}

					ContentValues cv = new ContentValues();
					cv.put("status_name", statusName);
					db.update("sending_mms_v2", cv, "_id=?",
							new String[] { String.valueOf(id) });
				}

			}

		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.error("DbOpenHelper", "updateStatusesNames exception:"
						+ e.getMessage(), e);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			cursor = null;
		}
	}

	/**
	 * Version 15 replaces sending_mms with sending_mms_v2, copying every row, fills status names,
	 * then adds last_run_id to profilers and three flags to settings. The old table is dropped
	 * before the names are filled, so updateSendingMmsStatusNames only reads the new table. The
	 * StringBuilder is emptied between statements and reused for each ALTER.
	 */
	private void upgradeToDB15(SQLiteDatabase db) {
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "DB upgrade to version 15 start.");
		}

		try {

			db.beginTransaction();
			StringBuilder builder = new StringBuilder();
			// Same statement onCreate uses for sending_mms_v2; its _id is not copied below, so
			// copied rows get new ids.
			db.execSQL("create table sending_mms_v2(_id integer primary key autoincrement, profile_id integer, lookup text default '', phone_number varchar(30), send_type integer, message integer, retry_index integer, due_time long, error_type integer, status integer, multipart_sent varchar(30), run_id long default 0, sending_time long,status_name text, status_type integer, is_test_message boolean NOT NULL default 0, keywords varchar(202), display_name varchar(80),contact_bitmap BLOB );");

			builder.append("INSERT INTO ");
			builder.append("sending_mms_v2");
			builder.append("(");
			// The ten columns are listed in the same order on both sides and are matched by
			// position.
			builder.append(" profile_id, lookup, phone_number, send_type, message, retry_index, due_time, error_type, status, multipart_sent");
			builder.append(",sending_time )");
			builder.append(" SELECT ");
			builder.append(" profile_id, lookup, phone_number, send_type, message, retry_index, due_time, error_type, status, multipart_sent");
			// due_time is selected a second time and lands in sending_time, so every copied row
			// starts with its due time as its sending time.
			builder.append(", due_time FROM ");
			builder.append("sending_mms");

			db.execSQL(builder.toString());
			if (Logger.enabled) {
				Logger.info("DbOpenHelper", "Run sql:" + builder.toString());
			}

			db.execSQL("DROP TABLE sending_mms");

			updateSendingMmsStatusNames(db);

			// delete(0, length) empties the builder so the next statement starts fresh.
			builder.delete(0, builder.length());
			builder.append("ALTER TABLE ");
			builder.append("profilers");
			builder.append(" ADD ");
			builder.append("last_run_id");
			builder.append("  integer default 0");
			db.execSQL(builder.toString());
			if (Logger.enabled) {
				Logger.info("DbOpenHelper", "Run sql:" + builder.toString());
			}
			builder.delete(0, builder.length());

			builder.append("ALTER TABLE ");
			builder.append("settings");
			builder.append(" ADD ");
			builder.append("only_personalised");
			builder.append(" boolean ");
			db.execSQL(builder.toString());
			if (Logger.enabled) {
				Logger.info("DbOpenHelper", "Run sql:" + builder.toString());
			}
			builder.delete(0, builder.length());

			builder.append("ALTER TABLE ");
			builder.append("settings");
			builder.append(" ADD ");
			builder.append("even_answered");
			builder.append(" boolean ");
			db.execSQL(builder.toString());
			if (Logger.enabled) {
				Logger.info("DbOpenHelper", "Run sql:" + builder.toString());
			}
			builder.delete(0, builder.length());

			builder.append("ALTER TABLE ");
			builder.append("settings");
			builder.append(" ADD ");
			builder.append("not_replay_emergency");
			builder.append(" boolean ");
			db.execSQL(builder.toString());
			if (Logger.enabled) {
				Logger.info("DbOpenHelper", "Run sql:" + builder.toString());
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.warning("DbOpenHelper",
						"upgradeToDB15 Exception : " + e.getMessage());
			}
		} finally {
			db.endTransaction();
			if (Logger.enabled) {
				Logger.info("DbOpenHelper",
						"DB upgrade to version 15 finish.");
			}
		}

	}

	/**
	 * Version 20 adds two settings columns and a subname column to menu, then runs the block list
	 * pass. A throw at any ALTER skips that pass.
	 */
	private void upgradeToDB20(SQLiteDatabase db) {
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "DB upgrade to version 20 start.");
		}
		
		try {
			db.execSQL("ALTER TABLE settings ADD replay_from_number varchar(22)");
			if (Logger.enabled) {
				Logger.info("DbOpenHelper", "Run sql:" + "ALTER TABLE settings ADD replay_from_number varchar(22)");
			}

			db.execSQL("ALTER TABLE settings ADD dual_sim_mode_on boolean");
			if (Logger.enabled) {
				Logger.info("DbOpenHelper", "Run sql:" + "ALTER TABLE settings ADD dual_sim_mode_on boolean");
			}

			db.execSQL("ALTER TABLE menu ADD subname text");
			if (Logger.enabled) {
				Logger.info("DbOpenHelper",
						"Run sql:" + "ALTER TABLE menu ADD subname text");
			}
			
			updateListsPhoneToInternationalFormat(db);
		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.error("DbOpenHelper", "upgradeToDB20 Exception : " + e.getMessage(), e);
			}
		}
		
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "DB upgrade to version 20 finish.");
		}
	}

	private void upgradeToDB21(SQLiteDatabase db) {
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "DB upgrade to version 21 start.");
		}
		
		try {
			// Has no primary key, so rows are kept in whatever order they are inserted.
			db.execSQL("create table logs(date long, logs text );");
		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.error("DbOpenHelper", "upgradeToDB21 Exception : " + e.getMessage(), e);
			}
		}
		
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "DB upgrade to version 21 finish.");
		}
	}
	
	/**
	 * Version 22 empties menu and inserts the default entries again.
	 */
	private void upgradeToDB22(SQLiteDatabase db) {
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "DB upgrade to version 22 start.");
		}
		
		try {
			db.execSQL("delete from menu");
			MenuTable.insertDefaultMenu(context, db);
		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.error("DbOpenHelper", "upgradeToDB22 Exception : " + e.getMessage(), e);
			}
		}
		
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "DB upgrade to version 22 finish.");
		}
	}

	private void upgradeToDB23(SQLiteDatabase db) {
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "DB upgrade to version 23 start.");
		}
		
		try {
			db.execSQL("ALTER TABLE statuses ADD is_keyword_part_of_sentence boolean NOT NULL default 0");
			if (Logger.enabled) {
				Logger.info("DbOpenHelper", "Run sql:" + "ALTER TABLE statuses ADD is_keyword_part_of_sentence boolean NOT NULL default 0");
			}
		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.error("DbOpenHelper", "upgradeToDB23 Exception : " + e.getMessage(), e);
			}
		}
		
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "DB upgrade to version 23 finish.");
		}
	}
	
	/**
	 * Version 31 adds two columns to sending_mms_v2, rebuilds both menu tables and seeds billing,
	 * categories and menu. It repeats the work of recreateMenuTables inline and also calls
	 * initDefaultBillingData without clearing iabilling first.
	 */
	private void upgradeToDB31(SQLiteDatabase db) {
		Logger.info("DbOpenHelper", "DB upgrade to version 31 start.");
		
		try {
			db.execSQL("ALTER TABLE sending_mms_v2 ADD display_name varchar(80)");
			db.execSQL("ALTER TABLE sending_mms_v2 ADD contact_bitmap BLOB");
			
			db.execSQL("DROP TABLE dynamic_menu");
			db.execSQL("DROP TABLE menu");
			
			db.execSQL("create table dynamic_menu(id integer primary key autoincrement, name text, show boolean);");

			db.execSQL("create table menu(id integer primary key autoincrement, name text, subname text, icon blob, left_image integer, image blob, open_screen varchar(100), link varchar(500), category_id integer NOT NULL, static boolean NOT NULL, type integer, iabilling_sku varchar(300),iabilling_feature varchar(50),visible boolean NOT NULL default 1 );");
			
			IaBillingTable.initDefaultBillingData(context, db);
			MenuCategoryTbl.initDefaultCategories(context, db);
			MenuTable.insertDefaultMenu(context, db);
			
		} catch (Exception e) {
			if(Logger.enabled) {
				Logger.warning("DbOpenHelper", "Error upgrade DB to version 31 : " + e.getMessage());
			}
		}
		
		Logger.info("DbOpenHelper", "DB upgrade to version 31 end.");
	}
	
	/**
	 * Version 32 adds the Facebook flag to statuses, with existing rows set to 0, and a group flag
	 * to settings without a default.
	 */
	private void upgradeToDB32(SQLiteDatabase db) {
		Logger.info("DbOpenHelper", "DB upgrade to version 32 start.");
		
		try {
			db.execSQL("ALTER TABLE statuses ADD respond_to_facebook boolean NOT NULL default 0");
			
			db.execSQL("ALTER TABLE settings ADD respond_to_facebook_groups boolean");
		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.warning("DbOpenHelper", "Error upgrade DB to version 32 : " + e.getMessage());
			}
		}
		Logger.info("DbOpenHelper", "DB upgrade to version 32 end.");
	}
	
	/**
	 * Version 33 adds the Google Voice flag, then reads the settings row through
	 * SettingsTable.getSettings and writes it to shared preferences with the application context.
	 */
	private void upgradeToDB33(SQLiteDatabase db) {
		Logger.info("DbOpenHelper", "DB upgrade to version 33 start.");
		
		try {
			db.execSQL("ALTER TABLE statuses ADD respond_to_google_voice boolean NOT NULL default 0");
			if (Logger.enabled) {
				Logger.info("DbOpenHelper", "Added respond to google voice to settings table");
			}
			
			//refresh settings to SharedPreference
			SettingsHandler.Data data = SettingsTable.getSettings(db, -10L, 1);
			SharedPreferenceData sharedData = new SharedPreferenceData(data);
			sharedData.saveToPreferences(context.getApplicationContext());
		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.warning("DbOpenHelper", "Error upgrade DB to version 33 : " + e.getMessage());
			}
		}
		Logger.info("DbOpenHelper", "DB upgrade to version 33 end.");
	}
	
	private void upgradeToDB34(SQLiteDatabase db) {
		Logger.info("DbOpenHelper", "DB upgrade to version 34 start.");
		
		try {
			// NOT NULL with default 1, so every existing status gets 1 for SMS.
			db.execSQL("ALTER TABLE statuses ADD respond_to_sms boolean NOT NULL default 1");
			if (Logger.enabled) {
				Logger.info("DbOpenHelper", "Added respond to sms to settings table");
			}
		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.warning("DbOpenHelper", "Error upgrade DB to version 34 : " + e.getMessage());
			}
		}
		Logger.info("DbOpenHelper", "DB upgrade to version 34 end.");
	}

	/**
	 * Version 35 replaces keywordiabilling with an empty table in the latest shape and reseeds it,
	 * the same work as version 25.
	 */
	private void upgradeToDB35(SQLiteDatabase db) {
		Logger.info("DbOpenHelper", "DB upgrade to version 35 start.");
		
		try {
			db.execSQL("DROP TABLE keywordiabilling");
			db.execSQL("create table keywordiabilling(_id integer primary key autoincrement, google_sku varchar(50), period integer, count integer, price varchar(16), active boolean,title varchar(30),price_description varchar(30),show_order integer, period_description varchar(30), sku_type varchar(10) );");
			KeywordIaBillingTbl.initDefaultBillingData(context, db);
			
			Logger.info("DbOpenHelper", "Added respond to sms to settings table");
		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.warning("DbOpenHelper", "Error upgrade DB to version 35 : " + e.getMessage());
			}
		}
		Logger.info("DbOpenHelper", "DB upgrade to version 35 end.");
	}	
	
	/**
	 * Versions 36 and 37 each only rebuild and reseed the menu tables.
	 */
	private void upgradeToDB36(SQLiteDatabase db) {
		Logger.info("DbOpenHelper", "DB upgrade to version 36 start.");
		
		try {
			recreateMenuTables(db);
		} catch (Exception e) {
			if(Logger.enabled) {
				Logger.warning("DbOpenHelper", "Error upgrade DB to version 36 : " + e.getMessage());
			}
		}
		
		Logger.info("DbOpenHelper", "DB upgrade to version 36 end.");
	}

	private void upgradeToDB37(SQLiteDatabase db) {
		Logger.info("DbOpenHelper", "DB upgrade to version 37 start.");
		
		try {
			recreateMenuTables(db);
		} catch (Exception e) {
			if(Logger.enabled) {
				Logger.warning("DbOpenHelper", "Error upgrade DB to version 37 : " + e.getMessage());
			}
		}
		
		Logger.info("DbOpenHelper", "DB upgrade to version 37 end.");
	}
	
	/**
	 * Version 38 rebuilds the menu and billing tables and, in WhatsApp-only builds, turns off the
	 * SMS flag on every status and saves that mode in settings.
	 */
	private void upgradeToDB38(SQLiteDatabase db) {
		Logger.info("DbOpenHelper", "DB upgrade to version 38 start.");
		
		try {
			recreateMenuTables(db);
			
			db.execSQL("DROP TABLE iabilling");
			db.execSQL("create table iabilling(id integer primary key autoincrement, name varchar(50), app_consts varchar(200) );");
			IaBillingTable.initDefaultBillingData(context, db);
			
			if (UiConst.isWhatsappResponderOnly(context)) {
				// Has no WHERE clause, so every status row gets respond_to_sms 0.
				final String sql = "UPDATE statuses set respond_to_sms=0";
				Logger.info("DbOpenHelper", "Fix respond to sms in whatsapp. SQL=" + sql);
				db.execSQL(sql);
				
				SettingsHandler.getInstance(context).saveBoolean("is_whatsapp_responder", true, true);
			}
		} catch (Exception e) {
			Logger.warning("DbOpenHelper", "Error upgrade DB to version 38 : " + e.getMessage());
		}
		
		Logger.info("DbOpenHelper", "DB upgrade to version 38 end.");
	}
	
	/**
	 * Version 39 rebuilds the menu tables and the billing table.
	 */
	private void upgradeToDB39(SQLiteDatabase db) {
		Logger.info("DbOpenHelper", "DB upgrade to version 39 start.");
		
		try {
			recreateMenuTables(db);
			
			db.execSQL("DROP TABLE iabilling");
			db.execSQL("create table iabilling(id integer primary key autoincrement, name varchar(50), app_consts varchar(200) );");
			IaBillingTable.initDefaultBillingData(context, db);
		} catch (Exception e) {
			Logger.warning("DbOpenHelper", "Error upgrade DB to version 39 : " + e.getMessage());
		}
		
		Logger.info("DbOpenHelper", "DB upgrade to version 39 end.");
	}
	
	/**
	 * Part of version 20: rewrites each block list row's phone, start range and end range. As
	 * written, it puts back the values it read, leaving out any that are null or have no
	 * characters. When all three are left out, ContentValues is empty and SQLiteDatabase.update
	 * throws IllegalArgumentException, which ends the loop and is logged.
	 */
	private void updateListsPhoneToInternationalFormat(SQLiteDatabase db) {
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "updateListsPhoneToInternationalFormat");
		}

		Cursor cursor = null;
		try {
			cursor = db.query("block_lists", BlockListTbl.columns, null, null,
					null, null, null);

			if (cursor != null) {
				if (Logger.enabled) {
					Logger.info("DbOpenHelper", "updateBlackListPhonesToInternationalFormat found " + cursor.getCount() + " rows for update.");
				}
				
				while (cursor.moveToNext()) {
					// Reads by position, so BlockListTbl.columns must hold the id at 0 and the
					// phone, start and end of range at 2, 3 and 4.
					final int id = cursor.getInt(0);
					final String number = cursor.getString(2);
					final String startRange = cursor.getString(3);
					final String endRange = cursor.getString(4);

					if (Logger.enabled) {
						Logger.info("DbOpenHelper", "next id=" + id + " phone=" + number + " startRange=" + startRange + " endRange=" + endRange);
					}

					ContentValues cv = new ContentValues();
					if (!TextUtils.isEmpty(number)) {
						cv.put("phone", number);
					}
					if (!TextUtils.isEmpty(startRange)) {
						cv.put("start_range", startRange);
					}
					if (!TextUtils.isEmpty(endRange)) {
						cv.put("end_range", endRange);
					}
					
					db.update("block_lists", cv, BlockListTbl.idWhere,
							new String[] { String.valueOf(id) });
				}

			}

		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.error("DbOpenHelper",
						"updateBlackListPhonesToInternationalFormat exception:"
								+ e.getMessage(), e);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			cursor = null;
		}
	}
	
	/**
	 * Version 6 rebuilds profilers and then recomputes end dates for every profile, both in one
	 * transaction.
	 */
	private void upgradeToDB6(SQLiteDatabase db) {
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "DB upgrade to version 6 start.");
		}

		try {
			db.beginTransaction();

			recreateProfilersTable(db);
			
			updateWorkingProfileDates(db);
			db.setTransactionSuccessful();

		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.warning("DbOpenHelper", "Error upgrade DB to version 6 : " + e.getMessage());
			}
		} finally {
			db.endTransaction();
		}

		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "DB upgrade to version 6 finish.");
		}
	}
	
	/**
	 * Part of version 6: recomputes end_date for every profile and writes only that column. The
	 * start moment comes from the stored start time and date, and the end is first taken at the
	 * profile's time of day on that start. Profiles for which isNoEnd is true get 0; those for
	 * which needsEndCorrection is true get the value from getCorrectEndStatusDay. Any exception
	 * ends the loop and is logged.
	 */
	private void updateWorkingProfileDates(SQLiteDatabase db) {
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "update start and end dates for working profilers.");
		}

		Cursor cursor = null;
		try {
			cursor = db.query("profilers", ProfilesTable.PROFILE_COLUMNS,
					null, null,
					null, null, null);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					final Profile profile = ProfilesTable.fromCursor(cursor);
					
					if (Logger.enabled) {
						Logger.info("DbOpenHelper", "next profile for update " + profile.describe());
					}

					final int[] co_start_time = profile.getTimeOfDay();

					long co_start_date = ProfileTimeUtils.getMillisFromDateAndTime(profile.getStartTime(), profile.getStartDate());
					// Combines the start moment with the time of day from getTimeOfDay to get the
					// first end candidate.
					long co_end_date = ProfileTimeUtils.getMillisAtTimeOfDay(co_start_time, co_start_date);
					
					if (profile.isNoEnd()) {
						co_end_date = 0;
					} else if (profile.needsEndCorrection()) {
						co_end_date = ProfileTimeUtils.getCorrectEndStatusDay(profile, co_start_date, co_end_date);
					}
					
					// setEndDate turns the end milliseconds, 0 included, back into the string that
					// is stored in end_date.
					ProfileTimeUtils.setEndDate(profile, co_end_date);

					ContentValues cv = new ContentValues();
					cv.put("end_date", profile.getEndDate());
					
					db.update("profilers", cv, "_id=?",
							new String[] { String.valueOf(profile.getId()) });
					if (Logger.enabled) {
						Logger.info("DbOpenHelper", "next profile ufter update " + profile.describe());
					}
				}

			}

		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.info("DbOpenHelper", "upgrade default values MessagesTbl exception: " + e.getMessage());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			cursor = null;
		}

	}
	
	/**
	 * Version 7 adds a text-to-speech flag to settings, without a default.
	 */
	private void upgradeToDB7(SQLiteDatabase db) {
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "DB upgrade to version 7 start.");
		}

		try {
			db.beginTransaction();
			db.execSQL("ALTER TABLE settings ADD text_to_speech boolean");

			db.setTransactionSuccessful();

		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.warning("DbOpenHelper", "Error upgrade DB to version 7 : " + e.getMessage());
			}
		} finally {
			db.endTransaction();
		}

		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "DB upgrade to version 7 finish.");
		}
	}
	
	/**
	 * Version 10 adds need_alarm and is_default to profilers, then creates the default profile.
	 * The two parts run in separate nested transactions, so a throw in the first still lets the
	 * second try to create the profile.
	 */
	private void upgradeToDB10(SQLiteDatabase db) {
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "DB upgrade table to version 10 start.");
		}

		try {
			db.beginTransaction();
			db.execSQL("ALTER TABLE profilers ADD need_alarm boolean");
			
			db.execSQL("ALTER TABLE profilers ADD is_default boolean");

			db.setTransactionSuccessful();

		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.warning("DbOpenHelper", "Error upgrade table DB to version 10 : " + e.getMessage());
			}
		} finally {
			db.endTransaction();
		}

		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "DB create default profile for version 10 start.");
		}

		try {

			db.beginTransaction();
			// Runs after is_default was added above; the returned row id is only logged.
			final long newProfileId = AppDatabase.createDefaultProfile(context, db);
			
			if(Logger.enabled) {
				Logger.info("DbOpenHelper", "DB create default profile id=" + newProfileId);
			}

			db.setTransactionSuccessful();

		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.warning("DbOpenHelper", "Error create default profile for version 10 : " + e.getMessage());
			}
		} finally {
			db.endTransaction();
		}

		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "DB upgrade to version 10 finish.");
		}
	}

	/**
	 * Version 11 sets is_default to 0 on profiles whose value is NULL or equals the bound
	 * argument, so that filters on is_default=0, such as the one in
	 * insertSenderTypeForExistingProfilers, include them.
	 */
	private void upgradeToDB11(SQLiteDatabase db) {
		if(Logger.enabled) {
			Logger.info("DbOpenHelper", "DB upgrade to version 11 start.");
		}

		try {

			db.beginTransaction();
			final ContentValues cvSetDefault = new ContentValues();
			cvSetDefault.put("is_default", 0);
			db.update("profilers", cvSetDefault,
					"is_default IS NULL OR is_default = ?",
					new String[] { "" });
			db.setTransactionSuccessful();

		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.warning("DbOpenHelper", "Error upgrade DB to version 11 : " + e.getMessage());
			}
		} finally {
			db.endTransaction();
		}

		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "DB upgrade to version 11 finish.");
		}
	}

	/**
	 * Version 12 does no database work and ignores db: when the app's directory name differs from
	 * the fixed old name, it renames that old folder on external storage to the directory
	 * FileUtils.getAppDirectory returns. File.renameTo reports failure by returning false rather
	 * than throwing, and that result is not checked, so "DONE" is logged either way.
	 */
	private void migrateAppDirectory(SQLiteDatabase db) {
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "DB upgrade to version 12 start.");
		}
		
		final String oldAppDirName = CallsAutoresponderApplication
				.getAppDirName(CallsAutoresponderApplication.getAppName());
		if (!oldAppDirName.equals("CallsAutoresponderFreeApplication/")) {

			if (Logger.enabled) {
				Logger.info("DbOpenHelper", "Change app dir=" + oldAppDirName);
			}
			try {
				final File SDCardRoot = Environment
						.getExternalStorageDirectory();
				final File fromFile = new File(
						SDCardRoot,
						"CallsAutoresponderFreeApplication/");
				final File toDir = FileUtils.getAppDirectory("", -1);
				
				if (Logger.enabled) {
					Logger.info("DbOpenHelper", "Change app dir from " + fromFile.getName() + " to " + toDir.getName());
				}
				
				fromFile.renameTo(toDir);
			} catch (Exception e) {
				if (Logger.enabled) {
					Logger.warning("DbOpenHelper", "Change app dir error=" + e.getMessage());
				}
			}
			if (Logger.enabled) {
				Logger.info("DbOpenHelper", "Change app dir DONE.");
			}
		}

		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "DB upgrade to version 12 finish.");
		}
	}

	/**
	 * Version 13 rebuilds the menu schema inside a transaction, then seeds categories, menu and
	 * billing and asks DynamicMenuService for a menu update. The seeding calls are outside any
	 * try, so an exception from them leaves onUpgrade and none of the later steps or the final
	 * upgrade event run.
	 */
	private void upgradeToDB13(SQLiteDatabase db) {
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "DB upgrade to version 13 start.");
		}

		try {
			db.beginTransaction();
			
			// dynamic_menu is dropped and created again further down, and menu is emptied, before
			// the four new menu columns are added.
			db.execSQL("DROP TABLE dynamic_menu");
			db.execSQL("delete from menu");
			
			db.execSQL("ALTER TABLE menu ADD type integer");
			
			db.execSQL("ALTER TABLE menu ADD iabilling_sku varchar(300)");
			
			db.execSQL("ALTER TABLE menu ADD iabilling_feature varchar(50)");
			
			db.execSQL("ALTER TABLE menu ADD visible boolean NOT NULL default 1");
			
			db.execSQL("create table dynamic_menu(id integer primary key autoincrement, name text, show boolean);");
			
			// iabilling first appears here; version 16 and later clear or drop it before
			// reseeding.
			db.execSQL("create table iabilling(id integer primary key autoincrement, name varchar(50), app_consts varchar(200) );");

			db.setTransactionSuccessful();

		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.warning("DbOpenHelper",
						"Error upgrade DB to version 13 : " + e.getMessage());
			}
		} finally {
			db.endTransaction();
		}

		MenuCategoryTbl.initDefaultCategories(context, db);

		MenuTable.insertDefaultMenu(context, db);
		
		IaBillingTable.initDefaultBillingData(context, db);
		
		DynamicMenuService.requestMenuUpdate(context, 1);
		
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "DB upgrade to version 13 finish.");
		}
	}

	/**
	 * Version 14 moves contact lists into contact_lists_2 row by row and adds monthly and yearly
	 * repeat flags to profilers. The old id is read but not copied, so each row gets a new id in
	 * the new table. The cursor is closed before the transaction ends, in the same finally.
	 */
	private void upgradeToDB14(SQLiteDatabase db) {
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "DB upgrade to version 14 start.");
		}

		Cursor cursor = null;
		String[] column = { "id", "status_id", "type", "lookup",
				"display_name", "message_id" };

		try {
			db.beginTransaction();

			db.execSQL(ContactListV2Table.CREATE_TABLE_SQL);

			cursor = db.query("contact_lists", column, null, null, null, null,
					null);

			if (cursor != null) {

				while (cursor.moveToNext()) {
					ContentValues cv = new ContentValues();
					cv.put("status_id", cursor.getInt(1));
					cv.put("type", cursor.getInt(2));
					cv.put("lookup", cursor.getString(3));
					cv.put("display_name", cursor.getString(4));
					cv.put("message_id", cursor.getInt(5));

					// insert returns the new row id, or -1 when the row was not stored; the value
					// is only logged.
					final long newRowId = db.insert("contact_lists_2", null, cv);
					if (Logger.enabled) {
						Logger.info("DbOpenHelper", "Copy contact data newId="
								+ newRowId);
					}
				}
			}

			db.execSQL("DROP TABLE contact_lists");

			db.execSQL("ALTER TABLE profilers ADD repeat_monthly boolean");

			db.execSQL("ALTER TABLE profilers ADD repeat_yearly boolean");

			db.setTransactionSuccessful();
		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.warning("DbOpenHelper",
						"upgradeToDB14 Exception : " + e.getMessage());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
			if (Logger.enabled) {
				Logger.info("DbOpenHelper", "DB upgrade to version 14 finish.");
			}
		}
	}

	/**
	 * Version 2 creates the block list table from BlockListTbl.createTableSql.
	 */
	private void upgradeToDB2(SQLiteDatabase db) {
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "DB upgrade to version 2");
		}
		
		try {
			db.beginTransaction();
			db.execSQL(BlockListTbl.createTableSql);
			db.setTransactionSuccessful();
			
		} catch (Exception e) {
			if(Logger.enabled) {
				Logger.warning("DbOpenHelper", "Error upgrade DB to version 2 : " + e.getMessage());
			}
	    } finally {
	    	db.endTransaction();
	    }
	}

	/**
	 * SQLiteOpenHelper does not open the database here; onCreate or onUpgrade runs on the first
	 * getWritableDatabase or getReadableDatabase call, after UiConst.initFeatures below has run,
	 * and both consult UiConst.
	 */
	public DbOpenHelper(Context context) {
		// The null argument selects the default cursor factory.
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
		UiConst.initFeatures(context);
	}

	/**
	 * Seeds a fresh database: default records, menu categories and entries, the default profile,
	 * billing rows and general subscription statuses, plus keyword billing, the built-in keyword
	 * subscription and two start times when keywords are enabled. It is public, but assumes every
	 * table from onCreate already exists, including the keyword tables onCreate only creates under
	 * the same hasKeywords check.
	 */
	public void populateDefaultData(SQLiteDatabase db) {
		AppDatabase.createDefaultRecords(context, db);
		
		MenuCategoryTbl.initDefaultCategories(context, db);

		MenuTable.insertDefaultMenu(context, db);

		ProfilesTable.initDefaultProfile(db, 1L);
		
		IaBillingTable.initDefaultBillingData(context, db);
		GeneralSubscriptionTable.initDefaultStatuses(context, db);
		
		if (UiConst.hasKeywords(context)) {
			KeywordIaBillingTbl.initDefaultBillingData(context, db);
			KeywordSubscriptionsTbl.addBuiltInSubscription(db);
			
			// Each of the three System.currentTimeMillis calls is separate, so the two saved times
			// and the logged one can differ by a few milliseconds.
			SettingsHandler.getInstance(context).saveLong("build_in_keywords_start_time", System.currentTimeMillis(), true);
			SettingsHandler.getInstance(context).saveLong("build_in_keywords_start_time_v2", System.currentTimeMillis(), true);
			if (Logger.enabled) {
				Logger.info("DbOpenHelper", "save BUILD_IN_KEYWORDS_START_TIME=" + System.currentTimeMillis());
			}
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every table is created directly in the shape the upgrade chain ends with, so a change to
		// any table here needs the same change in a new upgrade step, and the reverse.
		db.execSQL("create table messages(_id integer primary key autoincrement, _type integer, _message text not null, _statusId integer );");
		db.execSQL("create table status_types(id integer primary key, name text not null);");
		db.execSQL("create table statuses(id integer primary key autoincrement, type integer, name text not null, message_id integer, is_default boolean NOT NULL,send_opt_in boolean NOT NULL default 0,add_legal_text boolean NOT NULL default 0,add_privacy_policy boolean NOT NULL default 0,add_signature boolean NOT NULL default 0,add_opt_out boolean NOT NULL default 0,subscription_id integer, keywords varchar(202), is_keyword_part_of_sentence boolean NOT NULL default 0, visible boolean NOT NULL default 1,respond_to_sms boolean NOT NULL default 1, respond_to_whatsapp boolean NOT NULL default 0, respond_to_whatsapp_business boolean NOT NULL default 0, respond_to_facebook boolean NOT NULL default 0, respond_to_google_voice boolean NOT NULL default 0, respond_to_hangouts boolean NOT NULL default 0, respond_to_instagram boolean NOT NULL default 0, respond_to_telegram boolean NOT NULL default 0, respond_to_linkedin boolean NOT NULL default 0, respond_to_viber boolean NOT NULL default 0, respond_to_skype boolean NOT NULL default 0 );");
		db.execSQL("create table profilers(_id integer primary key autoincrement, status_id integer, status_type integer, is_active boolean, working_now boolean, start_time varchar(8), end_time varchar(8), start_date varchar(16), end_date varchar(16), need_alarm boolean, is_repeat boolean, repeat_0 boolean,repeat_1 boolean,repeat_2 boolean,repeat_3 boolean,repeat_4 boolean,repeat_5 boolean,repeat_6 boolean,repeat_monthly boolean,repeat_yearly boolean,is_default boolean,last_run_id integer default 0 , sender_type integer,is_temporary boolean NOT NULL default 0 );");
		db.execSQL(ContactListV2Table.CREATE_TABLE_SQL);
		db.execSQL(BlockListTbl.createTableSql);
		db.execSQL("create table menu(id integer primary key autoincrement, name text, subname text, icon blob, left_image integer, image blob, open_screen varchar(100), link varchar(500), category_id integer NOT NULL, static boolean NOT NULL, type integer, iabilling_sku varchar(300),iabilling_feature varchar(50),visible boolean NOT NULL default 1 );");
		db.execSQL("create table dynamic_menu(id integer primary key autoincrement, name text, show boolean);");
		db.execSQL("create table attachments(id integer primary key autoincrement, message_id integer, type integer, file_name varchar(80), url varchar(300));");
		db.execSQL("create table sending_mms_v2(_id integer primary key autoincrement, profile_id integer, lookup text default '', phone_number varchar(30), send_type integer, message integer, retry_index integer, due_time long, error_type integer, status integer, multipart_sent varchar(30), run_id long default 0, sending_time long,status_name text, status_type integer, is_test_message boolean NOT NULL default 0, keywords varchar(202), display_name varchar(80),contact_bitmap BLOB );");
		db.execSQL("create table iabilling(id integer primary key autoincrement, name varchar(50), app_consts varchar(200) );");
		db.execSQL(GeneralSubscriptionTable.createTableSql);
		db.execSQL(SubscriptionsTable.createTableSql);
		db.execSQL(SubscribersTable.createTableSql);
		// The two keyword tables exist only in builds with keywords; populateDefaultData fills
		// them under the same condition.
		if (UiConst.hasKeywords(context)) {
			db.execSQL("create table keywordiabilling(_id integer primary key autoincrement, google_sku varchar(50), period integer, count integer, price varchar(16), active boolean,title varchar(30),price_description varchar(30),show_order integer, period_description varchar(30), sku_type varchar(10) );");
			db.execSQL("create table keywordsubscriptions(_id integer primary key autoincrement, billing_id integer );");
		}
		db.execSQL("create table logs(date long, logs text );");
		db.execSQL("create table sentToNumbers(_id integer primary key autoincrement, profile_id integer,key varchar(250), time long );");
		db.execSQL("create table currentWorkingProfile(_id integer, current_profile_id integer );");
		db.execSQL("create table activeProfilesNextTimes(_id integer primary key autoincrement, time_on long, time_off long, current_profile_id integer, repeated boolean );");
		
		Logger.info("DbOpenHelper", "End creating DB. Default data initializing...");
		// Runs after all tables exist, since every seeding call writes into them.
		populateDefaultData(db);
		Logger.info("DbOpenHelper", "End DB initializing.");

		// The same request version 13 sends, made once the fresh database is ready.
		DynamicMenuService.requestMenuUpdate(context, 1);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "onUpgrade oldVersion " + oldVersion
					+ " newVersion " + newVersion);
		}

		if (oldVersion < 2) {
			upgradeToDB2(db);
		}
		if (oldVersion < 3) {
			upgradeToDB3(db);
		}
		if (oldVersion < 4) {
			upgradeToDB4(db);
		}
		if (oldVersion < 5) {
			upgradeToDB5(db);
		}
		
		if (oldVersion < 6) {
			upgradeToDB6(db);
		}		
		
		if (oldVersion < 7) {
			upgradeToDB7(db);
		}
		
		// upgradeToDB8 makes no change; the check keeps the version chain complete.
		if (oldVersion < 8) {
			upgradeToDB8(db);
		}
		
		// There is no step for version 9, so a database at 8 or 9 continues with step 10.
		if (oldVersion < 10) {
			upgradeToDB10(db);
		}
		
		if (oldVersion < 11) {
			upgradeToDB11(db);
		}

		if (oldVersion < 12) {
			// The version 12 step moves a folder on external storage and does not change the
			// schema.
			migrateAppDirectory(db);
		}

		if (oldVersion < 13) {
			upgradeToDB13(db);
		}

		if (oldVersion < 14) {
			upgradeToDB14(db);
		}

		if (oldVersion < 15) {
			upgradeToDB15(db);
		}

		if (oldVersion < 16) {
			upgradeToDB16(db);
		}

		if (oldVersion < 17) {
			upgradeToDB17(db);
		}

		if (oldVersion < 18) {
			upgradeToDB18(db);
		}

		if (oldVersion < 19) {
			upgradeToDB19(db);
		}

		if (oldVersion < 20) {
			upgradeToDB20(db);
		}
		if (oldVersion < 21) {
			upgradeToDB21(db);
		}
		
		if (oldVersion < 22) {
			upgradeToDB22(db);
		}
		if (oldVersion < 23) {
			upgradeToDB23(db);
		}
		if (oldVersion < 24) {
			upgradeToDB24(db);
		}
		if (oldVersion < 25) {
			upgradeToDB25(db);
		}
		if (oldVersion < 26) {
			upgradeToDB26(db);
		}
		if (oldVersion < 27) {
			upgradeToDB27(db);
		}
		if (oldVersion < 28) {
			upgradeToDB28(db);
		}
		if (oldVersion < 29) {
			upgradeToDB29(db);
		}
		if (oldVersion < 30) {
			upgradeToDB30(db);
		}
		if (oldVersion < 31) {
			upgradeToDB31(db);
		}		
		if (oldVersion < 32) {
			upgradeToDB32(db);
		}
		if (oldVersion < 33) {
			upgradeToDB33(db);
		}
		if (oldVersion < 34) {
			upgradeToDB34(db);
		}
		if (oldVersion < 35) {
			upgradeToDB35(db);
		}
		if (oldVersion < 36) {
			upgradeToDB36(db);
		}
		if (oldVersion < 37) {
			upgradeToDB37(db);
		}
		if (oldVersion < 38) {
			upgradeToDB38(db);
		}
		if (oldVersion < 39) {
			upgradeToDB39(db);
		}

		if (oldVersion < 40) {
			upgradeToDB40(db);
		}

		if (oldVersion < 41) {
			upgradeToDB41(db);
		}
		
		if (oldVersion < 42) {
			upgradeToDB42(db);
		}
		
		if (oldVersion < 43) {
			upgradeToDB43(db);
		}
		
		if (Logger.enabled) {
			Logger.info("DbOpenHelper", "onUpgrade done.");
		}
		
		// Sent after every step has run; since most steps swallow their own failures, it is sent
		// even when some of them failed.
		AlarmRestartReceiver.sendUpgradeEvent(context);
	}

	// Version 8 needs no changes.
	private void upgradeToDB8(SQLiteDatabase db) {
	}

}
