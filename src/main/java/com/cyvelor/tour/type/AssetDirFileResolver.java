/*
 * Reads tour files from the application's bundled assets through the AssetManager taken from the
 * application context at construction. Streams are wrapped in a buffer. When an asset is missing
 * or cannot be opened, the error is logged and null is returned instead of an exception. Listing
 * strips one trailing slash and filters entry names by prefix.
 */
package com.cyvelor.tour.type;

import android.content.res.AssetManager;
import android.util.Log;

import com.cyvelor.app.CyvelorApplication;
import com.cyvelor.utils.Lists;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class AssetDirFileResolver implements FileResolver {

	private static final String TAG = "AssetDirFileResolver";
	/**
	 * Default 16 KiB buffer used by the one-argument getInputStream.
	 */
	private static final int STREAM_BUFFER_SIZE = 16 * 1024;
	private AssetManager mAssetManager = null;

	public AssetDirFileResolver(String rootDir) {
		// Fetched once, and then shared by every stream and listing call on this resolver.
		mAssetManager = CyvelorApplication.getContext().getAssets();
	}

	/**
	 * Returns null when the asset is absent or unreadable, so callers must null-check; the caller
	 * owns and must close the returned stream.
	 */
	@Override
	public InputStream getInputStream(String filePath, int bufferSize) {
		InputStream inputStream = null;

		try {
			inputStream = new BufferedInputStream(mAssetManager.open(filePath),
					bufferSize);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "file not found: " + filePath);
		} catch (IOException e) {
			Log.e(TAG, "IO exception on file: " + filePath);
		}

		return inputStream;
	}

	@Override
	public InputStream getInputStream(String filePath) {
		return getInputStream(filePath, STREAM_BUFFER_SIZE);
	}

	@Override
	public String getAudioFilePath(String filePath) {
		return filePath;
	}

	@Override
	public String[] getFileList(String filePath, String wildcard) {
		List<String> itemList = Lists.newArrayList();
		String realPath = filePath;

		// Only one trailing slash is removed: "tour/" becomes "tour", but "tour//" becomes
		// "tour/".
		if (filePath.endsWith("/")) {
			realPath = filePath.substring(0, filePath.length() - 1);
		}

		try {
			String[] filelist = mAssetManager.list(realPath);

			for (int i = 0; i < filelist.length; i++) {
				String file = filelist[i];
				// The wildcard is a name prefix, not a pattern: "img" keeps "img1.jpg" but not
				// "a_img.jpg"; null keeps every entry, including subdirectory names.
				if (wildcard == null
						|| (wildcard != null && file.startsWith(wildcard))) {
					itemList.add(file);
				}
			}
			String[] temp = new String[itemList.size()];
			itemList.toArray(temp);
			return temp;
		} catch (IOException ex) {
			Log.e(TAG, ex.getMessage());
			return new String[0];
		}
	}
}
