/*
 * Keeps one data object of type T for each map overlay item, and picks each item's marker drawable
 * from a marker type fixed at construction. Subclasses build each OverlayItem in createItem from
 * getInfo(i) and getMarker(i). addInfo and clear change the list and then call populate, so the
 * base ItemizedOverlay reads size() again and rebuilds its items. Numbered marker types look up
 * static tables of resource ids, and lettered ones add the index to a first resource id; both wrap
 * the index into the marker count. Every marker comes back with bounds that put its bottom center
 * on the item's point. showPopup and hidePopup do nothing here and exist for subclasses to
 * override.
 */
package com.cyvelor.location;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;
import com.cyvelor.R;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractItemizedOverlay<T> extends ItemizedOverlay<OverlayItem> 
{
	/**
	 * Used only to load drawables in getMarker.
	 */
	protected Context mContext;
    /**
     * Position i in this list is overlay item i, because size() reports this list's size and
     * createItem reads it by index. Changes made to the list directly, not through addInfo or
     * clear, are not seen by the overlay until populate runs again.
     */
    protected List<T> mInfoList;
    /**
     * Selects the branch in getMarker; a value with no case there gets the default red balloon.
     */
    protected int mMarkerType;
    
	// 마커의 종류를 지정하기 위한 값.
	public static final int MT_BALLOON_RED_A_Z = 100;
	public static final int MT_BALLOON_BLUE_A_Z = 101;

	public static final int MT_BALLOON_RED_1_25 = 102;
	public static final int MT_BALLOON_BLUE_1_25 = 103;

	public static final int MT_SQUARE_DARKBLUE_1_99 = 104;
	
	/**
	 * MT_FRIEND and MT_MY_LOCATION have no case in getMarker, so overlays built with them show the
	 * default marker.
	 */
	public static final int MT_FRIEND = 300;
	public static final int MT_MY_LOCATION = 400;

	public static final int MT_HOTEL = 500;
	public static final int MT_RESTAURANT = 600;
	public static final int MT_SIGHT = 700;
	public static final int MT_ENTERTAINMENT = 800;

	public static final int MT_ROUTE_CAR = 900;
	public static final int MT_ROUTE_WALK = 1000;

	public static final int MT_ROUTE_START = 1100;
	public static final int MT_ROUTE_END = 1200;
	
	/**
	 * Entry k holds the resource whose name ends in k+1, so wrapped item index 0 shows the marker
	 * numbered 1.
	 */
	static private int[] mMarkerBalloonRed_1_25 = new int[25];
	static
	{
		mMarkerBalloonRed_1_25[0] = R.drawable.marker_balloon_red_1;
		mMarkerBalloonRed_1_25[1] = R.drawable.marker_balloon_red_2;
		mMarkerBalloonRed_1_25[2] = R.drawable.marker_balloon_red_3;
		mMarkerBalloonRed_1_25[3] = R.drawable.marker_balloon_red_4;
		mMarkerBalloonRed_1_25[4] = R.drawable.marker_balloon_red_5;

		mMarkerBalloonRed_1_25[5] = R.drawable.marker_balloon_red_6;
		mMarkerBalloonRed_1_25[6] = R.drawable.marker_balloon_red_7;
		mMarkerBalloonRed_1_25[7] = R.drawable.marker_balloon_red_8;
		mMarkerBalloonRed_1_25[8] = R.drawable.marker_balloon_red_9;
		mMarkerBalloonRed_1_25[9] = R.drawable.marker_balloon_red_10;

		mMarkerBalloonRed_1_25[10] = R.drawable.marker_balloon_red_11;
		mMarkerBalloonRed_1_25[11] = R.drawable.marker_balloon_red_12;
		mMarkerBalloonRed_1_25[12] = R.drawable.marker_balloon_red_13;
		mMarkerBalloonRed_1_25[13] = R.drawable.marker_balloon_red_14;
		mMarkerBalloonRed_1_25[14] = R.drawable.marker_balloon_red_15;

		mMarkerBalloonRed_1_25[15] = R.drawable.marker_balloon_red_16;
		mMarkerBalloonRed_1_25[16] = R.drawable.marker_balloon_red_17;
		mMarkerBalloonRed_1_25[17] = R.drawable.marker_balloon_red_18;
		mMarkerBalloonRed_1_25[18] = R.drawable.marker_balloon_red_19;
		mMarkerBalloonRed_1_25[19] = R.drawable.marker_balloon_red_20;

		mMarkerBalloonRed_1_25[20] = R.drawable.marker_balloon_red_21;
		mMarkerBalloonRed_1_25[21] = R.drawable.marker_balloon_red_22;
		mMarkerBalloonRed_1_25[22] = R.drawable.marker_balloon_red_23;
		mMarkerBalloonRed_1_25[23] = R.drawable.marker_balloon_red_24;
		mMarkerBalloonRed_1_25[24] = R.drawable.marker_balloon_red_25;		
	}
  
	/**
	 * Same layout as the red table: entry k is the blue balloon numbered k+1.
	 */
	static private int[] mMarkerBalloonBlue_1_25 = new int[25];
	static
	{
		mMarkerBalloonBlue_1_25[0] = R.drawable.marker_balloon_blue_1;
		mMarkerBalloonBlue_1_25[1] = R.drawable.marker_balloon_blue_2;
		mMarkerBalloonBlue_1_25[2] = R.drawable.marker_balloon_blue_3;

		mMarkerBalloonBlue_1_25[3] = R.drawable.marker_balloon_blue_4;
		mMarkerBalloonBlue_1_25[4] = R.drawable.marker_balloon_blue_5;
		mMarkerBalloonBlue_1_25[5] = R.drawable.marker_balloon_blue_6;
		mMarkerBalloonBlue_1_25[6] = R.drawable.marker_balloon_blue_7;
		mMarkerBalloonBlue_1_25[7] = R.drawable.marker_balloon_blue_8;

		mMarkerBalloonBlue_1_25[8] = R.drawable.marker_balloon_blue_9;
		mMarkerBalloonBlue_1_25[9] = R.drawable.marker_balloon_blue_10;
		mMarkerBalloonBlue_1_25[10] = R.drawable.marker_balloon_blue_11;
		mMarkerBalloonBlue_1_25[11] = R.drawable.marker_balloon_blue_12;
		mMarkerBalloonBlue_1_25[12] = R.drawable.marker_balloon_blue_13;

		mMarkerBalloonBlue_1_25[13] = R.drawable.marker_balloon_blue_14;
		mMarkerBalloonBlue_1_25[14] = R.drawable.marker_balloon_blue_15;
		mMarkerBalloonBlue_1_25[15] = R.drawable.marker_balloon_blue_16;
		mMarkerBalloonBlue_1_25[16] = R.drawable.marker_balloon_blue_17;
		mMarkerBalloonBlue_1_25[17] = R.drawable.marker_balloon_blue_18;

		mMarkerBalloonBlue_1_25[18] = R.drawable.marker_balloon_blue_19;
		mMarkerBalloonBlue_1_25[19] = R.drawable.marker_balloon_blue_20;
		mMarkerBalloonBlue_1_25[20] = R.drawable.marker_balloon_blue_21;
		mMarkerBalloonBlue_1_25[21] = R.drawable.marker_balloon_blue_22;
		mMarkerBalloonBlue_1_25[22] = R.drawable.marker_balloon_blue_23;

		mMarkerBalloonBlue_1_25[23] = R.drawable.marker_balloon_blue_24;
		mMarkerBalloonBlue_1_25[24] = R.drawable.marker_balloon_blue_25;
	}  

	/**
	 * Entry k is the dark blue square numbered k+1; the route car and route walk types also read
	 * this table.
	 */
	static private int[] mMarkerSquareDarkBlue_1_99 = new int[99];
	static
	{
		mMarkerSquareDarkBlue_1_99[0] = R.drawable.marker_square_darkblue_1;
		mMarkerSquareDarkBlue_1_99[1] = R.drawable.marker_square_darkblue_2;
		mMarkerSquareDarkBlue_1_99[2] = R.drawable.marker_square_darkblue_3;

		mMarkerSquareDarkBlue_1_99[3] = R.drawable.marker_square_darkblue_4;
		mMarkerSquareDarkBlue_1_99[4] = R.drawable.marker_square_darkblue_5;
		mMarkerSquareDarkBlue_1_99[5] = R.drawable.marker_square_darkblue_6;
		mMarkerSquareDarkBlue_1_99[6] = R.drawable.marker_square_darkblue_7;
		mMarkerSquareDarkBlue_1_99[7] = R.drawable.marker_square_darkblue_8;

		mMarkerSquareDarkBlue_1_99[8] = R.drawable.marker_square_darkblue_9;
		mMarkerSquareDarkBlue_1_99[9] = R.drawable.marker_square_darkblue_10;
		mMarkerSquareDarkBlue_1_99[10] = R.drawable.marker_square_darkblue_11;
		mMarkerSquareDarkBlue_1_99[11] = R.drawable.marker_square_darkblue_12;
		mMarkerSquareDarkBlue_1_99[12] = R.drawable.marker_square_darkblue_13;

		mMarkerSquareDarkBlue_1_99[13] = R.drawable.marker_square_darkblue_14;
		mMarkerSquareDarkBlue_1_99[14] = R.drawable.marker_square_darkblue_15;
		mMarkerSquareDarkBlue_1_99[15] = R.drawable.marker_square_darkblue_16;
		mMarkerSquareDarkBlue_1_99[16] = R.drawable.marker_square_darkblue_17;
		mMarkerSquareDarkBlue_1_99[17] = R.drawable.marker_square_darkblue_18;

		mMarkerSquareDarkBlue_1_99[18] = R.drawable.marker_square_darkblue_19;
		mMarkerSquareDarkBlue_1_99[19] = R.drawable.marker_square_darkblue_20;
		mMarkerSquareDarkBlue_1_99[20] = R.drawable.marker_square_darkblue_21;
		mMarkerSquareDarkBlue_1_99[21] = R.drawable.marker_square_darkblue_22;
		mMarkerSquareDarkBlue_1_99[22] = R.drawable.marker_square_darkblue_23;

		mMarkerSquareDarkBlue_1_99[23] = R.drawable.marker_square_darkblue_24;
		mMarkerSquareDarkBlue_1_99[24] = R.drawable.marker_square_darkblue_25;
		mMarkerSquareDarkBlue_1_99[25] = R.drawable.marker_square_darkblue_26;
		mMarkerSquareDarkBlue_1_99[26] = R.drawable.marker_square_darkblue_27;
		mMarkerSquareDarkBlue_1_99[27] = R.drawable.marker_square_darkblue_28;

		mMarkerSquareDarkBlue_1_99[28] = R.drawable.marker_square_darkblue_29;
		mMarkerSquareDarkBlue_1_99[29] = R.drawable.marker_square_darkblue_30;
		mMarkerSquareDarkBlue_1_99[30] = R.drawable.marker_square_darkblue_31;
		mMarkerSquareDarkBlue_1_99[31] = R.drawable.marker_square_darkblue_32;
		mMarkerSquareDarkBlue_1_99[32] = R.drawable.marker_square_darkblue_33;

		mMarkerSquareDarkBlue_1_99[33] = R.drawable.marker_square_darkblue_34;
		mMarkerSquareDarkBlue_1_99[34] = R.drawable.marker_square_darkblue_35;
		mMarkerSquareDarkBlue_1_99[35] = R.drawable.marker_square_darkblue_36;
		mMarkerSquareDarkBlue_1_99[36] = R.drawable.marker_square_darkblue_37;
		mMarkerSquareDarkBlue_1_99[37] = R.drawable.marker_square_darkblue_38;

		mMarkerSquareDarkBlue_1_99[38] = R.drawable.marker_square_darkblue_39;
		mMarkerSquareDarkBlue_1_99[39] = R.drawable.marker_square_darkblue_40;
		mMarkerSquareDarkBlue_1_99[40] = R.drawable.marker_square_darkblue_41;
		mMarkerSquareDarkBlue_1_99[41] = R.drawable.marker_square_darkblue_42;
		mMarkerSquareDarkBlue_1_99[42] = R.drawable.marker_square_darkblue_43;

		mMarkerSquareDarkBlue_1_99[43] = R.drawable.marker_square_darkblue_44;
		mMarkerSquareDarkBlue_1_99[44] = R.drawable.marker_square_darkblue_45;
		mMarkerSquareDarkBlue_1_99[45] = R.drawable.marker_square_darkblue_46;
		mMarkerSquareDarkBlue_1_99[46] = R.drawable.marker_square_darkblue_47;
		mMarkerSquareDarkBlue_1_99[47] = R.drawable.marker_square_darkblue_48;

		mMarkerSquareDarkBlue_1_99[48] = R.drawable.marker_square_darkblue_49;
		mMarkerSquareDarkBlue_1_99[49] = R.drawable.marker_square_darkblue_50;
		mMarkerSquareDarkBlue_1_99[50] = R.drawable.marker_square_darkblue_51;
		mMarkerSquareDarkBlue_1_99[51] = R.drawable.marker_square_darkblue_52;
		mMarkerSquareDarkBlue_1_99[52] = R.drawable.marker_square_darkblue_53;

		mMarkerSquareDarkBlue_1_99[53] = R.drawable.marker_square_darkblue_54;
		mMarkerSquareDarkBlue_1_99[54] = R.drawable.marker_square_darkblue_55;
		mMarkerSquareDarkBlue_1_99[55] = R.drawable.marker_square_darkblue_56;
		mMarkerSquareDarkBlue_1_99[56] = R.drawable.marker_square_darkblue_57;
		mMarkerSquareDarkBlue_1_99[57] = R.drawable.marker_square_darkblue_58;

		mMarkerSquareDarkBlue_1_99[58] = R.drawable.marker_square_darkblue_59;
		mMarkerSquareDarkBlue_1_99[59] = R.drawable.marker_square_darkblue_60;
		mMarkerSquareDarkBlue_1_99[60] = R.drawable.marker_square_darkblue_61;
		mMarkerSquareDarkBlue_1_99[61] = R.drawable.marker_square_darkblue_62;
		mMarkerSquareDarkBlue_1_99[62] = R.drawable.marker_square_darkblue_63;

		mMarkerSquareDarkBlue_1_99[63] = R.drawable.marker_square_darkblue_64;
		mMarkerSquareDarkBlue_1_99[64] = R.drawable.marker_square_darkblue_65;
		mMarkerSquareDarkBlue_1_99[65] = R.drawable.marker_square_darkblue_66;
		mMarkerSquareDarkBlue_1_99[66] = R.drawable.marker_square_darkblue_67;
		mMarkerSquareDarkBlue_1_99[67] = R.drawable.marker_square_darkblue_68;

		mMarkerSquareDarkBlue_1_99[68] = R.drawable.marker_square_darkblue_69;
		mMarkerSquareDarkBlue_1_99[69] = R.drawable.marker_square_darkblue_70;
		mMarkerSquareDarkBlue_1_99[70] = R.drawable.marker_square_darkblue_71;
		mMarkerSquareDarkBlue_1_99[71] = R.drawable.marker_square_darkblue_72;
		mMarkerSquareDarkBlue_1_99[72] = R.drawable.marker_square_darkblue_73;

		mMarkerSquareDarkBlue_1_99[73] = R.drawable.marker_square_darkblue_74;
		mMarkerSquareDarkBlue_1_99[74] = R.drawable.marker_square_darkblue_75;
		mMarkerSquareDarkBlue_1_99[75] = R.drawable.marker_square_darkblue_76;
		mMarkerSquareDarkBlue_1_99[76] = R.drawable.marker_square_darkblue_77;
		mMarkerSquareDarkBlue_1_99[77] = R.drawable.marker_square_darkblue_78;

		mMarkerSquareDarkBlue_1_99[78] = R.drawable.marker_square_darkblue_79;
		mMarkerSquareDarkBlue_1_99[79] = R.drawable.marker_square_darkblue_80;
		mMarkerSquareDarkBlue_1_99[80] = R.drawable.marker_square_darkblue_81;
		mMarkerSquareDarkBlue_1_99[81] = R.drawable.marker_square_darkblue_82;
		mMarkerSquareDarkBlue_1_99[82] = R.drawable.marker_square_darkblue_83;

		mMarkerSquareDarkBlue_1_99[83] = R.drawable.marker_square_darkblue_84;
		mMarkerSquareDarkBlue_1_99[84] = R.drawable.marker_square_darkblue_85;
		mMarkerSquareDarkBlue_1_99[85] = R.drawable.marker_square_darkblue_86;
		mMarkerSquareDarkBlue_1_99[86] = R.drawable.marker_square_darkblue_87;
		mMarkerSquareDarkBlue_1_99[87] = R.drawable.marker_square_darkblue_88;

		mMarkerSquareDarkBlue_1_99[88] = R.drawable.marker_square_darkblue_89;
		mMarkerSquareDarkBlue_1_99[89] = R.drawable.marker_square_darkblue_90;
		mMarkerSquareDarkBlue_1_99[90] = R.drawable.marker_square_darkblue_91;
		mMarkerSquareDarkBlue_1_99[91] = R.drawable.marker_square_darkblue_92;
		mMarkerSquareDarkBlue_1_99[92] = R.drawable.marker_square_darkblue_93;

		mMarkerSquareDarkBlue_1_99[93] = R.drawable.marker_square_darkblue_94;
		mMarkerSquareDarkBlue_1_99[94] = R.drawable.marker_square_darkblue_95;
		mMarkerSquareDarkBlue_1_99[95] = R.drawable.marker_square_darkblue_96;
		mMarkerSquareDarkBlue_1_99[96] = R.drawable.marker_square_darkblue_97;
		mMarkerSquareDarkBlue_1_99[97] = R.drawable.marker_square_darkblue_98;
		mMarkerSquareDarkBlue_1_99[98] = R.drawable.marker_square_darkblue_99;
	}    
	
	/**
	 * defaultMarker goes to ItemizedOverlay unchanged; the list starts empty, so the overlay has
	 * no items until addInfo is called.
	 */
	public AbstractItemizedOverlay(Context context, int markerType, Drawable defaultMarker) 
	{
		super(defaultMarker);
		
		mMarkerType = markerType;
		mContext = context;
	    mInfoList = new ArrayList<T>();
	}

    /**
     * Empty hooks, so callers can ask any overlay to show or hide a popup for item i without
     * knowing its subclass.
     */
    public void showPopup(int i) {}
    public void hidePopup() {}
    
	/**
	 * populate must follow the add so the base overlay sees the new size and calls createItem for
	 * the new index; without it the item would not be drawn or tappable.
	 */
	public void addInfo(T info) 
	{
		mInfoList.add(info);
		super.populate();
	}
	
	/**
	 * Index must be in 0..size()-1; ArrayList throws IndexOutOfBoundsException otherwise.
	 */
	public T getInfo(int i) {
		return mInfoList.get(i);
	}
	
	/**
	 * populate after clearing makes the overlay drop its old items; size() then returns 0.
	 */
	public void clear() {
		mInfoList.clear();
		super.populate();
	}
	
	/**
	 * Ties the overlay's item count to the info list, which populate reads when rebuilding items.
	 */
	@Override
	public int size() {
		return mInfoList.size();
	}
	
	/**
	 * getItem returns the item built by createItem during the last populate, so index must be
	 * below size().
	 */
	public GeoPoint getPoint(int index) {
		return getItem(index).getPoint();
	}
	
	/**
	 * The switch picks a drawable by mMarkerType; types with a numbered or lettered series use idx
	 * to choose within it, and the other types ignore idx.
	 */
	public Drawable getMarker(int idx) {
		Drawable marker;
		int gap;
		switch (mMarkerType) {
			case MT_BALLOON_RED_A_Z:
				gap = 26;
				// Wraps the item index into 26 letters, e.g. idx 27 gives 27 % 26 = 1, the second
				// lettered balloon.
				idx = idx % gap;
				// consecutive drawable ids starting at the first lettered red balloon
				marker = mContext.getResources().getDrawable(R.drawable.marker_balloon_red_a + idx);
				break;
			case MT_BALLOON_RED_1_25:
				gap = 25;
				// Example: idx 30 gives 30 % 25 = 5, table entry 5, the red balloon numbered 6;
				// the 26th item repeats the number 1.
				idx = idx % gap;
				marker = mContext.getResources().getDrawable(mMarkerBalloonRed_1_25[idx]);
				break;       
			   
			case MT_BALLOON_BLUE_A_Z:
				gap = 26;
				// Same wrap into 26 as the red letters, e.g. idx 26 gives 0, the first lettered
				// blue balloon.
				idx = idx % gap;
				// consecutive drawable ids starting at the first lettered blue balloon
				marker = mContext.getResources().getDrawable(R.drawable.marker_balloon_blue_a + idx);
				break;       
			case MT_BALLOON_BLUE_1_25:
				gap = 25;
				idx = idx % gap;
				marker = mContext.getResources().getDrawable(mMarkerBalloonBlue_1_25[idx]);		
				break;
			
			case MT_SQUARE_DARKBLUE_1_99:
				gap = 99;
				// Wraps at 99, so idx 98 shows number 99 and idx 99 shows number 1 again.
				idx = idx % gap;
				marker = mContext.getResources().getDrawable(mMarkerSquareDarkBlue_1_99[idx]);		
				break;

		         
			// Category types use one fixed icon for every item, whatever idx is.
			case MT_HOTEL:
				marker = mContext.getResources().getDrawable(R.drawable.map_marker_hotel);
				break;
	
			case MT_RESTAURANT:
				marker = mContext.getResources().getDrawable(R.drawable.map_marker_restaurant);
				break;
	
			case MT_SIGHT:
				marker = mContext.getResources().getDrawable(R.drawable.map_marker_sight);
				break;
			
			case MT_ENTERTAINMENT:
				marker = mContext.getResources().getDrawable(R.drawable.map_marker_entertainment);
				break;
			
			case MT_ROUTE_CAR:
				// Route car points are numbered with the same dark blue squares and wrap as
				// MT_SQUARE_DARKBLUE_1_99 does.
				gap = 99;
				idx = idx % gap;
				marker = mContext.getResources().getDrawable(mMarkerSquareDarkBlue_1_99[idx]);		
				break;
	
			case MT_ROUTE_WALK:
				// Walk routes share the car route's numbered squares, so the two route types look
				// the same on the map.
				gap = 99;
				idx = idx % gap;
				marker = mContext.getResources().getDrawable(mMarkerSquareDarkBlue_1_99[idx]);		
				break;
	
			case MT_ROUTE_START:
				// Start and end markers are single icons with no numbering.
				marker = mContext.getResources().getDrawable(R.drawable.marker_start);
				break;
	
			case MT_ROUTE_END:
				marker = mContext.getResources().getDrawable(R.drawable.marker_square_red_end);
				break;
			
			default:
				marker = mContext.getResources().getDrawable(R.drawable.marker_balloon_red);
				break;
		}
		
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight(); 
		// Bounds are relative to the item's point, so this puts the image's bottom center on the
		// point; e.g. w=20, h=34 gives (-10, -34, 10, 0), drawing the image entirely above and
		// centered on the location.
		marker.setBounds( -w/2 , -h, w/2, 0);

		return marker;
	}
	
}
