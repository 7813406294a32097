package com.cyvelor.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import com.cyvelor.utils.Lists;

import java.util.ArrayList;

/**
 * URI layout, MIME types, column names and default projections shared by the provider and its
 * callers.
 */
public class ContentMetaData {

	/**
	 * Must equal the authority the provider's UriMatcher registers, or the URIs built here will
	 * not match.
	 */
	public static final String CONTENT_AUTHORITY = "com.cyvelor.provider";
	private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
	private static final String PATH_NOTE = "note";
	private static final String PATH_DOWNLOAD_FILE = "download_file";
	private static final String PATH_FILE_CACHE = "file_cache";

	@SuppressWarnings("unused")
	interface NoteColumns {
		/** Note type. */
		String TYPE = "type";

		String TITLE = "title";

		String CONTENT = "content";

		String PHOTO_URI = "photo_uri";

		String LOCATION  = "location";

		String DATE = "submit_date";
	}

	/**
	 * Contract for the note table; the paths built here line up with the note patterns in the
	 * provider's matcher.
	 */
	public static class DBNote implements NoteColumns, BaseColumns {
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.cyvelor.provider.note";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.cyvelor.provider.note";

		/** Sort notes by type and date. */
		public static final String DEFAULT_SORT = NoteColumns.TYPE + " ASC, " + NoteColumns.DATE + " DESC";

		/** Uri to query all columns from table. */
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_NOTE).build();

		/** Uri to query note type from table. */
		public static final Uri CONTENT_TYPE_URI = CONTENT_URI.buildUpon().appendPath("type").build();

		/** Build {@link Uri} that references a note by its ID. */
		public static Uri buildIdUri(int id) {
			return CONTENT_URI.buildUpon().appendPath(Integer.toString(id)).build();
		}

		/** Build {@link Uri} that references a note by its type. */
		public static Uri buildNoteTypeUri(String type) {
			return CONTENT_TYPE_URI.buildUpon().appendPath(type).build();
		}

		/** Read Id from the {@link Uri}. */
		public static String getId(Uri uri) {
			// Segment 0 is "note" and segment 1 the id, as in note/5; on a type URI this returns
			// the literal "type".
			return uri.getPathSegments().get(1);
		}

		/** Read type from the {@link Uri}. */
		public static String getType(Uri uri) {
			// Only valid on note/type/<value> URIs; a URI with fewer than three segments throws
			// IndexOutOfBoundsException.
			return uri.getPathSegments().get(2);
		}

		/**
		 * Default "ALL" selection criteria.
		 */
		public static ArrayList<String> FULL_PROJECTION = Lists.newArrayList();

		static {
			FULL_PROJECTION.add(BaseColumns._ID);
			FULL_PROJECTION.add(TYPE);
			FULL_PROJECTION.add(TITLE);
			FULL_PROJECTION.add(CONTENT);
			FULL_PROJECTION.add(PHOTO_URI);
			FULL_PROJECTION.add(LOCATION);
			FULL_PROJECTION.add(DATE);
		}

	}

	@SuppressWarnings("unused")
	interface DownloadFileColumns {
		String NAME = "name";

		String DESCRIPTION = "description";

		String IMAGE_URL = "image_url";

		String IMAGE_LOCAL_PATH = "image_local_path";

		String DOWNLOAD_URL = "download_url";

		String BROWSE_URL = "browse_url";

		String FILE_VERSION = "file_version";

		String FILE_SIZE = "file_size";

		String CURRENT_SIZE = "current_size";

		String RATING = "rating";

		String STATUS = "status";

		String OUT_FILE_PATH = "out_file_path";

		String CACHE_FILE_PATH = "cache_file_path";

		String PUBLISH_STATUS = "publish_status";
	}

	/**
	 * Contract for the download_file table; status and name lookups use the fixed segments
	 * "status" and "name".
	 */
	public static class DBDownloadFile implements DownloadFileColumns, BaseColumns {
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.cyvelor.provider.download_file";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.cyvelor.provider.download_file";

		/** Sort download files by status and name. */
		public static final String DEFAULT_SORT = DownloadFileColumns.STATUS + " ASC, " + DownloadFileColumns.NAME + " ASC";

		/** Uri to query all columns from table. */
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_DOWNLOAD_FILE).build();

		public static final Uri CONTENT_STATUS_URI = CONTENT_URI.buildUpon().appendPath("status").build();

		public static final Uri CONTENT_NAME_URI = CONTENT_URI.buildUpon().appendPath("name").build();

		/** Build {@link Uri} that references a download file by its ID. */
		public static Uri buildIdUri(int id) {
			return CONTENT_URI.buildUpon().appendPath(Integer.toString(id)).build();
		}

		/** 
		 * Build {@link Uri} that references a download file by its status. 
		 */
		public static Uri buildDownloadFileStatusUri(int status) {
			// Status goes into the path as a decimal, e.g. status 2 gives download_file/status/2,
			// which the provider matches with #.
			return CONTENT_STATUS_URI.buildUpon().appendPath(Integer.toString(status)).build();
		}

		/** 
		 * Build {@link Uri} that references a download file by its name. 
		 */
		public static Uri buildDownloadFileNameUri(String name) {
			return CONTENT_NAME_URI.buildUpon().appendPath(name).build();
		}

		/** Read ID from the {@link Uri}. */
		public static String getId(Uri uri) {
			return uri.getPathSegments().get(1);
		}

		/** Read status from the {@link Uri} . */
		public static String getStatus(Uri uri) {
			// getStatus and getName both read segment 2; which one applies depends only on whether
			// segment 1 is "status" or "name".
			return uri.getPathSegments().get(2);
		}

		/** Read name from the {@link Uri} . */
		public static String getName(Uri uri) {
			return uri.getPathSegments().get(2);
		}

		/**
		 * Default "ALL" selection criteria.
		 */
		public static ArrayList<String> FULL_PROJECTION = Lists.newArrayList();

		static {
			FULL_PROJECTION.add(BaseColumns._ID);
			FULL_PROJECTION.add(NAME);
			FULL_PROJECTION.add(DESCRIPTION);
			FULL_PROJECTION.add(IMAGE_URL);
			FULL_PROJECTION.add(IMAGE_LOCAL_PATH);
			FULL_PROJECTION.add(DOWNLOAD_URL);
			FULL_PROJECTION.add(BROWSE_URL);
			FULL_PROJECTION.add(FILE_VERSION);
			FULL_PROJECTION.add(FILE_SIZE);
			FULL_PROJECTION.add(CURRENT_SIZE);
			FULL_PROJECTION.add(RATING);
			FULL_PROJECTION.add(STATUS);
			FULL_PROJECTION.add(OUT_FILE_PATH);
			FULL_PROJECTION.add(CACHE_FILE_PATH);
			FULL_PROJECTION.add(PUBLISH_STATUS);
		}
	}

	interface FileCacheColumns {
		String TYPE = "type";

		String WEB_URL = "web_url";

		String LOCAL_PATH = "local_path";
	}

	/**
	 * Contract for the file_cache table, keyed by id, numeric type or web URL.
	 */
	public static class DBFileCache implements FileCacheColumns, BaseColumns {
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.cyvelor.provider.file_cache";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.cyvelor.provider.file_cache";

		/** Sort file cache entries by type. */
		public static final String DEFAULT_SORT = FileCacheColumns.TYPE + " ASC";

		/** Uri to query all columns from table. */
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_FILE_CACHE).build();

		public static final Uri CONTENT_TYPE_URI = CONTENT_URI.buildUpon().appendPath("type").build();

		public static final Uri CONTENT_WEB_URL_URI = CONTENT_URI.buildUpon().appendPath("web_url").build();

		/** Build {@link Uri} that references a file cache by its ID. */
		public static Uri buildIdUri(int id) {
			return CONTENT_URI.buildUpon().appendPath(Integer.toString(id)).build();
		}

		/** Build {@link Uri} that references a file cache by its type. */
		public static Uri buildFileCacheTypeUri(int type) {
			return CONTENT_TYPE_URI.buildUpon().appendPath(Integer.toString(type)).build();
		}

		/** Build {@link Uri} that references a file cache by its web url. */
		public static Uri buildFileCacheWebUrlUri(String webUrl) {
			// The whole URL becomes one path segment; appendPath encodes its slashes, so the
			// provider's * pattern still matches a single segment.
			return CONTENT_WEB_URL_URI.buildUpon().appendPath(webUrl).build();
		}

		/** Read ID from the {@link Uri}. */
		public static String getId(Uri uri) {
			return uri.getPathSegments().get(1);
		}

		/** Read type from the {@link Uri} . */
		public static String getType(Uri uri) {
			return uri.getPathSegments().get(2);
		}

		/** Read webUrl from the {@link Uri} . */
		public static String getWebUrl(Uri uri) {
			// Returns the decoded segment, so the value compared with web_url is the original URL
			// string.
			return uri.getPathSegments().get(2);
		}

		/**
		 * Default "ALL" selection criteria.
		 */
		public static ArrayList<String> FULL_PROJECTION = Lists.newArrayList();
		static {
			FULL_PROJECTION.add(BaseColumns._ID);
			FULL_PROJECTION.add(TYPE);
			FULL_PROJECTION.add(WEB_URL);
			FULL_PROJECTION.add(LOCAL_PATH);
		}
	}

}
