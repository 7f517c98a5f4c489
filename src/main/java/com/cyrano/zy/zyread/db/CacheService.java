/*
 * A process-wide instance from getInstants owns one SQLiteOpenHelper for zyread.db, which has two
 * tables. The cache table keeps one response text per key, and the download table keeps one row
 * per magazine and user pair. The database methods are synchronized on the instance, so calls from
 * the UI thread and from background threads such as CacheThread run one at a time. Images skip the
 * database and go to caller-named files in the app's cache directory.
 */
package com.cyrano.zy.zyread.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 本地缓存：接口应答（每个 key 保留最后一次）、用户已下载的杂志，以及封面图片（缓存目录下的 PNG 文件）。
 */
public class CacheService {

	private static final String TAG = "CacheService";

	private static final String DB_NAME = "zyread.db";

	private static final int DB_VERSION = 1;

	private static final String TABLE_CACHE = "cache";

	private static final String TABLE_DOWNLOAD = "download";

	private static CacheService instance;

	/**
	 * Always the application context, so the instance never holds on to an Activity.
	 */
	private final Context context;

	private final DBHelper dbHelper;

	private CacheService(Context context) {
		this.context = context;
		this.dbHelper = new DBHelper(context);
	}

	/**
	 * Callers may pass any Context; only its application context is kept and compared.
	 */
	public static synchronized CacheService getInstants(Context context) {
		Context appContext = context.getApplicationContext();
		// 应用（进程）换了时重新打开，例如每个测试各有一个 Application
		if (instance == null || instance.context != appContext) {
			if (instance != null) {
				// 等旧实例手上的操作做完再关
				synchronized (instance) {
					instance.dbHelper.close();
				}
			}
			instance = new CacheService(appContext);
		}
		return instance;
	}

	/**
	 * 取 key 对应的最后一次应答，没有时返回 null。
	 */
	public synchronized String qryCache(String key) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// cache_key is the primary key, so at most one row can match.
		Cursor cursor = db.query(TABLE_CACHE, new String[] { "content" }, "cache_key = ?", new String[] { key }, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				return cursor.getString(0);
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * 保存 key 对应的应答，替换原有的。
	 */
	public synchronized void cache(String key, String content) {
		ContentValues values = new ContentValues();
		values.put("cache_key", key);
		values.put("content", content);
		values.put("update_time", System.currentTimeMillis());
		// CONFLICT_REPLACE deletes any row with the same cache_key before inserting, so
		// update_time always reflects the latest write.
		dbHelper.getWritableDatabase().insertWithOnConflict(TABLE_CACHE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * 记下该用户已下载这期杂志。
	 */
	public synchronized void refreshDownloadFlag(String magazineid, String userid) {
		ContentValues values = new ContentValues();
		values.put("magazineid", magazineid);
		values.put("userid", userid);
		values.put("download_time", System.currentTimeMillis());
		// The primary key is (magazineid, userid), so a repeat download replaces the row and only
		// moves download_time forward.
		dbHelper.getWritableDatabase().insertWithOnConflict(TABLE_DOWNLOAD, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * 该用户是否下载过这期杂志。
	 */
	public synchronized boolean hasDownloaded(String magazineid, String userid) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(TABLE_DOWNLOAD, new String[] { "magazineid" }, "magazineid = ? AND userid = ?",
				new String[] { magazineid, userid }, null, null, null);
		try {
			// moveToFirst is true exactly when a row exists for this magazine and user.
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	/**
	 * 把封面图片以 PNG 存进缓存目录。
	 */
	public void imageCache(String name, Bitmap bitmap) {
		try {
			// FileOutputStream truncates an existing file of the same name. These image methods
			// are not synchronized because they touch no database.
			OutputStream out = new FileOutputStream(new File(context.getCacheDir(), name));
			try {
				// PNG is lossless, so the encoder ignores the quality value of 100.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// Failures are only logged; the caller gets no signal that the image was not stored.
			Log.w(TAG, "cannot cache image " + name + ": " + e);
		}
	}

	/**
	 * 从缓存目录取封面图片，没有时返回 null。
	 */
	public Bitmap getImageInCache(String name) {
		File file = new File(context.getCacheDir(), name);
		if (!file.isFile()) {
			return null;
		}
		// decodeFile yields null for a file it cannot decode, so null covers both a missing and an
		// unreadable image.
		return BitmapFactory.decodeFile(file.getPath());
	}

	/**
	 * Creates both tables on first open of zyread.db.
	 */
	private static class DBHelper extends SQLiteOpenHelper {

		DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_CACHE + " (cache_key TEXT PRIMARY KEY, content TEXT, update_time INTEGER)");
			db.execSQL("CREATE TABLE " + TABLE_DOWNLOAD
					+ " (magazineid TEXT NOT NULL, userid TEXT NOT NULL, download_time INTEGER, PRIMARY KEY (magazineid, userid))");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops both tables, discarding all cached responses and download
			// records before recreating them.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CACHE);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOAD);
			onCreate(db);
		}
	}
}
