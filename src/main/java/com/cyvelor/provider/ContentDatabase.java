/*
 * Creates and versions the SQLite file that backs the provider. It holds three tables: note,
 * download_file and file_cache. On first open the helper runs the three create statements. On an
 * upgrade it drops all three tables and recreates them empty, so every stored row is lost. The
 * provider uses the names in Tables to target each table.
 */
package com.cyvelor.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ContentDatabase extends SQLiteOpenHelper {

	private static final String TAG = "ContentDatabase";

	/**
	 * The database that the provider uses as its underlying data store
	 */
	private static final String DATABASE_NAME = "content.db";

	/**
	 * The database version
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * These names are used both in the create and drop statements here and by the provider for
	 * inserts and selections, so renaming one changes the table both sides use.
	 */
	interface Tables {
		String NOTE = "note";
		String DOWNLOAD_FILE = "download_file";
		String FILE_CACHE = "file_cache";
	}

	/**
	 * In note only content is not null, so an insert without content fails while every other
	 * column may be left out.
	 */
	private static final String CREATE_TABLE_NOTE = "create table " + Tables.NOTE
	+ " (_id integer primary key autoincrement, "
	+ "type text, "
	+ "title text, "
	+ "content text not null, "
	+ "submit_date text, "
	+ "photo_uri text, "
	+ "location text"
	+ ");";

	/**
	 * Every column except _id and image_local_path is not null, so an insert into download_file
	 * must supply all of the other fourteen.
	 */
	private static final String CREATE_TABLE_DOWNLOAD_FILE = 
		"create table " + Tables.DOWNLOAD_FILE 
		+ " (_id integer primary key autoincrement, "
		+ "name text not null, "
		+ "description text not null, "
		+ "image_url text not null, "
		+ "image_local_path text, "
		+ "download_url text not null, "
		+ "browse_url text not null, "
		+ "file_version text not null, "
		+ "file_size integer not null, "
		+ "current_size integer not null, "
		+ "rating integer not null, "
		+ "status integer not null, "
		+ "out_file_path text not null, "
		+ "cache_file_path text not null, "
		+ "publish_status integer not null); ";

	private static final String CREATE_TABLE_FILE_CACHE = 
		"create table " + Tables.FILE_CACHE 
		+ " (_id integer primary key autoincrement, "
		+ "type integer not null, "
		+ "web_url text not null, "
		+ "local_path text not null); ";

	/**
	 * @param context context to use to open or create the database
	 */
	public ContentDatabase(Context context) {
		// Passing null as the factory gives default cursors, and onUpgrade runs when the stored
		// version is lower than DATABASE_VERSION.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_NOTE);
		db.execSQL(CREATE_TABLE_DOWNLOAD_FILE);
		db.execSQL(CREATE_TABLE_FILE_CACHE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "Upgrading from version " + oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		// The tables are dropped before onCreate recreates them, whatever the old and new versions
		// are; without the drops the create statements would fail because the tables already
		// exist.
		db.execSQL("DROP TABLE IF EXISTS " + Tables.NOTE);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.DOWNLOAD_FILE);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.FILE_CACHE);
		onCreate(db);
	}
}
