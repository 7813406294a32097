/*
 * Builds an alert dialog whose body is a grid of smiley images, reporting the tapped one to a
 * caller-supplied listener. The adapter draws the images from static lists filled through
 * ImageUtils, where position i in the text list and in the image list describe the same smiley. A
 * grid tap is routed to onItemSelected of the listener given to setOnItemSelectedListener, with
 * the position that indexes both lists.
 */
package com.cyvelor.app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.cyvelor.R;
import com.cyvelor.utils.ImageUtils;

import java.util.List;

public class SmileyDialog extends AlertDialog.Builder {
	private static final String TAG = "SmileyDialog";

	private GridAdapter mGridAdapter;
	/**
	 * Static, so the lists are shared by every dialog instance in the process.
	 */
	private static List<String> mSmileyTextList;
	private static List<Bitmap> mSmileyImageList;
	private AdapterView.OnItemSelectedListener mItemListener;

	private class GridAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;
		
		public GridAdapter(Context c) {
			mContext = c;
			mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			// Initialization runs only while the static image list is still unset; the lists are
			// then re-read from ImageUtils on every construction.
			if (mSmileyImageList == null) {
				ImageUtils.initSmileyStringImageMap(c);
			}
			mSmileyImageList = ImageUtils.getSmileyImageList();
			mSmileyTextList = ImageUtils.getSmileyTextList();
		}

		public int getCount() {
			return mSmileyTextList.size();
		}

		public Object getItem(int pos) {
			return mSmileyTextList.get(pos);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int pos, View convertView, ViewGroup parent) {
			ImageView img;
			if (convertView == null) {
				img = new ImageView(mContext);
			} else {
				img = (ImageView) convertView;
			}
			
			img.setScaleType(ImageView.ScaleType.FIT_CENTER);
			img.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
			img.setAdjustViewBounds(false);
			img.setPadding(8, 8, 8, 8);
			// Same position as getItem, so the image shown matches the text a caller looks up.
			img.setImageBitmap(mSmileyImageList.get(pos));
			
			return img;
		}
	}
	
	public SmileyDialog(Context context) {
		super(context);
		View gridView = LayoutInflater.from(context).inflate(R.layout.simple_grid, null);
		gridView.setBackgroundResource(android.R.color.transparent);
		
		setView(gridView);
		
		GridView grid = (GridView)gridView.findViewById(R.id.grid);
		grid.setLayoutAnimation(null);
		grid.setColumnWidth(45);
		grid.setVerticalSpacing(5);
		grid.setHorizontalSpacing(5);

		mGridAdapter = new GridAdapter(context);
		grid.setAdapter(mGridAdapter);
		
		// Grid clicks are forwarded to the listener set via setOnItemSelectedListener
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// The grid reports clicks, not selections, so they are forwarded as selection events;
			// without a listener the tap does nothing.
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				if (mItemListener != null) {
					mItemListener.onItemSelected(parent, v, pos, id);
				}
			}
		});
	}

	@Override
	public AlertDialog.Builder setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
		super.setOnItemSelectedListener(listener);
		mItemListener = listener;
		return this;
	}

	class DialogClickListener implements DialogInterface.OnClickListener {

		public void onClick(DialogInterface dialog, int which) {
		}
	}
}
