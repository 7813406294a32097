/*
 * Serves files from a zip4j archive as if they were paths under the archive's own path. Callers
 * pass full paths, and each method strips the archive path plus "/" to get the entry name it looks
 * up. Audio entries are copied out to a single cache file so they can be played from a real path.
 */
package com.cyvelor.tour.type;

import android.util.Log;

import com.cyvelor.app.GlobalParam;
import com.cyvelor.utils.Lists;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class ZipFileResolver implements FileResolver {

	private static final String TAG = "ZipFileResolver";
	private static final String mSeperator = "/";
	/**
	 * Set on the archive before any entry is read, but only when zip4j reports it as encrypted.
	 */
	private static final String PASSWORD = "ZIP_PASSWORD_PLACEHOLDER";
	private static final int STREAM_BUFFER_SIZE = 16 * 1024;
	private static final int AUDIO_STREAM_BUFFER_SIZE = 512 * 1024;
	
	private ZipFile mZipFile;
	private String mRootDir;
	private String mTourFile;
	
	/**
	 * On a ZipException the error is only logged, so mZipFile and mRootDir stay null.
	 */
	public ZipFileResolver(String zipFilePath) {		
		try {
			mZipFile = new ZipFile(zipFilePath);
			mRootDir = zipFilePath + mSeperator;
			if (mZipFile.isEncrypted()) {
				mZipFile.setPassword(PASSWORD);
			}

			// mTourFile becomes the archive's file name after the last "/"; it stays null when the
			// only "/" is at the start or there is none.
			int index = zipFilePath.lastIndexOf(mSeperator);
			if (index > 0 && index < zipFilePath.length()) {
				mTourFile = zipFilePath.substring(index + 1);
			}

		} catch (ZipException e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	//return a buffered input stream
	@Override
	public InputStream getInputStream(String filePath, int bufferSize) {
		//file path is: /sdcard/cyvelor/cache/a/ba.zipxxxx/xxx, so filename should be xxx
		String relativePath = filePath.replace(mRootDir, "");
		
		try {
			// Entries are scanned one by one on every call; null is returned when no entry
			// matches.
			List fileHeaderList = mZipFile.getFileHeaders();
			for (int i = 0; i < fileHeaderList.size(); ++i) {
				FileHeader fileHeader = (FileHeader) fileHeaderList.get(i);
				if (fileHeader.getFileName().equals(relativePath)) {
					return new BufferedInputStream(mZipFile.getInputStream(fileHeader), bufferSize);
				}
			}
			Log.e(TAG, "Can not find: " + relativePath);
		} catch (ZipException e) {
			Log.e(TAG, e.getMessage());
		}

		return null;
	}
	
	@Override
	public InputStream getInputStream(String filePath) {
		return getInputStream(filePath, STREAM_BUFFER_SIZE);
	}

	@Override
	public String[] getFileList(String filePath, String prefix) {
		List<String> itemList = Lists.newArrayList();
		
		//file path is: /sdcard/cyvelor/cache/a/ba.zipxxxx/xxx, so filename should be xxx
		String relativePath = filePath.replace(mRootDir, "");
		
		try {
			List fileHeaderList = mZipFile.getFileHeaders();
			for (int i = 0; i < fileHeaderList.size(); ++i) {
				FileHeader fileHeader = (FileHeader) fileHeaderList.get(i);
				String fullFileName = fileHeader.getFileName();
				
				// A null prefix is treated as empty, which lists every entry under the folder.
				if( prefix == null ){
					prefix = "";
				}

				if (fullFileName.startsWith(relativePath + prefix)) {
					
					fullFileName = fullFileName.replace(relativePath, "");
					itemList.add(fullFileName);	
				}
			}
		} catch (ZipException e) {
			Log.e(TAG, e.getMessage());
		}
		
		String[] temp= new String[itemList.size()];
		itemList.toArray(temp);
		return temp;
	}
	
	//Copy the audio file out of the archive into a temporary cache file
	@Override
	public String getAudioFilePath(String filePath) {
		InputStream fileInputStream = null;
		String result = null;

		String relativePath = filePath.replace(mRootDir, "");

		try {
			// Uses a 512 KB buffer for both reading and writing the copy.
			fileInputStream = getInputStream(relativePath, AUDIO_STREAM_BUFFER_SIZE);
			if (fileInputStream != null) {
				// Every call writes to the same file, mptmp in the cache folder, so each copy
				// replaces the last one.
				File temp = new File(GlobalParam.SDCARD_PATH + GlobalParam.CYVELOR_PATH_SDCARD_ROOT
						+ GlobalParam.CYVELOR_PATH_CACHE_DIR + "mptmp");
				temp.getParentFile().mkdirs();
				result = temp.getAbsolutePath();
				BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(temp), AUDIO_STREAM_BUFFER_SIZE);
				byte buffer[] = new byte[AUDIO_STREAM_BUFFER_SIZE];
				while (true) {
					int count = fileInputStream.read(buffer);
					// read() returns -1 at the end of the entry, and that stops the copy.
					if (count <= 0) {
						break;
					}          
					os.write(buffer, 0, count);
				}
				os.close();
				fileInputStream.close();
			} else {
				Log.e(TAG, "Can not find: " + relativePath);
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			// Any IOException makes the method return null instead of a partly written path; when
			// the entry is not found, result also stays null.
			return null;
		}
		
		return result;
	}
}
