/*
 * Manages the dynamic_menu table of menu categories, each with an autoincrement id, an uppercased
 * name and a show flag. initDefaultCategories inserts the default categories from two parallel
 * resource arrays. updateCategoryData drops and recreates the table and then calls
 * initDefaultCategories again. getCategoryId resolves a name to an id, creating the row when
 * missing, and getCategory reads one row back as a Category. Static methods take the database as a
 * parameter; instance methods use the handle and Context from the constructor.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponder.R;

import app.logging.Logger;

public class MenuCategoryTbl {
    private static final String[] COLUMNS = {
            "id",
            "name",
            "show"
    };
    /**
     * Both filters are bound through selection arguments rather than spliced into the SQL text.
     */
    private static final String ID_WHERE = "id" + "=?";
    private static final String NAME_WHERE = "name" + "=?";

    private SQLiteDatabase database;
    private Context context;

    public MenuCategoryTbl(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
    }

    // Returns the id of the category, inserting it when it does not exist yet
    public static int getCategoryId(String menu_category, SQLiteDatabase database) {
        // Lookup is by the uppercased name, matching how insertCategory stores it, so "work" and
        // "Work" both resolve to the row "WORK".
        Cursor c = null;
        int toReturn;
        try {
            c = database.query("dynamic_menu", COLUMNS, NAME_WHERE, new String[]{String.valueOf(menu_category.toUpperCase())}, null, null, null);
            if (c != null && c.moveToNext()) {
                int category_id_val = c.getInt(0);
                toReturn = category_id_val;
            } else {
                // A missing name is inserted as shown, and the new row ID becomes the id; a failed
                // insert gives -1.
                long rowId = insertCategory(menu_category, true, database);
                toReturn = (int) rowId;
            }
        } catch (Exception ex) {
            if (Logger.enabled)
                Logger.error("MenuCategoryTbl", "Error getCategoryId : " + ex.getMessage(), ex);
            // Any exception, such as a null name, also yields -1.
            toReturn = -1;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return toReturn;
    }

    /**
     * Synchronized on the class, as is insertCategory, so concurrent calls to these two static
     * methods don't interleave.
     */
    public static synchronized void initDefaultCategories(Context context, SQLiteDatabase database) {
        Logger.debug("MenuCategoryTbl", "initDefault categories");
        Resources resources = context.getResources();
        String[] statusList = resources.getStringArray(R.array.menu_category);
        int[] isShow = resources.getIntArray(R.array.menu_category_show);
        try {
            database.beginTransaction();
            for (int i = 0; i < statusList.length; i++) {
                String statusName = statusList[i];
                // The arrays are paired by index: entry i of menu_category is shown only if entry
                // i of menu_category_show is 1; a shorter show array throws and the whole batch
                // rolls back.
                boolean is_show = isShow[i] == 1;
                insertCategory(statusName, is_show, database);
            }

            // Without this call endTransaction rolls back, so an exception midway leaves none of
            // the defaults inserted.
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            Logger.warn("MenuCategoryTbl", "Init Default Statuses exception : " + ex.toString());
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Names are stored uppercased so getCategoryId, which also uppercases, matches regardless of
     * case.
     */
    private static synchronized long insertCategory(String category_name, boolean is_show, SQLiteDatabase database) {
        ContentValues values = new ContentValues();
        values.put("name", category_name.toUpperCase());
        values.put("show", is_show);
        return database.insert("dynamic_menu", null, values);
    }

    public Category getCategory(int categoryId) {

        // Ids of zero or below fall back to id 1, the first autoincrement row, e.g.
        // getCategory(-3) reads row 1.
        if (categoryId <= 0) {
            categoryId = 1;
        }

        Cursor c = null;
        Category toReturn = null;
        try {
            c = database.query("dynamic_menu", COLUMNS, ID_WHERE,
                    new String[]{String.valueOf(categoryId)}, null, null, null);

            if (c != null && c.moveToNext()) {
                String categoryName = c.getString(1);
                // show is read as an integer, and only 1 counts as true.
                boolean show = (c.getInt(2) == 1);

                // Category is an inner class, so it is created through this instance; null is
                // returned when the row is absent or the query fails.
                toReturn = this.new Category(categoryName, show);
            } else {
                Logger.debug("MenuCategoryTbl", "Category Table is EMPTY!!!");
            }
        } catch (Exception ex) {
            if (Logger.enabled) {
                Logger.error("MenuCategoryTbl", "Error getCategoryName : " + ex.getMessage() + " for id " + categoryId, ex);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return toReturn;
    }

    // Recreates the menu table and fills it with the default categories
    public synchronized void updateCategoryData() {
        // Drop and create share one transaction, so a failed create rolls back the drop as well;
        // the defaults are then loaded in a separate transaction.
        if (Logger.enabled) {
            Logger.debug("MenuCategoryTbl", "updateMenuCategoryData");
        }

        String drop = new StringBuffer().append("DROP TABLE ").append("dynamic_menu").toString();
        try {
            database.beginTransaction();
            database.execSQL(drop);
            // After the drop, ids are assigned afresh from 1, so an id saved before the rebuild
            // may name a different category afterwards.
            database.execSQL("create table dynamic_menu(id integer primary key autoincrement, name text, show boolean);");
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            Logger.warn("MenuCategoryTbl", "updateMenuCategoryData exception : " + ex.getMessage());
        } finally {
            database.endTransaction();
        }
        initDefaultCategories(context, database);
    }

    /**
     * Holds the name and show flag of one category as read by getCategory.
     */
    public class Category {
        String name;
        boolean show;

        public Category(String name, boolean show) {
            this.name = name;
            this.show = show;
        }
    }
}
