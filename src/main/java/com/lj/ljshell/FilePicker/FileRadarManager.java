/*
 * Indexes document, audio and video files under a root folder into an SQLite database, so that
 * callers can list them by type and extension with the newest first. A single shared instance is
 * prepared by setRootPath and initialize, and start then opens filename.db. On the first run, or
 * when startToScan is called, a background thread walks the folder tree breadth-first, classifies
 * each file through reflected MediaFile methods and inserts rows. Later scans list only files
 * modified since the previous scan, whose start time is kept in the keyvas table. The scan thread
 * and callers share mScanRunning, mStartCallTime and mSaveSearchTime to decide when canQuery
 * answers true.
 */
package com.lj.ljshell.FilePicker;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.Time;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class FileRadarManager {

	/**
	 * These codes are stored in the files.type column and are what query filters on.
	 */
	public static final  int TYPE_DOC =	 0;
	public static final int TYPE_AUDIO = 1;
	public static final int TYPE_VIDEO = 2;
	
	private static FileRadarManager instance;
	
	private SQLiteDatabase mDatabase = null;
	private boolean mScanRunning = false;
	private static String mRootPath = "/sdcard/"; 
	private Context ctx = null;
	private static String mDbPath = "";
	/**
	 * Holds the layer scanDir last handled; startScan resets it to -1.
	 */
	private int gLayer = -1;
	
	private ArrayList<String> extensions;
	private ArrayList<String> audioexc;
	private FileFilter fileFilter;
	
	/**
	 * Files must be modified after this time to pass fileFilter; it is 0 on the first scan, so
	 * every file with a dot passes.
	 */
	long mLastSearchTime ;
	/**
	 * Start time of the current or last scan, persisted as search_time.
	 */
	long mSaveSearchTime ;
	/**
	 * Non-zero from the moment a scan thread is launched until scanAll finishes, which stops
	 * startToScan from launching a second thread.
	 */
	long mStartCallTime;
	/**
	 * Must run before start, because start builds the database path from mDbPath.
	 */
	public static void setRootPath(String rootPath, String dbPath) {
		mRootPath = rootPath;
		mDbPath = dbPath;
		
		File dbDir = new File(mDbPath);
		if (!dbDir.exists())
			dbDir.mkdirs();
	}
	
	/**
	 * Only the first call has an effect; contexts passed in later calls are ignored.
	 */
	public static void initialize(Context context) {
		if (instance == null) {
			instance = new FileRadarManager();
			instance.initReflect();
			instance.initDocExt();	
			instance.ctx = context;
		}
	}
	
	public static FileRadarManager getInstance() {
		return instance;
	}
	
	public boolean enabled() {
		return (mDatabase != null);
	}
	
	public boolean start() {
		boolean first_time = false;
		
		// The existence check has to happen before openOrCreateDatabase, because opening creates
		// the file and would hide a first run.
		String dbfile = mDbPath + "/filename.db";
		
		File file = new File(dbfile);
		if (!file.exists()) {
			first_time = true;
		} 
		
		try {
			mDatabase = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
		} catch (Exception e) {
			mDatabase = null;
		}
		
		if (mDatabase == null)
			return false;
		
		mDatabase.execSQL("CREATE TABLE IF NOT EXISTS files (name VARCHAR PRIMARY KEY, ext VARCHAR, type SMALLINT ,mdf_dat BIGINT)");
		mDatabase.execSQL("CREATE TABLE IF NOT EXISTS keyvas (name VARCHAR PRIMARY KEY, value VARCHAR)");

		mStartCallTime = 0;
		mSaveSearchTime = 0;

		// Only a first run scans automatically; later runs just reload the last scan time so the
		// next scan is incremental.
		if (first_time) {
			mStartCallTime = System.currentTimeMillis();
			new LJScanThread().start();
		} else {			
			Cursor cursor = mDatabase.query(
					"keyvas", new String[] { "value" },
					"name='search_time'", null, null, null, null);			
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					String stime = cursor.getString(0);
					// The stored value is written only by saveSearchTime as a decimal string of
					// milliseconds.
					mSaveSearchTime = Long.parseLong(stime);	
				}				
				cursor.close();
			}			
		}
		return true;
	}

	public void startToScan() {
		if (mDatabase == null)
			return;
		if (mStartCallTime == 0) {
			mStartCallTime = System.currentTimeMillis();
			new LJScanThread().start();
		}
	}
	
	/**
	 * Answers true when there is no database or no scan is pending, and false when a scan was
	 * launched but has not set mScanRunning yet. While a scan runs, it answers true once more than
	 * 2000 ms have passed since the scan began: for a scan started at time t, a call at t+1500
	 * gives false and one at t+2500 gives true.
	 */
	public boolean canQuery() {
		if (mDatabase == null)
			return true;
		if (0 == mStartCallTime) {
			Log.d("LJService", "===+++=== canQuery 0");
			return true;
		}
			
		if (!mScanRunning)
			return false;
		if (System.currentTimeMillis() - mSaveSearchTime > 2000) {
			Log.d("LJService", "===+++=== canQuery :"+System.currentTimeMillis());
			return true;
		}
		return false;
	}
	
	/**
	 * For type 1 and exts ["mp3","ogg"], the filter becomes "type=1 AND (ext=? OR ext=?)" with the
	 * extensions bound as arguments. The caller owns the returned cursor, which is null when no
	 * database is open.
	 */
	public Cursor query(int type, ArrayList<String> exts) {
		if (mDatabase != null) {
			String filter = "type=" + type;
			String[] filterArgs = null;
			if (exts != null && exts.size() > 0) {
				String extFilter = "";
				filterArgs = new String[exts.size()];
				for (int ii = 0; ii < exts.size(); ii ++) {
					if (ii != 0) {
						extFilter += " OR ";
					}
					extFilter += "ext=?";
					filterArgs[ii] = String.valueOf(exts.get(ii));
				}
				filter += (" AND (" + extFilter + ")");
			}
			
			return mDatabase.query("files", new String[] {"name"}, filter, filterArgs, null, null, "mdf_dat desc");		
		} else
			return null;
	}

	/**
	 * Because name is the primary key, a file already indexed keeps its first row, so a later
	 * change to it updates neither mdf_dat nor type.
	 */
	private synchronized boolean insertDB(int type, String ext, String name, long mdftime) {
		if (mDatabase != null) {
			mDatabase.execSQL("INSERT OR IGNORE INTO files VALUES (?, ?, ?, ?)", 
				new Object[] { name, ext, type, mdftime });	
		} else
			return false;
		return true;
	}
	
	/**
	 * Audio is tested first and then video; anything else is checked against the document
	 * extension list.
	 */
	private void addFile(String fullname, long mdf_time) {
		int fileType = getMediaFileType(fullname);
		if (isAudioFile(fileType)) {
			this.addAudioFile(fullname, mdf_time);
		} else if (isVideoFile(fileType)) {
			this.addVideoFile(fullname, mdf_time);
		} else if (this.addDocFile(fullname, mdf_time)) {
		}
	}
	
	/**
	 * Returns false in every case. Extension matching is case-sensitive, so "PDF" is not indexed.
	 */
	public boolean addDocFile(String filename, long mdf_time)
	{
		boolean handle = false;
		String ext = this.getFileExt(filename);
		
		if (ext != null) {
			int idx = this.extensions.indexOf(ext);
			if (idx >= 0) {
				// Index 0 is "txt": a txt file is skipped when its full path contains "log"
				// anywhere, including in folder names such as /sdcard/logs/a.txt.
				if (!(idx == 0 && filename.contains("log")))
					insertDB(this.TYPE_DOC, ext, filename, mdf_time);
			}
		}
		return handle;
	}
	
	public void addVideoFile(String filename, long mdf_time)
	{
		String ext = this.getFileExt(filename);
		if (ext != null) 
			insertDB(this.TYPE_VIDEO, ext, filename, mdf_time);
	}

	public void addAudioFile(String filename, long mdf_time)
	{
		String ext = this.getFileExt(filename);
		if (ext != null) {
			// amr and wav audio files are never indexed.
			int idx = this.audioexc.indexOf(ext);
			if (idx >= 0)
				return;
			insertDB(this.TYPE_AUDIO, ext, filename, mdf_time);
		}
	}

	
	public String getFileExt(String full_path)
	{
		// Takes the text after the last dot anywhere in the path, so /sdcard/a.b/file yields
		// "b/file"; the result is null when there is no dot or the dot is the first character.
		int dotIndex = full_path.lastIndexOf(".");
		
		if (dotIndex > 0) 
			return full_path.substring(dotIndex + 1);
		return null;
	}
	
	private void initDocExt()
	{
		extensions = new ArrayList<String>();
		extensions.add("txt");
		extensions.add("xls");
		extensions.add("ppt");
		extensions.add("pdf");
		extensions.add("doc");
		extensions.add("zip");
		extensions.add("docx");
		extensions.add("xlsx");
		extensions.add("pptx");
		extensions.add("rar");
		
		audioexc = new ArrayList<String>();
		audioexc.add("amr");
		audioexc.add("wav");
		
		fileFilter = new FileFilter() {
			public boolean accept(File file) {
 
				// Directories always pass, so the walk still descends into old folders; files need
				// a dot and a modification time after mLastSearchTime.
				return (file.isDirectory() || (file.getName().contains(".") && file.lastModified() > mLastSearchTime));
			}
		};
	}

	public class LJScanThread extends Thread {
		public void run() {
			scanAll();
		}
	}
	
	private class DirInfo {
		public File mFile;
		public int mLayer;
		
		public DirInfo(File file, int layer) {
			mFile = file;
			mLayer = layer;
		}
	}
	
	private void scanDir(ArrayList<DirInfo> array, File file, int layer) {
		File[] files;

		if (gLayer != layer) {
			gLayer = layer;

			Time ot = new Time();
			ot.setToNow();
		}

		// Below layer 1 a folder whose mtime is older than the last scan got no new entries, so
		// only its subfolders are walked: a new file deeper down moves only its own folder's mtime.
		boolean bUnchanged = (layer > 1 && file.lastModified() < mLastSearchTime);

		if (fileFilter != null)
			files = file.listFiles(fileFilter);
		else
			files = file.listFiles();

		// An unreadable folder makes listFiles return null, so the loop throws and the catch skips
		// that folder; an exception from addFile also drops the rest of the folder.
		try {
			for (File lfile : files) {
				// insert into db;
				if (lfile.isDirectory() && !lfile.isHidden()) {
					array.add(new DirInfo(lfile, layer + 1));
				} else if (!bUnchanged && !lfile.isHidden())
					addFile(lfile.getAbsolutePath(), lfile.lastModified());
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Removing from the front makes this a FIFO queue, so folders are visited layer by layer.
	 */
	private void scanList(ArrayList<DirInfo> array) {
		while (array.size() > 0) {
			DirInfo info = array.get(0);
			array.remove(0);
			scanDir(array, info.mFile, info.mLayer);
		}
	}
	
	private void startScan() {
		gLayer = -1;
		ArrayList<DirInfo> array = new ArrayList<FileRadarManager.DirInfo>();
		// The root is layer 0 and its children are layer 1, which the layer > 1 test in scanDir
		// builds on.
		array.add(new DirInfo(new File(mRootPath), 0));
		scanList(array);
	}
	
	/**
	 * The previous start time is taken as the threshold before the new one is stamped, so files
	 * changed while this scan runs are picked up by the next scan.
	 */
	private void scanAll() {
		mLastSearchTime = mSaveSearchTime;
		mSaveSearchTime = System.currentTimeMillis();

		mScanRunning = true;
		
		
		startScan();
		saveSearchTime();
		// Clearing this lets startToScan launch the next scan.
		mStartCallTime = 0;
		
		mScanRunning = false;
	}
	
	/**
	 * INSERT OR REPLACE keeps a single search_time row.
	 */
	private void saveSearchTime() {
		if (mDatabase != null) {
			String str = String.valueOf(mSaveSearchTime);
			mDatabase.execSQL("INSERT OR REPLACE INTO keyvas VALUES (?, ?)", 
				new Object[] { "search_time", str });
		}
		return;
	}
	
	/**
	 * These stay null when initReflect fails, and the is/get helpers below then report no match.
	 */
	Method getFileTypeMethod;   
	Method isAudioFileTypeMethod;   
	Method isVideoFileTypeMethod;   
	String methodName = "getBoolean";   
	String getFileType = "getFileType";   
	String isAudioFileType = "isAudioFileType";   
	String isVideoFileType = "isVideoFileType";   
	
	Class<?> mMediaFile;
	Class<?> mMediaFileType;
	Field fileType;
	
	private void initReflect() {		
		try {
			// MediaFile is a hidden framework class reached by reflection; if lookup fails the
			// Method fields stay null and every file is then taken as an unknown type.
			mMediaFile = Class.forName("android.media.MediaFile");
			mMediaFileType = Class.forName("android.media.MediaFile$MediaFileType");
			fileType = mMediaFileType.getField("fileType");
			getFileTypeMethod = mMediaFile.getMethod(getFileType, String.class);
			isAudioFileTypeMethod = mMediaFile.getMethod(isAudioFileType, int.class);
			isVideoFileTypeMethod = mMediaFile.getMethod(isVideoFileType, int.class);

		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns -1 when reflection is unavailable or the framework returns null, and 0 when the
	 * invocation throws.
	 */
	public int getMediaFileType(String path) {   
		int fileType = 0;   
		if (getFileTypeMethod == null)
			return -1;
		try {   
			Object obj = getFileTypeMethod.invoke(mMediaFile, path);
			fileType = (obj == null) ? -1 : this.fileType.getInt(obj);
		} catch (IllegalArgumentException e) {   
			e.printStackTrace();   
		} catch (IllegalAccessException e) {   
			e.printStackTrace();   
		} catch (InvocationTargetException e) {   
			e.printStackTrace();   
		}   
		return fileType;   
	}   


	public boolean isAudioFile(int mediaType) {   
		boolean isAudioFile = false;   
		if (isAudioFileTypeMethod == null)
			return false;
		try {   
			// The reflected call returns a boxed Boolean, which is unboxed here.
			isAudioFile = (Boolean) isAudioFileTypeMethod.invoke(mMediaFile, mediaType);
		} catch (IllegalArgumentException e) {   
			e.printStackTrace();   
		} catch (IllegalAccessException e) {   
			e.printStackTrace();   
		} catch (InvocationTargetException e) {   
			e.printStackTrace();   
		}   
		return isAudioFile;   
	}   

	public boolean isVideoFile(int mediaType) {   

		boolean isVideo = false;   
		if (isVideoFileTypeMethod == null)
			return false;
		try {   
			isVideo = (Boolean)isVideoFileTypeMethod.invoke(mMediaFile, mediaType);
		} catch (IllegalArgumentException e) {   
			e.printStackTrace();   
		} catch (IllegalAccessException e) {   
			e.printStackTrace();   
		} catch (InvocationTargetException e) {   
			e.printStackTrace();   
		}   
		return isVideo;   
	}   

}
