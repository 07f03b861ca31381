/*
 * Defines the schema of the settings table, where each row belongs to a profile and settings type
 * and holds reply, filter, speech and messaging-group options; it also reads and deletes those
 * rows. getSettings loads the first row for a profile and type into a SettingsHandler.Data,
 * returning null when none is found or the query fails. deleteByProfileId removes every settings
 * row of a profile whatever its type.
 */
package com.zalneren.callsautoresponder.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponder.data.SettingsHandler;
import app.logging.Logger;

public class SettingsTable {
	
	/**
	 * Columns are declared in the same order as the columns array below, so position i in a cursor
	 * built from that array is the i-th column here. Keep both in step when adding a column.
	 */
	public static final String createTableSql = 
	    	"create table " + "settings" +
			"(" + 
			"id" + " integer primary key autoincrement, " +
			"profile_id" + " integer, " +
			"only_ones_replay" + " boolean, " +
			"contacts_only" + " boolean, " +
			"non_contacts_only" + " boolean, " +
			"calls_only" + " boolean, " +
			"sms_only" + " boolean, " +
			"silent" + " boolean, " +
			"vibrate_off" + " boolean, " +
			"shorter_days" + " integer, " +
			"longer_days" + " integer, " +
			"text_to_speech" + " boolean, " +
			"only_personalised" + " boolean, " +
			"even_answered" + " boolean, " +
			"not_replay_emergency" + " boolean, " +
			"silent_keyword" + " boolean, " +
			"vibrate_off_keyword" + " boolean, " +
			"once_in_min" + " integer, " +
			"speech_rate" + " float, " +
			"dual_sim_mode_on" + " boolean, " +
			"replay_from_number" + " varchar(22), " +
			"settings_type" + " integer, " + 
			"respond_to_whatsapp_groups" + " boolean, " + 
			"tts_only_no_respond" + " boolean, " +
			"respond_to_whatsapp_business_groups" + " boolean, " + 
			"respond_to_facebook_groups" + " boolean " +
			")";
	
	/**
	 * All 26 columns of the table, in table order. getSettings queries with this array and hands
	 * the cursor to SettingsHandler.Data, which sees the columns at these positions.
	 */
	public static final String[] columns = new String[]{
			"id",
			"profile_id",
			"only_ones_replay",
			"contacts_only",
			"non_contacts_only",
			"calls_only",
			"sms_only",
			"silent",
			"vibrate_off",
			"shorter_days",
			"longer_days",
			"text_to_speech",
			"only_personalised",
			"even_answered",
			"not_replay_emergency",
			"silent_keyword",
			"vibrate_off_keyword",
			"once_in_min",
			"speech_rate",
			"dual_sim_mode_on",
			"replay_from_number",
			"settings_type",
			"respond_to_whatsapp_groups", 	
			"tts_only_no_respond",
			"respond_to_whatsapp_business_groups", 	
			"respond_to_facebook_groups"
	};
	
	public static final String profileSelection = "profile_id=?";
	/**
	 * Bound with the profile id first and then the settings type, both as strings; for profile 3
	 * and type 1 the arguments are {"3", "1"}.
	 */
	public static final String profileTypeSelection = "profile_id=? AND " + "settings_type=?";
		
	private SQLiteDatabase database;
	
	public SettingsTable(SQLiteDatabase database){
		this.database = database;
	}
	
	/**
	 * Calls AppDatabase.ensureTable for settings before querying. If several rows share the
	 * profile and type, only the first one returned is used. Returns null when none match or an
	 * exception is caught, and the cursor is closed in every case.
	 */
	public static SettingsHandler.Data getSettings(SQLiteDatabase database, long profileId, int settingsType) {
		if(Logger.enabled) Logger.debug("MenuTbl","getData profile_id="+profileId+" settingsType="+settingsType);
		
		AppDatabase.ensureTable(database, "settings");

		SettingsHandler.Data data = null;
		Cursor cursor = null;
		
		try			
		{			
			cursor = database.query("settings", columns, SettingsTable.profileTypeSelection, new String[]{String.valueOf(profileId), String.valueOf(settingsType)}, null, null, null);
			
			if(cursor != null && cursor.moveToFirst()){
				
				data = new SettingsHandler.Data(cursor);
				
				return data;
			}
			
		} catch (Exception ex){
			
			if(Logger.enabled) Logger.error("MenuTbl","Error isExist: " + ex.getMessage(), ex);
		} finally	{
			if(cursor != null){
				
				cursor.close();
			}
		}
		
		if(Logger.enabled) Logger.debug("MenuTbl","Not found custom settings for profile_id=" + profileId);
		
		return data;
	}
	
	/**
	 * Exceptions are logged and swallowed, so callers get no signal when nothing was deleted.
	 */
	public void deleteByProfileId(int profileId){
		
		if(Logger.enabled) Logger.debug("MenuTbl","delete settings by profileId="+profileId);
		
		try{			
			int rows = database.delete("settings", SettingsTable.profileSelection, new String[]{String.valueOf(profileId)});
			
			if(Logger.enabled) Logger.debug("MenuTbl","deleteByProfileId rows=" + rows);
			
		} catch (Exception ex){
			
			if(Logger.enabled) Logger.warn("MenuTbl", "Delete settings exception : " + ex.toString());
		}
	}
	

}
