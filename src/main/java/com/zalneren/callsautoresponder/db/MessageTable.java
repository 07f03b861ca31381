/*
 * Reads and writes rows of the messages table, each holding a type, a text and a status id under
 * an _id key. Every method catches its own exceptions and falls back to a sentinel: 0 or null for
 * lookups, false for existence checks, -1 for inserts, or just a log line for updates and deletes.
 * The static methods take the database as a parameter. Instances hold one given at construction,
 * and the instance insert overloads delegate to the static insert with it.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponder.data.Message;
import app.logging.Logger;

public class MessageTable {

	/**
	 * Read by position in getMessageById: index 0 is _type, 1 is _message and 2 is _statusId, so
	 * reordering this array changes which field each value lands in.
	 */
	private static final String[] messageColumns = new String[]{
		"_type",
		"_message",
		"_statusId"
	};
	
	private static final String[] idColumns = new String[]{
		"_id"
	};
	
	public static final String idSelection = "_id=?";

	public static final String typeSelection = "_type=?";
	/**
	 * Matches the whole stored text exactly, so a lookup by text finds a row only when the caller
	 * passes the same string that was inserted.
	 */
	public static final String messageSelection = "_message=?";
	
	private SQLiteDatabase database;
	
	public MessageTable(Context context, SQLiteDatabase database) {
		
		this.database = database;
	}
	
	/**
	 * Returns the _id of the first row whose _message equals the given text, read as an int and
	 * widened to long. It returns 0 both when no row matches and when the query throws, so a
	 * result of 0 cannot tell those cases apart.
	 */
	public static long getMessageIdByName(SQLiteDatabase database, String message){
		
		if(Logger.enabled) Logger.debug("MessagesTbl","getMessageIdByName message="+message);

		Cursor cursor = null;
		
		try{
			cursor = database.query("messages", idColumns, messageSelection, new String[]{message}, null, null, null);
			
			if(cursor != null){
			
				while ( cursor.moveToNext() ){
					
					return cursor.getInt(0);        			
				}
			}    		
		} catch (Exception ex){
			
			if(Logger.enabled) Logger.error("MessagesTbl", "Error getMessageIdByName :" + message, ex);
		} finally {			
		
			if ( cursor != null ) {
			
				cursor.close();
			}
		}
		
		return 0;
	}

	
	/**
	 * Builds a Message from the first row with this _id, taking the id from the argument rather
	 * than from the row. Returns null if no row matches or the query throws.
	 */
	public Message getMessageById(int id){
		
		Cursor cursor = null;
		
		try {
			cursor = database.query("messages", messageColumns, idSelection, new String[]{String.valueOf(id)}, null, null, null);
			
			if(cursor != null){
			
				while ( cursor.moveToNext() ){
					
					Message message = new Message();
					message.setId(id);
					message.setType(cursor.getInt(0));
					message.setMessage(cursor.getString(1));
					message.setStatusId(cursor.getInt(2));
					
					return message;
				}
			}
		} catch (Exception ex){
			
			if(Logger.enabled) Logger.error("MessagesTbl", "Error getMessageById :" + id, ex);
		} finally {			
		
			if ( cursor != null ) {
			
				cursor.close();
			}
		}
		
		return null;
	}
	
	/**
	 * Returns true as soon as one row of the given _type exists, and false when none exist or the
	 * query throws.
	 */
	public boolean hasMessagesByType(int msgType){
		
		if(Logger.enabled) Logger.debug("MessagesTbl","hasMessagesByType msgType="+msgType);

		Cursor cursor = null;
		
		try{
			cursor = database.query("messages", messageColumns, typeSelection, new String[]{String.valueOf(msgType)}, null, null, null);
			
			if(cursor != null){
			
				while ( cursor.moveToNext() ){
					
					return true;
				}
			}    		
		} catch (Exception ex){
			
			if(Logger.enabled) Logger.error("MessagesTbl", "Error hasMessagesByType :" + msgType, ex);
		} finally {			
		
			if ( cursor != null ) {
			
				cursor.close();
			}
		}
		
		return false;
	}
	
	/**
	 * Stores a null text as an empty string so the _message column always receives a value.
	 * Returns the new row id from SQLiteDatabase.insert, which itself reports -1 on a failed
	 * insert, or -1 when an exception is caught here.
	 */
	public static long insertMessage(SQLiteDatabase database, int type, String message, int statusId){
		
		try {
    		Logger.debug("MessagesTbl", "insertMessage type " + type + " message " + message );
        	    		
        	ContentValues values = new ContentValues();
        	values.put("_type", type);
        	
        	if(message == null){
        		
        		message = "";
        	}
        	
        	values.put("_message", message);
        	values.put("_statusId", statusId);
        	
        	long id = database.insert("messages", null, values);
        	
        	Logger.debug("MessagesTbl", "insert message by id " + id );
        	
        	return id;                        
        } catch (Exception ex){ 

   		 	Logger.debug("MessagesTbl", "insertMessage Exception " + ex.getMessage() );
        	
        	return -1;        	
        }
	}
	
	public long insertMessage(int type, String message, int statusId){
		
		return insertMessage(database, type, message, statusId);
	}
	
	public long insertMessage(Message message){
		
		return insertMessage(database, message.getType(), message.getMessage(), message.getStatusId());
	}
	
	/**
	 * Rewrites _type and _message for the row with this id and leaves _statusId unchanged. Unlike
	 * insertMessage, a null text is written as null, and a count of zero updated rows is only
	 * logged.
	 */
	public void updateMessage(int id, int type, String message){
		
		try{
			
			ContentValues values = new ContentValues();

			values.put("_type", type);
			values.put("_message", message);
			
			int updates = database.update("messages", values, idSelection, new String[]{String.valueOf(id)});
        	
        	if(Logger.enabled) Logger.debug("MessagesTbl", "updated " + updates + "rows for messsage id " + id + " type " + type + " message " + message );
		} catch (Exception ex){
			
			if(Logger.enabled) Logger.warn("MessagesTbl", "Update Message exception : " + ex.toString() );
		}
	}

	
	public void deleteMessage(int id){
		
		try{
			
			database.delete("messages", idSelection, new String[]{String.valueOf(id)});
			
			if(Logger.enabled) Logger.debug("MessagesTbl", "delete message by id " + id );
			
		} catch (Exception ex){
			
			if(Logger.enabled) Logger.warn("MessagesTbl", "Delete Message exception : " + ex.toString() );
		}
	}
	
	/**
	 * Sets only _statusId. Returns true whenever update throws nothing, without checking how many
	 * rows matched, so an unknown id also yields true.
	 */
	public boolean updateMessageStatusId(int id, int statusId){
		
		try{
			
			ContentValues values = new ContentValues();
			values.put("_statusId", statusId);
			
			database.update("messages", values, idSelection, new String[]{String.valueOf(id)});
			
			if(Logger.enabled) Logger.debug("MessagesTbl", "updateMessageStatusId id=" + id + " statusId=" + statusId);
			
			return true;
		}
		catch(Exception ex){
			
			if(Logger.enabled) Logger.error("MessagesTbl", "updateMessageStatusId exception : " + ex.toString(), ex);
			
			return false;
		}

	}

	/**
	 * Aliases that delegate to getMessageById and to the instance insertMessage, with the same
	 * results and fallbacks.
	 */
	public Message getMessage(int id) { return getMessageById(id); }
	public long addMessage(int type, String message, int statusId) { return insertMessage(type, message, statusId); }
}
