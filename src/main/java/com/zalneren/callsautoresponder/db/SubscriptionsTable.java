/*
 * Reads, updates and deletes rows of the subscriptions table through a database handle supplied to
 * the constructor. getSubscriptions walks all rows in ascending _id order and converts each one
 * with readSubscription, which depends on the positions in the columns array. Failures are caught
 * inside each method and reported only through the return value or a log line.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import com.zalneren.callsautoresponder.data.Status2;
import app.logging.Logger;

/**
 * Stores subscription definitions and maps each row onto a Status2 object.
 */
public class SubscriptionsTable {
	
	/**
	 * Column order here matches the columns array, whose positions readSubscription relies on.
	 */
	public static final String createTableSql = 
	    	"create table " + "subscriptions" +
			"(" + 
			"_id" + " integer primary key, " +
			"name" + " varchar(50), " +
			"subscribe_offer" + " varchar(352), " +
			"subscribe_keywords" + " varchar(200), " +
			"unsubscribe_keywords" + " varchar(200), " +
			"subscribe_replay" + " varchar(550)" +			
			");";
	
	/**
	 * Positions 0 to 5 are read by readSubscription: 0 is _id, 1 name, 2 subscribe_offer, 3
	 * subscribe_keywords, 4 unsubscribe_keywords and 5 subscribe_replay.
	 */
	public static final String[] columns = new String[]{
		"_id",
		"name",
		"subscribe_offer",
		"subscribe_keywords",
		"unsubscribe_keywords",
		"subscribe_replay"
	};
	
	public static final String idSelection = "_id=?";
	
	private SQLiteDatabase database;
	
	public SubscriptionsTable(SQLiteDatabase database){
		this.database = database;
	}
	
	/**
	 * Returns true whenever delete throws nothing, even when no row has this id.
	 */
	public boolean deleteSubscription(int id){
		
		try{			
			database.delete("subscriptions", idSelection, new String[]{String.valueOf(id)});
			
			return true;
			
		} catch (Exception ex){
			
			if(Logger.enabled) Logger.warn("SubscriptionsTbl", "Delete Subscription exception : " + ex.toString());
			return false;
		}
	}
     
    /**
     * Returns an empty list when the table has no rows, and null when the query yields no cursor
     * or throws, so callers must handle both cases.
     */
    public ArrayList<Status2> getSubscriptions(){
    	
    	if(Logger.enabled) Logger.debug("SubscriptionsTbl", "getSubscriptions");
    	
    	Cursor cursor = null;
    	
		try {
			cursor = database.query("subscriptions", columns, null, null, null, null, "_id" + " asc");
        	
        	if(cursor == null){
        		
        		return null;
        	}
        	
        	
        	ArrayList<Status2> subscriptions = new ArrayList<Status2>();
        	
        	while ( cursor.moveToNext() ){

        		Status2 subscr = readSubscription(cursor);
        		
        		subscriptions.add(subscr);
        	}
        	
        	return subscriptions;
            
		} catch (Exception ex){
			
			if(Logger.enabled) Logger.error("SubscriptionsTbl", "Error getStatuses", ex);
		} finally {
			
			if ( cursor != null ) {
			
				cursor.close();
			}
		}
		
		return null;
    	
    }
    
    /**
     * Expects the caller to have positioned the cursor on a row. The setters are called out of
     * column order, but each index matches its column.
     */
    private Status2 readSubscription(Cursor c){
    	
    	Status2 subscription = new Status2();
    	subscription.setId(c.getInt(0));
    	subscription.setName(c.getString(1));
    	subscription.setSubscribeKeywords(c.getString(3));
    	subscription.setUnsubscribeKeywords(c.getString(4));
    	subscription.setSubscribeOffer(c.getString(2));
    	subscription.setSubscribeReplay(c.getString(5));
    	
    	return subscription;
    }
    
    /**
     * Overwrites all five text columns at once, so a null argument clears that column. The count
     * of updated rows is only logged, and zero matches is not reported to the caller.
     */
    public void updateSubscription(int id, String name, String subscribeOffer, String subscribeKeywords, String unsubscribeKeywords, String subscriptionReplay){
		
		try{
			
			ContentValues values = new ContentValues();

			values.put("name", name);
			values.put("subscribe_offer", subscribeOffer);
			values.put("subscribe_keywords", subscribeKeywords);
			values.put("unsubscribe_keywords", unsubscribeKeywords);
			values.put("subscribe_replay", subscriptionReplay);
			
			int updates = database.update("subscriptions", values, idSelection, new String[]{String.valueOf(id)});
        	
        	if(Logger.enabled) Logger.debug("SubscriptionsTbl", 	"update Subscription id "+id+" name "+name+" updated raws=" + updates );
		} catch (Exception ex){
			
			if(Logger.enabled) Logger.warn("SubscriptionsTbl", "Update Message exception : " + ex.toString() );
		}
	}

    public ArrayList<Status2> getAll() { return getSubscriptions(); }
}
