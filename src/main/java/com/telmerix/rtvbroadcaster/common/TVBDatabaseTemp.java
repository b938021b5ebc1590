/*
 * Keeps a local SQLite store of per-school video and category lists, shared through a lazily
 * created singleton. open() must run before any query or insert, because it creates the helper and
 * the db handle they all use; close() releases it. Each insert method first deletes the rows for
 * the given school, and for the privacy flag or category type where one applies. It then inserts
 * the new list and stamps every row with the current time, which the max-updated methods read
 * back. The nested helper creates the three tables and, on a version change, drops and recreates
 * them, discarding the stored rows.
 */
package com.telmerix.rtvbroadcaster.common;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telmerix.rtvbroadcaster.archive.VideoObj;
import com.telmerix.rtvbroadcaster.archive.category.ArchiveCategoryObj;

import java.io.File;
import java.util.ArrayList;

public class TVBDatabaseTemp extends TVBDatabaseAbstract {
    private Context context;
    private SQLiteDatabase db;
    private TVBDatabaseHelper helper;

    /**
     * Created on the first getInstance call; the context passed then is kept for every later call.
     */
    private static TVBDatabaseTemp instance = null;

    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "TVBDatabaseTemp.db";
    public static final String DATABASE_PATH = "";

    private static final String TABLE_VIDEO_TEMP = "VIDEO_TEMP";
    private static final String TABLE_CATEGORY_TEMP = "CATEGORY_TEMP";
    private static final String TABLE_SCHOOL_TEMP = "SCHOOL_TEMP";

    public static TVBDatabaseTemp getInstance(Context context) {
        if (instance == null) {
            instance = new TVBDatabaseTemp(context);
        }

        return instance;
    }

    public TVBDatabaseTemp(Context ctx) {
        this.context = ctx;
    }

    /**
     * Each call builds a new helper and writable handle, replacing the earlier ones;
     * getWritableDatabase creates the file and runs onCreate on first use.
     */
    public TVBDatabaseTemp open() throws SQLException {
        helper = new TVBDatabaseHelper(context);
        db = helper.getWritableDatabase();
        return this;
    }

    public void close() {
        // Closing the helper closes the database, so open() must be called again before further
        // queries.
        helper.close();
    }

    public boolean checkDatabase(){

        // Only tells whether the database file exists on disk; it neither opens it nor checks the
        // tables.
        File temp = context.getDatabasePath(DATABASE_NAME);


        return temp.exists();
    }

    public int getCountVideoWithSchoolId(int school_id, boolean is_private) {
        int retVal = 0;

        // Privacy is stored in is_private as 1 for private and 0 otherwise; COUNT(*) always yields
        // one row.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_VIDEO_TEMP + " WHERE school_id = "+school_id+ " AND is_private = "+ (is_private ? 1 : 0), null);
        if (cursor.moveToFirst()) {
            retVal = cursor.getInt(0);
        }
        cursor.close();

        return retVal;
    }

    public Cursor getAllVideoWithSchoolId(int school_id, boolean is_private) {
        int is_private_int = is_private ? 1 : 0;
        // The caller owns the returned cursor and must close it; column indexes follow the select
        // list, so 0 is title and 9 is video_id.
        return db.rawQuery("SELECT title, category, category_id, duration, thumb_url, video_url, school_id, is_private, updated_at, video_id FROM " + TABLE_VIDEO_TEMP + " WHERE school_id = "+ school_id + " AND is_private = " + is_private_int, null);
    }

    public long getVideoMaxUpdatedTime(int school_id, boolean is_private) {
        long retVal = 0;

        // updated_at holds the System.currentTimeMillis() value written by insertVideo, so this is
        // the time of the last refresh for that school and flag.
        Cursor cursor = db.rawQuery("SELECT MAX(updated_at) FROM " + TABLE_VIDEO_TEMP + " WHERE school_id = "+school_id+ " AND is_private = "+ (is_private ? 1 : 0), null);
        if (cursor.moveToFirst()) {
            retVal = cursor.getLong(0);
        }
        cursor.close();

        return retVal;
    }

    public int getCountCategoriesWithinSchool(int school_id) {
        int retVal = 0;

        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_CATEGORY_TEMP + " WHERE school_id = " + school_id, null);
        if (cursor.moveToFirst()) {
            retVal = cursor.getInt(0);
        }
        cursor.close();

        return retVal;
    }

    public int getCountCategoriesWithinSchoolAndType(int school_id, boolean is_private) {
        // The category type column uses the opposite convention from is_private: private maps to
        // the text '0' and public to '1', matching insertCategoryPerType.
        String type = (is_private ? "0" :"1");
        int retVal = 0;

        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_CATEGORY_TEMP + " WHERE school_id = " + school_id + " AND type = '"+type+"'", null);
        if (cursor.moveToFirst()) {
            retVal = cursor.getInt(0);
        }
        cursor.close();

        return retVal;
    }

    public long getCategoriesMaxUpdatedTime(int school_id) {
        long retVal = 0;
        Cursor cursor, cursorEx;
        try {
            // Probes for rows first so MAX runs only when the school has categories; otherwise, or
            // if any query throws, the result stays 0.
            cursorEx = db.rawQuery("SELECT updated_at FROM " + TABLE_CATEGORY_TEMP + " WHERE school_id = " + school_id, null);

            if (cursorEx != null && cursorEx.getCount() != 0){
                cursor = db.rawQuery("SELECT MAX(updated_at) FROM " + TABLE_CATEGORY_TEMP + " WHERE school_id = " + school_id, null);
                if (cursor != null) {

                    if (cursor.moveToFirst()) {
                        retVal = cursor.getLong(0);
                    }
                    cursor.close();

                }
            }
            if (cursorEx != null) cursorEx.close();
        } catch (Exception e){
            e.toString();
            retVal = 0;
        }

        return retVal;
    }

    public ArrayList<ArchiveCategoryObj> getAllCategoriesWithinSchool(int school_id) {
        ArrayList<ArchiveCategoryObj> retVal = new ArrayList<ArchiveCategoryObj>();

        Cursor cursor = db.rawQuery("SELECT id, name, type FROM " + TABLE_CATEGORY_TEMP + " WHERE school_id = "+school_id, null);
        if (cursor.moveToFirst()) {
            do {
                // The numeric id column is turned back into a string for ArchiveCategoryObj, whose
                // arguments here are id, name and type.
                retVal.add(new ArchiveCategoryObj(String.valueOf(cursor.getInt(0)), cursor.getString(1), cursor.getString(2)));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return retVal;
    }

    public Cursor getAllCursorCategoriesWithinSchool(int school_id) {
        // The caller must close the returned cursor; its columns follow the select list.
        return db.rawQuery("SELECT id, name, type, school_id, updated_at FROM " + TABLE_CATEGORY_TEMP + " WHERE school_id = "+school_id, null);
    }

    public ArrayList<ArchiveCategoryObj> getAllCategoriesWithinSchoolAndType(int school_id, boolean is_private) {
        ArrayList<ArchiveCategoryObj> retVal = new ArrayList<ArchiveCategoryObj>();
        String type = (is_private ? "type = '0'" : "type = '1'");

        Cursor cursor = db.rawQuery("SELECT id, name, type FROM " + TABLE_CATEGORY_TEMP + " WHERE school_id = "+school_id+ " AND "+ type, null);
        if (cursor.moveToFirst()) {
            do {
                retVal.add(new ArchiveCategoryObj(String.valueOf(cursor.getInt(0)), cursor.getString(1), cursor.getString(2)));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return retVal;
    }

    public void insertVideo(ArrayList<VideoObj> videoObj, int school_id, boolean is_private) {
		// Replaces only the rows for this school and flag. No transaction wraps the delete and the
		// inserts. A failure partway, such as Integer.parseInt throwing on a non-numeric category
		// id, leaves the old rows deleted and only the earlier items stored.
		db.execSQL("DELETE FROM " + TABLE_VIDEO_TEMP + " WHERE school_id = " + school_id + " AND is_private = " + (is_private ? 1 : 0));

		for(int i=0; i < videoObj.size(); i++) {
			// Values are bound through placeholders, so no apostrophe escaping is needed here,
			// unlike the string builders in the base class.
			db.execSQL("INSERT INTO " + TABLE_VIDEO_TEMP + "(title, category, category_id, duration, thumb_url, video_url, school_id, is_private, updated_at, video_id) " + " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					new Object[] { videoObj.get(i).getTitle(), videoObj.get(i).getCategory(), Integer.parseInt(videoObj.get(i).getCategory_id()),
					String.valueOf(videoObj.get(i).getDuration()), String.valueOf(videoObj.get(i).getThumbUrl()), String.valueOf(videoObj.get(i).getVideoUrl()),
					school_id, (is_private ? 1 : 0), System.currentTimeMillis(), videoObj.get(i).getId() });
		}
    }

    public void insertCategory(ArrayList<ArchiveCategoryObj> categoryObj, int school_id) {

		// Deletes every category of the school, whatever its type.
		db.execSQL("DELETE FROM " + TABLE_CATEGORY_TEMP + " WHERE school_id = " + school_id);

		for(int i=0; i < categoryObj.size(); i++) {
			db.execSQL("INSERT INTO " + TABLE_CATEGORY_TEMP + "(id, name, type, school_id, updated_at) " + " VALUES(?, ?, ?, ?, ?)",
					new Object[] { Integer.parseInt(categoryObj.get(i).getId()), categoryObj.get(i).getTitle(),
					String.valueOf(categoryObj.get(i).getType()), school_id, System.currentTimeMillis() });
		}
    }

    public void insertCategoryPerType(ArrayList<ArchiveCategoryObj> categoryObj, int school_id, boolean is_private) {
        String type;
        if (is_private) {
            type = "0";
        } else {
            type = "1";
        }

        // Removes only rows of the requested type, but each inserted row takes its type from the
        // object's getType(), not from is_private.
        db.execSQL("DELETE FROM " + TABLE_CATEGORY_TEMP + " WHERE school_id = " + school_id + " AND type = '" + type+ "'");

        for(int i=0; i < categoryObj.size(); i++) {
            db.execSQL("INSERT INTO " + TABLE_CATEGORY_TEMP + "(id, name, type, school_id, updated_at) " + " VALUES(?, ?, ?, ?, ?)",
                    new Object[] { Integer.parseInt(categoryObj.get(i).getId()), categoryObj.get(i).getTitle(),
                    String.valueOf(categoryObj.get(i).getType()), school_id, System.currentTimeMillis() });
        }
    }

    public void clearCategries() {
        // With a null where clause deleteQuery yields a plain DELETE, clearing the categories of
        // every school.
        String sql = this.deleteQuery(TABLE_CATEGORY_TEMP, null);
        db.execSQL(sql);
    }


    private static class TVBDatabaseHelper extends SQLiteOpenHelper {

        public TVBDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // NUMBER gives these columns numeric affinity in SQLite, so ids, flags and timestamps
            // compare as numbers.
            db.execSQL("CREATE TABLE " + TABLE_VIDEO_TEMP + " (title TEXT, category TEXT, category_id NUMBER, duration TEXT, thumb_url TEXT, video_url TEXT, school_id NUMBER, is_private NUMBER, updated_at NUMBER, video_id NUMBER)");

            db.execSQL("CREATE TABLE " + TABLE_CATEGORY_TEMP + " (id NUMBER, name TEXT, type TEXT, school_id NUMBER, updated_at NUMBER)");

            db.execSQL("CREATE TABLE " + TABLE_SCHOOL_TEMP + " (school_id NUMBER, school_name TEXT, school_display_name TEXT, school_timezone TEXT, updated_at NUMBER)");

        }

        @Override
        public void onUpgrade(SQLiteDatabase db,  int oldVersion, int newVersion) {

			// Any version change drops all three tables and recreates them through onCreate, so
			// every stored row is lost.
			String[] targetTables = { TABLE_VIDEO_TEMP, TABLE_CATEGORY_TEMP, TABLE_SCHOOL_TEMP};

			for (int i = 0; i < targetTables.length; i++) {
				db.execSQL("DROP TABLE IF EXISTS " + targetTables[i]);
			}
			onCreate(db);
        }
    }

    @Override
    protected String getServer() {
        // Returns the id of the server from TVBProperties, as a string.
        return String.valueOf(TVBProperties.getServer(this.context).getId());
    }
}
