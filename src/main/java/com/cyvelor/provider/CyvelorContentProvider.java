/*
 * Serves the three tables through content URIs under one authority. A UriMatcher turns each path
 * into a code. query, update and delete turn that code into a SelectionBuilder with the table name
 * and, for item or filter paths, a clause bound to a path segment. The caller's own selection is
 * then added to that builder. insert accepts only the three collection paths. applyBatch runs a
 * list of operations inside one transaction. The database helper is created in onCreate and shared
 * by every call.
 */
package com.cyvelor.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.cyvelor.utils.SelectionBuilder;

import java.util.ArrayList;

public class CyvelorContentProvider extends ContentProvider {

	private static final String TAG = "CyvelorContentProvider";

	/**
	 * Codes are grouped by hundreds per table: the round number is the whole table, +1 is one row
	 * by _id, and higher values filter by a column.
	 */
	private static final int NOTE = 300;
	private static final int NOTE_ID = 301;
	private static final int NOTE_TYPE = 302;

	private static final int DOWNLOAD_FILE = 400;
	private static final int DOWNLOAD_FILE_ID = 401;
	private static final int DOWNLOAD_FILE_STATUS = 402;
	private static final int DOWNLOAD_FILE_NAME = 403;

	private static final int FILE_CACHE = 500;
	private static final int FILE_CACHE_ID = 501;
	private static final int FILE_CACHE_TYPE = 502;
	private static final int FILE_CACHE_WEB_URL  = 503;

	/**
	 * Built once when the class loads and shared by all calls, since the mapping never changes.
	 */
	private static final UriMatcher sUriMatcher = buildUriMatcher();

	private static UriMatcher buildUriMatcher() {
		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

		final String authority = ContentMetaData.CONTENT_AUTHORITY;

		// "#" matches one numeric segment and "*" matches any one segment. So note/7 gives NOTE_ID
		// and note/type/memo gives NOTE_TYPE, while note/type alone matches nothing and is
		// rejected.
		matcher.addURI(authority, "note", NOTE);
		matcher.addURI(authority, "note/#", NOTE_ID);
		matcher.addURI(authority, "note/type/*", NOTE_TYPE);

		matcher.addURI(authority, "download_file", DOWNLOAD_FILE);
		matcher.addURI(authority, "download_file/#", DOWNLOAD_FILE_ID);
		// A status must be digits to match, but a name may be any single segment.
		matcher.addURI(authority, "download_file/status/#", DOWNLOAD_FILE_STATUS);
		matcher.addURI(authority, "download_file/name/*", DOWNLOAD_FILE_NAME);

		matcher.addURI(authority, "file_cache", FILE_CACHE);
		matcher.addURI(authority, "file_cache/#", FILE_CACHE_ID);
		matcher.addURI(authority, "file_cache/type/#", FILE_CACHE_TYPE);
		matcher.addURI(authority, "file_cache/web_url/*", FILE_CACHE_WEB_URL);

		return matcher;
	}

	private ContentDatabase mDbHelper;

	@Override
	public boolean onCreate() {
		final Context context = getContext();
		// The helper only records the context and name here; the file is opened on the first
		// getReadableDatabase or getWritableDatabase call.
		mDbHelper = new ContentDatabase(context);
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Filter paths report the directory type because they can match many rows; only the _id
		// paths report the single-item type.
		final int match = sUriMatcher.match(uri);
		switch (match) {
		case NOTE:
		case NOTE_TYPE:
			return ContentMetaData.DBNote.CONTENT_TYPE;
		case NOTE_ID:
			return ContentMetaData.DBNote.CONTENT_ITEM_TYPE;
		case DOWNLOAD_FILE:
		case DOWNLOAD_FILE_NAME:
		case DOWNLOAD_FILE_STATUS:
			return ContentMetaData.DBDownloadFile.CONTENT_TYPE;
		case DOWNLOAD_FILE_ID:
			return ContentMetaData.DBDownloadFile.CONTENT_ITEM_TYPE;
		case FILE_CACHE:
		case FILE_CACHE_TYPE:
		case FILE_CACHE_WEB_URL:
			return ContentMetaData.DBFileCache.CONTENT_TYPE;
		case FILE_CACHE_ID:
			return ContentMetaData.DBFileCache.CONTENT_ITEM_TYPE;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Unlike update and delete, query matches the URI here and passes the code on to
		// buildExpandedSelection.
		final SQLiteDatabase db = mDbHelper.getReadableDatabase();
		final int match = sUriMatcher.match(uri);
		SelectionBuilder builder = buildExpandedSelection(uri, match);
		// The caller's selection and arguments are added after the clause taken from the path, and
		// projection and sortOrder go to the builder unchanged.
		return builder.where(selection, selectionArgs).query(db, projection, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final SQLiteDatabase db = mDbHelper.getWritableDatabase();
		final int match = sUriMatcher.match(uri);
		switch (match) {
		case NOTE: {
			// insertOrThrow throws SQLException on failure, for example when a not null column is
			// missing. On success the method returns the collection URI it was given, not a URI
			// carrying the new row id.
			final long rowId = db.insertOrThrow(ContentDatabase.Tables.NOTE, null, values);
			// Row ids from an autoincrement key start at 1, so a positive value means a row was
			// written.
			if (rowId > 0) {
				return uri;
			}
			break;
		}
		case DOWNLOAD_FILE: {
			final long rowId = db.insertOrThrow(ContentDatabase.Tables.DOWNLOAD_FILE, null, values);
			if (rowId > 0) {
				return uri;
			}
			break;
		}
		case FILE_CACHE: {
			final long rowId = db.insertOrThrow(ContentDatabase.Tables.FILE_CACHE, null, values);
			if (rowId > 0) {
				return uri;
			}
			break;
		}
		default:
			// Item and filter URIs such as note/7 cannot be inserted into, only the bare table
			// paths.
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		// This is reached only when an insert returned a row id of zero or less.
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		final SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// Update and delete use the same path-to-clause mapping as query, so note/7 affects only
		// the row whose _id is 7.
		SelectionBuilder builder = buildSimpleSelection(uri);
		return builder.where(selection, selectionArgs).update(db, values);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final SQLiteDatabase db = mDbHelper.getWritableDatabase();
		SelectionBuilder builder = buildSimpleSelection(uri);
		return builder.where(selection, selectionArgs).delete(db);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		final SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// Each operation's apply calls back into this provider, so its writes use the same
		// helper's database and join this transaction. If any operation throws,
		// setTransactionSuccessful is skipped and endTransaction rolls back every earlier write.
		// The results array is passed in so a later operation can read the results of earlier
		// ones.
		db.beginTransaction();
		try {
			final int numOperations = operations.size();
			final ContentProviderResult[] results = new ContentProviderResult[numOperations];
			for (int i = 0; i < numOperations; i++) {
				results[i] = operations.get(i).apply(this, results, i);
			}
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	/** Build a simple {@link SelectionBuilder} to match the requested
	 * {@link Uri}. 
	 */
	private SelectionBuilder buildSimpleSelection(Uri uri) {
		SelectionBuilder builder = new SelectionBuilder();
		// The URI is matched here, so this method can be called with only the URI.
		final int match = sUriMatcher.match(uri);
		String id;
		String type;
		switch (match) {
		case NOTE: {
			return builder.table(ContentDatabase.Tables.NOTE);
		}
		case NOTE_ID: {
			// getId reads path segment 1. For note/7 the segments are [note, 7], so "7" is bound
			// as the argument compared to _id.
			id = ContentMetaData.DBNote.getId(uri);
			return builder.table(ContentDatabase.Tables.NOTE)
			.where(BaseColumns._ID + "=?", id);
		}
		case NOTE_TYPE: {
			// getType reads path segment 2. For note/type/memo the segments are [note, type,
			// memo], giving "memo".
			type = ContentMetaData.DBNote.getType(uri);
			return builder.table(ContentDatabase.Tables.NOTE)
			.where(ContentMetaData.NoteColumns.TYPE + "=?", type);
		}
		case DOWNLOAD_FILE: {
			return builder.table(ContentDatabase.Tables.DOWNLOAD_FILE);
		}
		case DOWNLOAD_FILE_ID: {
			id = ContentMetaData.DBDownloadFile.getId(uri);
			return builder.table(ContentDatabase.Tables.DOWNLOAD_FILE)
			.where(BaseColumns._ID + "=?", id);
		}
		case DOWNLOAD_FILE_STATUS: {
			// The status arrives as text from the path, for example download_file/status/2 binds
			// "2".
			String status = ContentMetaData.DBDownloadFile.getStatus(uri);
			return builder.table(ContentDatabase.Tables.DOWNLOAD_FILE)
			.where(ContentMetaData.DownloadFileColumns.STATUS + "=?", status);
		}
		case DOWNLOAD_FILE_NAME: {
			String name = ContentMetaData.DBDownloadFile.getName(uri);
			return builder.table(ContentDatabase.Tables.DOWNLOAD_FILE)
			.where(ContentMetaData.DownloadFileColumns.NAME + "=?", name);
		}
		case FILE_CACHE: {
			return builder.table(ContentDatabase.Tables.FILE_CACHE);
		}
		case FILE_CACHE_ID: {
			id = ContentMetaData.DBFileCache.getId(uri);
			return builder.table(ContentDatabase.Tables.FILE_CACHE)
			.where(BaseColumns._ID + "=?", id);
		}
		case FILE_CACHE_TYPE: {
			type = ContentMetaData.DBFileCache.getType(uri);
			return builder.table(ContentDatabase.Tables.FILE_CACHE)
			.where(ContentMetaData.FileCacheColumns.TYPE + "=?", type);
		}
		case FILE_CACHE_WEB_URL: {
			// The URL fills segment 2. appendPath in buildFileCacheWebUrlUri encodes its slashes,
			// which keeps it one segment that "*" can match, and getPathSegments decodes it again.
			String webUrl = ContentMetaData.DBFileCache.getWebUrl(uri);
			return builder.table(ContentDatabase.Tables.FILE_CACHE)
			.where(ContentMetaData.FileCacheColumns.WEB_URL + "=?", webUrl);
		}
		default: {
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		}
	}

	/** Build an advanced {@link SelectionBuilder} to match the requested
	 * {@link Uri}. 
	 */
	private SelectionBuilder buildExpandedSelection(Uri uri, int match) {
		// This gives the same table and clause for each code as buildSimpleSelection, but it takes
		// a code that was already matched.
		SelectionBuilder builder = new SelectionBuilder();
		switch (match) {
		case NOTE: {
			return builder.table(ContentDatabase.Tables.NOTE);
		}
		case NOTE_ID: {
			String id = ContentMetaData.DBNote.getId(uri);
			return builder.table(ContentDatabase.Tables.NOTE)
			.where(BaseColumns._ID + "=?", id);
		}
		case NOTE_TYPE: {
			String type = ContentMetaData.DBNote.getType(uri);
			return builder.table(ContentDatabase.Tables.NOTE)
			.where(ContentMetaData.NoteColumns.TYPE + "=?", type);
		}
		case DOWNLOAD_FILE: {
			return builder.table(ContentDatabase.Tables.DOWNLOAD_FILE);
		}
		case DOWNLOAD_FILE_ID: {
			String id = ContentMetaData.DBDownloadFile.getId(uri);
			return builder.table(ContentDatabase.Tables.DOWNLOAD_FILE)
			.where(BaseColumns._ID + "=?", id);
		}
		case DOWNLOAD_FILE_STATUS: {
			String status = ContentMetaData.DBDownloadFile.getStatus(uri);
			return builder.table(ContentDatabase.Tables.DOWNLOAD_FILE)
			.where(ContentMetaData.DownloadFileColumns.STATUS + "=?", status);
		}

		case DOWNLOAD_FILE_NAME: {
			String name = ContentMetaData.DBDownloadFile.getName(uri);
			return builder.table(ContentDatabase.Tables.DOWNLOAD_FILE)
			.where(ContentMetaData.DownloadFileColumns.NAME + "=?", name);
		}
		case FILE_CACHE: {
			return builder.table(ContentDatabase.Tables.FILE_CACHE);
		}
		case FILE_CACHE_ID: {
			String id = ContentMetaData.DBFileCache.getId(uri);
			return builder.table(ContentDatabase.Tables.FILE_CACHE)
			.where(BaseColumns._ID + "=?", id);
		}
		case FILE_CACHE_TYPE: {
			String type = ContentMetaData.DBFileCache.getType(uri);
			return builder.table(ContentDatabase.Tables.FILE_CACHE)
			.where(ContentMetaData.FileCacheColumns.TYPE + "=?", type);
		}
		case FILE_CACHE_WEB_URL: {
			String webUrl = ContentMetaData.DBFileCache.getWebUrl(uri);
			return builder.table(ContentDatabase.Tables.FILE_CACHE)
			.where(ContentMetaData.FileCacheColumns.WEB_URL + "=?", webUrl);
		}
		default: {
			// Any code outside the eleven registered ones, including NO_MATCH, ends here.
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		}
	}

}
