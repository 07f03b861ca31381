/*
 * Holds the schema of the subscribers table, a column list that leaves out is_subscribe, and a
 * selection matching rows that have is_subscribe set to 1 and a bound subscription_id.
 */
package com.zalneren.callsautoresponder.db;

public class SubscribersTable {
	
	public static final String createTableSql = 
	    	"create table " + "subscribers" +
			"(" + 
			"_id" + " integer primary key, " +
			"subscription_id" + " integer, " +
			"phone" + " varchar(20), " +
			"display_name" + " varchar(200), " +
			"is_subscribe" + " boolean NOT NULL " +		
			");";
	
	public static final String[] columns = new String[]{
		"_id",
		"subscription_id",
		"phone",
		"display_name"
	};
	
	public static final String subscribersActiveSelection = "is_subscribe" + "=1" + " AND " + "subscription_id" + "=?";
}
