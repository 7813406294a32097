package com.cyvelor.tour;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;

import com.cyvelor.app.CyvelorApplication;
import com.cyvelor.utils.Lists;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Listings of the places where guides are kept, and decoders for the files of a guide. Every
 * file is opened through TourDataManager.getInputStream, so the same full path works for guides
 * in assets, in folders and in zip files.
 */
public class TourUtils {

	private static final String TAG = "TourUtils";
	private static final String CHARSET = "UTF-8";

	/**
	 * Names of the folders directly under the asset folder assetDir; a name that lists no entries
	 * is a file and is left out. Empty when the folder is missing.
	 */
	public static List<String> getAssetsTourDirList(String assetDir) {
		List<String> dirList = Lists.newArrayList();
		AssetManager assetManager = CyvelorApplication.getContext().getAssets();
		try {
			// The names are of files and folders alike; listing each one below tells them apart.
			String[] names = assetManager.list(assetDir);
			if (names == null) {
				return dirList;
			}
			for (String name : names) {
				String[] children = assetManager.list(assetDir + "/" + name);
				// An empty folder also lists no entries, so it is left out like a file.
				if (children != null && children.length > 0) {
					dirList.add(name);
				}
			}
		} catch (IOException e) {
			// The folders found before the failure are still returned.
			Log.e(TAG, "can not list assets: " + assetDir);
		}
		return dirList;
	}

	/**
	 * Names of the sub folders of dirPath; empty when the folder is missing.
	 */
	public static List<String> getDirList(String dirPath) {
		List<String> dirList = Lists.newArrayList();
		// listFiles gives null when the path is missing, is not a folder or cannot be read.
		File[] files = new File(dirPath).listFiles();
		if (files == null) {
			return dirList;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				dirList.add(file.getName());
			}
		}
		return dirList;
	}

	/**
	 * Names of the plain files in dirPath that end with extensionName; null takes every file.
	 * Empty when the folder is missing.
	 */
	public static List<String> getFileList(String dirPath, String extensionName) {
		List<String> fileList = Lists.newArrayList();
		File[] files = new File(dirPath).listFiles();
		if (files == null) {
			return fileList;
		}
		for (File file : files) {
			// endsWith is case-sensitive, so ".KML" does not match ".kml"; without a leading dot,
			// "kml" also matches "xkml".
			if (file.isFile() && (extensionName == null || file.getName().endsWith(extensionName))) {
				fileList.add(file.getName());
			}
		}
		return fileList;
	}

	/**
	 * Decodes the whole image; null when the path is null, the file is missing or not an image.
	 */
	public static Bitmap decodeBitmapFile(String fullPath) {
		InputStream is = open(fullPath);
		if (is == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(is);
		} finally {
			close(is);
		}
	}

	/**
	 * Decodes the image sampled down by powers of two as long as both sides stay at least size
	 * pixels, so a thumbnail costs no more memory than it needs.
	 */
	public static Bitmap decodeBitmapFile(String fullPath, int size) {
		InputStream is = open(fullPath);
		if (is == null) {
			return null;
		}
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// This pass reads only the size; no pixels are allocated.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is, null, opt);
		// The bounds pass has used up the stream, so the file is opened again for the real decode.
		close(is);

		int sample = 1;
		// E.g. 1000x800 with size 200: 500x400 and 250x200 still fit, 125x100 does not, so sample
		// is 4 and the result is 250x200. When the bounds pass fails, outWidth is -1 and sample
		// stays 1.
		while (opt.outWidth / (sample * 2) >= size && opt.outHeight / (sample * 2) >= size) {
			sample *= 2;
		}
		// New options, so inJustDecodeBounds is off for the real decode.
		opt = new BitmapFactory.Options();
		opt.inSampleSize = sample;

		is = open(fullPath);
		if (is == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(is, null, opt);
		} finally {
			close(is);
		}
	}

	/**
	 * The text of a UTF-8 file; null when the path is null or the file can't be read.
	 */
	public static String decodePlainText(String fullPath) {
		return readText(fullPath);
	}

	/**
	 * The HTML source of a UTF-8 file, to be given to Html.fromHtml; null when it can't be read.
	 */
	public static String decodeHtmlFile(String fullPath) {
		return readText(fullPath);
	}

	/**
	 * An image getter for Html.fromHtml that loads each img src relative to basePath (a folder
	 * path ending with '/'). An image that can't be decoded gives null.
	 */
	public static Html.ImageGetter createImageGetter(final String basePath, final Context context) {
		return new Html.ImageGetter() {
			public Drawable getDrawable(String source) {
				// The source is added to basePath as it stands, e.g. "img/a.png" under "guide/"
				// opens "guide/img/a.png".
				Bitmap bitmap = decodeBitmapFile(basePath + source);
				if (bitmap == null) {
					return null;
				}
				Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
				// Without bounds the drawable has an empty size and is not drawn.
				drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
				return drawable;
			}
		};
	}

	/** The file's stream through the guide that holds it; null for a null path or a missing file. */
	private static InputStream open(String fullPath) {
		return fullPath == null ? null : TourDataManager.getInstance().getInputStream(fullPath);
	}

	private static String readText(String fullPath) {
		InputStream is = open(fullPath);
		if (is == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = is.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			// The bytes are gathered first and decoded once, so a UTF-8 character split across two
			// reads stays whole.
			return out.toString(CHARSET);
		} catch (IOException e) {
			// A read error gives null, as a missing file does.
			Log.e(TAG, "can not read: " + fullPath);
			return null;
		} finally {
			close(is);
		}
	}

	/** Closes the stream, if there is one. */
	public static void close(InputStream is) {
		try {
			if (is != null) {
				is.close();
			}
		} catch (IOException e) {
			// A failed close is only logged; the caller's result stands.
			Log.e(TAG, "can not close: " + e.getMessage());
		}
	}
}
