/*
 * A content provider that stores time-lapse projects in one SQLite table and hands out image files
 * for new frames. Each project row holds plain text fields plus two JSON array columns: one lists
 * captured frames and one lists rendered videos. Every call goes through a UriMatcher that accepts
 * either the whole table or one row by numeric id. openFile picks the project's folder, creates an
 * unused image name there, appends that frame to the row's frames JSON and returns a descriptor
 * for the caller to write into. Deleting rows also empties their folders on a background thread,
 * unless the project is marked as imported.
 */
package com.ui.LapseIt.providers.pro;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.ui.LapseIt.LapseItApplication;
import com.ui.LapseIt.capture.CaptureThread;
import com.ui.LapseIt.capture.helpers.CaptureHelpers;
import com.ui.LapseIt.list.ListView;
import com.ui.LapseIt.settings.SettingsHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectsContentProvider extends ContentProvider {
	
	// Here we define our database columns
	public class PROJECT_COLUMNS implements BaseColumns {
		public static final String TITLE = "title";
		public static final String DESCRIPTION = "description";
		public static final String DIRECTORY = "directory";
		public static final String RESOLUTION = "resolution";
		public static final String TIMESTAMP = "timestamp";
		public static final String FRAMESINFO = "framesinfo";
		public static final String RENDEREDINFO = "renderedinfo";
	}
	
	/**
	 * Keys of each JSON object inside the FRAMESINFO array, not table columns. openFile writes
	 * only FILENAME, FILEPATH and TIMESTAMP.
	 */
	public class FRAME_COLUMNS {
		public static final String FILENAME = "filename";
		public static final String FILEPATH = "filepath";
		public static final String TIMESTAMP = "timestamp";
		public static final String LATITUDE = "lat";
		public static final String LONGITUDE = "long"; 
	}
	
	/**
	 * Keys of each JSON object inside the RENDEREDINFO array. putRenderedVideo also reads these
	 * same keys from the ContentValues it is given.
	 */
	public class RENDERED_COLUMNS implements BaseColumns {
		public static final String FILENAME = "filename";
		public static final String FILEPATH = "filepath";
		public static final String FRAMERATE = "framerate";
		public static final String QUALITY = "quality";
		public static final String TIMESTAMP = "timestamp";
		public static final String THUMB = "thumb";
	}
	
	

	private static String nullColumn = "";
    
	private static final String PROJECTS_TABLENAME = "projects";
	private static final String PROJECTS_TABLEFILE = "lapseit_projects_pro.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on the next open. Unless wipeData is set,
	 * onUpgrade rebuilds the table and copies the old rows back.
	 */
	private static final int DATABASE_VERSION = 4; 
	
	private static final String AUTHORITY = "com.ui.lapseit.providers.pro";
	/**
	 * Matches the PROJECT case. Append a row id, as ContentUris.withAppendedId does, to get the
	 * PROJECT_ID case.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PROJECTS_TABLENAME);
	
	// MIME types used for getting a list, or getting a single row
	private static final String CONTENT_TYPE_DIR =  "vnd.android.cursor.dir/vnd.lapseit.projects";
	private static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.lapseit.projects";
		
	/**
	 * onUpgrade deletes this whole folder when wipeData is true.
	 */
	public static String CONTENT_PATH = Environment.getExternalStorageDirectory() + "/LapseItPro/";

	/**
	 * Static counter shared by every openFile call in the process. It goes up only when a
	 * candidate name already exists. Example: imageId 1 with files 00000001 and 00000002 present
	 * ends on 00000003 and leaves imageId at 3, so the next call probes 3 first.
	 */
	public static int imageId = 1;
	
	// date format for image filenames
	private static SimpleDateFormat dateFormater = new SimpleDateFormat("yyyyMMddHHmmssSSS");

	// UriMatcher stuff
	private static final int PROJECT = 1;
	/**
	 * "#" only matches digits, so the last path segment for this case is numeric when it is pasted
	 * into the SQL below.
	 */
	private static final int PROJECT_ID = 2;
	private static UriMatcher uriMatcher;
	/**
	 * Identity map that SQLiteQueryBuilder uses to vet projections: a requested column missing
	 * from it makes query throw IllegalArgumentException. onUpgrade also uses it to decide which
	 * old columns to carry over.
	 */
	private static HashMap<String, String> projectsProjectionMap;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, PROJECTS_TABLENAME, PROJECT);
		uriMatcher.addURI(AUTHORITY, PROJECTS_TABLENAME + "/#", PROJECT_ID);
		
		projectsProjectionMap = new HashMap<String, String>();
		projectsProjectionMap.put(PROJECT_COLUMNS._ID, PROJECT_COLUMNS._ID);
		projectsProjectionMap.put(PROJECT_COLUMNS.TITLE, PROJECT_COLUMNS.TITLE);
		projectsProjectionMap.put(PROJECT_COLUMNS.DESCRIPTION, PROJECT_COLUMNS.DESCRIPTION);
		projectsProjectionMap.put(PROJECT_COLUMNS.DIRECTORY, PROJECT_COLUMNS.DIRECTORY);
		projectsProjectionMap.put(PROJECT_COLUMNS.RESOLUTION, PROJECT_COLUMNS.RESOLUTION);
		projectsProjectionMap.put(PROJECT_COLUMNS.TIMESTAMP, PROJECT_COLUMNS.TIMESTAMP);
		projectsProjectionMap.put(PROJECT_COLUMNS.FRAMESINFO, PROJECT_COLUMNS.FRAMESINFO);
		projectsProjectionMap.put(PROJECT_COLUMNS.RENDEREDINFO, PROJECT_COLUMNS.RENDEREDINFO);	
	}
	
	/**
	 * Set in onCreate. It opens the database lazily on the first getReadableDatabase or
	 * getWritableDatabase call.
	 */
	DatabaseHelper dbHelper;
	
	/**
	 * When true, onUpgrade deletes CONTENT_PATH and drops the table instead of copying rows
	 * across.
	 */
	boolean wipeData = false;
	
	private class DatabaseHelper extends SQLiteOpenHelper {
		
		public DatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
		
	    @Override
		public void onCreate(SQLiteDatabase db)
	    {	
	    	// Checking sqlite_master lets onUpgrade call this after its DROP, or call it on a file
	    	// that already has the table, without CREATE failing.
	    	Cursor cur = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='"+PROJECTS_TABLENAME+"'",null);
	    	try {
		    	if (cur.getCount() == 0){
			        db.execSQL("CREATE TABLE " + PROJECTS_TABLENAME + " ("
			                + PROJECT_COLUMNS._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			                + PROJECT_COLUMNS.TITLE + " VARCHAR(255), "
			                + PROJECT_COLUMNS.DESCRIPTION + " LONGTEXT, "
			                + PROJECT_COLUMNS.RESOLUTION + " VARCHAR(255),"
			                + PROJECT_COLUMNS.DIRECTORY + " VARCHAR(255),"
			                + PROJECT_COLUMNS.TIMESTAMP + " VARCHAR(255), " 
			                + PROJECT_COLUMNS.FRAMESINFO + " LONGTEXT, " 
			                + PROJECT_COLUMNS.RENDEREDINFO + " LONGTEXT " 			
			                + ");");
		    	}
	    	} finally {
	    		// Runs in finally, so observers are told even if CREATE throws, and the cursor is
	    		// always closed.
	    		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
	    		cur.close();
	    	}
	    }

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {		
			Log.w("trace", "Upgrading your database from version " + oldVersion
					+ " to " + newVersion + ", all data may be erased");
			// Old rows must be read before the DROP below, because nothing of them is left
			// afterwards.
			Cursor cur  = db.query(PROJECTS_TABLENAME, null, null,
					null, null, null, null);
			cur.moveToFirst();
			
			// wipeData is set to true if it should just wipe it, default is to keep the data
			
			// if the variable is false, we setup the data to copy
			if (!wipeData) { 				
				// Sized to the row count and filled by cursor position, so old row i is reinserted
				// as element i.
				ContentValues[] valuesArray = new ContentValues[cur.getCount()];
				while (!cur.isAfterLast()) {
					ContentValues oldValues = new ContentValues();
					for (int i = 0; i < cur.getColumnCount(); i++) {
						if (projectsProjectionMap.containsKey(cur.getColumnName(i))) { // we got it!
							// _ID is copied as a long, so recovered rows keep their ids and
							// project URIs stay valid. Old columns not in projectsProjectionMap
							// are dropped; an extra column in a version-3 table, for example,
							// loses its data while the rest is reinserted.
							if (cur.getColumnName(i).contentEquals(PROJECT_COLUMNS._ID)) {
								oldValues.put(cur.getColumnName(i), cur.getLong(i));
							} else {
								oldValues.put(cur.getColumnName(i), cur.getString(i));									
							}
						}															
					}
					valuesArray[cur.getPosition()] = oldValues;	
					cur.moveToNext();
				}

				db.execSQL("DROP TABLE IF EXISTS " + PROJECTS_TABLENAME);		
				onCreate(db);
				
				for (int i = 0; i < valuesArray.length; i++) {
					Log.d("trace", "Recovering row " + i + " with data " + valuesArray[i]);
					db.insert(PROJECTS_TABLENAME, nullColumn, valuesArray[i]);
				}
			} else { // wipe data, remove if it already exists
				// Wipe path: captured files under CONTENT_PATH go together with the rows.
				File contentDir = new File(CONTENT_PATH);
				if(contentDir.exists()) {
					deleteRecursive(contentDir);
				}
				db.execSQL("DROP TABLE IF EXISTS " + PROJECTS_TABLENAME);		
				onCreate(db);
			}
			getContext().getContentResolver().notifyChange(CONTENT_URI, null);
			cur.close();
		}
	}	

	@Override
	public boolean onCreate() {
		// Building the helper does not open the file. onCreate and onUpgrade of DatabaseHelper run
		// on the first database access from query, insert, update or delete.
		dbHelper = new DatabaseHelper(getContext(), PROJECTS_TABLEFILE, null,
				DATABASE_VERSION);
		return false;
	}
	
	@Override
	public String getType(Uri uri) {
		// Maps the collection URI to the dir MIME type and an id URI to the item type. Anything
		// else throws.
		switch (uriMatcher.match(uri)) {
		case PROJECT:
			return CONTENT_TYPE_DIR;
		case PROJECT_ID:
			return CONTENT_TYPE_ITEM;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (uriMatcher.match(uri)) {
		case PROJECT:
			qb.setTables(PROJECTS_TABLENAME);
			qb.setProjectionMap(projectsProjectionMap);
			break;
		case PROJECT_ID:
			// Numeric by the matcher's "#" rule, so it can be concatenated into the WHERE.
			String uriSegment = uri.getLastPathSegment();
			qb.setTables(PROJECTS_TABLENAME);
			qb.setProjectionMap(projectsProjectionMap);
			// qb.query below adds the caller's selection, in parentheses, after this id match.
			qb.appendWhere(PROJECT_COLUMNS._ID + " = " + uriSegment); // ID is always primary key so its unique
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Get the database and run the query
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null,
				sortOrder);

		// Tell the cursor what uri to watch, so it knows when its source data
		// changes
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) { 

		// Only the collection URI is accepted. Inserting on an id URI throws
		// IllegalArgumentException.
		switch (uriMatcher.match(uri)) { // check if its valid
			case PROJECT:

				ContentValues values;
				if (initialValues != null) {
					// Works on a copy, so the caller's ContentValues are not changed. Null input
					// becomes an empty row.
					values = new ContentValues(initialValues);
				} else {
					values = new ContentValues();
				}

				SQLiteDatabase db = dbHelper.getWritableDatabase();
				// Perform the insert and return the ID of the newly inserted
				// row.
				long rowId = db.insert(PROJECTS_TABLENAME, nullColumn, values );
				// insert returns -1 on failure, which turns into an SQLException here.
				if (rowId > 0) {
					Uri projUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
					// While a bulk import is running, observers are not notified per row, but the
					// new row URI is still returned.
					if (!ListView.IS_IMPORTING){
						getContext().getContentResolver().notifyChange(projUri, null);
					}
					return projUri;
				}
				throw new SQLException("Failed to insert row into " + uri);
					
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
		case PROJECT:
			count = db.update(PROJECTS_TABLENAME, values, selection, selectionArgs);
			break;
		case PROJECT_ID:
			String idStr = uri.getLastPathSegment();
			// The id and the caller's selection are ANDed. Example: projects/5 with selection
			// "title=?" becomes "_id = 5 AND (title=?)", and selectionArgs bind only to the
			// caller's part.
			count = db.update(PROJECTS_TABLENAME, values, 
					PROJECT_COLUMNS._ID + " = " + idStr + // ID is always primary key so its unique
					(!TextUtils.isEmpty(selection) ? " AND ("
							+ selection + ')' : ""), 
							selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		// Notifies on the URI exactly as passed: the row URI for the id case, the table URI
		// otherwise.
		if (!ListView.IS_IMPORTING){
			getContext().getContentResolver().notifyChange(uri,	null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		final String[] projection = {PROJECT_COLUMNS.DIRECTORY};
		
		switch (uriMatcher.match(uri)) {
		case PROJECT: 
			// Folders are looked up before the delete, because the rows and their DIRECTORY values
			// are gone after it.
			Cursor cur = db.query(PROJECTS_TABLENAME, projection, where, whereArgs,
					null,null,null);
			ArrayList<File> deleteList = populateDeleteListOnCursor(cur);		
			// populateDeleteListOnCursor has already closed the cursor. The isClosed test keeps
			// this from closing it twice.
			if (cur!=null && !cur.isClosed()) {cur.close();}
			
			count = db.delete(PROJECTS_TABLENAME, where, whereArgs);
			getContext().getContentResolver().notifyChange(uri, null);		
			// imported projects keep their files
			String delID = where == null ? "" : where.replaceAll("_id=", "");
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());		
			if (!sharedPrefs.contains("imported_" + delID)) {
				if (deleteList != null) {
					deleteDirectoriesOnList(deleteList);
				}
			}
			break;
		case PROJECT_ID:
			String uriSegment = uri.getLastPathSegment();		
		
			// Same id-plus-selection rule as update. Example: projects/9 with a null where selects
			// "_id = 9".
			cur = db.query(PROJECTS_TABLENAME, projection, PROJECT_COLUMNS._ID + " = " + uriSegment + // ID is always primary key so its unique
			(!TextUtils.isEmpty(where) ? " AND ("+ where + ')' : ""), 
			whereArgs, null, null, null);
			
			deleteList = populateDeleteListOnCursor(cur);			
			if (cur!=null && !cur.isClosed()) {cur.close();}
					
			count = db.delete(PROJECTS_TABLENAME, PROJECT_COLUMNS._ID + " = " + uriSegment + // ID is always primary key so its unique
					(!TextUtils.isEmpty(where) ? " AND ("
							+ where + ')' : ""), whereArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			// A preference key imported_<id> keeps this project's files on disk after its row is
			// deleted.
			if (!sharedPrefs.contains("imported_" + uriSegment)) {
				if (deleteList != null) {
					deleteDirectoriesOnList(deleteList); 
				}
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return count;
	}
	
	/**
	 * Collects each matched row's DIRECTORY that still exists on disk and closes the cursor. A
	 * null cursor yields an empty list, not null.
	 */
	protected ArrayList<File> populateDeleteListOnCursor(Cursor c) {
		ArrayList<File> deleteList = new ArrayList<File>();
		if (c!=null) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				String currentDirectory = c.getString(c.getColumnIndex(PROJECT_COLUMNS.DIRECTORY));
				if (currentDirectory != null){
					
					File deleteDir = new File(currentDirectory);
					if (deleteDir.exists()) {
						deleteList.add(deleteDir);
					}
				}
				c.moveToNext();
			}
			c.close();
			return deleteList;
		} else {
			return deleteList;
		}
	}
	
	/**
	 * Deletes on a new thread, so delete() returns before the files are gone. Each listed folder
	 * with an ".imported" marker file is skipped. Otherwise only its direct children are deleted:
	 * subfolders go only if already empty, because File.delete fails on non-empty directories, and
	 * the folder itself is kept.
	 */
	protected void deleteDirectoriesOnList(final ArrayList<File> listToDelete) {
		new Thread(new Runnable() {		
			@Override
			public void run() {
	
				ArrayList<File> deleteDirs = listToDelete;
				
	
				for (File fileToDelete : deleteDirs) {
					
					boolean wasImported = new File(fileToDelete,".imported").exists();
					Log.d("trace","Was imported "+wasImported);
				
					if (!wasImported) {
						File[] listFiles = fileToDelete.listFiles();
						for (int i = 0; i < listFiles.length; i++) {
							final File deleteFile = listFiles[i];
							deleteFile.delete();
						}
					}
				}
			}
		}).start();
	}
	
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		File contentFile = null;
		File contentDir = null;
		String[] projDir= {PROJECT_COLUMNS._ID, PROJECT_COLUMNS.DIRECTORY};
		Cursor curDir = null;
		String projectDirString = null;
		String projectIdString = "";
		try {
			// A bare collection URI picks the first row of the whole table. An id URI picks that
			// project.
			curDir = query(uri, projDir, null, null, null);
			if (curDir!=null) {
				if (curDir.moveToFirst()){
					projectIdString = curDir.getString(curDir.getColumnIndex(PROJECT_COLUMNS._ID));
					projectDirString = curDir.getString(curDir.getColumnIndex(PROJECT_COLUMNS.DIRECTORY));			
					// Once set, the folder from settings replaces the project's own folder for
					// every later call.
					if (CaptureThread.FORCE_DEFAULT_FOLDER) {
						projectDirString  = SettingsHelper.getSetting(getContext(), "directory");
					}
					contentDir = new File(projectDirString);
				}
			}
			if (curDir!=null) {
				if ( !curDir.isClosed())  {curDir.close(); }
			}
		} catch (Throwable e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
		
		// Reached when no row matched or the lookup threw. The settings folder is used instead.
		if (contentDir == null){  // if folder is not in the db/disk, use the default provided by settings
			projectDirString  = SettingsHelper.getSetting(getContext(), "directory");
			contentDir = new File(projectDirString);
		}
			
		// if for any reason, maybe the user disable the sdcard, we should avoid crashing the app
		if(!contentDir.mkdirs() && !contentDir.isDirectory()) {			
			CaptureThread.FORCE_DEFAULT_FOLDER = true;
			// StatFs needs a path that exists, so the free space is read on the nearest folder above.
			File statDir = contentDir;
			// Example: if /a/b/c is missing and /a exists, the space is measured on /a.
			while (!statDir.exists() && statDir.getParentFile() != null) {statDir = statDir.getParentFile();}
			StatFs stat = new StatFs(statDir.getAbsolutePath());
			// Both values are cast to long before multiplying, so large volumes do not overflow an
			// int. Below 1000 bytes the error message is "diskfull"; otherwise the storage is
			// reported as not mounted.
			long availableSpace = (long) stat.getAvailableBlocks() *(long) stat.getBlockSize();
			if (availableSpace < 1000) {
				// On disk full
				throw new FileNotFoundException("diskfull");			  
			} else {							
				throw new FileNotFoundException("External media not mounted");
			}		
		} else {			

			// project was selected insert
			String fileExtension = ".jpg";
			// The extension follows the static raw-capture flag. Any naming mode below can produce
			// a .dng name.
			if (CaptureHelpers.USE_RAW_SENSOR) {
				fileExtension = ".dng";
			}
			
			// Three naming modes: "timestamp", "onlyimage", and, for any other or null value,
			// project-prefixed names.
			String fileFormat = SettingsHelper.getSetting(getContext(), "fileformat"); 
			if (fileFormat!=null && fileFormat.contentEquals("timestamp")) {	
				String imgNo = dateFormater.format(new Date());
				contentFile = new File(contentDir, imgNo + fileExtension);
				
			} else if (fileFormat!=null && fileFormat.contentEquals("onlyimage")) {
				
				// Zero-padded to eight digits. imageId 42 gives 00000042.jpg.
				String imgNo = String.format("%08d", imageId);
				
			
				while (true) {
					contentFile = new File(contentDir, imgNo + fileExtension);
					if (!contentFile.exists()) { // check if it doesnt exist in the dir
						break;
					} else {  // if for some reason it does exist, increase number and loop again
						imgNo = String.format("%08d", ++imageId);
					}
				}
				
			} else {
				// display friendly filenames
				String imgNo = String.format("%08d", imageId);
				
				// Example: project id 5 and imageId 3 give Proj5_img00000003.jpg. On a clash, the
				// counter rises and the prefix stays the same.
				String displayFile = projectIdString + "_img"+imgNo;
				
				while (true) {
					contentFile = new File(contentDir, "Proj" + displayFile + fileExtension);
					
					if (!contentFile.exists()) { // check if it doesnt exist in the dir
						break;
					} else {  // if for some reason it does exist, increase number and loop again
						imgNo = String.format("%08d", ++imageId);
						displayFile = projectIdString + "_img"+imgNo;
					}
				}	
			}			
		
		}

		Log.d("trace", "Saving image as " + contentFile.getAbsolutePath());
		int imode = 0;
		// "w" also creates the file so it can be opened. "rw" ORs both flags into read-write, and
		// "+" adds append.
		if (mode.contains("w")) {
			imode |= ParcelFileDescriptor.MODE_WRITE_ONLY;
			if (!contentFile.exists()) {
				try {
					contentFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (mode.contains("r"))
			imode |= ParcelFileDescriptor.MODE_READ_ONLY;
		if (mode.contains("+"))
			imode |= ParcelFileDescriptor.MODE_APPEND;
		
		String[] projection = { PROJECT_COLUMNS.FRAMESINFO }; // we get the frames on this column (as a JSON Array)
		// Queried again, because the first cursor only held the id and folder.
		Cursor c =  query(uri, projection, null, null, null);
		if (c != null && c.moveToFirst()) {	
			// add to the jsonArray
			JSONArray framesInfo;			
			try {
				// Column text that is not a JSON array, or a path error, is logged and the frame
				// is not recorded. The file is still opened and returned.
				framesInfo = new JSONArray (c.getString(0));
				
			
				JSONObject frameObj = new JSONObject();
				frameObj.put(FRAME_COLUMNS.FILENAME, contentFile.getName());
				// The canonical path resolves symlinks and relative parts and can throw the
				// IOException caught below.
				frameObj.put(FRAME_COLUMNS.FILEPATH, contentFile.getCanonicalPath());
				frameObj.put(FRAME_COLUMNS.TIMESTAMP, System.currentTimeMillis());
				framesInfo.put(frameObj);
				
				ContentValues values = new ContentValues();
				values.put(PROJECT_COLUMNS.FRAMESINFO, framesInfo.toString()); 
				// update() notifies on its own unless importing, so this uri may be notified twice
				// per frame. The id keeps a bare projects uri to the row picked above.
				update(uri, values, PROJECT_COLUMNS._ID + " = ?", new String[] {projectIdString});
				
			} catch (JSONException e) {
				LapseItApplication.crashlyticsLogException(e);
				e.printStackTrace();
			} catch (IOException e) {
				LapseItApplication.crashlyticsLogException(e);
				e.printStackTrace();
			}
			if (!ListView.IS_IMPORTING){
				getContext().getContentResolver().notifyChange(uri, null);
			}
		}
		if (c!=null && !c.isClosed()) {c.close();}
		return ParcelFileDescriptor.open(contentFile, imode); 
		
	}	
	
	// Appends a rendered video entry to the project's rendered info
	public static boolean putRenderedVideo (Context context, Uri uri, ContentValues values ) {
		// These values are unboxed from getAsLong and getAsInteger. Missing _ID, TIMESTAMP,
		// FRAMERATE or QUALITY keys therefore throw NullPointerException before any query runs.
		long renderedId = values.getAsLong(RENDERED_COLUMNS._ID);
		String filename = values.getAsString(RENDERED_COLUMNS.FILENAME);
		String filepath = values.getAsString(RENDERED_COLUMNS.FILEPATH);
		
		long timestamp = values.getAsLong(RENDERED_COLUMNS.TIMESTAMP);
		int framerate = values.getAsInteger(RENDERED_COLUMNS.FRAMERATE);
		int quality = values.getAsInteger(RENDERED_COLUMNS.QUALITY);
		String thumb = values.getAsString(RENDERED_COLUMNS.THUMB);
		
		// get the rendered videos JSON array of the project
		String[] projection = {
			PROJECT_COLUMNS.RENDEREDINFO
		};
		ContentResolver resolver = context.getContentResolver();
		// The update below passes no selection, so it rewrites RENDEREDINFO on every row the URI
		// matches: one row for an id URI, every row for CONTENT_URI.
		Cursor cur = resolver.query(uri, projection, null, null, null);
		if (cur != null) {
			cur.moveToFirst();
			// try to un-JSON the RENDEREDINFO array
			try {
				JSONArray renderedInfo = new JSONArray (cur.getString(0));
				
				// append the video data to the array
				JSONObject renderedObj = new JSONObject();
				renderedObj.put(RENDERED_COLUMNS._ID, 	renderedId); 
				renderedObj.put(RENDERED_COLUMNS.FILENAME,  filename); 
				renderedObj.put(RENDERED_COLUMNS.FILEPATH,  filepath);
				renderedObj.put(RENDERED_COLUMNS.TIMESTAMP, timestamp);
				renderedObj.put(RENDERED_COLUMNS.FRAMERATE, framerate);
				renderedObj.put(RENDERED_COLUMNS.QUALITY,   quality); 
				renderedObj.put(RENDERED_COLUMNS.THUMB, thumb); 
				
				renderedInfo.put(renderedObj);
				
				ContentValues renderedValues = new ContentValues();
				renderedValues.put(PROJECT_COLUMNS.RENDEREDINFO, renderedInfo.toString());
				resolver.update(uri, renderedValues, null, null);
				
			} catch (JSONException e) {
				Log.e("trace", "Project content column is not a valid JSON: " + e.getMessage());
				e.printStackTrace();
			}
			// Notifies even when the JSON could not be parsed and nothing was written.
			resolver.notifyChange(uri, null);
			cur.close();
		}
		
		Log.i("trace", "File wrote at " + filepath);
	
		return true;
	}
	
	/**
	 * Utility method to delete a non-empty directory
	 */
	
	public static void deleteRecursive(File fileOrDirectory) {
		// Deletes the files, recurses into subfolders, then removes the folder itself. A plain
		// file passed in is left untouched.
		Log.d("trace", "Deleting directory " + fileOrDirectory.getPath());
		if (fileOrDirectory.isDirectory()) {
			// get string array of the files inside
			String[] children = fileOrDirectory.list();
			// loop thru the list
			for (int i = 0; i < children.length; i++) {
				// make a second file using the first file, and the contents of the current list (example: dir = /sdcard and children[i] = "child.txt", this makes new File("/sdcard/child.txt"))
				File temp = new File(fileOrDirectory, children[i]);
				if (temp.isDirectory()) {
					Log.d("trace", "Recursive call" + temp.getPath());
					//recursive call with the new file passed
					deleteRecursive(temp);
				} else {   // if it isnt a directory, delete it.
					Log.d("trace", "Deleting file" + temp.getPath());
					boolean b = temp.delete();
					if (b == false) {
						Log.d("trace", "Fail to delete folders");
					}
				}
			}
			// Runs after the children are removed, because File.delete fails on a non-empty
			// directory.
			fileOrDirectory.delete();
		}
	}
}
