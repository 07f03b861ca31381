/*
 * Seeds the status_types table from the status_type string array resource, giving the entry at
 * position i the id i + 1, so an array of three names yields ids 1, 2 and 3.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponder.R;
import app.logging.Logger;

public class StatusTypesTable {
	
	public static void initDefaultStatusTypes(Context con, SQLiteDatabase db){
		
		String[] statusTypes = con.getResources().getStringArray(R.array.status_type);
		
		if(Logger.enabled) Logger.debug("StatusTypesTbl", "initDefault");
		
		try{
			
			// All inserts share one transaction. If any step throws, setTransactionSuccessful is
			// skipped and endTransaction rolls every row back. SQLiteDatabase.insert returns -1
			// rather than throwing on a failed insert, and such rows are only logged.
			db.beginTransaction();
			
			for (int i = 0; i < statusTypes.length; i++) {				
			
				ContentValues values = new ContentValues();
				
				int id = i + 1;
				
				values.put("id", id);
				values.put("name", statusTypes[i]);
				
				long sId = db.insert("status_types", null, values);
				
				if(Logger.enabled) Logger.debug("StatusTypesTbl", "inserted next status type : id : " + sId + " typeName : " + statusTypes[i] );
			}
			
			db.setTransactionSuccessful();
		} catch (Exception ex){
			
			if(Logger.enabled) Logger.warn("StatusTypesTbl", "Init Default Statuses exception : " + ex.toString() );
		} finally {
			
			db.endTransaction();
		}
	}

	public static void initDefault(Context con, SQLiteDatabase db) {
		initDefaultStatusTypes(con, db);
	}
}
