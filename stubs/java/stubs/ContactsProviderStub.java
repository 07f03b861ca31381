/*
 * Keeps contacts in an in-memory SQLite database. Unlike Android, which merges raw contacts into
 * aggregate contacts, each raw contact here is its own contact, and its id doubles as the lookup
 * key.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.Arrays;
import java.util.stream.Stream;

/**
 * Stand-in for Android's contacts provider (authority com.android.contacts), held in an in-memory
 * SQLite database. Only the URIs and columns the app reads and writes: contacts (also by lookup
 * key), raw_contacts, data (also data/phones), phone_lookup, groups and groups_summary. Every raw
 * contact is its own contact; its id is also its contact id and lookup key. Tests and the start
 * class register it (Robolectric.setupContentProvider(ContactsProviderStub.class,
 * ContactsContract.AUTHORITY)).
 */
public class ContactsProviderStub extends ContentProvider {

    private static final String NAME = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
    private static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    private static final String MEMBER = ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE;

    private static final int CONTACTS = 1, CONTACT_LOOKUP = 2, RAW_CONTACTS = 3, DATA = 4, PHONES = 5,
            PHONE_LOOKUP = 6, GROUPS = 7, GROUPS_SUMMARY = 8, CONTACT_ID = 9, RAW_CONTACT_ID = 10, GROUP_ID = 11;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACT_ID);
        MATCHER.addURI(a, "contacts/lookup/*", CONTACT_LOOKUP);
        MATCHER.addURI(a, "contacts/lookup/*/#", CONTACT_LOOKUP);
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACT_ID);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(a, "groups", GROUPS);
        MATCHER.addURI(a, "groups/#", GROUP_ID);
        MATCHER.addURI(a, "groups_summary", GROUPS_SUMMARY);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        StringBuilder dataCols = new StringBuilder();
        for (int i = 1; i <= 14; i++) dataCols.append(", data").append(i).append(" TEXT");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                + " account_type TEXT, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                + " mimetype TEXT, is_primary INTEGER DEFAULT 0" + dataCols + ", data15 BLOB)");
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, notes TEXT,"
                + " account_name TEXT, account_type TEXT, group_visible INTEGER DEFAULT 1, deleted INTEGER DEFAULT 0)");
        // photo_id is always NULL here, while Android points it at the contact's photo row when
        // one exists.
        db.execSQL("CREATE VIEW contacts AS SELECT r._id AS _id, CAST(r._id AS TEXT) AS lookup,"
                + " (SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + NAME + "') AS display_name,"
                + " EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + PHONE + "') AS has_phone_number,"
                + " NULL AS photo_id FROM raw_contacts r WHERE r.deleted = 0");
        db.execSQL("CREATE VIEW raw_contacts_view AS SELECT r.*, r._id AS contact_id, c.display_name AS display_name"
                + " FROM raw_contacts r LEFT JOIN contacts c ON c._id = r._id");
        db.execSQL("CREATE VIEW data_view AS SELECT d.*, d.raw_contact_id AS contact_id, c.lookup AS lookup,"
                + " c.display_name AS display_name, c.has_phone_number AS has_phone_number,"
                + " r.account_name AS account_name, r.account_type AS account_type,"
                + " CASE WHEN d.mimetype = '" + MEMBER + "' THEN (SELECT group_visible FROM groups g WHERE g._id = d.data1)"
                + " ELSE 1 END AS in_visible_group"
                + " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id JOIN contacts c ON c._id = d.raw_contact_id");
        db.execSQL("CREATE VIEW groups_summary AS SELECT g.*, (SELECT COUNT(*) FROM data_view m WHERE m.mimetype = '"
                + MEMBER + "' AND m.data1 = g._id) AS summ_count FROM groups g");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (sortOrder != null) {
            // COLLATE LOCALIZED is dropped, so rows sort by SQLite's default comparison instead of
            // Android's locale-aware one.
            sortOrder = sortOrder.replace("COLLATE LOCALIZED", "");
        }
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return db.query("contacts", projection, selection, args, null, null, sortOrder);
            case CONTACT_ID:
                return db.query("contacts", projection, where("_id = " + ContentUris.parseId(uri), selection), args, null, null, sortOrder);
            case CONTACT_LOOKUP:
                return db.query("contacts", projection, where("lookup = " + quote(uri.getPathSegments().get(2)), selection),
                        args, null, null, sortOrder);
            case RAW_CONTACTS:
                // the account filters come as query parameters, as on the device
                String accountName = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME);
                if (accountName != null) {
                    selection = where("account_name = ? AND account_type = ?", selection);
                    String[] own = {accountName, uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE)};
                    args = args == null ? own : Stream.concat(Arrays.stream(own), Arrays.stream(args)).toArray(String[]::new);
                }
                return db.query("raw_contacts_view", projection, selection, args, null, null, sortOrder);
            case DATA:
                return db.query("data_view", projection, selection, args, null, null, sortOrder);
            case PHONES:
                return db.query("data_view", projection, where("mimetype = '" + PHONE + "'", selection), args, null, null, sortOrder);
            case PHONE_LOOKUP:
                String digits = uri.getLastPathSegment().replaceAll("[^0-9]", "");
                if (digits.isEmpty()) {
                    return db.query("contacts", projection, "0", null, null, null, null);
                }
                // a number matches when one number's digits end with the other's (at least 7 of them)
                String tail = digits.length() > 7 ? digits.substring(digits.length() - 7) : digits;
                return db.query("contacts", projection, where("_id IN (SELECT raw_contact_id FROM data WHERE mimetype = '"
                        + PHONE + "' AND data4 LIKE " + quote("%" + tail) + ")", selection), args, null, null, sortOrder);
            case GROUPS:
                return db.query("groups", projection, selection, args, null, null, sortOrder);
            case GROUPS_SUMMARY:
                return db.query("groups_summary", projection, selection, args, null, null, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown contacts URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                return ContentUris.withAppendedId(uri, db.insertOrThrow("raw_contacts", null, values));
            case DATA:
                ContentValues row = new ContentValues(values);
                if (NAME.equals(row.getAsString("mimetype")) && row.getAsString("data1") == null) {
                    // Only the given and family names (data2, data3) are joined; Android also uses
                    // the prefix, middle name and suffix when it builds the display name.
                    row.put("data1", (nonNull(row.getAsString("data2")) + " " + nonNull(row.getAsString("data3"))).trim());
                }
                if (PHONE.equals(row.getAsString("mimetype")) && row.getAsString("data1") != null) {
                    // The normalized number here is bare digits, while Android stores it in E.164
                    // form with a leading plus.
                    row.put("data4", row.getAsString("data1").replaceAll("[^0-9]", ""));
                }
                return ContentUris.withAppendedId(uri, db.insertOrThrow("data", null, row));
            case GROUPS:
                return ContentUris.withAppendedId(uri, db.insertOrThrow("groups", null, values));
            default:
                throw new IllegalArgumentException("Unknown contacts URI " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        switch (MATCHER.match(uri)) {
            case CONTACT_LOOKUP:
                // Rows are removed outright, while Android, for callers that are not sync
                // adapters, first only marks raw contacts as deleted.
                return deleteRawContacts("lookup = " + quote(uri.getPathSegments().get(2)), null);
            case CONTACT_ID:
                return deleteRawContacts("_id = " + ContentUris.parseId(uri), null);
            case CONTACTS:
                return deleteRawContacts(selection, args);
            case RAW_CONTACTS:
                return deleteRawContacts(selection, args);
            case DATA:
                return db.delete("data", "_id IN (SELECT _id FROM data_view" + (selection == null ? "" : " WHERE " + selection) + ")", args);
            case GROUPS:
                return db.delete("groups", selection, args);
            case GROUP_ID:
                return db.delete("groups", "_id = " + ContentUris.parseId(uri), null);
            default:
                throw new IllegalArgumentException("Unknown contacts URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        switch (MATCHER.match(uri)) {
            case DATA:
                return db.update("data", values, "_id IN (SELECT _id FROM data_view" + (selection == null ? "" : " WHERE " + selection) + ")", args);
            case GROUPS:
                return db.update("groups", values, selection, args);
            default:
                throw new IllegalArgumentException("Unknown contacts URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, unlike Android, which returns the MIME type of each contacts
        // URI.
        return null;
    }

    private int deleteRawContacts(String selection, String[] args) {
        StringBuilder ids = new StringBuilder("-1");
        try (Cursor c = db.query("contacts", new String[]{"_id"}, selection, args, null, null, null)) {
            while (c.moveToNext()) ids.append(',').append(c.getLong(0));
        }
        db.delete("data", "raw_contact_id IN (" + ids + ")", null);
        return db.delete("raw_contacts", "_id IN (" + ids + ")", null);
    }

    private static String where(String own, String selection) {
        return selection == null || selection.isEmpty() ? own : own + " AND (" + selection + ")";
    }

    private static String quote(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
