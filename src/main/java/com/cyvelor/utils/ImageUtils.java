package com.cyvelor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Gallery;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Image helpers: the smileys that can be put into a text, and gallery scrolling.
 */
public class ImageUtils {
	private static final String TAG = "ImageUtils";

	// the asset folder of the smiley images
	private static final String SMILEY_ASSET_DIR = "smiley/";

	// each smiley's text, and its image in the asset folder, in the same order
	private static final String[] SMILEY_TEXTS = {
		":)", ":(", ";)", ":D", ":P", ":O"
	};
	/**
	 * Must keep the length and order of SMILEY_TEXTS; the loop indexes both arrays by i.
	 */
	private static final String[] SMILEY_FILES = {
		"smile.png", "sad.png", "wink.png", "laugh.png", "tongue.png", "surprise.png"
	};

	private static List<String> mSmileyTextList = Lists.newArrayList();
	private static List<Bitmap> mSmileyImageList = Lists.newArrayList();

	/**
	 * Loads the smileys: their texts and images, in the same order. Loaded again on each call.
	 */
	public static void initSmileyStringImageMap(Context context) {
		List<String> textList = Lists.newArrayList();
		List<Bitmap> imageList = Lists.newArrayList();
		for (int i = 0; i < SMILEY_TEXTS.length; ++i) {
			try {
				// A missing or undecodable image drops just that smiley; text and image are added
				// together, so the two lists stay aligned.
				InputStream in = context.getAssets().open(SMILEY_ASSET_DIR + SMILEY_FILES[i]);
				try {
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					if (bitmap != null) {
						textList.add(SMILEY_TEXTS[i]);
						imageList.add(bitmap);
					}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "smiley image not found: " + SMILEY_FILES[i], e);
			}
		}
		// Built apart and swapped in at the end, so the old lists stay whole while loading.
		mSmileyTextList = textList;
		mSmileyImageList = imageList;
	}

	public static List<String> getSmileyTextList() {
		return mSmileyTextList;
	}

	public static List<Bitmap> getSmileyImageList() {
		return mSmileyImageList;
	}

	/**
	 * Scrolls a gallery by pictures; its item selected listener is told of the new picture.
	 *
	 * @param direction 1 scrolls to the next picture, -1 to the previous one
	 */
	public static void scrollGallery(Gallery gallery, int direction) {
		// The direction is added to the position; true animates the scroll instead of jumping.
		gallery.setSelection(gallery.getSelectedItemPosition() + direction, true);
	}
}
