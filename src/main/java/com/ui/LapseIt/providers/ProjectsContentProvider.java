/*
 * Stores time-lapse projects in one SQLite table and exposes them as a ContentProvider that also
 * hands out files for new frames. Every request goes through a UriMatcher that tells the whole
 * table apart from one row addressed by numeric id. Each row keeps its directory plus JSON arrays
 * of frames and rendered videos in text columns. openFile picks an unused image file in the
 * project's directory, appends a frame entry to that row's frames JSON through query and update,
 * and returns a descriptor for it. Deletes remove rows first and then clear project directories on
 * a background thread unless the project is marked as imported.
 */
package com.ui.LapseIt.providers;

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

public class ProjectsContentProvider extends ContentProvider{
	private static final String PROJECTS_TABLEFILE = "lapseit_projects.db";
	private static final String PROJECTS_TABLENAME = "projects";
	private static final int PROJECT = 1;
	private static final int PROJECT_ID = 2;
	private static final int DATABASE_VERSION = 4;
	
	private static final String AUTHORITY = "com.ui.lapseit.providers"; 
	
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/projects");
	/**
	 * Root folder that onUpgrade deletes recursively when wipeData is true; it is computed once
	 * when the class loads.
	 */
	public static String CONTENT_PATH = Environment.getExternalStorageDirectory()+"/LapseIt/";
	
	private static final String CONTENT_TYPE_DIR  = "vnd.android.cursor.dir/vnd.lapseit.projects";
	private static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.lapseit.projects";
	
	/**
	 * Shared across all openFile calls in the process and never reset here, so numbering carries
	 * over between projects; it only grows inside the collision loops.
	 */
	public static int imageId = 1;

	private static UriMatcher uriMatcher;
	/**
	 * Produces year-to-millisecond digits; the timestamp branch of openFile does not probe for an
	 * existing file the way the numbered branches do.
	 */
	private static SimpleDateFormat dateFormater = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	private static HashMap<String, String> projectsProjectionMap;
	private static String nullColumn = "";
	
	DatabaseHelper dbHelper;
	/**
	 * When true, onUpgrade deletes CONTENT_PATH and recreates an empty table instead of copying
	 * the old rows across.
	 */
	boolean wipeData = false; 
	
	static {
		// Each public column maps to itself, so a query may only name these columns, and a null
		// projection returns all of them. onUpgrade also uses these keys to choose which old
		// columns survive.
		projectsProjectionMap = new HashMap<String, String>();
		projectsProjectionMap.put(PROJECT_COLUMNS._ID, PROJECT_COLUMNS._ID);
		projectsProjectionMap.put(PROJECT_COLUMNS.TITLE, PROJECT_COLUMNS.TITLE);
		projectsProjectionMap.put(PROJECT_COLUMNS.DESCRIPTION, PROJECT_COLUMNS.DESCRIPTION);
		projectsProjectionMap.put(PROJECT_COLUMNS.DIRECTORY, PROJECT_COLUMNS.DIRECTORY);
		projectsProjectionMap.put(PROJECT_COLUMNS.RESOLUTION, PROJECT_COLUMNS.RESOLUTION);
		projectsProjectionMap.put(PROJECT_COLUMNS.TIMESTAMP, PROJECT_COLUMNS.TIMESTAMP);
		projectsProjectionMap.put(PROJECT_COLUMNS.FRAMESINFO, PROJECT_COLUMNS.FRAMESINFO);
		projectsProjectionMap.put(PROJECT_COLUMNS.RENDEREDINFO, PROJECT_COLUMNS.RENDEREDINFO);
		
		// "projects" maps to PROJECT and "projects/<digits>" to PROJECT_ID; any other URI gets
		// NO_MATCH, and every public method then throws IllegalArgumentException.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, PROJECTS_TABLENAME, PROJECT);
		uriMatcher.addURI(AUTHORITY, PROJECTS_TABLENAME + "/#", PROJECT_ID);
	}

	@Override
	public boolean onCreate() {
		// Opening the database is deferred until the first getReadableDatabase or
		// getWritableDatabase call, which is also when DatabaseHelper.onCreate or onUpgrade runs.
		dbHelper = new DatabaseHelper(getContext(), PROJECTS_TABLEFILE, null, DATABASE_VERSION);
		
	       return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
	        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

	        switch (uriMatcher.match(uri)) {
	        	case PROJECT:
	        		qb.setTables(PROJECTS_TABLENAME);
	        		qb.setProjectionMap(projectsProjectionMap);
	        		break;
	        	case PROJECT_ID:
	        		// Identify the individual selected project
	        		String projectId = uri.getLastPathSegment();
	        		qb.setTables(PROJECTS_TABLENAME);
	                qb.setProjectionMap(projectsProjectionMap);
	        		// The id can only be digits because of the '#' wildcard; the builder ANDs this
	        		// clause with any caller selection.
	        		qb.appendWhere(PROJECT_COLUMNS._ID +" = "+	projectId);
	        		break;
	        	default:
	        		throw new IllegalArgumentException("Unknown URI " + uri);
	        }

	        SQLiteDatabase db = dbHelper.getReadableDatabase();
	        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

	        // Tell the cursor to listen for changes to the provider
	        c.setNotificationUri(getContext().getContentResolver(), uri);
	        return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		ContentValues values;
        long rowId;
        switch (uriMatcher.match(uri)) {
        	case PROJECT:
        		if (initialValues != null) {
        			// Works on a copy so the caller's ContentValues object is left untouched.
        			values = new ContentValues(initialValues);
        		}else{
        			values = new ContentValues(); 
        		}
        		SQLiteDatabase db = dbHelper.getWritableDatabase();
        		rowId = db.insert(PROJECTS_TABLENAME, nullColumn, values);
        		// SQLiteDatabase.insert returns -1 on failure, and AUTOINCREMENT ids start at 1,
        		// so any positive value is a real row.
        		if (rowId > 0) {
        			Uri insertedUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
        			// While ListView.IS_IMPORTING is true, no change is broadcast, so cursors
        			// returned by query are not told about the new row.
        			if(!ListView.IS_IMPORTING){
        				getContext().getContentResolver().notifyChange(insertedUri, null);
        			}
        			return insertedUri;
        		}
        		 throw new SQLException("Failed to insert row into " + uri);
        	default:
        		throw new IllegalArgumentException("Unknown URI " + uri);
        }
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db;
        int count = 0;
        String segment = null;

		db = dbHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
        	case PROJECT:
        		count = db.update(PROJECTS_TABLENAME, values, selection, selectionArgs);
        		break;
        	case PROJECT_ID:
        		segment = uri.getLastPathSegment();
        		// The id and the caller's selection are combined; e.g. projects/7 with selection
        		// "title = ?" becomes "_id = 7 AND (title = ?)".
        		count = db.update(PROJECTS_TABLENAME, values, PROJECT_COLUMNS._ID+" = "+ segment + (!TextUtils.isEmpty(selection) ? " AND (" +selection + ')' : ""), selectionArgs);
        		break;
        	default:
        		throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Notifies the URI exactly as given, whether it names the table or a single row.
        if(!ListView.IS_IMPORTING){
        	getContext().getContentResolver().notifyChange(uri, null);
        }
       return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Only the directory column is needed to find the folders to clear.
		String projDir[] = {PROJECT_COLUMNS.DIRECTORY};
		Cursor cur = null;
		String segment = null;
		int count = 0;
		switch (uriMatcher.match(uri)) {
			case PROJECT:
				// Directories are read before the rows are deleted, because once the rows are gone
				// their paths can no longer be looked up.
				cur = db.query(PROJECTS_TABLENAME, projDir, selection, selectionArgs, null, null, null);
				ArrayList<File> deleteList = populateDeleteListOnCursor(cur);
				// populateDeleteListOnCursor has already closed the cursor; this check keeps it
				// from being closed twice.
				if (cur != null && !cur.isClosed()) {
					cur.close();
				}
				count = db.delete(PROJECTS_TABLENAME, selection, selectionArgs);
				getContext().getContentResolver().notifyChange(uri, null);
				
				// The project id is recovered by stripping "_id=" from the selection; e.g.
				// "_id=12" gives "12" and the key "imported_12", while "_id = 12" (with spaces) is
				// left as it is.
				segment = selection == null ? "" : selection.replaceAll(PROJECT_COLUMNS._ID+ "=", "");
				
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
				// A stored "imported_<id>" preference keeps the project's files on disk even
				// though its row is gone.
				if (!sharedPrefs.contains("imported_"+segment)){
					if (deleteList != null) {
						deleteDirectoriesOnList(deleteList);
					}
				}
				
				break;
			case PROJECT_ID:
				segment = uri.getLastPathSegment();
				// Uses the same WHERE clause as the delete below, so the collected directories
				// belong exactly to the rows being removed.
				cur = db.query(PROJECTS_TABLENAME, projDir, PROJECT_COLUMNS._ID+" = "+ segment + (!TextUtils.isEmpty(selection) ?	" AND (" +	selection + ')' : ""), selectionArgs, null, null, null);
				deleteList = populateDeleteListOnCursor(cur);
				if (cur != null && !cur.isClosed()){
					cur.close();
				}
				count = db.delete(PROJECTS_TABLENAME, PROJECT_COLUMNS._ID+" = "+ segment + (!TextUtils.isEmpty(selection) ?	" AND (" +	selection + ')' : ""), selectionArgs);
				getContext().getContentResolver().notifyChange(uri, null);
				
				sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
				if (!sharedPrefs.contains("imported_"+segment)){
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
	 * Walks every row and collects directories that are non-null and exist on disk. It closes the
	 * cursor itself, and a null cursor yields an empty list.
	 */
	protected ArrayList<File> populateDeleteListOnCursor(Cursor c){
		ArrayList<File> deleteList = new ArrayList<File>();
		if(c != null){
			for (c.moveToFirst(); !c.isAfterLast();) {
	    		String currentDirectory = c.getString(c.getColumnIndex(PROJECT_COLUMNS.DIRECTORY));
	    		if(currentDirectory != null){
	    			File deleteDir = new File(currentDirectory);
	    			if(deleteDir.exists()){
	    				deleteList.add(deleteDir);
	    			}
	    		}
	    		c.moveToNext();
	        }
			c.close();
		}
		return deleteList;
	}
	
	/**
	 * Returns at once and deletes on a new thread. For each directory without a ".imported" marker
	 * file, only its direct entries are deleted; the directory itself stays, and File.delete does
	 * not remove a subdirectory that still has contents.
	 */
	protected void deleteDirectoriesOnList(final ArrayList<File> listToDelete){
		new Thread(new Runnable(){
			@Override
			public void run() {
				for(File fileToDelete: listToDelete){
					if(fileToDelete.isDirectory()){
						// Check if it is an imported project
						boolean wasImported = new File(fileToDelete, ".imported").exists();
						Log.d("trace", "Was imported "+wasImported);
						if(!wasImported){
							File Listfiles[] = fileToDelete.listFiles();
							for (int i =0; i < Listfiles.length; i++){
								File deleteFile = Listfiles[i];
								deleteFile.delete();
							}
						}						
					}
				}
			}
		}).start();
	}

	@Override
	public String getType(Uri uri) {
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
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Check project folder
		String projDir[] = {PROJECT_COLUMNS._ID, PROJECT_COLUMNS.DIRECTORY};
		File contentDir =null;
		String projectIdString = "";
		Cursor curDir = null;
		try {
			// Reuses query with the caller's URI, so projects/<id> selects that project and plain
			// projects takes the first row. Any failure is logged and falls through to the default
			// folder below.
			curDir = query(uri, projDir, null, null, null);
			if (curDir != null && curDir.moveToFirst()) {
				projectIdString = curDir.getString(curDir.getColumnIndex(PROJECT_COLUMNS._ID));
				String projectDirString = curDir.getString(curDir.getColumnIndex(PROJECT_COLUMNS.DIRECTORY));
				
				// When FORCE_DEFAULT_FOLDER is set, the stored directory is ignored in favour of
				// the "directory" setting.
				if(CaptureThread.FORCE_DEFAULT_FOLDER){
					projectDirString = SettingsHelper.getSetting(getContext(), "directory");			
				}
				
				contentDir = new File(projectDirString);
			}
			if (curDir != null && !curDir.isClosed()) {
				curDir.close();
			}
		}catch (Throwable e){
			e.printStackTrace();
			Crashlytics.logException(e);
		}
		
		// Used when no row matched or the lookup threw.
		if (contentDir == null){
				String projectDirString = SettingsHelper.getSetting(getContext(), "directory");			
				contentDir = new File(projectDirString);
		}
	        // mkdirs returns false for a folder that already exists, so isDirectory separates that
	        // case from a real failure. On failure, later calls are forced to the default folder,
	        // and the nearest existing ancestor is measured to choose between a "diskfull" and a
	        // "not mounted" error.
	        if(!contentDir.mkdirs() && !contentDir.isDirectory()){
	        	CaptureThread.FORCE_DEFAULT_FOLDER = true;
	        		File statDir = contentDir;
	        		while (!statDir.exists() && statDir.getParentFile() != null) { statDir = statDir.getParentFile(); }
	        		StatFs stat = new StatFs(statDir.getAbsolutePath());
	        		// Casting before multiplying prevents int overflow; e.g. 1,000,000 blocks of
	        		// 4096 bytes is 4,096,000,000, which is above the int maximum.
	        		long availableSpace = (long) stat.getAvailableBlocks() *(long) stat.getBlockSize();
	        		if(availableSpace < 1000){
					throw new FileNotFoundException("diskfull");
				}
				throw new FileNotFoundException("External media not mounted");
	         }
		
		
		// Raw sensor capture switches every file name to the .dng extension.
		String fileExtension = ".jpg";
		if(CaptureHelpers.USE_RAW_SENSOR){
			fileExtension = ".dng";
		}
		
		String fileFormat = SettingsHelper.getSetting(getContext(), "fileformat");			
		File contentFile;
		if(fileFormat != null && fileFormat.contentEquals("timestamp")){
			// Setting filename as timestamp
			String contentFileName= dateFormater.format(new Date());
			contentFile = new File(contentDir, contentFileName+fileExtension);
		}else if(fileFormat != null && fileFormat.contentEquals("onlyimage")){
			// Setting filename as simple numer
			String contentFileName = String.format("%08d", imageId);
			contentFile = new File(contentDir, contentFileName+fileExtension);
			// Probes upward from imageId; e.g. if 00000001.jpg exists, imageId becomes 2 and
			// 00000002.jpg is tried. The free number is not consumed, and the next call moves on
			// only because write mode creates the file before returning.
			while(contentFile.exists()){
				contentFileName = String.format("%08d", ++imageId);
				contentFile = new File(contentDir, contentFileName+fileExtension);
			}
		}else{
			// use default (image ID), to avoid overwrites
			String contentFileName = String.format("%08d", imageId);
			// E.g. project 5 with imageId 3 gives "Proj5_img00000003.jpg"; if no row was found,
			// the id part is empty and the name is "Proj_img00000003.jpg".
			contentFile = new File(contentDir, "Proj"+projectIdString+"_img"+contentFileName+fileExtension);
			while(contentFile.exists()){
				contentFileName = String.format("%08d", ++imageId);
				contentFile = new File(contentDir, "Proj"+projectIdString+"_img"+contentFileName+fileExtension);
			}

		}
		
		Log.d("trace", "Saving image as " +contentFile.getAbsolutePath());
		
		// The mode letters are ORed into flags; "rw" sets both WRITE_ONLY and READ_ONLY, which
		// together equal MODE_READ_WRITE, and "+" adds append.
		int imode = 0;
		
	    if (mode.contains("w")) {
	    	imode |= ParcelFileDescriptor.MODE_WRITE_ONLY;
	    	// No MODE_CREATE flag is passed to open, so in write mode the file must exist
	    	// beforehand.
	    	if (!contentFile.exists()) {
	    		try {
	    			contentFile.createNewFile();
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    		}
	    	}
	    }
	    if (mode.contains("r")) {
	    	imode |= ParcelFileDescriptor.MODE_READ_ONLY;
	    }
	    if (mode.contains("+")) {
	    	imode |= ParcelFileDescriptor.MODE_APPEND;
	    } 
	        
    	//Update project on database
        String projection[] = {PROJECT_COLUMNS.FRAMESINFO};
        // The frame is recorded for every mode that reaches this point. If the stored column is
        // not a JSON array, the exception is only logged, the frame goes unrecorded, and the
        // descriptor is still returned.
        Cursor cursor = query(uri, projection, null, null, null);
        if(cursor!=null && cursor.moveToFirst()){
        	try{
        		JSONArray framesInfo = new JSONArray(cursor.getString(0));
            	JSONObject frameObj = new JSONObject();
            	frameObj.put(FRAME_COLUMNS.FILENAME, contentFile.getName());
            	// getCanonicalPath can throw IOException, which is handled below alongside
            	// JSONException.
            	frameObj.put(FRAME_COLUMNS.FILEPATH, contentFile.getCanonicalPath());
            	frameObj.put(FRAME_COLUMNS.TIMESTAMP, System.currentTimeMillis());
                framesInfo.put(frameObj);
                ContentValues values = new ContentValues();
                values.put(PROJECT_COLUMNS.FRAMESINFO, framesInfo.toString());
                // For projects/<id> this runs "_id = <id> AND (_id = ?)" with the id read above.
                // update broadcasts on its own when not importing, and the notify below sends a
                // second change.
                update(uri, values, PROJECT_COLUMNS._ID + " = ?", new String[] {projectIdString});
        	}catch(JSONException e){
        		LapseItApplication.crashlyticsLogException(e);
        		e.printStackTrace();
        	} catch (IOException e) {
        		LapseItApplication.crashlyticsLogException(e);
				e.printStackTrace();
			}
        	if(!ListView.IS_IMPORTING){
        		getContext().getContentResolver().notifyChange(uri, null);
        	}
        }
        
        if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
    	
        // The row is updated before the descriptor is opened, so the frame entry exists even if
        // the caller never writes to the file.
        return ParcelFileDescriptor.open(contentFile, imode);
	}
	
	/**
	 * _ID, TIMESTAMP, FRAMERATE and QUALITY must all be present, since unboxing a missing value
	 * throws NullPointerException. The entry is appended to the renderedinfo JSON array through
	 * the ContentResolver. The update passes no selection, so the URI should name a single
	 * project; the method returns true on every path that does not throw.
	 */
	public static boolean putRenderedVideo(Context context, Uri uri, ContentValues values){
		long renderedId = values.getAsLong(RENDERED_COLUMNS._ID);
		String filename = values.getAsString(RENDERED_COLUMNS.FILENAME);
		String filepath = values.getAsString(RENDERED_COLUMNS.FILEPATH);
		long timestamp = values.getAsLong(RENDERED_COLUMNS.TIMESTAMP);
		int framerate = values.getAsInteger(RENDERED_COLUMNS.FRAMERATE);
		int quality = values.getAsInteger(RENDERED_COLUMNS.QUALITY);
		String thumb = values.getAsString(RENDERED_COLUMNS.THUMB);
		
		String projection[] = {PROJECT_COLUMNS.RENDEREDINFO};
		ContentResolver resolver = context.getContentResolver();
        Cursor cur = resolver.query(uri, projection, null, null, null);
        if(cur != null){
        	cur.moveToFirst();
        	try{
        		JSONArray renderedInfo = new JSONArray(cur.getString(0));
        		JSONObject renderedObj = new JSONObject();
        		renderedObj.put(RENDERED_COLUMNS._ID, renderedId);
        		renderedObj.put(RENDERED_COLUMNS.FILENAME, filename);
        		renderedObj.put(RENDERED_COLUMNS.FILEPATH, filepath);
        		renderedObj.put(RENDERED_COLUMNS.TIMESTAMP, timestamp);
        		renderedObj.put(RENDERED_COLUMNS.FRAMERATE, framerate);
        		renderedObj.put(RENDERED_COLUMNS.QUALITY, quality);
        		renderedObj.put(RENDERED_COLUMNS.THUMB, thumb);
        		renderedInfo.put(renderedObj);
        		ContentValues renderedValues = new ContentValues();
        		renderedValues.put(PROJECT_COLUMNS.RENDEREDINFO, renderedInfo.toString());
        		resolver.update(uri, renderedValues, null, null);
        	}catch(JSONException e){
        		Log.e("trace","Project content column is not a valid JSON: "+e.getMessage());
        		e.printStackTrace();
        	}
        	// This notify is sent even while importing, unlike the provider's own notifications.
        	resolver.notifyChange(uri, null);
        	cur.close();
        }
        
        Log.i("trace","File wrote at "+filepath);
		return true;
	}

	/**
	 * Creates the projects table and migrates its rows on version upgrades.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
	    public void onCreate(SQLiteDatabase db) {
			// Checks sqlite_master first because onUpgrade also calls this method after dropping
			// the table, and creating an existing table would fail.
			Cursor cur = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='projects'", null);
			try {
				if (cur.getCount() == 0) {
					db.execSQL("CREATE TABLE "+PROJECTS_TABLENAME+
							" (" + PROJECT_COLUMNS._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
							" "+PROJECT_COLUMNS.TITLE+" VARCHAR(255), "+
							PROJECT_COLUMNS.DESCRIPTION+" LONGTEXT, "+
							PROJECT_COLUMNS.RESOLUTION+" VARCHAR(255),"+
							PROJECT_COLUMNS.DIRECTORY+" VARCHAR(255),"+
							PROJECT_COLUMNS.TIMESTAMP+" VARCHAR(255), "+
							PROJECT_COLUMNS.FRAMESINFO+" LONGTEXT, "+
							PROJECT_COLUMNS.RENDEREDINFO+" LONGTEXT );");
				}
			} finally {
				// Sent from finally, so observers are notified even if table creation throws.
				getContext().getContentResolver().notifyChange(CONTENT_URI, null);
				cur.close();
			}
	    }

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	        Log.w("trace", "Upgrading your database from version " + oldVersion + " to "
	                + newVersion + ", all data may be erased");
	        Cursor cur = db.query(PROJECTS_TABLENAME, null, null, null, null, null, null);
			cur.moveToFirst();
			if(!wipeData){
				// Backup and recover rows
				ContentValues[] valuesArray = new ContentValues[cur.getCount()]; 
				while (!cur.isAfterLast()) {
					ContentValues oldValues = new ContentValues();
					for(int i=0; i < cur.getColumnCount(); i++){
						if(projectsProjectionMap.containsKey(cur.getColumnName(i))){
							if(cur.getColumnName(i).contentEquals(PROJECT_COLUMNS._ID)){
								oldValues.put(cur.getColumnName(i), cur.getLong(i));
							}else{
								oldValues.put(cur.getColumnName(i), cur.getString(i));
							}
						}
					}
					// Cursor positions run from 0 to count-1, matching the array slots.
					valuesArray[cur.getPosition()] = oldValues;
			        cur.moveToNext();
				}
				db.execSQL("DROP TABLE IF EXISTS "+PROJECTS_TABLENAME);
				// Recreates the table using the current schema before the saved rows are inserted
				// back.
				onCreate(db);
				for(int i = 0; i < valuesArray.length; i++){
					Log.d("trace", "Recovering row "+i+" with data "+valuesArray[i]);
					// Insert backed up row
					db.insert(ProjectsContentProvider.PROJECTS_TABLENAME, nullColumn, valuesArray[i]);
				}
			}else{
				// The wipe branch deletes the whole content folder as well as all rows.
				File contentDir = new File(CONTENT_PATH);
				if (contentDir.exists()) {
					deleteRecursive(contentDir);
				}
				db.execSQL("DROP TABLE IF EXISTS "+PROJECTS_TABLENAME);
				onCreate(db);
			}
			getContext().getContentResolver().notifyChange(CONTENT_URI, null);
			cur.close();
		}
	}
	
	/**
	 * Depth-first: deletes files and subdirectories, then the directory itself. Failures are only
	 * logged, and a path that is not a directory is left untouched.
	 */
	public static void deleteRecursive(File dir){
		Log.d("trace", "Deleting directory "+dir.getPath());
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				File temp = new File(dir, children[i]);
				if (temp.isDirectory()) {
					Log.d("trace", "Recursive call" + temp.getPath());
					deleteRecursive(temp);
				} else {
					Log.d("trace", "Deleting file" + temp.getPath());
					boolean b = temp.delete();
					if (b == false) {
						Log.d("trace", "Fail to delete folders");
					}
				}
			}
			dir.delete();
		}
	}
	
	/**
	 * Project table column names; _ID comes from BaseColumns, and these same names are the
	 * projection-map keys.
	 */
	public class PROJECT_COLUMNS implements BaseColumns {
		public static final String TITLE = "title";
		public static final String DESCRIPTION = "description";
		public static final String RESOLUTION = "resolution";
		public static final String DIRECTORY = "directory";
		public static final String TIMESTAMP = "timestamp";
		public static final String FRAMESINFO = "framesinfo";
		public static final String RENDEREDINFO = "renderedinfo";
	}
	
	/**
	 * Keys of each object in the framesinfo JSON array; openFile writes FILENAME, FILEPATH and
	 * TIMESTAMP, but not the location keys.
	 */
	public class FRAME_COLUMNS {
		public static final String FILENAME="filename";
		public static final String FILEPATH="filepath";
		public static final String TIMESTAMP="timestamp";
		public static final String LATITUDE="lat";
		public static final String LONGITUDE="long";
	}
	
	/**
	 * Keys of each object that putRenderedVideo appends to the renderedinfo JSON array, with _ID
	 * taken from BaseColumns.
	 */
	public class RENDERED_COLUMNS implements BaseColumns {
		public static final String FILENAME = "filename";
		public static final String FILEPATH = "filepath";
		public static final String TIMESTAMP = "timestamp";
		public static final String QUALITY = "quality";
		public static final String FRAMERATE = "framerate";
		public static final String THUMB = "thumb";
	}
}
