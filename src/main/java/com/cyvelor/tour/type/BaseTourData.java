/*
 * Integer codes for typing tour data nodes, grouped by prefix into separate numeric bands, each
 * with a negative NONE value. Guides, sections and items store these codes, and lookups compare
 * them with ==.
 */
package com.cyvelor.tour.type;

public interface BaseTourData {
	
	/**
	 * GT values are stored in TourDataGuide.mGuideType through its constructor.
	 */
	public static final int GT_NONE = -50000;
	public static final int GT_MAIN = 50000;
	public static final int GT_CHILD = 50010;

	/**
	 * ST values are matched against a section's mSectionType by TourDataGuide.getSection.
	 */
	public static final int ST_NONE = -40000;
	public static final int ST_IMPRESSION = 40000;
	public static final int ST_RESTAURANT = 40020;
	public static final int ST_HOTEL = 40030;
	public static final int ST_TRAFFIC = 40040;
	public static final int ST_TRAVEL = 40050;
	public static final int ST_ENTERTAINMENT = 40060;
	public static final int ST_MORE = 40070;
	public static final int ST_SIGHT = 40080;
	public static final int ST_ROUTE = 40090;
	public static final int ST_MAP = 40100;
	public static final int ST_INFORMATION = 430010;

	/**
	 * IT values decide how an item is read: text and HTML are decoded from the item's file, image
	 * items supply a bitmap path, and location items supply address, phone and coordinates.
	 */
	public static final int IT_NONE = -20000;
	public static final int IT_TEXT = 20010;
	public static final int IT_HTML = 20020;
	public static final int IT_IMAGE = 20030;
	public static final int IT_LOCATION = 20090;

	/**
	 * CAT values are compared with an item's mCategory by the category overloads in
	 * TourDataCombinedItem.
	 */
	public static final int CAT_NONE = -30000;
	public static final int CAT_QUICK_INFO = 30000;
	public static final int CAT_INFORMATION = 30010;
	public static final int CAT_INTRODUCTION = 30020;
	public static final int CAT_MENU = 30030;
	public static final int CAT_AIRPORT = 30040;
	public static final int CAT_RAILWAY = 30050;
	public static final int CAT_BUS = 30060;
	public static final int CAT_METRO = 30070;
	public static final int CAT_TAXI = 30080;
	public static final int CAT_FRONT_PAGE = 30090;
	public static final int CAT_PAGE_1 = 30100;
	public static final int CAT_PAGE_2 = 30110;
	public static final int CAT_PAGE_3 = 30120;

	/**
	 * Declaration order differs from numeric order (TRANSPORT 60020 comes before HOTEL 60010), so
	 * code must compare the values and not depend on ordering.
	 */
	public static final int PMIT_NONE = -60000;
	public static final int PMIT_INTRODUCTION = 60000;
	public static final int PMIT_TRANSPORT = 60020;
	public static final int PMIT_HOTEL = 60010;
	public static final int PMIT_SEASON = 60040;
	public static final int PMIT_ROUTE = 60030;
	public static final int PMIT_TIPS = 60050;

}
