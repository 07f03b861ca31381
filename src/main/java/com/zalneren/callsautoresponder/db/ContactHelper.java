/*
 * Wraps the Android contacts provider to look up contacts by phone number, lookup key, contact id
 * or display name, to read and edit contact groups and their memberships, to delete contacts, and
 * to import or export group members as CSV. getInstance keeps one instance per process. That
 * instance holds the context and a lazily filled map of account-type labels, which the group and
 * account listings load before use. Most lookups chain through the provider: a phone number gives
 * a lookup key, the lookup key gives a contact id, and the id gives raw contact ids, names or
 * numbers. Import handles each CSV record with integer result codes 10 to 13, which
 * importContactsFromFile tallies. Many methods catch and log exceptions and return null, -1, false
 * or an empty string instead.
 */
package com.zalneren.callsautoresponder.db;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.data.ContactAccount;
import com.zalneren.callsautoresponder.data.ContactGroupData;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.data.UiUtils;
import com.zalneren.callsautoresponder.service.AddContactGroupIntentService.LoadProgressListener;
import com.zalneren.callsautoresponder.service.ResultCallback2;
import com.zalneren.callsautoresponder.service.TextCallback;
import com.zalneren.callsautoresponder.utils.CsvReader;
import com.zalneren.callsautoresponder.utils.FileUtils;
import com.zalneren.callsautoresponder.utils.ProfileTimeUtils;
import app.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContactHelper {

	private static final String TAG = "ContactsHandler";

	/**
	 * Single-column projections; every caller reads the value at column index 0.
	 */
	private static final String ID_PROJECTION[] = { ContactsContract.Contacts._ID };
	private static final String LOOKUP_PROJECTION[] = { ContactsContract.Contacts.LOOKUP_KEY };
	private static final String DISPLAY_NAME_PROJECTION[] = { ContactsContract.Contacts.DISPLAY_NAME };

	/**
	 * Read by position in getContactDataByPhoneNumber: 0 is the MIME type, 1 the given name, 2 the
	 * family name.
	 */
	private static final String NAME_PROJECTION[] = { ContactsContract.Data.MIMETYPE, StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME };
	/**
	 * getContactGroups and getContactGroupIds read these by position: 0 id, 1 title, 2 member
	 * count, 3 account name, 4 account type.
	 */
	private static final String GROUP_SUMMARY_PROJECTION[] = { Groups._ID, Groups.TITLE, Groups.SUMMARY_COUNT, Groups.ACCOUNT_NAME, Groups.ACCOUNT_TYPE };

	private static final String GROUP_TITLE_SELECTION = Groups.TITLE + "=?";
	private static final String CONTACT_ID_SELECTION = Phone.CONTACT_ID + "=?";

	/**
	 * Matches any Data row whose DATA1 equals the bound value, with no MIME type condition;
	 * getContactsOfGroup binds a group id to it.
	 */
	private static final String DATA1_SELECTION = Data.DATA1 + "=?";

	/**
	 * Left open after IN (: callers append the id list and a closing parenthesis, and bind the
	 * group id to the single ?.
	 */
	private static final String GROUP_MEMBERSHIP_SELECTION = 
		Data.MIMETYPE + "='" + GroupMembership.CONTENT_ITEM_TYPE + "' AND " + Data.DATA1 + "=? AND "
		+ Data.CONTACT_ID + " IN (";
	/**
	 * Like the selection above but with no group condition, so it matches membership rows in every
	 * group; also left open after IN (.
	 */
	private static final String GROUP_MEMBERSHIP_CONTACTS_SELECTION = 
		Data.MIMETYPE + "='" + GroupMembership.CONTENT_ITEM_TYPE + "' AND " + Data.CONTACT_ID + " IN (";

	private static final String NOT_DELETED_SELECTION = Groups.DELETED + "=0";
	private static final String SORT_BY_ACCOUNT = Groups.ACCOUNT_NAME + " asc";

	/**
	 * Shared instance created by getInstance; it keeps the context passed on the first call.
	 */
	private static ContactHelper instance;
	private Context context;
	/**
	 * Maps authenticator type to display label; null until loadAuthenticatorLabels fills it, and
	 * not refreshed afterwards.
	 */
	private Map<String, String> authenticatorLabels = null;
	
	private ContactHelper(Context context){
		this.context = context;
	}

    public static String getContactPhoneByDisplName(Context context, String displName){
		Logger.debug(TAG, "getContactPhoneByDisplName displayName=" + displName);
		// Two specific characters are turned into spaces and the result is trimmed before the
		// exact DISPLAY_NAME match, so they cannot stop a match at the ends of the name; inside
		// the name they remain as spaces.
		displName = displName.replace((char)0x2068, ' ');
		displName = displName.replace((char)0x2069, ' ');
        ContentResolver cr = context.getContentResolver();
        Cursor cur = null;
        try {
            cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, "DISPLAY_NAME = ?", new String[] { displName.trim() }, null);
            // A null cursor throws inside the try and gives null. The cursor is closed in finally.
            if (cur.moveToFirst()) 
            {
                // Only the first matching contact is used, and its number comes from
                // getPhoneNumberByContactId, so it is normalized and can be an empty string when
                // the contact has no phone.
                int idIndex = cur.getColumnIndex(Phone._ID);
                long id = cur.getLong(idIndex);
                String phoneNumber = getPhoneNumberByContactId(context, id);
                return phoneNumber;
            }
        } catch (Exception e) {
            Logger.error(TAG, "getContactPhoneByDisplName exception=" + e.getMessage(), e);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return null;
    }
	    
	
    private static Uri buildLookupUri(String lookupKey) {
        return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
    }
    
    /**
     * Uri.encode keeps characters such as spaces or # from breaking the path segment of the lookup
     * URI.
     */
    private static Uri buildPhoneLookupUri(String phone){
    	return Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
    }
		
	/**
	 * Returns [given name, family name] from the first StructuredName row of the contact. When
	 * there is no row or the query fails, both entries are empty strings; a found row may still
	 * hold null in either entry.
	 */
	private String[] getFirstLastName(long contId) {
		String where = StructuredName.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
		String[] whereParams = new String[] { String.valueOf(contId), StructuredName.CONTENT_ITEM_TYPE };
		Cursor cur = null;
		String[] str = new String [2];
		try {
			cur = context
					.getContentResolver()
					.query(ContactsContract.Data.CONTENT_URI,
							new String[] { StructuredName.GIVEN_NAME,
										   StructuredName.FAMILY_NAME }, where, whereParams, null);
			if ((null != cur) && (cur.moveToFirst())) {
				str[0] = cur.getString(0);
				str[1] = cur.getString(1);
				return str;
			}
		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.error(TAG, "getFirstLastName contactId=" + contId + " error : ", e);
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		str[0] = "";
		str[1] = "";
		return str;
	}

	/**
	 * Synchronized so concurrent first calls create a single instance; the context passed on later
	 * calls is ignored.
	 */
	public static synchronized ContactHelper getInstance(Context ctx) {
		if(instance == null){
			instance = new ContactHelper(ctx);
		}
		return instance;
	}
	
	/**
	 * Returns the lookup key of the contacts row with this id, or null when none matches. Query
	 * exceptions are not caught here and reach the caller after the cursor is closed.
	 */
	private String getLookupByContactId(Long contactId) {
		String s = null;
		Cursor cur = null;
		String where = Phone._ID + " = ?";
		String[] whereParams = new String[] { String.valueOf(contactId) };
		try {
			cur = context
					.getContentResolver()
					.query(ContactsContract.Contacts.CONTENT_URI,
							new String[] { ContactsContract.Contacts.LOOKUP_KEY }, where,
							whereParams, null);
			if ((cur != null) && (cur.moveToFirst())) {
				s = cur.getString(0);
			}
		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}
		return s;
	}	
			
	/**
	 * Scans every phone row of the contact and returns the chosen number normalized. A null cursor
	 * returns null directly, while no rows or a failing query give an empty string, because
	 * normalizePhoneNumber maps null to empty.
	 */
	private static String getPhoneNumberByContactId(Context context,
			long contactId) {
		Logger.debug(TAG, "getPhoneNumberByContactId contactId=" + contactId);
		ContentResolver cr = context.getContentResolver();
		String[] selectArgs = new String[] { String.valueOf(contactId) };
		String ph = null;
		int type;
		Cursor cursor = null;
		String phNumber = null;
		try{
			cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, CONTACT_ID_SELECTION, selectArgs, null);
			if(cursor == null){
				return null;
			}
			while (cursor.moveToNext()) {
				int phoneNumberIndex = cursor.getColumnIndex(Phone.NUMBER);
				int phoneTypeIndex = cursor.getColumnIndex(Phone.TYPE);
				phNumber = cursor.getString(phoneNumberIndex);
				type = cursor.getInt(phoneTypeIndex);
				if (Logger.enabled) {
					Logger.debug(TAG, "next phone : " + phNumber + " type " + type);
				}
				// the first number is kept unless a mobile number follows
				if (ph == null || type == Phone.TYPE_MOBILE) {
					ph = phNumber;
				}
			}
		}catch (Exception e) {
			if (Logger.enabled) {
				Logger.error(TAG,"getContactPhoneNumberByLookup Exception : " + e.getMessage(), e);
			}
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return normalizePhoneNumber(ph);
	}
	
	/**
	 * Returns ids of the contact's raw contacts in Google accounts only, since the selection
	 * filters on that account type; a contact stored only in other accounts yields an empty array.
	 * A negative id, a null cursor or a failure gives null.
	 */
	private long[] getRawContactIds(ContentResolver resolver,long contactId){
        if(contactId < 0)
            return null;
            if(Logger.enabled){
                Logger.debug(TAG, "getRawContactId contactId=" + contactId);
            }
            Cursor cursor = null;
            try{
                String selection = RawContacts.CONTACT_ID + "=" + contactId + " AND "
                        + RawContacts.ACCOUNT_TYPE + "='com.google'";
                cursor = resolver.query(RawContacts.CONTENT_URI, new String[] {RawContacts._ID, RawContacts.ACCOUNT_TYPE},selection,null,null);
                if(null != cursor){
                    int count = cursor.getCount();
                    // Sized from getCount so each row fills one slot in cursor order.
                    long rawIds[] = new long[count];
                    if(Logger.enabled){
                        Logger.debug(TAG, "found " + count + " raw contacts");
                    }
                    for(int i= 0; cursor.moveToNext(); i++)
                    {
                        Long rawId = cursor.getLong(0);
                        String accountType = cursor.getString(1);
                        if(Logger.enabled){
                            Logger.debug(TAG, "getRawContactId rawId=" + rawId + " accountType=" + accountType);
                        }
                        rawIds[i] = rawId;
                    }
                    return rawIds;
                }
            } catch(Exception ex) {
                if(Logger.enabled){
                    Logger.error(TAG, "getRawContactId exception : " + ex.getMessage(), ex);
                }
            } finally {
                if(null != cursor) cursor.close();
            }
            return null;
    }
    /**
     * Comma-joins ids for an SQL IN list, e.g. {5, 9} gives 5,9. The trailing comma is removed by
     * dropping the last character, so an empty array would throw; isRawContactInGroup rejects
     * empty arrays first.
     */
    private Object joinIds(long[] ids){
        StringBuilder sb = new StringBuilder();
        for(long id : ids){
            sb.append(id).append(",");
        }
        return sb.substring(0, sb.length() - 1);
    }
    /**
     * True when any Data row of this raw contact has DATA1 equal to the group id. A failing query
     * counts as false, so addContactsToGroup then tries the insert.
     */
    private boolean hasRawContactInGroup(long groupId, long rawContactId){
        Cursor cursor = null;
        String[] selectArgs = new String[] {String.valueOf(groupId), String.valueOf(rawContactId)};
        try{
            String selection = Data.DATA1 + "=? AND " + GroupMembership.RAW_CONTACT_ID + "=?";
            cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    ID_PROJECTION, selection, selectArgs, null);
            if((null != cursor) && (cursor.moveToNext())){
                return true;
            }
        } catch(Exception ex){
            if(Logger.enabled){
                Logger.error(TAG, "hasRawContactInTheGroup exception : " + ex.getMessage(), ex);
            }
        } finally {
            if(null != cursor) cursor.close();
        }
        return false;
    }
    /**
     * Each record needs at least three fields (first, last, phone); a shorter record is counted
     * as an invalid line.
     */
    private int importNextLine(String accountName, String accountType, long groupId, String[] data){
        // Null or short records return the same code 11 that importContactsFromFile collects among
        // the invalid record numbers.
        if(data == null || data.length < 3){
            // invalid line format
            return 11;
        }
        String firstName = data[0];
        String lastName = data[1];
        String mPhone = data[2];
        if(Logger.enabled){
            Logger.debug(TAG, "importNextLine firstName=" + firstName + " lastName=" + lastName + " phoneNumber=" + mPhone);
        }
        // A phone is required plus at least one name: ,Lee,555 passes, while Ann,, fails.
        if(TextUtils.isEmpty(mPhone) || (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName))){
            // invalid line format
            return 11;
        }
        // Codes 10, 12 and 13 come from here: created or added, already in the group, or failed.
        return createOrAddToGroupContact(accountName, accountType, groupId, firstName, lastName, mPhone);
    }
    /**
     * Fills the label map once per instance from every authenticator type known to AccountManager;
     * synchronized so concurrent callers don't build it twice. A type whose label cannot be read
     * maps to null.
     */
    private synchronized void loadAuthenticatorLabels() {
        if (authenticatorLabels == null) {
            authenticatorLabels = new HashMap<String, String>();
            AccountManager am = AccountManager.get(context);
            
            for (AuthenticatorDescription ad : am.getAuthenticatorTypes()) {
                String accLabel = getAccountLabelFromContext(ad);
                authenticatorLabels.put(ad.type, accLabel);
            }
        }
    }
	
    /**
     * Requires loadAuthenticatorLabels to have run, otherwise the map is null and this throws. A
     * known type returns its stored label, which may be null; an unknown type falls back to the
     * account name.
     */
    private String getAccountLabel(String accountName, String accountType)  {  
        String accountLabel;
        if (authenticatorLabels.containsKey(accountType)){
            accountLabel = authenticatorLabels.get(accountType);
        } else {
            accountLabel = accountName;
        }
        return accountLabel;
    }

    /**
     * labelId is a resource of the authenticator's own package, so it is read through a context
     * created for that package; a missing package or resource gives null.
     */
    private String getAccountLabelFromContext(AuthenticatorDescription authDesc)    {
        String s = null;
        try {
        	Context authorizationContext = context.createPackageContext(authDesc.packageName, 0);
        	Resources sourceResources = authorizationContext.getResources();
        	s = sourceResources.getString(authDesc.labelId);
        	if (Logger.enabled) {
        		Logger.debug(TAG, "getAccountLabelStringFromContext s=" + s);
        	}
        }
        catch (Exception e) {
        	if (Logger.enabled) {
        		Logger.error(TAG, "get Exception: " + e.getMessage(), e);
        	}
        }
        if (Logger.enabled && (s == null)) {
        	Logger.debug(TAG, "Not found LabelStringFromContext for type=" + authDesc.type);
        }
        return s;
    }

    /**
     * Returns the display name of the first contact the provider's phone lookup matches; no match
     * or an error gives null.
     */
    public static String getContactDisplayNameByPhoneNumber(Context context, String phone) {
        Cursor cursor = null;
        try {
        	ContentResolver cr = context.getContentResolver();
            
            Uri uri = buildPhoneLookupUri(phone);
            if (uri == null) {
            	if (Logger.enabled) {
            		Logger.debug(TAG, "getContactDisplayNameByPhoneNumber phone number uri is NULL.");
            	}
            	return null;
            }
            cursor = cr.query(uri,
                    DISPLAY_NAME_PROJECTION, null, null, null);
            if ((cursor != null) && (cursor.moveToFirst())) {
                String displName = cursor.getString(0);
                if (Logger.enabled) {
                	Logger.debug(TAG, "getContactDisplayNameByPhoneNumber greturn displayName=" 
                		+ displName + " by phone=" + phone);
                }
                return displName;
            }       
            
        } catch (Exception e) {
        	if (Logger.enabled) {
        		Logger.debug(TAG, "getContactDisplayNameByPhoneNumber phone " + phone
        			+ " Exception : " + e.getMessage());
        	}
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
		return null;
	}

	/**
	 * Chains lookup key to contact id to number. An empty key or an unknown contact gives null,
	 * and a contact without phone rows gives an empty string.
	 */
	public String getContactPhoneNumberByLookup(String lookupKey) {
		Logger.debug(TAG, "getContactPhoneNumberByLookup " + lookupKey);
        if (TextUtils.isEmpty(lookupKey)) {
            return null;
        }
        long contactId = getContactIdByLookup(lookupKey);
        if (contactId < 0) {
        	return null;
        }
        String phone = getPhoneNumberByContactId(context, contactId);
        return phone;
	}
	
	/**
	 * Decodes the whole photo blob held in memory. Returns null for an empty key, when no photo
	 * row has data, or when BitmapFactory cannot decode the bytes.
	 */
	public Bitmap getContactBitmap(String lookupKey) {
        if (TextUtils.isEmpty(lookupKey)) {
            return null;
        }
        final InputStream photoDataStream = openContactPhotoStream(lookupKey);
        if (photoDataStream == null) {
        	return null;
        }
        Bitmap bitmap = BitmapFactory.decodeStream(photoDataStream);
        return bitmap;
	}
	
	/**
	 * A phone with no matching contact gives a null lookup key, and getContactBitmap returns null
	 * for it.
	 */
	public Bitmap getContactBitmapByPhoneNumber(String phone){
		if(TextUtils.isEmpty(phone)){
			return null;
		}
		String lookupKey = getContactLookupByPhone(phone);
		return getContactBitmap(lookupKey);
	}

	/**
	 * Collects [given name, family name, phone] for each member of a visible group, sorted by
	 * upper-cased display name, and reports progress as a whole percent after each row. A negative
	 * group id, a null cursor or an error gives null, and a row that cannot be read is stored as a
	 * null entry.
	 */
	public ArrayList<String[]> getContactsDetailsOfGroup(long groupId,final TextCallback callback){
	    if(groupId < 0){
            return null;
        }
	    String[] projection = new String[] {ContactsContract.Data.LOOKUP_KEY,  
	            ContactsContract.Data.CONTACT_ID }; 
        // The group id is inlined as a number; only GroupMembership rows in visible groups with
        // this DATA1 match.
        String selection = ContactsContract.Data.DATA1 + "=" 
            + groupId + " AND " + ContactsContract.Data.MIMETYPE + "='" 
            + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE 
            + "' AND " + ContactsContract.CommonDataKinds.GroupMembership.IN_VISIBLE_GROUP + "=1";
        Cursor cursor = null;
        try {
            ArrayList<String[]> resultList = null;
            cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection,
                    selection, null, "Upper(display_name) COLLATE LOCALIZED ASC"); 
            if(cursor == null){
            	if (Logger.enabled) {
            		Logger.debug(TAG, "getContactsDitailsOfCroup Empty cursor");
            	}
            	return null;
            }
            resultList = new ArrayList<String[]>();
            int i=0,percents;
            int count = cursor.getCount();
            if (Logger.enabled) {
            	Logger.debug(TAG, "getContactsDitailsOfCroup size=" + count);
            }
            while(cursor.moveToNext()){
                final String[] str = extractContactDetails(cursor);
                resultList.add(str);
                i++;
                // count is at least 1 once a row has been read, so this cannot divide by zero; 3
                // rows report 33, 66, 100.
                percents = i*100/count;
                callback.onResult(percents);
            }
            return resultList;
        } catch (Exception e) {
        	if (Logger.enabled) {
        		Logger.error(TAG, "getContactsOfCroup error : ", e);
        	}
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
	}
	
	/**
	 * Lists non-deleted groups in account-name order, skipping groups with no members unless
	 * needEmpty is set. Returns null when the provider has no group rows or on error, and an empty
	 * list when every group was filtered out.
	 */
	public ArrayList<ContactGroupData> getContactGroups(boolean needEmpty) {
		if (Logger.enabled) {
			Logger.debug(TAG, "getContactsGroupList");
		}
		// Must run before getAccountLabel below, which reads the label map.
		loadAuthenticatorLabels();
		Cursor cursor = null;
		try {
			cursor = context
				.getContentResolver()
				.query(Groups.CONTENT_SUMMARY_URI,
						GROUP_SUMMARY_PROJECTION, NOT_DELETED_SELECTION, null, SORT_BY_ACCOUNT);
			if ((null == cursor) || !cursor.moveToFirst()) {
				return null;
			}
			ArrayList<ContactGroupData> resultList = new ArrayList<ContactGroupData>();
			String previousAccount = null;
			do {
				// Column 2 is the member count supplied by the summary URI.
				int count = cursor.getInt(2);
				if (Logger.enabled) {
					Logger.debug(TAG, "count=" + count);
				}
				if (needEmpty || count > 0) {
					ContactGroupData nextGroup = new ContactGroupData();
					nextGroup.setId(cursor.getInt(0));
					nextGroup.setGroupName(cursor.getString(1));
					nextGroup.setContactCount(count);
					nextGroup.setAccountName(cursor.getString(3));
					nextGroup.setAccountType(cursor.getString(4));
					// The rows are sorted by account name, so this flags only the first group of
					// each account to show the account header and label. A null account name is
					// compared as a value of its own.
					if(resultList.isEmpty() || !TextUtils.equals(nextGroup.getAccountName(), previousAccount)){
						nextGroup.setShowGroupName(true);
						nextGroup.setAccountLabelString(getAccountLabel(nextGroup.getAccountName(), nextGroup.getAccountType()));
						previousAccount = nextGroup.getAccountName();
					}
					if (Logger.enabled) {
						Logger.debug(TAG, "nextGroup=" + nextGroup.describe());
					}				
					resultList.add(nextGroup);
				}
			} while (cursor.moveToNext());
			return resultList;
		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.error(TAG, "getContactsGroupList error : ", e);
			}
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Lists contact ids of the visible group's members in provider order. A null cursor or an
	 * error gives null, and a group without visible members gives an empty list.
	 */
	public ArrayList<Long> getContactIdsOfGroup(long groupId){
		Cursor cursor = null;
		String selection = ContactsContract.Data.DATA1 + "=" 
            + groupId + " AND " + ContactsContract.Data.MIMETYPE + "='" 
            + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE 
            + "' AND " + ContactsContract.CommonDataKinds.GroupMembership.IN_VISIBLE_GROUP + "=1";
		try {
			String[] projection = new String[] {ContactsContract.Data.CONTACT_ID};
			cursor = context.getContentResolver(). query(ContactsContract.Data.CONTENT_URI, projection, selection, null, null, null);
			
			if (cursor == null) {
				return null;
			}
			ArrayList<Long> contIds = new  ArrayList<Long>();
			while(cursor.moveToNext()){
				Long data = cursor.getLong(0);
				contIds.add(data);
			}
			return contIds;
			
		} catch (Exception ex) {
			if (Logger.enabled) {
				Logger.error(TAG, "getContactsIds exception : " + ex.getMessage(), ex);
			}
		} finally {
			if(null != cursor) cursor.close();
		}
		return null;
	}
	
	/**
	 * Returns [lookup key, display name, phone flag] for every Data row whose DATA1 equals the
	 * group id, with progress after each row. extractContactData may run a further phone lookup
	 * per row, so large groups cost one extra query chain per member.
	 */
	public ArrayList<String[]> getContactsOfGroup(long groupId, TextCallback callback) {
		if(groupId < 0){
			return null;
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI, null, DATA1_SELECTION, 
					new String[] { String.valueOf(groupId) }, null);
			if (cursor == null) {
				 if (Logger.enabled) {
					 Logger.debug(TAG, "getContactsOfCroup Empty cursor");
				 }
				 return null;
	        }
			int i=0, percents;
			ArrayList<String[]> resultList = new ArrayList<String[]>();
	        int count = cursor.getCount();
	        // Column indexes are resolved once; a missing column gives -1.
	        int lookupInd = cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY);
			int displNameInd = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
			int hasPhoneNumberInd = cursor.getColumnIndex(ContactsContract.Data.HAS_PHONE_NUMBER);
			if (Logger.enabled) {
				Logger.debug(TAG, "getContactsOfCroup lookupInd=" + lookupInd + " displNameInd=" + displNameInd +
					" hasPhoneInd=" + hasPhoneNumberInd);
			}
			while (cursor.moveToNext()) {
				final String[] str = extractContactData(cursor, lookupInd, displNameInd, 
					hasPhoneNumberInd, true);
				resultList.add(str);
				i++;
				// Whole-percent progress; with count 4 the callbacks are 25, 50, 75, 100.
				percents = i*100/count;
				callback.onResult(percents);
			}
			return resultList;
			
		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.error(TAG, "getContactsOfCroup error : ", e);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Same phone-lookup path as getContactLookupByPhone but without the extra contact id query;
	 * the first matching row wins.
	 */
	public String getLookupByPhoneNumber(String phone) {
		if (TextUtils.isEmpty(phone)) {
			return null;
		}
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, LOOKUP_PROJECTION, null, null, null);
			if ((cursor != null) && (cursor.moveToFirst())) {
				String lookupKey = cursor.getString(0);
				if (Logger.enabled) {
					Logger.debug(TAG, "getLookupByPhoneNumber find lookup " + lookupKey);
				}
				return lookupKey;
			}
		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.error(TAG, "getLookupByPhoneNumber error : ", e);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Matches the title exactly across all group rows, since no DELETED condition is applied; a
	 * failing query reports false.
	 */
	public boolean hasGroupWithName(String groupName) {
		Logger.debug(TAG, "hasGroupWithName groupName=" + groupName);
		if (TextUtils.isEmpty(groupName)) {
			return false;
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(Groups.CONTENT_URI,
					new String[] { Groups.TITLE }, GROUP_TITLE_SELECTION, new String[] { groupName }, null);
			if ((cursor != null) && (cursor.moveToFirst())) {
				return true;
			}
		} catch (Exception e) {
			Logger.error(TAG, "hasGroupWithName exception=" + e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}
	
	/**
	 * Each string is parsed as a raw contact id, and a membership row is inserted for each id not
	 * already in the group. Progress counts only inserts against the full length, so four ids with
	 * one already present report 25, 50, 75. A non-numeric id throws NumberFormatException out of
	 * the method; otherwise it returns true whatever the inserts did.
	 */
	public boolean addContactsToGroup(long groupId,String[] contactsIds,LoadProgressListener listener){
		if(Logger.enabled){
			Logger.debug(TAG, "addContactsToGroup groupId=" + groupId + " contactsIds=" +   contactsIds.toString());
		}
		ContentResolver resolver = context.getContentResolver();
		int countEl = contactsIds.length;
		int counterFinish = 0;
		int precents;
		for(String contactId: contactsIds){
			long rawId = Long.parseLong(contactId);
			if(Logger.enabled){
				Logger.debug(TAG, "nextRawContactId=" + rawId);
			}
			if(hasRawContactInGroup(groupId, rawId)){
				if(Logger.enabled){
					Logger.debug(TAG, "contact exist in the group. continue.");
				}
				continue;
			}else{
				boolean isAddedToGroup = addRawContactToGroup(resolver, groupId, rawId);
				if (Logger.enabled) {
					Logger.debug(TAG, "next contact added=" + isAddedToGroup);
				}
				counterFinish++;
				precents = counterFinish*100/countEl;
				listener.onResult(precents);
			}
		}
		return true;
	}
	
	/**
	 * Refreshes the lookup key first, then reads the photo rows for it and keeps the first
	 * non-null blob. Returns null when no photo data is found; query exceptions are not caught
	 * here.
	 */
	public InputStream openContactPhotoStream (String lookupKey) {
		ContentResolver contentResolver = context.getContentResolver();
		lookupKey = resolveLookupKey(lookupKey);
		byte[] photoBytes = null;
		Cursor cursor = null;
		InputStream photoDataStream = null;
		final Uri dataUri = ContactsContract.Data.CONTENT_URI;
		final String selection = ContactsContract.Data.LOOKUP_KEY + " = ? and " + 
			ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + 
			"'";
		try {
			cursor = contentResolver.query(dataUri, null, selection, new String[] {String.valueOf(lookupKey)}, null);
			if ((cursor != null) && (cursor.moveToFirst())) {
				int photoColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO);
				do {
					byte[] nextData = cursor.getBlob(photoColumnIndex);
					photoBytes = nextData;
				} while (cursor.moveToNext() && photoBytes == null);
				if (photoBytes != null) {
					photoDataStream = new ByteArrayInputStream(photoBytes);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return photoDataStream;
    }
	
	/**
	 * Creates a visible group in the given account whose title and notes are both the name.
	 * Duplicate titles are not checked here; hasGroupWithName does that separately.
	 */
	public boolean addNewContactGroup(String groupName, String accountType, String accountName) {
		Logger.debug(TAG, "addNewContactGroup groupName=" + groupName);
		if(TextUtils.isEmpty(groupName))
			return false;
		Uri uri = null;
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(Groups.TITLE, groupName);
		values.put(Groups.GROUP_VISIBLE, 1);
		values.put(Groups.NOTES, groupName);
		values.put(Groups.ACCOUNT_NAME, accountName);
		values.put(Groups.ACCOUNT_TYPE, accountType);
		// insert returns null when the provider creates no row, which becomes false.
		uri = cr.insert(Groups.CONTENT_URI, values);
		Logger.debug(TAG, "addNewContactGroup create group uri=" + (uri == null? "null": uri.toString()));
		return (uri != null);
	}
	
	public boolean createContactInGroup(String fName, String lName, String mPhone, long groupId,
			String accountName, String accountType) {
		if(Logger.enabled){
			Logger.debug(TAG, "createContactInGroup fName="
				+ fName + " lName=" + lName + " mPhone=" + mPhone
				+ " groupId=" + groupId
				+ " accountName=" + accountName + " accountType=" + accountType);
		}
		int res = createContact(accountName, accountType, groupId, fName, lName, mPhone);
		// Only code 10 counts as success; 13 means the batch failed.
		return (res == 10);
	}
	
	/**
	 * Deletes each contact through its lookup URI in batches of at most 200 operations, so 450 ids
	 * run as 200, 200 and then 50. Batch failures are only logged, so any non-empty list returns
	 * true.
	 */
	public boolean deleteContacts(ArrayList<Long>contIds){	
		if (Logger.enabled) {
			Logger.debug(TAG, "deleteContacts");
		}
		if ((contIds == null) || (contIds.size() == 0)) {
			if(Logger.enabled){
				Logger.debug(TAG, "deleteContacts empty list. return.");
			}
			return false;
		}
		ContentProviderOperation.Builder builder;
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for(Long next : contIds){
			// One query per id fetches the lookup key that the delete URI is built from.
			String lookupKey = getLookupByContactId(next);
			Uri uri = Uri.withAppendedPath(
					ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
			builder = ContentProviderOperation.newDelete(uri);
			ops.add(builder.build());
			builder.withYieldAllowed(true);
			if((ops.size() >= 200)){
				applyContactOperations(ops);
				ops.clear();
			}
		}
		// Applies the remainder, which is an empty list when the count was a multiple of 200.
		applyContactOperations(ops);
		return true;
		
	}
	
	/**
	 * Removes the given contacts' membership Data rows in every group; the contacts themselves
	 * stay.
	 */
	public boolean deleteContactsFromAllGroups(ArrayList<Long> contIds) {
		if (contIds == null) {
			return false;
		}
		if (Logger.enabled) {
			Logger.debug(TAG, "deleteContactsFromAllGroups ids=" + contIds.size());
		}
		// The text from AppDatabase.idsToString is placed inside the IN list opened by the
		// selection constant.
		final String where = GROUP_MEMBERSHIP_CONTACTS_SELECTION + AppDatabase.idsToString(contIds) + ")";
		return deleteContactsFromGroups(where, null);
	}
	
	/**
	 * Removes memberships in one group only; the group id is bound to the ? while the contact ids
	 * are inlined in the IN list.
	 */
	public boolean deleteContactFromGroup(long groupId, ArrayList<Long> contIds) {
		if ((groupId < 0) || (contIds == null)) {
			return false;
		}
		if (Logger.enabled) {
			Logger.debug(TAG, "deleteContactFromGroup groupId=" 
				+ groupId + " ids=" + contIds.size());
		}
		final String where = GROUP_MEMBERSHIP_SELECTION + AppDatabase.idsToString(contIds) + ")";
		return deleteContactsFromGroups(where, new String[] { String.valueOf(groupId) });
	}
	
	/**
	 * Deletes the group rows whose ids are listed; failures are logged and not reported to the
	 * caller.
	 */
	public void deleteGroups(ArrayList<Long> contIds){
		final ContentResolver contentResolver = context.getContentResolver();
		String where = Groups._ID + " IN ("; 
		where += AppDatabase.idsToString(contIds) + ")";
		try {
			int count = contentResolver.delete(
					ContactsContract.Groups.CONTENT_URI, where, null);
			if (Logger.enabled) {
				Logger.debug(TAG, "deleteGroup count=" + count);
			}
		} catch (Exception e) {
			Logger.error(TAG, "hasGroupWithName exception=" + e.getMessage(), e);
		}
	}
	
	/**
	 * Writes one line per group member with first name, last name and phone to prefix plus today's
	 * stamp plus .csv in the export directory. Progress is split in two: reading members maps its
	 * 0..100 onto 0..50, and writing maps row i onto i*50/size+50, so 4 rows report 62, 75, 87,
	 * 100. Success sends code 1 with the file path through onText; an exception sends code 2 with
	 * null and returns false.
	 */
	public boolean exportGroupContacts2(long groupId, final String prefixName, LoadProgressListener listener) {
		final String dateStr = UiUtils.getTodayStamp().toString();
		final String fileName = prefixName + dateStr + ".csv";
	    final int pctExport = 50; 
		FileOutputStream fileWriter = null;
		try{
			final File outDir = FileUtils.getStorageDir("export", -1);
	        if (Logger.enabled) {
	    		Logger.debug(TAG, "output directory path="  + outDir.getPath().toString());
	        }
	
			// Falls back to a fixed directory when no storage directory is returned.
			File outFile = new File((outDir != null)
				? outDir
				: new File("/mnt/sdcard")
				, File.separator + fileName);
			// A file with the same name is replaced, not appended to.
			if(outFile.exists()){
				outFile.delete();
			}
			outFile.createNewFile();
			fileWriter = new FileOutputStream(outFile);
			final ArrayList<String[]> data = getContactsDetailsOfGroup(groupId, new TextCallback(){
				@Override
				public void onResult(int res) {
					// Only even percents are forwarded, halved: 50 becomes 25 and 51 is dropped.
					if (res % 2 == 0) {
						listener.onResult(res / 2);
					}
				}
				@Override
				public void onText(int errCode, String text) {
					//do not use
				}	
			});
	
	        //Take progress two times
			int size = data.size();
			StringBuilder sb = new StringBuilder();
			int percent, i = 0;
			for (String[] contactData: data) {
				// Null fields are written as empty values.
				sb.append(nullToEmpty(contactData[0])).append(",")
						.append(nullToEmpty(contactData[1])).append(",")
						.append(nullToEmpty(contactData[2])).append(UiConst.NEWLINE);
				// getBytes uses the platform default charset.
				fileWriter.write(sb.toString().getBytes());
				sb.delete(0, sb.length());
				i++;
				percent = i * pctExport / size + pctExport;
				listener.onResult(percent);
			}
	
			listener.onText(1, outFile.getPath().toString());
		}catch(Exception e){
			Logger.error(TAG, "exportGroupContacts() failed. Exception:" + e.getMessage(), e);
			listener.onText(2, null);
			return false;
		} finally {
			if(fileWriter != null){
				try{
					fileWriter.close();
				} catch(Exception ex){
				}
			}
		}
	    return true;
	}

	private String nullToEmpty(String str) {
		return str == null ? "" : str;
	}

	/**
	 * Reads CSV records one at a time, imports each into the group and sorts record numbers by
	 * result code; the success count and the three lists go to onResults after the last record. An
	 * exception that escapes the loop calls onFailure(1) instead, and records processed before it
	 * stay imported. The method always returns false, so results arrive only through the callback.
	 */
	public boolean importContactsFromFile(String accountName, String accountType, long groupId, String pathToFile, ResultCallback2 callback) {
		InputStream in = null;
		InputStreamReader reader = null;
		CsvReader csvReader = null;
		int csvLineNo = 0;
		try{
			in = ProfileTimeUtils.openInputStream(context, pathToFile);
			reader = new InputStreamReader(in);
	
			csvReader = new CsvReader(reader);
			int nextResultCode;
	
			ArrayList<Integer> invalids = new ArrayList<Integer>();
			ArrayList<Integer> duplicates = new ArrayList<Integer>();
			ArrayList<Integer> exceptions = new ArrayList<Integer>();
			int successCounter = 0;
			
			String[] data = null;
			while (null != (data = csvReader.readRecord()))
			{
				// Record numbers start at 1 for the first record read.
				csvLineNo ++;
				nextResultCode = importNextLine(accountName, accountType, groupId, data);
				switch(nextResultCode){
					case 10:
						// contact added
						successCounter ++;
						break;
					case 11:
						// invalid line format
						invalids.add(csvLineNo);
						break;
					case 12:
						// contact already in the group
						duplicates.add(csvLineNo);
						break;
					case 13:
						// contact could not be created
						exceptions.add(csvLineNo);
						break;
					default:
						//do nothing
						break;
				}
			}
			callback.onResults(successCounter, invalids, duplicates, exceptions);
		}catch(Exception e){
			if (Logger.enabled) {
				Logger.error(TAG, "importContactsFromFileToGroup exception:" + e.getMessage(), e);
			}
			callback.onFailure(1);
		} finally {
			// Closed outermost wrapper first, then the reader and the stream; close errors are
			// ignored.
			if (csvReader != null)
			{
				try{
					csvReader.close();
				}catch(IOException e)
				{
					//do nothing
				}
			}
			if (reader != null)
			{
				try{
					reader.close();
				}catch(IOException e)
				{
					//do nothing
				}
			}
			if (in != null)
			{
				try{
					in.close();
					
				}catch(IOException e)
				{
					//do nothing
				}
			}
		}
		return false;
	
	}
	
	/**
	 * Matches the phone against existing contacts. No match creates a new contact in the account
	 * and group. A match returns 12 if any of the contact's Google raw contacts is already in the
	 * group, otherwise adds the first one. A matched contact without a Google raw contact ends
	 * with 13 from addContactToGroup.
	 */
	private int createOrAddToGroupContact(String accountName, String accountType,
			long groupId, String fName, String lName, String mPhone) {
		if (Logger.enabled) {
			Logger.debug(TAG, "createOrAdToGroupContact firstName=" 
				+ fName + " lastName=" + lName +
				" phoneNumber=" + mPhone);
		}
		String lookupKey = getContactLookupByPhone(mPhone);
		if (Logger.enabled) {
			Logger.debug(TAG, "createOrAdToGroupContact exist contactLookup=" + lookupKey);
		}
		if(lookupKey == null){
			return createContact(accountName, accountType, groupId, fName,
					lName, mPhone);
		}else{
			long contId = getContactIdByLookup(lookupKey);
			if (Logger.enabled) {
				Logger.debug(TAG, "addContactToGroup rawContactId=" + contId);
			}
			long[] rawIds = getRawContactIds(context.getContentResolver(), contId);
			if(isRawContactInGroup(groupId, rawIds)){
				return 12;
			}else{
				return addContactToGroup(accountName, groupId, rawIds);
			}
		}
	}

	/**
	 * Deletes the matching Data rows and returns true whenever the call does not throw, even when
	 * no row matched.
	 */
	private boolean deleteContactsFromGroups(String where, String[] whereParams) {
		if (Logger.enabled) {
			Logger.debug(TAG, "deleteContactsFromGroups where=" + where + " args=" + whereParams);
		}
		try {
			final ContentResolver contentResolver = context.getContentResolver();
			final int count = contentResolver.delete(
			ContactsContract.Data.CONTENT_URI, where, whereParams);
			if (Logger.enabled) {
				Logger.debug(TAG, "The number of rows deleted=" + count);
			}
			return true;
		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.error(TAG, "deleteContactFromGroup exception:" + e.getMessage(), e);
			}
		}
		return false;
	}

	/**
	 * Builds [lookup key, display name, phone flag] from the current row; any read error gives
	 * null.
	 */
	private String[] extractContactData(Cursor cursor, int lookupInd, int displNameInd,
			int hasPhoneNumberInd, boolean checkPhones) {
		try {
			String lookUpKey = cursor.getString(lookupInd);
			String displayName = cursor.getString(displNameInd);
			String hasPhoneNumber = null;
			// An index of 0 is treated like a missing column, leaving the flag null, which then
			// triggers a phone lookup when checkPhones is set.
			if (hasPhoneNumberInd > 0) {
				hasPhoneNumber = cursor.getString(hasPhoneNumberInd);
			}
			// A null or "1" flag is confirmed by looking up a real number, and a "0" flag means no
			// number. The third field ends up as "true" or null, or as the raw column value when it
			// was none of these.
			if (checkPhones && (hasPhoneNumber == null || hasPhoneNumber.equals("1"))) {
				String phoneNumber = getContactPhoneNumberByLookup(lookUpKey);
				if (!TextUtils.isEmpty(phoneNumber)) {
					hasPhoneNumber = "true";
				} else {
					hasPhoneNumber = null;
				}
			} else if ("0".equals(hasPhoneNumber)) {
				hasPhoneNumber = null;
			}
			if (Logger.enabled) {
				Logger.debug(TAG, "extractContactData lookup=" + lookUpKey
						+ " displName=" + displayName + " hasPhoneNumber="
						+ hasPhoneNumber);
			}
			return new String[] { lookUpKey, displayName, hasPhoneNumber };
		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.debug(TAG, "extractContactData lookupInd=" + lookupInd + 
					" displNameInd=" + displNameInd + " hasPhoneNumberInd=" + hasPhoneNumberInd + 
					" Exception : " + e.getMessage());
			}
		}
		return null;
	}
	
	/**
	 * Row layout comes from the projection in getContactsDetailsOfGroup: 0 lookup key, 1 contact
	 * id. Two extra queries per row fetch the phone, which may be null or empty, and the names,
	 * which are empty strings when missing.
	 */
	private String[] extractContactDetails(Cursor cursor) {
		try {
			String lookupKey = cursor.getString(0);
			long contactId = cursor.getLong(1);
			String phoneNumber = getContactPhoneNumberByLookup(lookupKey);
			String[] firtsLastNames = getFirstLastName(contactId);
			if (Logger.enabled) {
			      Logger.debug(TAG, "extractContactDitailsData lookup=" + lookupKey + 
			    		  " firstName=" + firtsLastNames[0] + 
			    		  " lastName=" + firtsLastNames[1] + 
                          " phoneNumber=" + phoneNumber); 
			}
			return new String[] {firtsLastNames[0], firtsLastNames[1], phoneNumber};
		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.error(TAG, "extractContactData exception=" + e.getMessage(), e);
			}
		}
		return null;
	}

	/**
	 * Example selection: group 7 and raw ids {5, 9} match membership rows with DATA1 7 and raw
	 * contact id IN (5,9), and any match gives true. Null or empty arrays return false before
	 * joinIds, which cannot take empty input.
	 */
	private boolean isRawContactInGroup(long groupId, long[] rawContactIds) {
		if (rawContactIds == null || rawContactIds.length == 0) {
			return false;
		}
		StringBuilder builder = new StringBuilder();
        builder.append(Data.MIMETYPE).append("='").append(GroupMembership.CONTENT_ITEM_TYPE).append("' AND ");
        builder.append(Data.DATA1).append("=").append(groupId).append(" AND ");
        builder.append(GroupMembership.RAW_CONTACT_ID).append(" IN (").append(joinIds(rawContactIds)).append(")");
        if(Logger.enabled) {
            Logger.debug(TAG, "existInTheGroup selection=" + builder);
        }
        Cursor cursor = null;
        try{
            cursor = context.getContentResolver().query(Data.CONTENT_URI, null, builder.toString(),null,null);
            if ((null != cursor) && (cursor.moveToFirst())) {
                    return true;
            }
        } catch(Exception ex) {
                if(Logger.enabled) {
                        Logger.error(TAG, "existInTheGroup exception=" + ex.getMessage(), ex);
                }
        } finally {
                if(null != cursor) cursor.close();
        }
        return false;
	}
	
	/**
	 * Adds only the first raw contact of the array to the group; a null or empty array or an
	 * exception gives 13. The first parameter is only logged.
	 */
	private int addContactToGroup(String pinCode, long groupId, long[] rawContactIds) {
		if(Logger.enabled){
			Logger.debug(TAG, "addContactToGroup accountName=" + pinCode + " groupId=" + groupId + " rawContactIds=" + rawContactIds);
		}
		try {
			if(rawContactIds == null || rawContactIds.length < 1){
				return 13;
			}
			ContentResolver resolver = context.getContentResolver();
			addRawContactToGroup(resolver, groupId, rawContactIds[0]);
		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.error(TAG, "addContactToGroup Exception=" + e.getMessage(), e);
			}
			return 13;
		}
		return 10;
	}

	/**
	 * Keeps digits and plus signs only, so +1 (555) 123-4567 becomes +15551234567. Null gives an
	 * empty string, so callers test the result with TextUtils.isEmpty.
	 */
	public static String normalizePhoneNumber(String phoneNumber) {
		if (phoneNumber != null) {
			String normilizedPhoneNumber = phoneNumber.replaceAll("[^0-9+]*", "");
			if (Logger.enabled) {
				Logger.verbose(TAG, "normilizePhoneNumber phoneNumber=" + normilizedPhoneNumber);
			}
			return normilizedPhoneNumber;
		}
		return "";
	}
	
    /**
     * True only when the provider's phone lookup for the number lists this contact id among its
     * matches. An id of 0 or below, a null URI or an error gives false.
     */
    public boolean isContactHasNumber(long contactId, String mPhone) {
		if (Logger.enabled) {
			Logger.debug(TAG, "isContactHasNumber contactId=" + contactId + " phone=" + mPhone);
		}
        Cursor cursor = null;
        if(contactId <= 0){
        	return false;
        }
        ContentResolver cr = context.getContentResolver();
        try {
            Uri uri = buildPhoneLookupUri(mPhone);
            if (Logger.enabled) {
        		Logger.debug(TAG, "isContactHasNumber uri=" + uri);
        	}
            if (uri == null) {
            	if (Logger.enabled) {
            		Logger.debug(TAG, "isContactHasNumber phone number uri is NULL.");
            	}
            	return false;
            }
            cursor = cr.query(uri, ID_PROJECTION, null, null, null);
            if (Logger.enabled) {
        		Logger.debug(TAG, "isContactHasNumber cursor=" + cursor);
        	}
            while ((cursor != null) && (cursor.moveToNext())) {
                 int contId = cursor.getInt(0);
                 if (Logger.enabled) {
                	 Logger.debug(TAG, "isContactHasNumber next_id : " + contId);
                 }
                 if (contId == contactId) {
                	 return true;
                 }
            } 
        } catch (Exception e) {
        	if (Logger.enabled) {
        		Logger.debug(TAG, "isContactHasNumber for phone " + mPhone
        			+ " Exception : " + e.getMessage());
        	}
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }
	
	/**
	 * A second lookup uses the national format from
	 * CallsAutoresponderApplication.formatPhoneNumber when the number as given finds no contact.
	 */
	public boolean isContactExistByPhone(String phone) {
		if (TextUtils.isEmpty(phone)) {
			return false;
		}
		String contactLookup = getContactLookupByPhone(phone);
		if (!TextUtils.isEmpty(contactLookup)) {
			return true;
		}
		String extFormatPhone = CallsAutoresponderApplication.formatPhoneNumber(phone, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
		contactLookup = getContactLookupByPhone(extFormatPhone);
		if (!TextUtils.isEmpty(contactLookup)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns every account AccountManager lists as type and name pairs, with no filtering by
	 * account type.
	 */
	public ArrayList<ContactAccount> getAccounts(){
		loadAuthenticatorLabels();
		AccountManager am = AccountManager.get(context);
		ArrayList<ContactAccount> list = new ArrayList<ContactAccount>();
		Account[] accounts = am.getAccounts();
		for (Account a : accounts) {
			ContactAccount account = new ContactAccount(a.type, a.name);
			list.add(account);
		}
		return list;
	}

	/**
	 * Same query and empty-group filter as getContactGroups, returning only ids in account-name
	 * order; null when no group row exists or on error.
	 */
	public ArrayList<Long> getContactGroupIds(boolean needEmpty) {
		if (Logger.enabled) {
			Logger.debug(TAG, "getContactsGroupList showEmpty=" + needEmpty);
		}
		loadAuthenticatorLabels();
		Cursor cursor = null;
		try {
			cursor = context
				.getContentResolver()
				.query(Groups.CONTENT_SUMMARY_URI,
						GROUP_SUMMARY_PROJECTION, NOT_DELETED_SELECTION, null, SORT_BY_ACCOUNT);
			if ((null == cursor) || !cursor.moveToFirst()) {
				return null;
			}
			ArrayList<Long> resultList = new ArrayList<Long>();
			do {
				int count = cursor.getInt(2);
				if (Logger.enabled) {
					Logger.debug(TAG, "count=" + count);
				}
				if (needEmpty || count > 0) {
					int groupId = cursor.getInt(0);
					if (Logger.enabled) {
						Logger.debug(TAG, "next Group id=" + groupId);
					}
					resultList.add(Long.valueOf(groupId));
				}
			} while (cursor.moveToNext());
			return resultList;
		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.error(TAG, "getContactsGroupList error : ", e);
			}
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Resolves phone to lookup key to contact id, then returns [given name, family name] from the
	 * first StructuredName row, or null when the contact is unknown, has no such row, or the query
	 * fails. The query runs through the context argument rather than the instance's own.
	 */
	public String[] getContactDataByPhoneNumber(Context context, String phone){
		if (Logger.enabled) {
			Logger.debug(TAG, "getContactDataByPhoneNumber phone=" + phone);
		}
		String lookupKey = getLookupByPhoneNumber(phone);
		long contactId = getContactIdByLookup(lookupKey);
		// getContactIdByLookup returns -1 for a null key, so an unmatched phone stops here.
		if(contactId <= 0){
			return null;
		}
		String[] result = null;
		Cursor cursor = null;
		try {
			String where = Data.MIMETYPE + " = '" +StructuredName.CONTENT_ITEM_TYPE + "'"
					 + " AND " + StructuredName.CONTACT_ID + " = " + contactId;
			cursor = context.getContentResolver()
					.query(ContactsContract.Data.CONTENT_URI, NAME_PROJECTION, where, null,null);
			if ((cursor != null) && (cursor.moveToNext())) {
				String mimeType = cursor.getString(0);
				String millitaryName = cursor.getString(1);
				String unitName = cursor.getString(2);
				if (Logger.enabled) {
					Logger.debug(TAG, "getContactDataByMimeType mimeType=" + mimeType
						+ " firstName=" + millitaryName + " lastName=" + unitName);
				}
				result = new String[] { millitaryName, unitName };
			}
		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.error(TAG, "getContactDataByMimeType Exception: " + e.getMessage(), e);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * Display name of the contact behind the lookup key; null for an empty key, no match or an
	 * error.
	 */
	public String getContactInfo(String lookUpKey) {
         if (TextUtils.isEmpty(lookUpKey)) {
             return null;
         }
         Cursor cursor = null;
         try {
	         Uri uri = buildLookupUri(lookUpKey);
	         cursor = context.getContentResolver().query(uri, DISPLAY_NAME_PROJECTION, null, null, null);
	         if ((cursor != null) && (cursor.moveToFirst())) {
	            return cursor.getString(0);
	         }	         
	        
         } catch (Exception e) {
	         if (Logger.enabled) {
	    	     Logger.error(TAG, "getContactInfo error : ", e);
	         }
         } finally {
         	if (cursor != null) {
				cursor.close();
			}
         }
         return null;
     }
	
	/**
	 * -1 means not found: an empty key, no row, or a failing query.
	 */
	public long getContactIdByLookup(String lookupKey) {
        if (TextUtils.isEmpty(lookupKey)) {
            return -1;
        }
        Cursor cursor = null;
        ContentResolver cr = context.getContentResolver();
        try {
	        Uri uri = buildLookupUri(lookupKey); 
	        if (uri == null) {
	        	return -1;
	        }
	        cursor = cr.query(uri, ID_PROJECTION, null, null, null);
	        if ((cursor != null) && (cursor.moveToFirst())) {
	            return cursor.getLong(0);
	        }         
        } catch (Exception e) {
			if (Logger.enabled) {
				Logger.debug(TAG, "getContactIdByLookup Exception : " + e.getMessage());
			}
        } finally {
        	if (cursor != null) {
				cursor.close();
			}
        }
		return -1;
	}
	
	 /**
	  * Returns an open cursor with all contact columns, which the caller must close; null for an
	  * empty key or a failing query.
	  */
	 public Cursor getContactInfoCursor(String lookUpKey){
         if (TextUtils.isEmpty(lookUpKey)) {
                 return null;
         }
         Cursor cursor = null;
         Uri uri = buildLookupUri(lookUpKey);
         try {
                 cursor = context.getContentResolver().query(uri, null, null, null, null);
         } catch (Exception e) {
                 if (Logger.enabled) {
                         Logger.error(TAG, "getContactInfo error : ", e);
                 }
         }
         return cursor;
	 }
	
	/**
	 * Returns the lookup key stored on the contact row that the given key resolves to, which can
	 * differ from the key passed in; falls back to the input when nothing is found. Exceptions
	 * from reading the cursor are not caught here.
	 */
	public String resolveLookupKey(String lookupKey) {
		Cursor cursor = null;
		try {
            cursor = getContactInfoCursor(lookupKey);
            if (cursor != null && cursor.moveToFirst()) {
            	return cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
		return lookupKey;
	}
	
	/**
	 * Returns the lookup key of the first contact the provider's phone lookup matches; null for an
	 * empty phone, no match or an error. The extra contact id query feeds only the log line.
	 */
	public String getContactLookupByPhone(String phone) {
		if (Logger.enabled) {
			Logger.debug(TAG, "getContactLookup phone=" + phone);
		}
        if (TextUtils.isEmpty(phone)) {
            return null;
        }
        Cursor cursor = null;
		try {
			ContentResolver cr = context.getContentResolver();
			String[] projection = new String[] {ContactsContract.Contacts.DISPLAY_NAME, 
					ContactsContract.Contacts.LOOKUP_KEY};
			Uri uri = buildPhoneLookupUri(phone);
			if (uri == null) {
				return null;
			}
			cursor = cr.query(uri, projection, null, null, null);
			if ((cursor != null) && cursor.moveToFirst()) {
				String displayName = cursor.getString(0);
				String lookupKey = cursor.getString(1);
				long contactId = getContactIdByLookup(lookupKey);
				if (Logger.enabled) {
					Logger.debug(TAG, "isContactExist phone=" + phone + " displayName=" 
						+ displayName + " lookupKey=" + lookupKey + " contactId=" + contactId);
				}
				return lookupKey;
			}
		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.error(TAG, "isContactExist for phone " + phone
					+ " Exception : " + e.getMessage(), e);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
        if (Logger.enabled) {
			Logger.debug(TAG, "hasRawContactInAccount FALSE");
		}
        return null;
    }

	/**
	 * Inserts one GroupMembership Data row in its own batch; a negative raw id or a failing batch
	 * returns false.
	 */
	private boolean addRawContactToGroup(ContentResolver resolver, long groupId, long rawContactId) {
		if(rawContactId < 0){
			return false;
		}
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		try{
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
             	.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
	          	.withValue(ContactsContract.Data.MIMETYPE,
	        		ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId)
			.build());
			resolver.applyBatch(ContactsContract.AUTHORITY, ops);
		}catch (Exception e) {
			if (Logger.enabled) {
				Logger.error(TAG, "addContactToGroup exception : " + e.getMessage(), e);
			}
			return false;
		}
		return true;
	}

	/**
	 * Inserts a raw contact in the given account plus its name row and a primary mobile phone row
	 * in one batch, then adds the new raw contact to the group in a second batch. The display name
	 * joins the parts with a space, so Ann and Lee give Ann Lee.
	 */
	private int createContact(String accountName, String accountType,
			long groupId, String fName, String lName, String mPhone) {
		String displayName = fName + " " + lName;
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder builder;
		builder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
			.withValue(RawContacts.ACCOUNT_TYPE, accountType)
			.withValue(RawContacts.ACCOUNT_NAME, accountName);
		ops.add(builder.build());
		
		// Back reference 0 fills the raw contact id from the result of the first insert in the
		// same batch, so the three inserts must stay in this order.
		builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
			.withValueBackReference(StructuredName.RAW_CONTACT_ID, 0)
			.withValue(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
			.withValue(StructuredName.DISPLAY_NAME, displayName)
			.withValue(StructuredName.GIVEN_NAME, fName)
			.withValue(StructuredName.FAMILY_NAME, lName);
		ops.add(builder.build());
			
		builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
			.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
			.withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
			.withValue(Phone.NUMBER, mPhone)
			.withValue(Phone.TYPE, Phone.TYPE_MOBILE)
			.withValue(Phone.IS_PRIMARY, 1);
		builder.withYieldAllowed(true);
		ops.add(builder.build());
		
		try{
			ContentProviderResult[] results =  context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			if(Logger.enabled){
				Logger.debug(TAG, "createContactInDB done.");
			}
			// The first result's URI ends with the new raw contact's row id, which the membership
			// insert needs; a non-numeric segment throws and returns 13.
			int contactId = Integer.parseInt(results[0].uri.getLastPathSegment());
			if(Logger.enabled){
				Logger.debug(TAG, "createContactInDB contactId=" + contactId);
			}
			ContentResolver resolver = context.getContentResolver();
			// Membership is a separate batch, so a failure here leaves the new contact outside the
			// group.
			addRawContactToGroup(resolver, groupId, contactId);
		}catch(Exception e){
			if(Logger.enabled){
				Logger.error(TAG, "createContactInDB Exception=" + e.getMessage(), e);
			}
			return 13;
		}
		return 10;
	}
	
	/**
	 * Applies the batch and logs failures without rethrowing, so callers cannot tell whether it
	 * succeeded.
	 */
	private void applyContactOperations(ArrayList<ContentProviderOperation> ops){
		if(Logger.enabled){
			Logger.debug(TAG, "applayBatch ops size=" + ops.size());
		}
		try{
			ContentProviderResult[] results =  context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			if(Logger.enabled){
				Logger.debug(TAG, "deleteContacts results count=" + results.length);
			}
		}catch(Exception e){
			if(Logger.enabled){
				Logger.error(TAG, "createContactInDB Exception=" + e.getMessage(), e);
			}
		}
	}
}
