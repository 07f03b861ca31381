/*
 * Reads and writes Profile records in the SQLite table named profilers, turning each row into a
 * Profile and each Profile into ContentValues. Every full-row read goes through fromCursor, which
 * depends on the columns being selected in the order of PROFILE_COLUMNS. queryProfiles,
 * getWorkingProfiles and getWorkingProfilesByKeyword also look up each row's Status and drop rows
 * whose status cannot be found, while the other readers return profiles with no Status attached.
 * Instance methods use the database and context given to the constructor, and the static helpers
 * take a database directly and need no instance. Most methods catch exceptions and fall back to
 * -1, null, false or an empty or partial list, so callers see failures only through those values.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.Time;

import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.utils.KeywordUtils;
import com.zalneren.callsautoresponder.utils.ProfileTimeUtils;

import app.logging.Logger;

import java.util.ArrayList;
import java.util.Date;

/**
 * Holds no cache: every call goes straight to the database, so results always reflect the rows as
 * they are stored at that moment.
 */
public class ProfilesTable {
	
	/**
	 * Projection for queries that need only the row id, such as getDefaultProfileId and
	 * getAllProfileIds.
	 */
	private static final String[] ID_COLUMN = new String[]{"_id"};

	/**
	 * Projection for queries that need only the status id of a row.
	 */
	private static final String[] STATUS_ID_COLUMN = new String[]{"status_id"};
	
	/**
	 * The order here is a contract with fromCursor, which reads by index 0 to 23, so adding,
	 * removing or reordering a name means changing fromCursor to match.
	 */
	public static final String[] PROFILE_COLUMNS = {
		"_id",
		"status_id",
		"status_type",
		"is_active",
		"start_time",
		"end_time",
		"start_date",
		"end_date",
		"need_alarm",
		"is_repeat",
		"repeat_0",
		"repeat_1",
		"repeat_2",
		"repeat_3",
		"repeat_4",
		"repeat_5",
		"repeat_6",
		"is_default",
		"repeat_monthly",
		"repeat_yearly",
		"last_run_id",
		"working_now",
		"sender_type",
		"is_temporary"
	};

	/**
	 * Used by every instance method; the static methods take their own database argument instead.
	 */
	private SQLiteDatabase database;
	/**
	 * Used to reach the AppDatabase singleton for the status and profile data tables, and by the
	 * UiConst checks that choose query filters.
	 */
	private Context context;
	
	public ProfilesTable(Context ctx, SQLiteDatabase db) {
		context = ctx;
		database = db;
	}

	/**
	 * Returns the new row id, or -1 when building or inserting the default profile throws. The
	 * long status id is narrowed to int, so a value above Integer.MAX_VALUE would wrap.
	 */
	public static long initDefaultProfile(SQLiteDatabase db, long defaultStateId) {
		long profileId = -1;

		Profile defaultProfile = null;
		try {
			defaultProfile = Profile.createDefault((int)defaultStateId, 1);
			if (Logger.DEBUG) {
				Logger.debug("ProfilersTbl", "initDefault defaultProfile="+defaultProfile.toLogString());
			}
			ContentValues values = toContentValues(defaultProfile);
			// The single insert runs inside a transaction that commits only because
			// setTransactionSuccessful is reached before endTransaction in the finally block.
			db.beginTransaction();
			// SQLiteDatabase.insert returns -1 on failure rather than throwing, so a failed insert
			// also ends up returned as -1.
			profileId = db.insert("profilers", null, values);
			db.setTransactionSuccessful();

			if (Logger.DEBUG) {
				Logger.debug("ProfilersTbl", "init Default Profile sucessfull id="+profileId);
			}
		} catch (Exception ex) {
			if (Logger.DEBUG) {
				Logger.error("ProfilersTbl", "Init Default Statuses exception : "
						+ ex.toString(), ex);
			}
			return -1;
		} finally {
			db.endTransaction();
		}
		
		return profileId;
	}

	/**
	 * Writes all seven day flags plus is_repeat; ContentValues stores each boolean as 1 or 0,
	 * which fromCursor reads back by comparing with 1.
	 */
	private static void putRepeatValues(ContentValues values, Profile profile) {
		values.put("repeat_0", profile.isRepeatDay(0));
		values.put("repeat_1", profile.isRepeatDay(1));
		values.put("repeat_2", profile.isRepeatDay(2));
		values.put("repeat_3", profile.isRepeatDay(3));
		values.put("repeat_4", profile.isRepeatDay(4));
		values.put("repeat_5", profile.isRepeatDay(5));
		values.put("repeat_6", profile.isRepeatDay(6));
		values.put("is_repeat", profile.isRepeat());
	}	
	
	/**
	 * The four strings are written as they come from the Profile, with no parsing or checks here.
	 */
	private static void putTimeValues(ContentValues values, Profile profile) {
		values.put("start_time", profile.getStartTime());
		values.put("start_date", profile.getStartDate());
		values.put("end_time", profile.getEndTime());
		values.put("end_date", profile.getEndDate());
	}

	/**
	 * The cursor must already sit on a row and must have been queried with PROFILE_COLUMNS,
	 * because every value is read by fixed index, for example index 21 is working_now.
	 */
	public static Profile fromCursor(Cursor cursor) {
		final int id = cursor.getInt(0);
		final int status_id = cursor.getInt(1);
		final int status_type = cursor.getInt(2);
		final int is_active = cursor.getInt(3);
		final String start_time = cursor.getString(4);
		final String end_time = cursor.getString(5);
		final String start_date = cursor.getString(6);
		final String end_date = cursor.getString(7);
		final int need_alarm = cursor.getInt(8);
		final int is_repeat = cursor.getInt(9);
		final int repeat_0 = cursor.getInt(10);
		final int repeat_1 = cursor.getInt(11);
		final int repeat_2 = cursor.getInt(12);
		final int repeat_3 = cursor.getInt(13);
		final int repeat_4 = cursor.getInt(14);
		final int repeat_5 = cursor.getInt(15);
		final int repeat_6 = cursor.getInt(16);
		final int is_default = cursor.getInt(17);
		final int repeat_monthly = cursor.getInt(18);
		final int repeat_yearly = cursor.getInt(19);
		final int last_run_id = cursor.getInt(20);
		final int working_now = cursor.getInt(21);
		final int sender_type = cursor.getInt(22);
		// Only the value 1 counts as true, so a stored 2 would read back as false; the same rule
		// applies to every flag below.
		final boolean isTemporary = (cursor.getInt(23) == 1)?true:false;
		
		// The constructor takes the core fields and the remaining columns are applied through
		// setters, including last_run_id, which toContentValues never writes.
		Profile profile = new Profile(id, status_id, status_type, start_time,
				end_time, start_date, end_date,
				(is_active == 1) ? true : false,
				(need_alarm == 1) ? true : false,
				(is_repeat == 1) ? true : false,
				(is_default == 1) ? true : false);
		profile.setRepeatDays(
				(repeat_0 == 1) ? true : false,
				(repeat_1 == 1) ? true : false,
				(repeat_2 == 1) ? true : false,
				(repeat_3 == 1) ? true : false,
				(repeat_4 == 1) ? true : false,
				(repeat_5 == 1) ? true : false,
				(repeat_6 == 1) ? true : false);
		profile.setRepeatMonthly((repeat_monthly == 1) ? true : false);
		profile.setRepeatYearly((repeat_yearly == 1) ? true : false);
		profile.setLastRunId(last_run_id);
		profile.setWorkingNow((working_now == 1) ? true : false);
		profile.setSenderType(sender_type);
		profile.setTemporary(isTemporary);

		return profile;
	}
	
	/**
	 * Holds every column but _id and last_run_id, so an insert leaves _id to SQLite and
	 * last_run_id to whatever the table gives an omitted column.
	 */
	private static ContentValues toContentValues(Profile profile) {
		ContentValues values = new ContentValues();
		values.put("status_id", profile.getStatusId());
		values.put("status_type", profile.getStatusType());
		values.put("is_active", profile.isActive());
		values.put("need_alarm", profile.isNeedAlarm());
		values.put("repeat_monthly", profile.isRepeatMonthly());
		values.put("repeat_yearly", profile.isRepeatYearly());
		putRepeatValues(values, profile);
		putTimeValues(values, profile);
		values.put("is_default", profile.isDefault());
		values.put("sender_type", profile.getSenderType());
		values.put("is_temporary", profile.isTemporary());
		values.put("working_now", profile.isWorkingNow());
		return values;
	}		
	
	/**
	 * Returns profiles in sortOrder with their Status attached. A null selection or sortOrder
	 * means no filter or no ordering, and an exception partway through returns the profiles
	 * gathered so far.
	 */
	private ArrayList<Profile> queryProfiles(String selection, String[] selectionArgs, String sortOrder) {
		ArrayList<Profile> profiles = new ArrayList<Profile>();
		if (Logger.DEBUG) {
			Logger.debug("ProfilersTbl", "getProfilers selection="+selection);
		}
		
		Cursor cursor = null;
		try {
			cursor = database.query("profilers", PROFILE_COLUMNS, selection, selectionArgs, null, null, sortOrder);
			if (cursor == null) {
				if (Logger.DEBUG) {
					Logger.debug("ProfilersTbl", "Profile not found.");
				}
				return profiles;
			}
			// The status table is fetched once per query through the shared AppDatabase, not once
			// per row.
			StatusTable statusTable = AppDatabase.getInstance(context).getStatusTable();
			while (cursor.moveToNext()) {
				Profile profile = fromCursor(cursor);
				Status status = statusTable.getStatus(profile.getStatusId());
				// Rows whose status id finds no Status are logged and left out of the result, so
				// the list can be shorter than the number of matching rows.
				if (status != null) {
					profile.setStatus(status);
					profiles.add(profile);
					if (Logger.DEBUG) {
						Logger.debug("ProfilersTbl", "next : "+profile.toLogString());
					}
				} else {
					if (Logger.DEBUG) {
						Logger.debug("ProfilersTbl", "not found status for : id="+profile.getStatusId());
					}
				}
			}
		} catch (Exception e) {
			if (Logger.DEBUG) {
				Logger.error("ProfilersTbl", "Error getProfilers",e);
			}
		} finally {
			// The cursor is closed on every path, including the early return and an exception.
			if (cursor != null)
				cursor.close();
		}
		
		return profiles;
	}

	/**
	 * Returns the status_id of the row with the given _id, or -1 when no row matches or the query
	 * throws.
	 */
	public static int getStatusIdByProfileId(SQLiteDatabase database, long profileId) {
		if (Logger.DEBUG) {
			Logger.debug("ProfilersTbl", "getStatusIdByProfileId profileId="+profileId);
		}
		Cursor cursor = null;
		try {
			cursor = database.query("profilers", STATUS_ID_COLUMN, "_id=?", new String[]{String.valueOf(profileId)}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getInt(0);
			} else {
				return -1;
			}
		} catch (Exception e) {
			if (Logger.DEBUG) {
				Logger.error("ProfilersTbl", "Error getStatusIdByProfileId", e);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return -1;		
	}

	/**
	 * Static form of the working-profile query: it resolves each Status through
	 * StatusTable.getStatusById on the same database, so it needs no Context, and like
	 * queryProfiles it drops rows without a status.
	 */
	public static ArrayList<Profile> getWorkingProfiles(SQLiteDatabase database) {
		ArrayList<Profile> profiles = new ArrayList<Profile>();
		// Unlike most logging here, these debug calls are not guarded by Logger.DEBUG.
		Logger.debug("ProfilersTbl", "getWorkingProfilers");
		Cursor cursor = null;
		try {
			cursor = database.query("profilers", PROFILE_COLUMNS, "working_now=1", null, null, null, null);
			if (cursor == null) {
				Logger.debug("ProfilersTbl", "Profile not found.");
				return profiles;
			}
			while (cursor.moveToNext()) {
				Profile profile = fromCursor(cursor);
				Status status = StatusTable.getStatusById(database, profile.getStatusId());
				if (status != null) {
					profile.setStatus(status);
					profiles.add(profile);
					if (Logger.DEBUG) {
						Logger.debug("ProfilersTbl", "next : "+profile.toLogString());
					}
				} else {
					if (Logger.DEBUG) {
						Logger.debug("ProfilersTbl", "not found status for : id="+profile.getStatusId());
					}
				}
			}
		} catch (Exception e) {
			if (Logger.DEBUG) {
				Logger.error("ProfilersTbl", "Error getWorkingProfilers",e);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		
		return profiles;		
	}

	/**
	 * Deletes profile rows whose status_id is found by a subquery on the statuses table, rather
	 * than by the status_type column stored on the profile row itself.
	 */
	public void removeByType(int type) {
		String where = "status_id IN ( SELECT id from statuses where type = "+type+" )";
		try {
			int raws = database.delete("profilers", where, null);
			if (Logger.DEBUG) {
				Logger.debug("ProfilersTbl", "removeByType profile where="+where+" raws="+raws);
			}
		} catch (Exception ex) {
			if (Logger.DEBUG) {
				Logger.error("ProfilersTbl", "Set active profile exception : " + ex.toString());
			}
		}		
	}

	/**
	 * An id of -1 means the profile is new: it is inserted and the returned id is stored back into
	 * the object, and that id stays -1 when createProfile fails.
	 */
	public void saveSendTimeAndActivate(Context context, Profile newProfile) {
		if (Logger.DEBUG) {
			Logger.debug("ProfilersTbl", "saveSendTimeAndActivate : "+newProfile.toLogString());
		}
		if (newProfile.getId() == -1) { //add new
			newProfile.setId((int) createProfile(newProfile));
		} else {
			if (Logger.DEBUG) {
				Logger.debug("ProfilersTbl", "update existing profile");
			}
			// The update writes the same columns as toContentValues except is_temporary and
			// working_now, so an existing row keeps its stored values for those two.
			ContentValues values = new ContentValues();
			values.put("status_id", newProfile.getStatusId());
			values.put("status_type", newProfile.getStatusType());
			values.put("is_active", newProfile.isActive());
			values.put("need_alarm", newProfile.isNeedAlarm());
			putRepeatValues(values, newProfile);
			putTimeValues(values, newProfile);
			values.put("repeat_monthly", newProfile.isRepeatMonthly());
			values.put("repeat_yearly", newProfile.isRepeatYearly());
			values.put("is_default", newProfile.isDefault());
			values.put("sender_type", newProfile.getSenderType());
			
			// No exception handling here, so a failed update reaches the caller.
			database.update("profilers", values, "_id=?", new String[]{String.valueOf(newProfile.getId())});
		}		
	}

	/**
	 * Only start_date is rewritten; start_time and the other columns keep their values.
	 */
	public void saveStartTime(int profileId, long timeMillis) {
		if (Logger.DEBUG) {
			Logger.debug("ProfilersTbl", "saveStartTime id="+profileId+" timeMillis="+(new Date(timeMillis)).toString());
		}	
		
		Time t = new Time();
		// Time.set with milliseconds fills the fields in the default time zone of the Time object,
		// so the date depends on the device zone.
		t.set(timeMillis);      		

		ContentValues values = new ContentValues();
		// Time.month is zero-based, so a time on 5 March passes monthDay 5, month 2 and the year
		// to formatDateKey.
		values.put("start_date", ProfileTimeUtils.formatDateKey(t.monthDay, t.month, t.year));
		database.update("profilers", values, "_id=?", new String[]{String.valueOf(profileId)});

		if (Logger.DEBUG) {
			Logger.debug("ProfilersTbl", "saveSendTimeAndActivate : profile id "+profileId+" senderTime "+t.format2445());
		}		
	}

	/**
	 * Changes only is_active for the row with this id; working_now is left as it is.
	 */
	public void setProfileActive(int profileId, boolean isActive) {
		try {
			ContentValues values = new ContentValues();
			values.put("is_active", isActive);
			database.update("profilers", values, "_id=?", new String[]{String.valueOf(profileId)});
			if (Logger.DEBUG) {
				Logger.debug("ProfilersTbl", "update profile id "+profileId+" active state to "+isActive);
			}
		} catch (Exception ex) {
			if (Logger.DEBUG) {
				Logger.error("ProfilersTbl", "Set active profile exception : " + ex.toString());
			}
		}
	}

	/**
	 * Clears is_active and working_now on every row, default and temporary rows included, and logs
	 * how many rows changed.
	 */
	public void setAllNotActive() {
		try {
			ContentValues values = new ContentValues();
			values.put("is_active", false);
			values.put("working_now", false);
			int count = database.update("profilers", values, null, null);
			if (Logger.DEBUG) {
				Logger.debug("ProfilersTbl", "setAllNotActive count="+count);
			}
		} catch (Exception e) {
			if (Logger.DEBUG) {
				Logger.error("ProfilersTbl", "setAllNotActive exception : " + e.toString());
			}
		}		
	}

	/**
	 * Either repoints the existing default row at a new status or, when there is no default row,
	 * creates one through initDefaultProfile.
	 */
	public void setDefaultProfileStatus(int statusId) {
		if (Logger.DEBUG) {
			Logger.debug("ProfilersTbl", "setDefaultProfileStatus statusId="+statusId);
		}
		// getDefaultProfileId returns -1 both when no default row exists and when its query fails,
		// and either case leads to creating a new default row.
		if (getDefaultProfileId() > -1) {
			ContentValues values = new ContentValues();
			values.put("status_id", statusId);
			// The filter is is_default=1 rather than the id, so every row flagged as default gets
			// the new status id.
			database.update("profilers", values, "is_default=1", null);
			if (Logger.DEBUG) {
				Logger.debug("ProfilersTbl", "update current defailt profile to statusId="+statusId);
			}
		} else {
			// The int status id widens to long here, and initDefaultProfile runs its insert in its
			// own transaction.
			initDefaultProfile(database, statusId);
		}		
	}

	/**
	 * Changes only working_now for the row with this id; is_active is left as it is.
	 */
	public void setWorkingNow(int profileId, boolean working) {
		try {
			ContentValues values = new ContentValues();
			values.put("working_now", working);
			database.update("profilers", values, "_id=?", new String[]{String.valueOf(profileId)});
			if (Logger.DEBUG) {
				Logger.debug("ProfilersTbl", "update profile id "+profileId+ " workingNow="+working);
			}
		} catch (Exception ex) {
			if (Logger.DEBUG) {
				Logger.error("ProfilersTbl", "Set active profile exception : " + ex.toString());
			}
		}
	}

	/**
	 * Writes the same two flags on every row as setAllNotActive.
	 */
	public void turnOffAllProfiles() {
		try {
			ContentValues values = new ContentValues();
			values.put("is_active", false);
			values.put("working_now", false);
			int count = database.update("profilers", values, null, null);
			if (Logger.DEBUG) {
				Logger.debug("ProfilersTbl", "turnOffAllProfiles count="+count);
			}
		} catch (Exception ex) {
			if (Logger.DEBUG) {
				Logger.error("ProfilersTbl", "Set active profile exception : " + ex.toString());
			}
		}		
	}

	/**
	 * Returns the new row id, or -1 both when insert reports failure and when building the values
	 * or inserting throws.
	 */
	public long createProfile(Profile profile) {
		
		try {
			ContentValues values = toContentValues(profile);
			long id = database.insert("profilers", null, values);
			if (Logger.DEBUG) {
				Logger.debug("ProfilersTbl", "create profile id="+id);
			}
			return id;
		} catch (Exception ex) {
			if (Logger.DEBUG) {
				Logger.error("ProfilersTbl", "Create New Profile exception : " + ex.toString());
			}					
		}
		
		return -1;
	}

	/**
	 * Deletes the profile row first and then its profile data rows, so if the row delete throws,
	 * the data rows are not touched.
	 */
	public void deleteProfile(Context context, int profileId) {
		if (Logger.DEBUG) {
			Logger.debug("ProfilersTbl", "deleteProfile id="+profileId);
		}
		
		try {
			int count = database.delete("profilers", "_id=?", new String[]{String.valueOf(profileId)});
			if (Logger.DEBUG) {
				Logger.debug("ProfilersTbl", "deleteProfile rows="+count);
			}
			// Runs even when count is 0, so data rows left for an id with no profile row are still
			// removed.
			AppDatabase.getInstance(context).getProfileDataTable().deleteByProfileId(profileId);
		} catch (Exception e) {
			if (Logger.DEBUG) {
				Logger.error("ProfilersTbl", "Delete Profile exception : " + e.toString());
			}
		}
	}

	/**
	 * Deletes every row with this status_id, default and temporary rows included, without touching
	 * profile data rows.
	 */
	public void deleteProfilesByStatus(int id) {
		if (Logger.DEBUG) {
			Logger.debug("ProfilersTbl", "deleteProfilersByStatus statusId="+id);
		}
		
		try {
			int count = database.delete("profilers", "status_id=?", new String[]{String.valueOf(id)});
			if (Logger.DEBUG) {
				Logger.debug("ProfilersTbl", "Deleted " + count + " rows");
			}						
		} catch (Exception e) {
			if (Logger.DEBUG) {
				Logger.error("ProfilersTbl", "Delete Profile exception : " + e.toString());
			}
		}
	}

	/**
	 * The where clause is built from AppDatabase.joinIds, and the delete is not wrapped in a try,
	 * so errors reach the caller.
	 */
	public void deleteProfilesByIds(ArrayList<Long> ids) {
		if (ids == null || ids.size() == 0) {
			if (Logger.DEBUG) {
				Logger.debug("ProfilersTbl", "deleteProfilesArr : no profilers ids for delete. Return.");
			}
		}
		String where = "_id IN ("+ AppDatabase.joinIds(ids)+")";
		if (Logger.DEBUG) {
			Logger.debug("ProfilersTbl", "deleteProfilesArr where=" + where);
		}
		int count = database.delete("profilers", where, null);
		if (Logger.DEBUG) {
			Logger.debug("ProfilersTbl", "deleteProfilesArr : the number of rows affected="+count);
		}
	}

	/**
	 * Matches on the status_type column stored on the profile row, and goes through queryProfiles,
	 * so rows without a Status are dropped.
	 */
	public ArrayList<Profile> getActiveProfilesByType(int type) {
		return queryProfiles("is_active=1 AND status_type=?",
				new String[] { String.valueOf(type) }, null);
	}

	/**
	 * With no default id (-1) types 1 and 3 are chosen when the app is a responder with keywords,
	 * type 3 when it has keywords only, else type 1.
	 * With a default id only type 1 is returned and the default row is left out. Temporary
	 * profiles are always excluded.
	 */
	public ArrayList<Profile> getAvailableProfiles(int defaultProfileId) {
		if (defaultProfileId == -1) {
			// Example: with keywords present and the app not a responder, the second branch
			// returns only active, non-temporary type 3 profiles.
			if (UiConst.hasKeywords(context) && UiConst.isResponder(context)) {
				return queryProfiles("is_active=1 AND status_type IN (?, ?) AND is_temporary=0", new String[] { "1", "3" }, null);
			} else if (UiConst.hasKeywords(context)) {
				return queryProfiles("is_active=1 AND status_type=3 AND is_temporary=0", null, null);
			} else {
				return queryProfiles("is_active=1 AND status_type=1 AND is_temporary=0", null, null);
			}
		}
		
		// The default id is bound as the single value in NOT IN, which leaves out exactly that one
		// row.
		return queryProfiles("is_active=1 AND status_type=1 AND _id NOT IN ( ? ) AND is_temporary=0",
				new String[] { String.valueOf(defaultProfileId) }, null);		
	}	

	/**
	 * Returns ids of profiles of one status type that are not working now and not temporary;
	 * isKeywordDefPro true keeps default rows in the result, false leaves them out.
	 */
	public  ArrayList<Long> getAllProfileIds(int profileType, boolean isKeywordDefPro) {
		ArrayList<Long> profileIds = new ArrayList<Long>();
		
		String selection = "";
		if (isKeywordDefPro) {
			selection = "status_type=? AND working_now=0 AND is_temporary=0";
		} else {
			selection = "status_type=? AND is_default=0 AND working_now=0 AND is_temporary=0";
		}
		if (Logger.DEBUG) {
			Logger.debug("ProfilersTbl", "getAllProfiles where=" + selection);
		}
		
		Cursor cursor = null;
		try {
			// An exception stops the loop and returns the ids read so far.
			cursor = database.query("profilers", ID_COLUMN,
					selection,
					new String[] { String.valueOf(profileType) }, null, null, null);
			if (cursor == null) {
				return profileIds;
			}
			while (cursor != null && cursor.moveToNext()) {
				long profileId = cursor.getLong(0);
				if (Logger.DEBUG) {
					Logger.debug("ProfilersTbl", "nextId=" + profileId);
				}
				profileIds.add(profileId);
			}
		} catch (Exception e) {
			if (Logger.DEBUG) {
				Logger.error("ProfilersTbl", "Error getProfilers",e);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}		

		return profileIds;
	}
	
	public ArrayList<Profile> getAllProfiles() {
		return queryProfiles(null, null, "_id asc");
	}
	
	public ArrayList<Profile> getProfilesByType(int profileType) {
		return queryProfiles(
				"status_type=?",
				new String[]{String.valueOf(profileType)}, "_id asc");
	}

	/**
	 * Returns the _id of the first row with is_default=1, or -1 when there is none or the query
	 * throws; with several default rows, which one comes first is not ordered here.
	 */
	public int getDefaultProfileId() {
		Cursor cursor = null;
		try {
			cursor = database.query("profilers", ID_COLUMN, "is_default=1", null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int defaultProfileId = cursor.getInt(0);
				if (Logger.DEBUG) {
					Logger.debug("ProfilersTbl", "DefaultProfileId id="+defaultProfileId);
				}
				return defaultProfileId;
			}
		} catch (Exception ex) {
			if (Logger.DEBUG) {
				Logger.error("ProfilersTbl", "getDefaultProfileId exception : "	+ ex.toString(), ex);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return -1;
	}

	/**
	 * Same lookup as getDefaultProfileId but returns the default row's status_id, again -1 when
	 * none is found.
	 */
	public int getDefaultProfileStatusId() {
		Cursor cursor = null;
		try {
			cursor = database.query("profilers", STATUS_ID_COLUMN, "is_default=1", null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int defaultStatusId = cursor.getInt(0);
				if (Logger.DEBUG) {
					Logger.debug("ProfilersTbl", "DefaultProfileStatusId id="+defaultStatusId);
				}
				
				return defaultStatusId;
			}
		} catch (Exception ex) {
			if (Logger.DEBUG) {
				Logger.error("ProfilersTbl", "DefaultProfileStatusId exception : "	+ ex.toString(), ex);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}				
		return -1;
	}
	
	/**
	 * Returns the single row with this id, or null when it is missing or the query throws; no
	 * Status is attached, unlike the list queries built on queryProfiles.
	 */
	public Profile getProfileById(long profileId) {
		if (Logger.DEBUG) {
			Logger.debug("ProfilersTbl", "getProfileById profileId="+profileId);
		}
		Cursor cursor = null;
		try {
			cursor = database.query("profilers", PROFILE_COLUMNS, "_id=?", new String[]{String.valueOf(profileId)}, null, null, "_id asc");
			if (cursor != null && cursor.moveToFirst()) {
				return fromCursor(cursor);
			}
		} catch (Exception e) {
			if (Logger.DEBUG) {
				Logger.error("ProfilersTbl", "Error getStatuses",e);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}		
		return null;
	}

	/**
	 * Returns every profile pointing at this status, ordered by id, without attaching Status
	 * objects and without dropping any row.
	 */
	public ArrayList<Profile> getProfilesByStatusId(long statusId) {
		ArrayList<Profile> profiles = new ArrayList<Profile>();
		Logger.debug("ProfilersTbl", "getProfilesByStatusId "+statusId);
		Cursor cursor = null;
		try {
			cursor = database.query("profilers", PROFILE_COLUMNS, "status_id=?", new String[]{String.valueOf(statusId)}, null, null, "_id asc");
			while (cursor != null && cursor.moveToNext()) {
				profiles.add(fromCursor(cursor));
			}
		} catch (Exception e) {
			if (Logger.DEBUG) {
				Logger.error("ProfilersTbl", "Error getStatuses",e);
			}			
		} finally {
			if (cursor != null)
				cursor.close();
		}
		
		return profiles;
	}

	/**
	 * Returns non-temporary profiles of one type that are working now, as bare Profile objects
	 * with no Status lookup.
	 */
	public ArrayList<Profile> getWorkingNowProfiles(int type) {
		ArrayList<Profile> profiles = new ArrayList<Profile>();
		Logger.debug("ProfilersTbl", "getWorkingNowProfiles profileType="+type);
		
		Cursor cursor = null;
		try {
			cursor = database.query("profilers", PROFILE_COLUMNS,
					"status_type= ? AND working_now=1 AND is_temporary=0",
					new String[] { String.valueOf(type) }, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					Profile profile = fromCursor(cursor);
					profiles.add(profile);
					Logger.debug("ProfilersTbl", "getWorkingNowProfiles next " + profile.toLogString());
				}
			}
		} catch (Exception ex) {
			if (Logger.DEBUG) {
				Logger.error("ProfilersTbl", "Error getWorkingNowProfiles : " + ex.getMessage(), ex);
			}			
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return profiles;
	}

	/**
	 * Scans all working rows ordered by status_id, looks up each Status and keeps only profiles
	 * whose Status matches the question through KeywordUtils.isKeywordMatch.
	 */
	public ArrayList<Profile> getWorkingProfilesByKeyword(String question) {
		ArrayList<Profile> profiles = new ArrayList<Profile>();
		Logger.debug("ProfilersTbl", "getWorkingProfilersByKeyword");
		Cursor cursor = null;
		try {
			cursor = database.query("profilers", PROFILE_COLUMNS, "working_now=1", null, null, null, "status_id asc");
			if (cursor == null) {
				if (Logger.DEBUG) {
					Logger.debug("ProfilersTbl", "Profile not found.");
				}
				return profiles;
			}
			StatusTable statusTables = AppDatabase.getInstance(context).getStatusTable();
			while (cursor.moveToNext()) {
				Profile profile = fromCursor(cursor);
				Status status = statusTables.getStatus(profile.getStatusId());
				if (status != null) {
					
					// Matching depends on the Status, so profiles sharing one status are kept or
					// dropped together.
					if (KeywordUtils.isKeywordMatch(status, question)) {
						profile.setStatus(status);
						profiles.add(profile);
						Logger.debug("ProfilersTbl", "next : "+profile.toLogString());
					}
					
				} else {
					Logger.debug("ProfilersTbl", "not found status for : id="+profile.getStatusId());
				}
			}
		} catch (Exception e) {
			Logger.error("ProfilersTbl", "Error getProfilers",e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return profiles;
	}

	/**
	 * Only checks whether any active but not working row exists; try-with-resources closes the
	 * cursor on every path.
	 */
	public boolean hasActiveNotWorkingProfile() {
		try (Cursor cursor = database.query("profilers", PROFILE_COLUMNS,
				"is_active=1 AND working_now=0",
				null, null, null, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				Logger.debug("ProfilersTbl", "hasActiveNotWorkingProfile true");
				return true;
			}
		} catch (Exception ex) {
			Logger.error("ProfilersTbl", "hasActiveNotWorkingProfile " + ex.getMessage(), ex);
		}
		Logger.debug("ProfilersTbl", "hasActiveNotWorkingProfile false");
		return false;
	}

	/**
	 * When the app has a default status, the default row counts as active even with is_active=0,
	 * so a status used only by the default profile still returns true.
	 */
	public boolean hasActiveProfilesByStatus(Context context, int statusId) {
		if (Logger.DEBUG) {
			Logger.debug("ProfilersTbl", "hasActiveProfilersByStatus statusId="+statusId);
		}
		String selection = UiConst.hasDefaultStatus(context)?
				"status_id=? AND (is_active=1 OR is_default=1 )":
					"status_id=? AND (is_active=1 )";
		
		Cursor cursor = null;
		try {
			cursor = database.query("profilers", ID_COLUMN,
					selection,
					new String[] { String.valueOf(statusId) }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				if (Logger.DEBUG) {
					Logger.debug("ProfilersTbl", "Found active profile with statusId="+statusId);
				}
				return true;
			}
		} catch (Exception ex) {
			if (Logger.DEBUG) {
				Logger.error("ProfilersTbl", "Error hasActiveProfilersByStatus : " + ex.getMessage(), ex);
			}						
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}
	
	/**
	 * Returns true when at least one non-temporary profile of the type is working now, and false
	 * when none is or the query throws.
	 */
	public boolean hasWorkingNowKeywordResponder(int type) {
		if (Logger.DEBUG) {
			Logger.debug("ProfilersTbl", "hasWorkingNowKeywordResponder profileType="+type);
		}
		
		Cursor cursor = null;
		try {
			cursor = database.query("profilers", ID_COLUMN,
					"status_type= ? AND working_now=1 AND is_temporary=0",
					new String[] { String.valueOf(type) }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				if (Logger.DEBUG) {
					// Column 0 of ID_COLUMN is the row _id, read only for the log line.
					int cnt = cursor.getInt(0);
					Logger.debug("ProfilersTbl", "hasWorkingNowKeywordResponder id="+cnt);
				}
				return true;
			}
		} catch (Exception ex) {
			if (Logger.DEBUG) {
				Logger.error("ProfilersTbl", "Error hasWorkingNowKeywordResponder : " + ex.getMessage(), ex);
			}			
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * The increment runs inside SQL, so it starts from the stored value and needs no read first;
	 * an unknown id changes no row, and nothing here catches errors.
	 */
	public void incrementRunId(long profileId) {
		if (Logger.DEBUG) {
			Logger.debug("ProfilersTbl", "incrementRunId profileId="+profileId);
		}
		String sql = "UPDATE profilers SET last_run_id=last_run_id+1 WHERE _id=?";
		database.execSQL(sql, new String[]{ String.valueOf(profileId) });
	}

	// Called under these names by the screens and the engine.
	public void saveProfile(Context context, Profile profile) { saveSendTimeAndActivate(context, profile); }
	/**
	 * Only sets working_now; is_active is left as it is.
	 */
	public void setProfileWorking(int profileId, boolean working) { setWorkingNow(profileId, working); }
	public boolean hasWorkingProfile(int type) { return hasWorkingNowKeywordResponder(type); }
	public long insertProfile(Profile profile) { return createProfile(profile); }
	public ArrayList<Profile> getProfilesOfType(int profileType) { return getProfilesByType(profileType); }
	public ArrayList<Profile> getProfiles(int profileType) { return getProfilesByType(profileType); }
	public ArrayList<Profile> getProfilesByKeyword(String question) { return getWorkingProfilesByKeyword(question); }
	/**
	 * Passes its argument as the default id, so -1 does not mean "exclude nothing" but selects by
	 * type through the keyword and responder checks.
	 */
	public ArrayList<Profile> getProfilesExcept(int profileId) { return getAvailableProfiles(profileId); }
	/**
	 * The flag decides whether default rows are kept among the returned ids.
	 */
	public ArrayList<Long> getProfileIds(int profileType, boolean isKeywordDefPro) { return getAllProfileIds(profileType, isKeywordDefPro); }
	public void setActive(int profileId, boolean isActive) { setProfileActive(profileId, isActive); }
	/**
	 * Also returns true for the default row's status when the app has a default status, even if
	 * that row is not active.
	 */
	public boolean isStatusActive(Context context, int statusId) { return hasActiveProfilesByStatus(context, statusId); }
	public void deleteByStatusId(int statusId) { deleteProfilesByStatus(statusId); }
	/**
	 * Despite the name, only the row's start_date is rewritten from the given time.
	 */
	public void setNextRunTime(int profileId, long timeMillis) { saveStartTime(profileId, timeMillis); }
	/**
	 * Adds one to last_run_id in SQL and changes nothing else.
	 */
	public void setProfileRunning(int profileId) { incrementRunId(profileId); }
	public int getDefaultStatusId() { return getDefaultProfileStatusId(); }
	/**
	 * Creates a default row when none exists, otherwise repoints every row flagged as default.
	 */
	public void setDefaultStatusId(int statusId) { setDefaultProfileStatus(statusId); }

	/** Turns off (keeps) every profile of a status type whose feature was revoked. */
	public void disableByType(int type) {
		// Both flags are cleared together, so a matching profile ends both not active and not
		// working.
		ContentValues values = new ContentValues();
		values.put("is_active", false);
		values.put("working_now", false);
		// Matches on the status_type column of the profile row itself and, unlike removeByType,
		// catches no exceptions.
		database.update("profilers", values, "status_type=?", new String[]{String.valueOf(type)});
	}
}
