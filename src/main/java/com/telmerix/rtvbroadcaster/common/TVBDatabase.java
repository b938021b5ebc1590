/*
 * Caches school video lists, category lists, pending sign-ups and a queue of video uploads in a
 * local SQLite database, and stamps rows in most tables with the id of the currently selected
 * server. Callers take the shared instance from getInstance and must call open, which sets db,
 * before any query; close releases the helper. Each method builds SQL strings with the where,
 * select, insert, update and delete helpers inherited from TVBDatabaseAbstract and runs them
 * through rawQuery or execSQL. The two move methods copy rows from TVBDatabaseTemp into these
 * tables and replace the rows stored there before. The nested helper creates the schema and, on a
 * version change, drops every table and builds it again.
 */
package com.telmerix.rtvbroadcaster.common;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.telmerix.rtvbroadcaster.archive.VideoObj;
import com.telmerix.rtvbroadcaster.archive.category.ArchiveCategoryObj;
import com.telmerix.rtvbroadcaster.upload.VideoInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.UUID;

public class TVBDatabase extends TVBDatabaseAbstract
{
	// Main database
	public static final String DATABASE_NAME = "TVBDatabase.db";
	public static final String DATABASE_PATH = "";
	/**
	 * Raising this number makes the helper's onUpgrade run on existing installs, which drops every
	 * table and loses all cached rows, queued uploads and pending users.
	 */
	public static final int DATABASE_VERSION = 3;

	// Table Video
	private static final String TABLE_VIDEO = "VIDEO";

	// Table Category
	private static final String TABLE_CATEGORY = "CATEGORY";

	// Table School
	private static final String TABLE_SCHOOL = "SCHOOL";

	// Table Pending User for Verification
	private static final String TABLE_PENDING_USER = "PENDING_USER";

	// Table Upload list
	private static final String TABLE_UPLOAD_LIST = "UPLOAD_LIST";

	// Table Video position
	private static final String TABLE_VIDEO_POSITION = "VIDEO_POSITION";

	/**
	 * Set by the move methods each time they run, from TVBDatabaseTemp.getInstance.
	 */
	private static TVBDatabaseTemp tvbDatabaseTemp;
	/**
	 * Created lazily by the first getInstance call and kept for the life of the process, together
	 * with the Context that call passed.
	 */
	private static TVBDatabase instance = null;
	private Context context;
	private TVBDatabaseHelper helper;
	/**
	 * Stays null until open() is called, so every query method needs open to have run first.
	 */
	private SQLiteDatabase db;

	public static TVBDatabase getInstance(Context context)
	{
		// Later calls return the existing instance and ignore the Context they pass.
		if (instance == null)
			instance = new TVBDatabase(context);

		return instance;
	}

	public TVBDatabase(Context c)
	{
		this.context = c;
	}

	/**
	 * Building the helper here means the database file is created or upgraded on the first open,
	 * not when the object is constructed.
	 */
	public TVBDatabase open() throws SQLException
	{
		helper = new TVBDatabaseHelper(context);
		db = helper.getWritableDatabase();
		return this;
	}

	public void close()
	{
		helper.close();
	}

	/**
	 * Only checks that the file exists in the app's database directory; it does not open it or
	 * check its version.
	 */
	public boolean checkDatabase()
	{
		File dbFile = context.getDatabasePath(DATABASE_NAME);
		return dbFile.exists();
	}

	public int getCountVideoWithSchoolId(int schoolId, boolean isPrivate)
	{
		// Passes null for category and video id, so the count is not filtered by those columns.
		return getCountVideo(convert(schoolId), null, null, convert(isPrivate));
	}

	public int getCountVideo(int schoolId, String category, boolean isPrivate)
	{
		return getCountVideo(convert(schoolId), category, null, convert(isPrivate));
	}

	/**
	 * The match is only by video id and server: school, privacy and category are all left null, so
	 * a video stored under any school or category counts as present.
	 */
	public boolean containVideo(String videoId)
	{
		return getCountVideo(null, null, videoId, null) > 0;
	}

	/**
	 * Every argument is a string so that callers can pass null for a column they do not filter by;
	 * the server filter is always added first. Returns 0 when the cursor has no row.
	 */
	public int getCountVideo(String schoolId, String category, String videoId, String isPrivate)
	{
		int retVal = 0;

		String whereClause = equal("server", getServer());
		whereClause += and(equal("video_id", videoId));
		whereClause += and(equal("is_private", isPrivate));
		whereClause += and(equal(TVBConst.SCHOOL_ID, schoolId));
		whereClause += and(equal("category_id", category));

		String sql = selectCountQuery(TABLE_VIDEO, "*", whereClause);
		Cursor cursor = db.rawQuery(sql, null);

		if (cursor.moveToFirst())
			retVal = cursor.getInt(0);

		cursor.close();

		return retVal;
	}

	/**
	 * Returns the newest update_at for the school, privacy and server, or 0 when the cursor has no
	 * row, which callers can use as the time of the last refresh.
	 */
	public long getVideoMaxUpdatedTime(int schoolId, boolean isPrivate)
	{
		long retVal = 0;

		String whereClause = equal(TVBConst.SCHOOL_ID, schoolId);
		whereClause += and(equal("is_private", isPrivate));
		whereClause += and(equal("server", getServer()));

		String sql = selectMaxQuery(TABLE_VIDEO, "update_at", whereClause);
		Cursor cursor = db.rawQuery(sql, null);

		if (cursor.moveToFirst())
			retVal = cursor.getLong(0);

		cursor.close();

		return retVal;
	}

	/**
	 * A null type, as passed by getCountCategoriesWithinSchool, leaves the type column out of the
	 * filter.
	 */
	public int getCountCategories(int schoolId, String type)
	{
		int retVal = 0;

		String whereClause = equal(TVBConst.SCHOOL_ID, schoolId);
		whereClause += and(equal("type", type));
		whereClause += and(equal("server", getServer()));

		String sql = selectCountQuery(TABLE_CATEGORY, "*", whereClause);
		Cursor cursor = db.rawQuery(sql, null);

		if (cursor.moveToFirst())
			retVal = cursor.getInt(0);

		cursor.close();

		return retVal;
	}

	public long getCategoriesMaxUpdatedTime(int schoolId)
	{
		long retVal = 0;

		String whereClause = equal(TVBConst.SCHOOL_ID, schoolId);
		whereClause += and(equal("server", getServer()));

		String sql = selectMaxQuery(TABLE_CATEGORY, "update_at", whereClause);
		Cursor cursor = db.rawQuery(sql, null);

		if (cursor.moveToFirst())
			retVal = cursor.getLong(0);

		cursor.close();

		return retVal;
	}

	/**
	 * Seven columns are selected, but only the first six reach the VideoObj; category_id is read
	 * as an int and turned back into a string, so a stored 12 comes back as "12".
	 */
	public ArrayList<VideoObj> getVideoWithParams(int schoolId, boolean isPrivate, String filter, String categoryId)
	{
		ArrayList<VideoObj> retVal = new ArrayList<VideoObj>();

		String[] selectColumnList = {"title", "category", "category_id", "duration", "thumb_url", "video_url", "is_private"};

		String whereClause = equal(TVBConst.SCHOOL_ID, schoolId);
		whereClause += and(equal("is_private", isPrivate));
		whereClause += and(equal("category_id", categoryId));
		// The title filter uses the inherited like helper rather than an exact match.
		whereClause += and(like("title", filter));
		whereClause += and(equal("server", getServer()));

		String sql = selectQuery(TABLE_VIDEO, selectColumnList, whereClause);
		Cursor cursor = db.rawQuery(sql, null);

		if (cursor.moveToFirst())
		{
			do
			{
				retVal.add(new VideoObj(cursor.getString(0), cursor.getString(1), String.valueOf(cursor.getInt(2)), cursor.getString(3), cursor.getString(4),
						cursor.getString(5)));
			} while (cursor.moveToNext());
		}

		cursor.close();

		return retVal;
	}

	public ArrayList<VideoObj> getAllVideoWithParams(int schoolId, boolean isPrivate, String filter, int categoryId)
	{
		return getVideoWithParams(schoolId, isPrivate, filter, String.valueOf(categoryId));
	}

	public ArrayList<VideoObj> getAllVideoWithSchoolIdAndFilter(int schoolId, String filter, int isPrivate)
	{
		// The int flag is read as private only when it equals 1; any other value, such as 2,
		// selects public videos.
		return getVideoWithParams(schoolId, isPrivate == 1, filter, null);
	}

	public int getCountCategoriesWithinSchool(int schoolId)
	{
		return getCountCategories(schoolId, null);
	}

	public int getCountCategoriesWithinSchoolAndType(int schoolId, boolean isPrivate)
	{
		// Category type maps privacy the opposite way from the video table: private gives type "0"
		// and public gives "1", while insertVideo stores private as is_private "1".
		return getCountCategories(schoolId, isPrivate ? "0" : "1");
	}

	public ArrayList<ArchiveCategoryObj> getAllCategoriesWithinSchool(int schoolId)
	{
		return getAllCategoriesWithinSchoolAndType(schoolId, null, null);
	}

	public ArrayList<ArchiveCategoryObj> getAllCategoriesWithinSchoolAndType(int schoolId, boolean isPrivate)
	{
		// Adds "0" as the excluded id, so the category row with id 0 is left out of typed lists.
		return getAllCategoriesWithinSchoolAndType(schoolId, isPrivate ? "0" : "1", "0");
	}

	public ArrayList<ArchiveCategoryObj> getAllCategoriesWithinSchoolAndType(int schoolId, String type, String notEqual)
	{
		ArrayList<ArchiveCategoryObj> retVal = new ArrayList<ArchiveCategoryObj>();

		String whereClause = equal("server", getServer());
		// notEqual is the category id to exclude; getAllCategoriesWithinSchool passes null for
		// both it and type.
		whereClause += and(notEqual("id", notEqual));
		whereClause += and(equal(TVBConst.SCHOOL_ID, schoolId));
		whereClause += and(equal("type", type));

		String[] selectColumnList = {"id", "name", "type"};

		String sql = selectQuery(TABLE_CATEGORY, selectColumnList, whereClause);
		Cursor cursor = db.rawQuery(sql, null);

		if (cursor.moveToFirst())
		{
			do
			{
				// The id column is read as an int and returned as a string, so id 7 becomes "7".
				retVal.add(new ArchiveCategoryObj(String.valueOf(cursor.getInt(0)), cursor.getString(1), cursor.getString(2)));
			} while (cursor.moveToNext());
		}

		cursor.close();

		return retVal;
	}

	private ArrayList<VideoInfo> getAllVideoUploadList(String username)
	{
		ArrayList<VideoInfo> retVal = new ArrayList<VideoInfo>();

		String[] selectColumnList = {"id", "fileName", "local_location", "target_location", "offset", "category", "is_public", "status"};

		String whereClause = equal("server", getServer());
		// The where clause reads the username from Common.getUsername again instead of using the
		// argument.
		whereClause += and(equal("username", Common.getUsername(context)));

		String sql = selectQuery(TABLE_UPLOAD_LIST, selectColumnList, whereClause);
		Cursor cursor = db.rawQuery(sql, null);

		if (cursor.moveToFirst())
		{
			do
			{
				// Columns are read by position, so this order must match selectColumnList above:
				// id, fileName, local_location, target_location, offset, category, is_public,
				// status.
				retVal.add(new VideoInfo(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getInt(4), cursor.getInt(5),
						cursor.getInt(6), cursor.getInt(7), context));
			} while (cursor.moveToNext());
		}

		cursor.close();

		return retVal;
	}

	public ArrayList<VideoInfo> getAllVideoUploadList()
	{
		ArrayList<VideoInfo> retVal = new ArrayList<VideoInfo>();
		String username = Common.getUsername(context);

		// Returns an empty list without touching the database when no user name is stored.
		if (username == null || username.isEmpty())
			return retVal;
		return getAllVideoUploadList(username);
	}

	/**
	 * With isAppend false, the rows for this school, privacy, server and category are deleted
	 * before the new list is inserted; with true, the list is added to what is there. A null or
	 * empty list returns before the delete, so old rows survive an empty refresh.
	 */
	public void insertVideo(ArrayList<VideoObj> videoObj, int schoolId, String categoryId, boolean isPrivate, boolean isAppend)
	{
		if (videoObj == null || videoObj.size() == 0)
			return;

		String isPrivateStr;

		if (isPrivate)
			isPrivateStr = "1";
		else
			isPrivateStr = "0";

		if (!isAppend)
		{
			String whereClause = equal(TVBConst.SCHOOL_ID, schoolId);
			whereClause += and(equal("is_private", isPrivateStr));
			whereClause += and(equal("server", getServer()));
			whereClause += and(equal("category_id", categoryId));

			String query = deleteQuery(TABLE_VIDEO, whereClause);
			db.execSQL(query);
		}

		for (int i = 0; i < videoObj.size(); i++)
		{
			VideoObj v = videoObj.get(i);

			// Skips any id already stored on this server, so a video that appears twice in the
			// list, or already belongs to another school, is inserted once.
			if (!containVideo(v.getId()))
			{
				Hashtable<String, String> columnInsert = new Hashtable<String, String>();
				columnInsert.put("video_id", v.getId());
				columnInsert.put("title", v.getTitle());
				columnInsert.put("category", v.getCategory());
				columnInsert.put("category_id", v.getCategory_id());
				columnInsert.put("duration", v.getDuration());
				columnInsert.put("thumb_url", v.getThumbUrl());
				columnInsert.put("video_url", v.getVideoUrl());
				columnInsert.put(TVBConst.SCHOOL_ID, convert(schoolId));
				columnInsert.put("is_private", isPrivateStr);
				// The insert time, not a server timestamp, is what getVideoMaxUpdatedTime later
				// returns.
				columnInsert.put("update_at", convert(System.currentTimeMillis()));
				columnInsert.put("server", getServer());

				String query = insertQuery(TABLE_VIDEO, columnInsert);
				db.execSQL(query);
			}
		}
	}

	public void insertVideo(ArrayList<VideoObj> videoObj, int schoolId, boolean isPrivate)
	{
		// A null category id together with the default replace mode from the next overload.
		insertVideo(videoObj, schoolId, null, isPrivate);
	}

	public void insertVideo(ArrayList<VideoObj> videoObj, int schoolId, String categoryId, boolean isPrivate)
	{
		insertVideo(videoObj, schoolId, categoryId, isPrivate, false);
	}

	/**
	 * Reads the temporary store's cursor by position: 0 to 5 for title through video URL, 7 for
	 * the privacy flag and 9 for the video id, so its column order must not change.
	 */
	public void moveDataVideoFromTempToLocal(int schoolId, boolean isPrivate)
	{
		tvbDatabaseTemp = TVBDatabaseTemp.getInstance(context);
		Cursor cursor = tvbDatabaseTemp.getAllVideoWithSchoolId(schoolId, isPrivate);

		ArrayList<VideoObj> videoList = new ArrayList<VideoObj>();

		if (cursor.moveToFirst())
		{
			do
			{
				String title = cursor.getString(0);
				String category = cursor.getString(1);
				String category_id = convert(cursor.getInt(2));
				String duration = cursor.getString(3);
				String thumbUrl = cursor.getString(4);
				String videoUrl = cursor.getString(5);
				int isPrivateInt = cursor.getInt(7);

				VideoObj video = new VideoObj(title, category, category_id, duration, thumbUrl, videoUrl, isPrivateInt);
				video.setId(cursor.getString(9));
				videoList.add(video);

				Log.d("DATABASE", "MOVING FROM TEMP TO LOCAL, VIDEO: " + cursor.getString(0));

			} while (cursor.moveToNext());
		}

		cursor.close();

		// Goes through insertVideo with replace mode and a null category, so the deletion step
		// clears this school and privacy before the copied videos are inserted.
		insertVideo(videoList, schoolId, isPrivate);
	}

	public void insertCategory(ArrayList<ArchiveCategoryObj> categoryObj, int schoolId)
	{
		// A null type in the next overload leaves type out of the delete filter, so all of the
		// school's categories on this server are replaced.
		insertCategoryPerType(categoryObj, schoolId, null);
	}

	public void insertCategoryPerType(ArrayList<ArchiveCategoryObj> categoryObj, int schoolId, boolean isPrivate)
	{
		insertCategoryPerType(categoryObj, schoolId, isPrivate ? "0" : "1");
	}

	/**
	 * Replace-only: the matching rows are deleted first and then every item is inserted, with no
	 * duplicate check. categoryObj must not be null, because the delete runs before the list is
	 * read.
	 */
	public void insertCategoryPerType(ArrayList<ArchiveCategoryObj> categoryObj, int schoolId, String type)
	{
		String whereClause = equal(TVBConst.SCHOOL_ID, schoolId);
		whereClause += and(equal("type", type));
		whereClause += and(equal("server", getServer()));

		String sql = deleteQuery(TABLE_CATEGORY, whereClause);
		db.execSQL(sql);

		for (int i = 0; i < categoryObj.size(); i++)
		{
			ArchiveCategoryObj item = categoryObj.get(i);

			Hashtable<String, String> columnInsert = new Hashtable<String, String>();
			columnInsert.put("id", item.getId());
			columnInsert.put("name", item.getTitle());
			columnInsert.put("type", item.getType());
			columnInsert.put(TVBConst.SCHOOL_ID, convert(schoolId));
			columnInsert.put("update_at", convert(System.currentTimeMillis()));
			columnInsert.put("server", getServer());

			sql = insertQuery(TABLE_CATEGORY, columnInsert);
			db.execSQL(sql);
		}
	}

	public void moveCategoriesFromTempToLocal(int schoolId)
	{
		tvbDatabaseTemp = TVBDatabaseTemp.getInstance(context);
		ArrayList<ArchiveCategoryObj> categoryList = new ArrayList<ArchiveCategoryObj>();
		Cursor cursor = tvbDatabaseTemp.getAllCursorCategoriesWithinSchool(schoolId);

		// Local categories are cleared only when the temporary store has rows, so an empty
		// temporary table leaves the existing categories in place.
		if (cursor != null && cursor.getCount() > 0)
		{
			// This delete filters by school only, not by server, so it clears the school's
			// categories for every server; insertCategory then deletes again by school and server
			// before inserting.
			String sql = deleteQuery(TABLE_CATEGORY, equal(TVBConst.SCHOOL_ID, schoolId));
			db.execSQL(sql);

			if (cursor.moveToFirst())
			{
				do
				{
					categoryList.add(new ArchiveCategoryObj(convert(cursor.getInt(0)), cursor.getString(1), cursor.getString(2)));

					Log.d("DATABASE", "MOVING FROM TEMP TO LOCAL, CATEGORY: " + replaceApostrophe(cursor.getString(1)));

				} while (cursor.moveToNext());
			}
		}

		cursor.close();

		// An empty list would still run insertCategory's delete, so this check keeps the existing
		// rows when nothing was copied.
		if (!categoryList.isEmpty())
			insertCategory(categoryList, schoolId);

		// The in-memory category list is refreshed from the local table even when nothing was
		// copied.
		TVBProperties.setCategories(getAllCategoriesWithinSchool(schoolId));
	}

	/**
	 * Adds a row every time it is called, so the same user can be stored twice; the lookups below
	 * then read the last matching row.
	 */
	public void insertPendingUser(String username, String email)
	{
		Hashtable<String, String> columnInsert = new Hashtable<String, String>();
		columnInsert.put("username", username);
		columnInsert.put("email", email);

		String sql = insertQuery(TABLE_PENDING_USER, columnInsert);
		db.execSQL(sql);
	}

	public int insertUploadVideoList(VideoInfo v)
	{
		// The id is an int derived from a random UUID's hash, so it can be negative; it is
		// returned so that the caller can later update or delete this row.
		int id = UUID.randomUUID().hashCode();

		Hashtable<String, String> columnInsert = new Hashtable<String, String>();
		columnInsert.put("id", convert(id));
		columnInsert.put("fileName", v.getTitle());
		columnInsert.put("local_location", v.getPath());
		columnInsert.put("target_location", v.getLocation());
		columnInsert.put("offset", convert(v.getOffset()));
		columnInsert.put("category", convert(v.getCategory()));
		columnInsert.put("is_public", convert(v.getIsPublic()));
		// Stores the enum's ordinal, so reordering the upload status constants would change what
		// existing rows mean.
		columnInsert.put("status", convert(v.getUploadStatus().ordinal()));
		columnInsert.put("username", Common.getUsername(context));
		columnInsert.put("server", getServer());

		String sql = insertQuery(TABLE_UPLOAD_LIST, columnInsert);
		db.execSQL(sql);

		return id;
	}

	public void deletePendingUser(String username)
	{
		// The value is matched against both the username and the email column, so a user can be
		// removed by either.
		String sql = deleteQuery(TABLE_PENDING_USER, equal("username", username) + or(equal("email", username)));
		db.execSQL(sql);
	}

	public String getPendingUserUsername(String usernameoremail)
	{
		return getPendingUserColumn("username", usernameoremail);
	}

	public String getPendingUserEmail(String usernameoremail)
	{
		return getPendingUserColumn("email", usernameoremail);
	}

	private String getPendingUserColumn(String columnName, String parameter)
	{
		String whereClause = equal("username", parameter) + or(equal("email", parameter));

		String query = selectQuery(TABLE_PENDING_USER, columnName, whereClause);
		Cursor cursor = db.rawQuery(query, null);

		// moveToLast picks the last matching row when several exist, and the result is null when
		// none match.
		String value = cursor.moveToLast() ? cursor.getString(0) : null;
		cursor.close();

		return value;
	}

	public Boolean isPendingUser(String username)
	{
		String[] selectList = {"username", "email"};

		String whereClause = equal("username", username) + or(equal("email", username));

		String query = selectQuery(TABLE_PENDING_USER, selectList, whereClause);
		Cursor cursor = db.rawQuery(query, null);

		Boolean b;
		// True as soon as any row has the value as its username or its email.
		if (cursor.getCount() > 0)
		{
			cursor.close();
			b = true;
		}
		else
		{
			cursor.close();
			b = false;
		}

		return b;
	}

	public void deleteUploadVideo(int id)
	{
		String sql = deleteQuery(TABLE_UPLOAD_LIST, equal("id", id));
		db.execSQL(sql);
	}

	public void clearCategories()
	{
		// Unlike the other deletes, this adds no school or server filter.
		String sql = deleteQuery(TABLE_CATEGORY, null);
		db.execSQL(sql);
	}

	/**
	 * Only file name, status, target location and offset change; category, privacy, username and
	 * server keep the values from insertUploadVideoList.
	 */
	public void updateVideoUploadList(VideoInfo video)
	{
		Hashtable<String, String> columnUpdate = new Hashtable<String, String>();
		columnUpdate.put("fileName", video.getTitle());
		columnUpdate.put("status", String.valueOf(video.getUploadStatus().ordinal()));
		columnUpdate.put("target_location", video.getLocation());
		columnUpdate.put("offset", String.valueOf(video.getOffset()));

		String sql = updateQuery(TABLE_UPLOAD_LIST, columnUpdate, equal("id", video.getId()));
		db.execSQL(sql);
	}

	/**
	 * The selected server's id as a string; every read and write here that filters by server uses
	 * it, so switching servers hides the rows cached for the others.
	 */
	@Override protected String getServer()
	{
		return String.valueOf(TVBProperties.getServer(context).getId());
	}

	/**
	 * Column type names handed to createTableQuery when the tables are built.
	 */
	private static final String NUMBER = "number";
	private static final String TEXT = "text";

    private static class TVBDatabaseHelper extends SQLiteOpenHelper
    {
    	public TVBDatabaseHelper(Context context)
    	{
    		super(context, DATABASE_NAME, null, DATABASE_VERSION);
    	}

    	/**
    	 * Builds five tables; one map is reused and cleared between them, so each table gets only
    	 * the columns put since the last clear.
    	 */
    	@Override public void onCreate(SQLiteDatabase db)
    	{
    		HashMap<String, String> columnList = new HashMap<String, String>();

    		columnList.put("video_id", NUMBER);
    		columnList.put("title", TEXT);
    		columnList.put("category", TEXT);
    		columnList.put("category_id", NUMBER);
    		columnList.put("duration", TEXT);
    		columnList.put("thumb_url", TEXT);
    		columnList.put("video_url", TEXT);
    		columnList.put(TVBConst.SCHOOL_ID, NUMBER);
    		columnList.put("is_private", NUMBER);
    		columnList.put("update_at", NUMBER);
    		columnList.put("server", NUMBER);

    		db.execSQL(createTableQuery(TABLE_VIDEO, columnList));

    		columnList.clear();

    		columnList.put("id", NUMBER);
    		columnList.put("name", TEXT);
    		columnList.put("type", TEXT);
    		columnList.put(TVBConst.SCHOOL_ID, NUMBER);
    		columnList.put("update_at", NUMBER);
    		columnList.put("server", NUMBER);

    		db.execSQL(createTableQuery(TABLE_CATEGORY, columnList));

    		columnList.clear();

    		columnList.put(TVBConst.SCHOOL_ID, NUMBER);
    		columnList.put(TVBConst.SCHOOL_NAME, TEXT);
    		columnList.put(TVBConst.SCHOOL_DISPLAY_NAME, TEXT);
    		columnList.put(TVBConst.SCHOOL_TIMEZONE, TEXT);
    		columnList.put("update_at", NUMBER);

    		db.execSQL(createTableQuery(TABLE_SCHOOL, columnList));

    		columnList.clear();

    		columnList.put("username", TEXT);
    		columnList.put("email", TEXT);

    		db.execSQL(createTableQuery(TABLE_PENDING_USER, columnList));

    		columnList.clear();

    		columnList.put("id", NUMBER);
    		columnList.put("fileName", TEXT);
    		columnList.put("local_location", TEXT);
    		columnList.put("target_location", TEXT);
    		columnList.put("offset", NUMBER);
    		columnList.put("category", NUMBER);
    		columnList.put("is_public", NUMBER);
    		columnList.put("status", NUMBER);
    		columnList.put("username", TEXT);
    		columnList.put("server", NUMBER);

    		db.execSQL(createTableQuery(TABLE_UPLOAD_LIST, columnList));
    	}

    	/**
    	 * Drops every known table, including VIDEO_POSITION, which onCreate does not build; IF
    	 * EXISTS keeps a missing table from failing. It then rebuilds through onCreate, whatever
    	 * the old and new versions are.
    	 */
    	@Override
    	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    	{
    		String[] targetTables = {TABLE_VIDEO, TABLE_CATEGORY, TABLE_SCHOOL, TABLE_PENDING_USER, TABLE_UPLOAD_LIST, TABLE_VIDEO_POSITION};

    		for (int i = 0; i < targetTables.length; i++)
    			db.execSQL("DROP TABLE IF EXISTS " + targetTables[i]);

    		onCreate(db);
    	}
    }
}
