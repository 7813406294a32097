package com.cyvelor.io.type;

/**
 * A guide that the server offers for download, with the state of its download.
 */
public class DownloadFileInfo implements BaseDataType, Comparable<DownloadFileInfo> {
	/** The row id in the content provider. */
	public int mDbId;
	public String mName;
	public String mDescription;
	public String mImageUrl;
	public String mImageLocalPath;
	public String mDownloadUrl;
	public String mBrowseUrl;
	public String mFileVersion;
	public int mPublishStatus;
	public int mRating;
	/** DownloadManager.STATUS_*. */
	public int mStatus;
	public int mFileSize;
	public int mCurrentFileSize;
	/** Where the file is written while it downloads. */
	public String mCacheFilePath;
	/** Where the finished file is moved. */
	public String mOutFilePath;

	/** Orders the downloads by name. */
	@Override
	public int compareTo(DownloadFileInfo another) {
		// A null name sorts as an empty string, so nameless downloads come first. String order is
		// by character code, so "Z" comes before "a".
		String name = mName == null ? "" : mName;
		return name.compareTo(another.mName == null ? "" : another.mName);
	}
}
