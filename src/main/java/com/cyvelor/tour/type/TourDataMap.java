/*
 * Loads one tiled map section. It asks the FileResolver for files in the section folder named
 * map_<zoom>_<row>_<column>.png, reads each tile's pixel size, and builds a grid of tiles for each
 * zoom level along with the total pixel size of each level. It then checks that the grid has no
 * gaps or mismatched sizes. After that it parses map.xml from the same folder into points of
 * interest and groups them by the zoom levels at which they show. init() runs the tile step before
 * the POI step, because mMaxZoomLevel is set by the tile step and bounds the POI grouping.
 */
package com.cyvelor.tour.type;

import android.graphics.BitmapFactory;
import android.util.Log;

import com.cyvelor.R;
import com.cyvelor.exception.CyvelorException;
import com.cyvelor.tour.TourUtils;
import com.cyvelor.utils.Lists;
import com.cyvelor.utils.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * tour guide map
 *
 */
public class TourDataMap extends TourDataSection
{   
	/**
	 * Codes stored in POI.mType; TYPE text that matches none of the known values maps to -1.
	 */
	public static final int POI_TYPE_UNKNOWN = -1;
    public static final int POI_TYPE_ATTRACT = 0;        ///< 景點
    public static final int POI_TYPE_TICKET = 1;         ///< 售票處
    public static final int POI_TYPE_FIRSTAID = 2;       ///< 急救站
    public static final int POI_TYPE_BROADCAST = 3;      ///< 廣播站
    public static final int POI_TYPE_STORE = 4;          ///< 商店
    public static final int POI_TYPE_COFFEE = 5;         ///< 小吃區
    public static final int POI_TYPE_POLICE = 6;         ///< 警衛窗
    public static final int POI_TYPE_RESTROOM = 7;       ///< 廁所
    public static final int POI_TYPE_INFORMATION = 8;    ///< 服務中心
    public static final int POI_TYPE_DINNER = 9;         ///< 用餐區

	private static String TAG = "TourDataMap";

	private static String CONFIG_FILE_NAME = "map.xml";
    private static String MAP_PREFIX = "map_";
    private static final String XML_ELEM_MAP = "MAP";
    private static final String XML_ELEM_POI = "POI";
    private static final String XML_ELEM_POINT = "POINT";
    private static final String XML_ELEM_NAME = "NAME";
    private static final String XML_ELEM_TYPE = "TYPE";
    private static final String XML_ELEM_LEVEL = "LEVEL";
    private static final String XML_ELEM_DESCR_URL = "DESCR_URL";
    private static final String XML_ELEM_AUDIO_URL = "AUDIO_URL";
    private static final String XML_ELEM_WEB_URL = "WEB_URL";

    private static final String XML_ELEM_VALUE_TYPE_ATTRACT = "attract";
    private static final String XML_ELEM_VALUE_TYPE_TICKET = "ticket";
    private static final String XML_ELEM_VALUE_TYPE_FIRSTAID = "firstaid";
    private static final String XML_ELEM_VALUE_TYPE_BROADCAST = "broadcast";
    private static final String XML_ELEM_VALUE_TYPE_STORE = "store";
    private static final String XML_ELEM_VALUE_TYPE_COFFEE = "coffee";
    private static final String XML_ELEM_VALUE_TYPE_POLICE = "police";
    private static final String XML_ELEM_VALUE_TYPE_RESTROOM = "restroom";
    private static final String XML_ELEM_VALUE_TYPE_INFORMATION = "information";
    private static final String XML_ELEM_VALUE_TYPE_DINNER = "dinner";
    
    /**
     * Highest zoom number found in the tile names. It stays 0 when there are no tiles, and the
     * size loop, validate() and the POI grouping all use it as an inclusive upper bound.
     */
    public int mMaxZoomLevel;

	/**
	 * One tile image. The zoom, row and column come from its file name, and its pixel size is
	 * filled in later by initRawMapFileMatrix.
	 */
	public class RawMapFileInfo implements Comparable<Object>{

		RawMapFileInfo(int zoomLevel, int row, int column, String fileName) {
			mZoomLevel = zoomLevel;
			mRow = row;
			mColumn = column;
			mFileName = fileName;
		}
		
		@Override
		public int compareTo(Object another) {
			RawMapFileInfo other = (RawMapFileInfo) another;
			
			if (mZoomLevel != other.mZoomLevel) {
				return (mZoomLevel - other.mZoomLevel);
			}
			
			if (mRow != other.mRow) {
				return (mRow - other.mRow);
			}
			
			if (mColumn != other.mColumn) {
				return (mColumn - other.mColumn);
			}
			
			return 0;
		}
		
		public int mZoomLevel;
		public int mRow;
		public int mColumn;
		public int mWidth;
		public int mHeight;
		public String mFileName;
	}


    /**
     * mRawMapFileMatrix
     * level is map, each row is map, each row contains several tiles (columns)
     * Map<zoomLevel, Map<row, List<RawMapFileInfo>>> 
     */
	public Map<Integer, Map<Integer, List<RawMapFileInfo>>> mRawMapFileMatrix;
	
	public class MapSize {
		public int mWidth;
		public int mHeight;
	}
	
	/**
	 * Total pixel size of each zoom level, keyed by zoom number; a level is absent when it has no
	 * row 0.
	 */
	public Map<Integer, MapSize> mMapSize;
	
    /// POI
	public class POI {
        public int mType;
        public int mDrawable;
        public String mName;
        /**
         * Raw map coordinates taken from the POINT element's x and y attributes.
         */
        public int mX;
        public int mY;
        public int mDisplayX;
        public int mDisplayY;
        /**
         * Zero-based level, one less than the LEVEL value in map.xml; it stays 0 when LEVEL is
         * absent.
         */
        public int mLevel;
        public String mDescrUrl;
        public String mAudioUrl;
        public String mWebUrl;
	}

    /**
     * Both collections stay null if init() stops before the POI step, or if map.xml has no path or
     * cannot be opened.
     */
    public List<POI> mPOIList = null;
    public Map<Integer, List<POI>> mPOIMap = null;

	private boolean initialized;
	
	private String mErrorReason = null;
	
	private FileResolver mFileResolver = null;
	
	public TourDataMap(String displayValue, String subDisplayValue, String path, String fullPath,
			FileResolver fileResolver) {
		// ST_MAP is passed as the section type of every map section.
		super(displayValue, subDisplayValue, path, fullPath, ST_MAP);
		mFileResolver = fileResolver;
		initialized = false;
	}
	
	/**
	 * A CyvelorException from the tile step skips the POI step, and its message is kept so callers
	 * read it through hasError()/getError() instead of catching it.
	 */
	public void init() {
		if (!initialized) { 
			try {
				initRawMapFileMatrix();
				initPOIList();
			} catch (CyvelorException e) {
				mErrorReason = e.getMessage();
			}
			// Set even after a failure, so later calls never retry the load.
			initialized = true;
		} 
	}
		
	public boolean isInitialized() {
		return initialized;
	}
	
	public boolean hasError() {
		return (mErrorReason != null);
	}
	
	public String getError() {
		return mErrorReason;
	}
	
	/**
	 * Builds mRawMapFileMatrix and mMapSize from the tile files, then calls validate(), which
	 * throws if the grid has gaps or its row widths or tile heights differ.
	 */
	private void initRawMapFileMatrix() throws CyvelorException {
		mRawMapFileMatrix = Maps.newHashMap();
		mMapSize = Maps.newHashMap();
		
		// parse the file name under mFullPath, and sort them
		String[] fileList = mFileResolver.getFileList(mFullPath, MAP_PREFIX);
		List<RawMapFileInfo> fileInfoList = Lists.newArrayList();
		
		for (String file : fileList) {
			// Only names with exactly three numeric parts and a .png ending pass; other files that
			// share the map_ prefix are ignored.
			if (file.matches("^map_\\d+_\\d+_\\d+\\.png$")) {
				// For example, "map_2_0_3.png" becomes "2_0_3", which splits into zoom 2, row 0
				// and column 3.
				String[] index = file.replaceAll("map_", "").replace(".png", "").split("_");
				
				if (index.length == 3) {
					fileInfoList.add(new RawMapFileInfo(Integer.parseInt(index[0]), 
														Integer.parseInt(index[1]), 
														Integer.parseInt(index[2]),
														mFullPath + file));
				}
			}
		}
		
		// The sort puts all tiles of a row together and in column order, so the first tile seen in
		// a row marks a new row and the tile before it ends the previous row.
		Collections.sort(fileInfoList);

		RawMapFileInfo prevFileInfo = null; 
		
		// With inJustDecodeBounds set, decodeStream reads only the image header and fills
		// outWidth/outHeight; the same Options object is reused for every tile.
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		
		for (RawMapFileInfo fileInfo : fileInfoList) {
			if (!mRawMapFileMatrix.containsKey(fileInfo.mZoomLevel)) {
				mRawMapFileMatrix.put(fileInfo.mZoomLevel, 
						new HashMap<Integer, List<RawMapFileInfo>>());
				if (mMaxZoomLevel < fileInfo.mZoomLevel) {
					mMaxZoomLevel = fileInfo.mZoomLevel;
				}
			}

			Map<Integer, List<RawMapFileInfo>> singleRawFileMatrix = mRawMapFileMatrix.get(fileInfo.mZoomLevel);
			 
			if (!singleRawFileMatrix.containsKey(fileInfo.mRow)) {
				//first file of row ?
				singleRawFileMatrix.put(fileInfo.mRow, new ArrayList<RawMapFileInfo>());
				
				// prevFileInfo is the last tile of the previous row. Its size was copied from its
				// neighbour, so the real size is read here; a narrower edge tile, such as 100 px
				// after two 256 px tiles, gets its true width.
				if (prevFileInfo != null) {
					//decode only the bounds of the image file to get its size
					InputStream inputStream = mFileResolver.getInputStream(prevFileInfo.mFileName);
					BitmapFactory.decodeStream(inputStream, null, opt);
					TourUtils.close(inputStream);
					prevFileInfo.mWidth = opt.outWidth;
					prevFileInfo.mHeight = opt.outHeight;
				}

				InputStream inputStream = mFileResolver.getInputStream(fileInfo.mFileName);
				BitmapFactory.decodeStream(inputStream, null, opt);
				TourUtils.close(inputStream);
				fileInfo.mWidth = opt.outWidth;
				fileInfo.mHeight = opt.outHeight;
				
			} else {
				//assume other photo has the same size as previous photos
				fileInfo.mWidth = prevFileInfo.mWidth;
				fileInfo.mHeight = prevFileInfo.mHeight;
			}
				
			List<RawMapFileInfo> singleRow = singleRawFileMatrix.get(fileInfo.mRow);
			singleRow.add(fileInfo);
			
			prevFileInfo = fileInfo;
		}
		
		// The loop only corrects a row's last tile when the next row starts, so the very last tile
		// is decoded here.
		if (prevFileInfo != null) {
			InputStream inputStream = mFileResolver.getInputStream(prevFileInfo.mFileName);
			BitmapFactory.decodeStream(inputStream, null, opt);
			TourUtils.close(inputStream);
			prevFileInfo.mWidth = opt.outWidth;
			prevFileInfo.mHeight = opt.outHeight;
		}
	
		//make width/height for each zoom level 
		for (int i = 0; i<=mMaxZoomLevel; ++i) {
			Map<Integer, List<RawMapFileInfo>> mapMatrix = mRawMapFileMatrix.get(i);
			if (mapMatrix == null || mapMatrix.get(0) == null) {
				// missing zoom level or row 0 is reported by validate()
				continue;
			}
			
			// Width sums row 0's tiles and height sums the first tile of every row. For example, 2
			// rows of 3 tiles, each 256x256, give 768x512.
			MapSize mapSize = new MapSize();
			//assume all rows has the same width
			for (RawMapFileInfo fileInfo : mapMatrix.get(0)) {
				mapSize.mWidth += fileInfo.mWidth;
			}
			//assume all columns has the same height
			for (Map.Entry<Integer, List<RawMapFileInfo>> entry : mapMatrix.entrySet()) {
				mapSize.mHeight += entry.getValue().get(0).mHeight;
			}
			mMapSize.put(i, mapSize);
		}
		
		// Runs after sizes are filled so it can compare row widths and tile heights; any gap in
		// zoom levels or row numbers raises CyvelorException.
		validate();
	}
	
	
	/**
	 * Checks every zoom level from 0 to mMaxZoomLevel; the first problem found sets mErrorReason
	 * and throws.
	 */
	private void validate() throws CyvelorException {
		
		// prevWidth carries over between levels, but row 0 is never compared against it, so each
		// level's row 0 sets the width that its later rows must match.
		int prevWidth = -1;
		
		for (int i=0; i<= mMaxZoomLevel; ++i) {

			if (mRawMapFileMatrix.get(i) == null) {
				mErrorReason = "Zoom level is not consecutive";
				throw new CyvelorException(mErrorReason);
			} 
			
			Map<Integer, List<RawMapFileInfo>> mapMatrix = mRawMapFileMatrix.get(i);
			// Rows are looked up by index 0 to size-1, so row numbers must be consecutive from 0;
			// a gap returns a null list here and is reported.
			for (int j=0; j<mapMatrix.size(); ++j) {
				if (mapMatrix.get(j) == null) {
					mErrorReason = "Rows on zoom level " + i + " are not consecutive";
					throw new CyvelorException(mErrorReason);
				}
				int height = -1;
				int width = 0;
				for (RawMapFileInfo fileInfo : mapMatrix.get(j)) {
					if (fileInfo == null) {
						mErrorReason = "Column pieces on zoom level " + i +
							" and row " + j + " are not consecutive";
						throw new CyvelorException(mErrorReason);
					}
					
					// All tiles in a row must share one height; for example, heights 256, 256, 200
					// trigger this error at the third tile.
					if (height != -1 && height != fileInfo.mHeight) {
						mErrorReason = "Column pieces on zoom level " + i + 
							" and row " + j + " have different height";
						throw new CyvelorException(mErrorReason);
					}
					
					height = fileInfo.mHeight;
					width += fileInfo.mWidth;
				}
				
				// Each row's summed width must equal the row before it; for example, rows of 768
				// and 700 px fail at row 1.
				if ((j != 0) && (width != prevWidth)) {
					mErrorReason = "Row on zoom level " + i + " and row " + j + 
					" has different width";
					throw new CyvelorException(mErrorReason);
				}

				prevWidth = width;
			}
			
		}

	}
	
	/**
	 * Reads POINT entries from map.xml into mPOIList, then builds mPOIMap, which maps each zoom
	 * level to the POIs visible at it.
	 */
	private void initPOIList() throws CyvelorException {		
		
		// An early return here, or when the stream or parser cannot be created, leaves mPOIList
		// and mPOIMap null.
		if (mFullPath == null) {
			return;
		}
		
		String fullXmlName = mFullPath + CONFIG_FILE_NAME;
		InputStream inputStream = mFileResolver.getInputStream(fullXmlName);
		
		if (inputStream == null) {
			Log.e(TAG, "failed to load config file" + fullXmlName);
			return;
		}

		mPOIList = Lists.newArrayList();
        mPOIMap = Maps.newHashMap();
        // Holds each zoom level from 0 to mMaxZoomLevel; each level becomes a key in mPOIMap.
        Set<Integer> POILevelSet = new HashSet<Integer>();
        
        for (int i = 0; i<=mMaxZoomLevel; ++i) {
        	POILevelSet.add(i);
        }
        
		XmlPullParser parser;

        try {
            parser = XmlPullParserFactory.newInstance().newPullParser();
            
        } catch (XmlPullParserException e) {
            Log.e(TAG, e.getMessage());
            return;
        }
        
        try {
            parser.setInput(inputStream, null);
            
            boolean done = false;
            POI poi = null;
            while (!done) {
                int eventType = parser.next();
                String elemName;

                switch (eventType) {
                case XmlPullParser.START_TAG:
                    elemName = parser.getName();
                    // Each POINT starts a new POI. A missing or non-numeric x or y raises
                    // NumberFormatException, which ends parsing for the whole file.
                    if (elemName.equals(XML_ELEM_POINT)) {
                    	poi = new POI();
                    	poi.mX = Integer.parseInt(parser.getAttributeValue("", "x"));
                    	poi.mY = Integer.parseInt(parser.getAttributeValue("", "y"));
                    } else if (elemName.equals(XML_ELEM_NAME)) {
                        if (poi != null) {
                            poi.mName = parser.nextText();
                        }
                    } else if (poi == null) {
                    	// TYPE, LEVEL and URL elements outside a POINT are skipped.
                    } else if (elemName.equals(XML_ELEM_TYPE)) {
                    	poi.mType = getPOIType(parser.nextText());
                    	poi.mDrawable = getPOIDrawable(poi.mType);
                    } else if (elemName.equals(XML_ELEM_LEVEL)) {
                    	// LEVEL is one-based in the XML; for example, LEVEL 3 is stored as 2.
                    	Integer level = Integer.parseInt(parser.nextText());
                    	level--;
                    	poi.mLevel = level;
                    } else if (elemName.equals(XML_ELEM_DESCR_URL)) {
                        // The description path is relative to the section folder. An empty element
                        // leaves only mFullPath, which is then cleared to null.
                        poi.mDescrUrl = mFullPath + parser.nextText();
                        
                        if ((poi.mDescrUrl != null) 
                        	&& (poi.mDescrUrl.trim().equals(mFullPath))) {
                        	poi.mDescrUrl = null;
                        }
                    } else if (elemName.equals(XML_ELEM_AUDIO_URL)) {
                        poi.mAudioUrl = mFullPath + parser.nextText();
                        
                        if ((poi.mAudioUrl != null) 
                        	&& (poi.mAudioUrl.trim().equals(mFullPath))) {
                        	poi.mAudioUrl = null;
                        }                        
                    } else if (elemName.equals(XML_ELEM_WEB_URL)) {
                        // Unlike the description and audio URLs, the web URL gets no folder
                        // prefix; blank text becomes null.
                        poi.mWebUrl = parser.nextText();
                        
                        if ((poi.mWebUrl != null) 
                        	&& (poi.mWebUrl.trim().equals(""))) {
                        	poi.mWebUrl = null;
                        }
                    }
                    break;
                    
                case XmlPullParser.END_TAG:
                    elemName = parser.getName();
                    // A POI is added to the list only when its POINT element closes.
                    if (elemName.equals(XML_ELEM_POINT)) {
                        if (poi != null) {
                        	mPOIList.add(poi);
                        	poi = null;
                        }
                    } else if (elemName.equals(XML_ELEM_MAP)) {
                        // The closing MAP tag is the only normal exit from the loop.
                        done = true;
                    } 
                    break;
                }
            }
        } catch (XmlPullParserException e) {
            // Parse errors are only logged. POIs added before the error stay in mPOIList, and the
            // level grouping below still runs.
            Log.e(TAG, "loadTourSite(): bad xml format " + e.getMessage());

        } catch (IOException e) {
            Log.e(TAG, "loadTourSite(): bad io " + e.getMessage());

        } catch (NumberFormatException e) {
            Log.e(TAG, "loadTourSite(): bad number " + e.getMessage());
        } 
        TourUtils.close(inputStream);
        
        // A POI is listed under every level at or above its mLevel. For example, with
        // mMaxZoomLevel 3, a POI with mLevel 1 appears under levels 1, 2 and 3.
        Iterator<Integer> setIterator = POILevelSet.iterator();
        
        while (setIterator.hasNext()) {
        	Integer level = setIterator.next();
        	
        	Log.i("SET", "level="+level);
        	List<POI> tempList = Lists.newArrayList();
        	
        	for (POI poi : mPOIList) {
        		if (level >= poi.mLevel) {
        			tempList.add(poi);
        		}
        	}
        	mPOIMap.put(level, tempList);
        }
	}
	
    /**
     * The match is exact and case-sensitive; any other text, such as "Store", gives
     * POI_TYPE_UNKNOWN.
     */
    private int getPOIType(String type) {
        if (type.equals(XML_ELEM_VALUE_TYPE_ATTRACT)) {
            return POI_TYPE_ATTRACT;
        } else if (type.equals(XML_ELEM_VALUE_TYPE_TICKET)) {
            return POI_TYPE_TICKET;
        } else if (type.equals(XML_ELEM_VALUE_TYPE_FIRSTAID)) {
            return POI_TYPE_FIRSTAID;
        } else if (type.equals(XML_ELEM_VALUE_TYPE_BROADCAST)) {
            return POI_TYPE_BROADCAST;
        } else if (type.equals(XML_ELEM_VALUE_TYPE_STORE)) {
            return POI_TYPE_STORE;
        } else if (type.equals(XML_ELEM_VALUE_TYPE_COFFEE)) {
            return POI_TYPE_COFFEE;
        } else if (type.equals(XML_ELEM_VALUE_TYPE_POLICE)) {
            return POI_TYPE_POLICE;
        } else if (type.equals(XML_ELEM_VALUE_TYPE_RESTROOM)) {
            return POI_TYPE_RESTROOM;
        } else if (type.equals(XML_ELEM_VALUE_TYPE_INFORMATION)) {
            return POI_TYPE_INFORMATION;
        } else if (type.equals(XML_ELEM_VALUE_TYPE_DINNER)) {
            return POI_TYPE_DINNER;
        } else {
            return POI_TYPE_UNKNOWN;
        }
    }

    /**
     * Any type without its own case, including POI_TYPE_UNKNOWN, gets the poi_unknown drawable.
     */
    private int getPOIDrawable(int type) {
    	
    	int drawable = R.drawable.poi_unknown;
    	
        switch (type) {
            case POI_TYPE_ATTRACT:
                drawable = R.drawable.poi_attract;
                break;

            case POI_TYPE_TICKET:
                drawable = R.drawable.poi_ticket;
                break;

            case POI_TYPE_FIRSTAID:
                drawable = R.drawable.poi_firstaid;
                break;

            case POI_TYPE_BROADCAST:
                drawable = R.drawable.poi_broadcast;
                break;

            case POI_TYPE_STORE:
                drawable = R.drawable.poi_store;
                break;

            case POI_TYPE_COFFEE:
                drawable = R.drawable.poi_coffee;
                break;

            case POI_TYPE_POLICE:
                drawable = R.drawable.poi_police;
                break;

            case POI_TYPE_RESTROOM:
                drawable = R.drawable.poi_restroom;
                break;

            case POI_TYPE_INFORMATION:
                drawable = R.drawable.poi_information;
                break;

            case POI_TYPE_DINNER:
                drawable = R.drawable.poi_dinner;
                break;
        	
        	default :
        		break;
        }
        return drawable;

    }
}
