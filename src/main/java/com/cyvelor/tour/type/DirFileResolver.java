/*
 * Reads tour files from the device file system, using each path exactly as given. Streams are
 * buffered. A file that cannot be opened is logged and yields null. Listing returns plain file
 * names only and filters them by name prefix.
 */
package com.cyvelor.tour.type;

import android.util.Log;

import com.cyvelor.utils.Lists;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

public class DirFileResolver implements FileResolver {
	
	private static final String TAG = "DirFileResolver";
	private static final int STREAM_BUFFER_SIZE = 16 * 1024;

	public DirFileResolver(String rootDir) {
	}

	/**
	 * Returns null if the file cannot be opened; the caller owns and must close the returned
	 * stream.
	 */
	@Override
	public InputStream getInputStream(String filePath, int bufferSize) {
		InputStream inputStream = null;

		try {
			File file = new File(filePath);
			inputStream = new BufferedInputStream(new FileInputStream(file),
					bufferSize);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "file not found: " + filePath);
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
	public String[] getFileList(String dirPath, String wildcard) {
		List<String> itemList = Lists.newArrayList();
		File file = new File(dirPath);
		File[] files = file.listFiles();

		// missing or unreadable directory
		if (files == null) {
			return new String[0];
		}

		for (int i = 0; i < files.length; i++) {
			file = files[i];
			// Subdirectories are skipped. The wildcard is a name prefix, and null keeps every
			// file; e.g. "a" keeps "a.txt" and "ab.mp3".
			if (!file.isDirectory() && (wildcard == null || (wildcard != null && file.getName().startsWith(wildcard)))) {
				itemList.add(file.getName());
			}
		}
		String[] temp = new String[itemList.size()];
		itemList.toArray(temp);
		return temp;
	}
}
