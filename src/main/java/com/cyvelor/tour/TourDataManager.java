/*
 * Loads tour guides from three sources and parses each one's content.xml into a tree of guide,
 * section, item list, combined item and item nodes. The sources are asset folders under "tour",
 * folders under ROOT_DIR read through a DirFileResolver, and files in ROOT_DIR read through a
 * ZipFileResolver. refreshAllTourSite drives the scan and hands each source to loadTourGuide with
 * its FileResolver; the parse helpers then read attributes from one shared pull parser positioned
 * on the current start tag. Loaded guides go into a name-keyed map and an id-sorted list, each
 * guide's resolver into a second map under the same key, and every parsed node gets a numeric id
 * in mIdNodeMap. The stream, file-list and audio lookups cut a path down to that key to pick the
 * resolver. Callers reach the manager through a lazily built singleton whose first use runs a full
 * refresh.
 */
package com.cyvelor.tour;

import android.os.Handler;
import android.util.Log;

import com.cyvelor.app.GlobalParam;
import com.cyvelor.exception.CyvelorParseException;
import com.cyvelor.tour.type.AssetDirFileResolver;
import com.cyvelor.tour.type.BaseTourData;
import com.cyvelor.tour.type.DirFileResolver;
import com.cyvelor.tour.type.FileResolver;
import com.cyvelor.tour.type.TourDataCombinedItem;
import com.cyvelor.tour.type.TourDataGuide;
import com.cyvelor.tour.type.TourDataItem;
import com.cyvelor.tour.type.TourDataItemList;
import com.cyvelor.tour.type.TourDataMap;
import com.cyvelor.tour.type.TourDataNode;
import com.cyvelor.tour.type.TourDataSection;
import com.cyvelor.tour.type.ZipFileResolver;
import com.cyvelor.utils.Lists;
import com.cyvelor.utils.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TourDataManager {
    private static final String TAG                                     = "TourDataManager";
    /**
     * Download location of guides; folder and zip names are appended directly to it when building
     * paths, and the lookup methods strip it from the front of a path to recover the guide key.
     */
    public static final String ROOT_DIR                                 = GlobalParam.CYVELOR_FULL_PATH_TOUR_DOWNLOAD_DIR;
    /**
     * Every guide source must hold this file at its root; loadTourGuide gives up on a source when
     * the resolver returns no stream for it.
     */
    private static final String CONFIG_FILE_NAME                        = "content.xml";

    private static final String XML_ATTR_DISPLAY_VALUE                  = "display_value";
    private static final String XML_ATTR_SUBDISPLAY_VALUE               = "subdisplay_value";

    private static final String XML_ELEM_GUIDE                          = "GUIDE";
    private static final String XML_ELEM_SECTION                        = "SECTION";
    private static final String XML_ELEM_ITEM_LIST                      = "ITEM_LIST";
    private static final String XML_ELEM_COMBINED_ITEM                  = "COMBINED_ITEM";
    private static final String XML_ELEM_ITEM                           = "ITEM";

    private static final String XML_ATTR_SECTION_TYPE                   = "section_type";
    private static final String XML_ATTR_PATH                           = "path";
    private static final String XML_ATTR_ITEM_TYPE                      = "item_type";
    private static final String XML_ATTR_CATEGORY                       = "category";
    private static final String XML_ATTR_POPUP_MENU_TYPE                = "popup_menu_type";

    // guide attributes
    private static final String XML_ATTR_ICON_PATH                      = "icon_path";
    private static final String XML_ATTR_VERSION                        = "version";
    private static final String XML_ATTR_COMMENT                        = "comment";
    private static final String XML_ATTR_LANG                           = "lang";
    private static final String XML_ATTR_DOWNLOAD_URL                   = "download_url";
    private static final String XML_ATTR_WEB_URL                        = "web_url";
    private static final String XML_ATTR_LAT                            = "lat";
    private static final String XML_ATTR_LON                            = "lon";
    private static final String XML_ATTR_CITY_NAME                      = "city_name";
    private static final String XML_ATTR_GUIDE_TYPE                     = "guide_type";
    private static final String XML_ATTR_GUIDE_ID                       = "guide_id";
    private static final String XML_ATTR_PARENT_GUIDE_ID                = "parent_guide_id";

    private static final String XML_ATTR_CHILD_GUIDE_ID                 = "child_guide_id";
    private static final String XML_ATTR_ADDRESS                        = "address";
    private static final String XML_ATTR_PHONE                          = "phone";

    // guide type strings
    private static final String XML_ATTR_VALUE_GT_MAIN                  = "main";
    private static final String XML_ATTR_VALUE_GT_CHILD                 = "child";

    // section type strings
    private static final String XML_ATTR_VALUE_ST_IMPRESSION            = "impression";
    private static final String XML_ATTR_VALUE_ST_INFORMATION           = "information";
    private static final String XML_ATTR_VALUE_ST_RESTAURANT            = "restaurant";
    private static final String XML_ATTR_VALUE_ST_HOTEL                 = "hotel";
    private static final String XML_ATTR_VALUE_ST_TRAFFIC               = "traffic";
    private static final String XML_ATTR_VALUE_ST_TRAVEL                = "travel";
    private static final String XML_ATTR_VALUE_ST_ENTERTAINMENT         = "entertainment";
    private static final String XML_ATTR_VALUE_ST_MORE                  = "more";
    private static final String XML_ATTR_VALUE_ST_SIGHT                 = "sight";
    private static final String XML_ATTR_VALUE_ST_ROUTE                 = "route";
    private static final String XML_ATTR_VALUE_ST_MAP                   = "map";

    // item type strings
    private static final String XML_ATTR_VALUE_IT_TEXT                  = "text";
    private static final String XML_ATTR_VALUE_IT_HTML                  = "html";
    private static final String XML_ATTR_VALUE_IT_IMAGE                 = "image";
    private static final String XML_ATTR_VALUE_IT_ZOOM_IMAGE            = "zoom_image";
    private static final String XML_ATTR_VALUE_IT_AUDIO                 = "audio";
    private static final String XML_ATTR_VALUE_IT_VIDEO                 = "video";
    private static final String XML_ATTR_VALUE_IT_LOCATION              = "location";
    private static final String XML_ATTR_VALUE_IT_BUTTON                = "button";

    // category string
    private static final String XML_ATTR_VALUE_CAT_QUICK_INFORMATION    = "key_information";
    private static final String XML_ATTR_VALUE_CAT_INFORMATION          = "information";
    private static final String XML_ATTR_VALUE_CAT_INTRODUCTION         = "introduction";
    private static final String XML_ATTR_VALUE_CAT_MENU                 = "menu";
    private static final String XML_ATTR_VALUE_CAT_AIRPORT              = "airport";
    private static final String XML_ATTR_VALUE_CAT_RAILWAY              = "railway";
    private static final String XML_ATTR_VALUE_CAT_BUS                  = "bus";
    private static final String XML_ATTR_VALUE_CAT_METRO                = "metro";
    private static final String XML_ATTR_VALUE_CAT_TAXI                 = "taxi";
    private static final String XML_ATTR_VALUE_CAT_FRONT_PAGE           = "front_page";
    private static final String XML_ATTR_VALUE_CAT_PAGE_1               = "page_1";
    private static final String XML_ATTR_VALUE_CAT_PAGE_2               = "page_2";
    private static final String XML_ATTR_VALUE_CAT_PAGE_3               = "page_3";

    // popup menu type stirng
    private static final String XML_ATTR_VALUE_POPUP_MENU_INTRODUCTION  = "introduction";
    private static final String XML_ATTR_VALUE_POPUP_MENU_HOTEL         = "hotel";
    private static final String XML_ATTR_VALUE_POPUP_MENU_TRANSPORT     = "transport";
    private static final String XML_ATTR_VALUE_POPUP_MENU_ROUTE         = "route";
    private static final String XML_ATTR_VALUE_POPUP_MENU_SEASON        = "season";
    private static final String XML_ATTR_VALUE_POPUP_MENU_TIPS          = "tips";

    /**
     * Separator used both to build node paths and to cut the guide key out of a lookup path.
     */
    private static final String mSeperator                              = "/";

    /**
     * Asset folder scanned for built-in guides, and the prefix the lookups strip from asset paths
     * so that their first remaining segment is the guide key.
     */
    public static final String TOUR                                     = "tour";

    /**
     * Single instance, created by getInstance.
     */
    private static TourDataManager mTourDataManager                     = null;
    /**
     * Shared by loadTourGuide and every parse and set helper; each helper reads the attributes of
     * whatever start tag the parser is on, so it is only valid when called right after the loop in
     * loadTourGuide reaches that tag.
     */
    private XmlPullParser mParser                                       = null;

    /**
     * All guides found in the last refresh, sorted by mGuideId; cleared and refilled in place on
     * every refresh, so callers holding this list see it change.
     */
    private List<TourDataGuide> mTourGuideList;
    private boolean mLoading                                            = false;
    /**
     * Orders guides by ascending mGuideId, e.g. ids 3, 1, 2 sort as 1, 2, 3.
     */
    private Comparator<TourDataGuide> mGuideIdComparator                = new Comparator<TourDataGuide>() {
        public int compare(final TourDataGuide lTourDataNode, final TourDataGuide rTourDataNode) {
            return lTourDataNode.mGuideId - rTourDataNode.mGuideId;
        }
    };

    /**
     * Guides keyed by folder name or zip file name, not by display value; the map is replaced
     * whole at the end of each refresh, so a guide whose source disappeared drops out.
     */
    private Map<String, TourDataGuide> mTourNameGuideMap                = Maps.newHashMap();
    /**
     * Nodes flagged mIsMapLinkable, in the order they were parsed; findTourNode searches it front
     * to back. Entries are only ever appended.
     */
    private List<TourDataNode> mMapLinkList                             = Lists.newArrayList();
    /**
     * Every parsed node by its mId, across all loads; addToNavList adds entries and nothing
     * removes them.
     */
    private Map<Integer, TourDataNode> mIdNodeMap                       = Maps.newHashMap();

    /**
     * Resolver of each guide under the same key as mTourNameGuideMap; getInputStream, getFileList
     * and getAudioFilePath derive that key from a path to pick the resolver.
     */
    private HashMap<String, FileResolver> mTourFileResolverMap          = Maps
            .newHashMap();

    /**
     * Static counter shared by all nodes. It is pre-incremented, so the first node gets 100001 and
     * the next 100002, and since it is never reset, ids keep rising across refreshes.
     */
    private static int TOUR_NODE_ID_COUNT                               = 100000;

    private TourDataManager() {
        try {
            // The parser is created once here; if creation fails, the error is only logged and
            // mParser stays null.
            mParser = XmlPullParserFactory.newInstance().newPullParser();
        } catch (final XmlPullParserException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public static TourDataManager getInstance() {
        // Lazy creation: the first call also runs a full refreshAllTourSite without a handler, so
        // it returns only after every source has been parsed.
        if (mTourDataManager == null) {
            mTourDataManager = new TourDataManager();
            mTourDataManager.refreshAllTourSite(null);
        }
        return mTourDataManager;
    }

    public TourDataGuide getTourGuide(final String guideName) {
        // The key is the folder or zip name as listed by the scan, e.g. "lisbon" or "lisbon.zip",
        // not the display_value.
        return mTourNameGuideMap.get(guideName);
    }

    public TourDataGuide getTourGuideByDisplayName(final String displayName) {
        // Linear scan in HashMap order; if two guides share a display value, which one is returned
        // is unspecified. Returns null when none matches. mDisplayValue is never null here because
        // parseGuide falls back to the source name.
        TourDataGuide tourDataGuide = null;
        for (final Map.Entry<String, TourDataGuide> entry : mTourNameGuideMap
                .entrySet()) {
            if (entry.getValue().mDisplayValue.equals(displayName)) {
                tourDataGuide = entry.getValue();
                break;
            }
        }
        return tourDataGuide;
    }

    public TourDataGuide getTourGuideById(final int guideId) {
        // Walks the id-sorted list, so with duplicate ids the guide that sorted first wins; null
        // if absent.
        TourDataGuide tourDataGuide = null;
        for (final TourDataGuide tempTourDataGuide : mTourGuideList) {
            if (guideId == tempTourDataGuide.mGuideId) {
                tourDataGuide = tempTourDataGuide;
                break;
            }
        }
        return tourDataGuide;
    }

    /**
     * 获取旅游指南显示名称列表
     */
    public List<String> getTourDisplayNameList() {
        // The order follows HashMap iteration, not guide id.
        final List<String> displayNameList = Lists.newArrayList();
        for (final Map.Entry<String, TourDataGuide> entry : mTourNameGuideMap
                .entrySet()) {
            displayNameList.add(entry.getValue().mDisplayValue);
        }
        return displayNameList;
    }

    public List<String> getTourMainDisplayNameList() {
        // Two passes: the first collects every main guide's display value and id, and the second
        // adds each child guide whose mParentGuideId matches none of those ids. Example: a main
        // guide with id 10 and child guides with parent ids 10 and 20 yield the main guide's name
        // plus only the child whose parent is 20. A child without parent_guide_id has its own id
        // as parent, so it is listed unless a main guide shares that id. Guides of type GT_NONE
        // are never listed.
        final List<String> displayValueList = Lists.newArrayList();
        final List<Integer> parentIdList = Lists.newArrayList();
        for (final Map.Entry<String, TourDataGuide> entry : mTourNameGuideMap
                .entrySet()) {
            final TourDataGuide tourDataGuide = entry.getValue();
            // main guide
            if (tourDataGuide.mGuideType == BaseTourData.GT_MAIN) {
                displayValueList.add(tourDataGuide.mDisplayValue);
                parentIdList.add(tourDataGuide.mGuideId);
            }
        }

        for (final Map.Entry<String, TourDataGuide> entry : mTourNameGuideMap
                .entrySet()) {
            final TourDataGuide tourDataGuide = entry.getValue();
            // child guide without a loaded main guide
            if (tourDataGuide.mGuideType == BaseTourData.GT_CHILD) {
                boolean match = false;
                for (final Integer i : parentIdList) {
                    if (tourDataGuide.mParentGuideId == i) {
                        match = true;
                        break;
                    }
                }
                if (!match) {
                    displayValueList.add(tourDataGuide.mDisplayValue);
                }
            }
        }
        return displayValueList;
    }

    /**
     * 获取旅游指南文件名列表
     */
    public List<String> getTourFileNameList() {
        // Returns the map keys, i.e. the folder or zip names used for lookups, in HashMap order.
        final List<String> fileNameList = Lists.newArrayList();
        for (final Map.Entry<String, TourDataGuide> entry : mTourNameGuideMap
                .entrySet()) {
            fileNameList.add(entry.getKey());
        }
        return fileNameList;
    }

    public List<TourDataGuide> getTourGuideList() {
        // Live list, not a copy: refreshAllTourSite clears and refills it.
        return mTourGuideList;
    }

    public TourDataNode getTourDataNode(int id) {
        // Ids come from addToNavList; returns null for an unknown id.
        return mIdNodeMap.get(id);
    }

    /**
     * 创建旅游指南列表
     */
    public synchronized void refreshAllTourSite(final Handler handler) {
        mLoading = true;
        // The guide list is rebuilt from scratch, while the name and resolver maps are rebuilt
        // into swap maps, so readers keep seeing the old maps until the swap maps are assigned.
        if (mTourGuideList == null) {
            mTourGuideList = Lists.newArrayList();
        } else {
            mTourGuideList.clear();
        }
        Map<String, TourDataGuide> swapTourGuideList = Maps.newHashMap();
        HashMap<String, FileResolver> swapTourFileResolverMap = Maps
                .newHashMap();
        // First source, asset folders under "tour". A folder already in the current map reuses its
        // parsed guide and resolver instead of being parsed again.
        final List<String> assetDirList = TourUtils.getAssetsTourDirList(TOUR);
        for (final String dir : assetDirList) {
            TourDataGuide tourDataGuide = null;
            FileResolver fileResolver = null;
            if (mTourNameGuideMap.containsKey(dir)) {
                tourDataGuide = mTourNameGuideMap.get(dir);
                fileResolver = mTourFileResolverMap.get(dir);
            } else {
                // Asset paths are relative, e.g. folder "lisbon" gives "tour/lisbon/"; the
                // trailing separator lets content.xml and child paths be appended directly.
                final String tourSiteDir = TOUR + mSeperator + dir
                        + mSeperator;
                fileResolver = new AssetDirFileResolver(tourSiteDir);
                tourDataGuide = loadTourGuide(tourSiteDir, dir, fileResolver);
                // A failed load is only logged; the folder is left out of this refresh.
                if (tourDataGuide == null) {
                    Log.e(TAG, "failed to load tour directory: " + tourSiteDir);
                }
            }

            // Only successfully loaded guides enter the list and the swap maps.
            if (tourDataGuide != null) {
                swapTourGuideList.put(dir, tourDataGuide);
                swapTourFileResolverMap.put(dir, fileResolver);
                mTourGuideList.add(tourDataGuide);
                // With a handler, the partial swap maps are published after each guide and message
                // 1 is sent, so a screen can show guides as they arrive. From the first publish
                // on, the containsKey checks in this pass see only guides added earlier in the
                // same pass, so guides from the previous refresh are parsed again rather than
                // reused.
                if(handler != null) {
                    mTourNameGuideMap = swapTourGuideList;
                    mTourFileResolverMap = swapTourFileResolverMap;
                    handler.sendEmptyMessage(1);
                }
            }
        }
        // Second source, folders under ROOT_DIR, read from the file system through a
        // DirFileResolver; the reuse and publish steps are the same as in the asset loop.
        final List<String> dirList = TourUtils.getDirList(ROOT_DIR);
        for (final String dir : dirList) {
            TourDataGuide tourDataGuide = null;
            FileResolver fileResolver = null;
            if (mTourNameGuideMap.containsKey(dir)) {
                tourDataGuide = mTourNameGuideMap.get(dir);
                fileResolver = mTourFileResolverMap.get(dir);
            } else {
                // Absolute path, e.g. ROOT_DIR + "lisbon" + "/".
                final String tourSiteDir = ROOT_DIR + dir + mSeperator;
                fileResolver = new DirFileResolver(tourSiteDir);
                tourDataGuide = loadTourGuide(tourSiteDir, dir, fileResolver);
                if (tourDataGuide == null) {
                    Log.e(TAG, "failed to load tour directory: " + tourSiteDir);
                }
            }

            if (tourDataGuide != null) {
                swapTourGuideList.put(dir, tourDataGuide);
                swapTourFileResolverMap.put(dir, fileResolver);
                mTourGuideList.add(tourDataGuide);
                if(handler != null) {
                    mTourNameGuideMap = swapTourGuideList;
                    mTourFileResolverMap = swapTourFileResolverMap;
                    handler.sendEmptyMessage(1);
                }
            }
        }

        // Third source, files listed directly in ROOT_DIR with a null extension argument, each
        // opened through a ZipFileResolver.
        final List<String> zipFileNameList = TourUtils.getFileList(ROOT_DIR,
                null);
        for (final String zipFile : zipFileNameList) {
            TourDataGuide tourDataGuide = null;
            FileResolver fileResolver = null;
            if (mTourNameGuideMap.containsKey(zipFile)) {
                tourDataGuide = mTourNameGuideMap.get(zipFile);
                fileResolver = mTourFileResolverMap.get(zipFile);
            } else {
                final String zipFileName = ROOT_DIR + zipFile;
                // The zip file name doubles as a folder in node paths, e.g. "lisbon.zip" gives
                // ROOT_DIR + "lisbon.zip/", which is how the lookup methods later recover
                // "lisbon.zip" as the key.
                final String tourSiteDir = ROOT_DIR + zipFile + mSeperator;
                fileResolver = new ZipFileResolver(zipFileName);
                tourDataGuide = loadTourGuide(tourSiteDir, zipFile,
                        fileResolver);
                if (tourDataGuide == null) {
                    Log.e(TAG, "failed to load tour file: " + zipFileName);
                }
            }

            if (tourDataGuide != null) {
                swapTourGuideList.put(zipFile, tourDataGuide);
                swapTourFileResolverMap.put(zipFile, fileResolver);
                mTourGuideList.add(tourDataGuide);
                // Within this loop the list is re-sorted before each notification, so a handler
                // notified here sees it in id order.
                Collections.sort(mTourGuideList, mGuideIdComparator);
                if(handler != null) {
                    mTourNameGuideMap = swapTourGuideList;
                    mTourFileResolverMap = swapTourFileResolverMap;
                    handler.sendEmptyMessage(1);
                }
            }
        }
        // This final sort is the only one when no zip guide was added, since the first two loops
        // never sort.
        Collections.sort(mTourGuideList, mGuideIdComparator);

        // Assigning the swap maps last drops guides whose source is gone; without a handler this
        // is the only point where the maps change.
        mTourNameGuideMap = swapTourGuideList;
        mTourFileResolverMap = swapTourFileResolverMap;
    }

    /**
     * 根据旅游指南目录加载相应的xml文件生成相应的TourDataNode树
     */
    @SuppressWarnings("resource")
    private TourDataGuide loadTourGuide(final String dirName,
                                        final String guideFileName,
                                        final FileResolver fileResolver) {
        TourDataGuide tourGuide = null;
        // E.g. dirName "tour/lisbon/" gives "tour/lisbon/content.xml".
        final String xmlFileName = dirName + CONFIG_FILE_NAME;
        final InputStream is = fileResolver.getInputStream(xmlFileName);
        if (is == null) {
            return null;
        }

        // the input stream is not closed here, it may belong to a resolver that releases it itself
        try {
            // A null encoding lets the parser detect it. The single next() must land on the root
            // start tag, because parseGuide reads its name and attributes immediately.
            mParser.setInput(is, null);
            mParser.next();

            tourGuide = parseGuide(dirName, guideFileName);

            // curr is the node that new children attach to, and ancestors holds the containers
            // above it; a container start tag pushes curr and makes the new node current, and its
            // end tag pops back.
            boolean ready = false;
            TourDataNode curr = tourGuide;
            final Stack<TourDataNode> ancestors = new Stack<TourDataNode>();
            // The guide is registered first, so it gets the lowest id of its tree.
            addToNavList(curr);
            while (!ready) {
                switch (mParser.next()) {
                    case XmlPullParser.START_TAG:
                        final String elemname = mParser.getName();
                        // Allowed nesting: SECTION under GUIDE or SECTION; ITEM_LIST under
                        // SECTION; COMBINED_ITEM under ITEM_LIST; ITEM under ITEM_LIST or
                        // COMBINED_ITEM. Anything else throws CyvelorParseException and drops the
                        // guide. Unknown element names are ignored.
                        if (elemname.equals(XML_ELEM_SECTION)) {
                            final TourDataSection subSection = parseSection(
                                    curr, fileResolver);
                            if (subSection != null) {
                                if (curr instanceof TourDataGuide) {
                                    ((TourDataGuide) curr)
                                            .addSection(subSection);
                                } else if (curr instanceof TourDataSection) {
                                    ((TourDataSection) curr)
                                            .addSection(subSection);
                                } else {
                                    throw new CyvelorParseException(
                                            curr.getClass().getName()
                                                    + " should not contain section");
                                }
                                // Registered before descending, so ids follow document order and a
                                // parent always has a lower id than its children.
                                addToNavList(subSection);
                                ancestors.push(curr);
                                curr = subSection;
                            }
                        } else if (elemname.equals(XML_ELEM_ITEM_LIST)) {
                            final TourDataItemList itemList = parseItemList(
                                    curr, fileResolver);
                            if (itemList != null) {
                                if (curr instanceof TourDataSection) {
                                    ((TourDataSection) curr)
                                            .addItemList(itemList);
                                } else {
                                    throw new CyvelorParseException(
                                            curr.getClass().getName()
                                                    + " should not contain item list");
                                }
                                addToNavList(itemList);
                                ancestors.push(curr);
                                curr = itemList;
                            }
                        } else if (elemname.equals(XML_ELEM_COMBINED_ITEM)) {
                            final TourDataCombinedItem combinedItem = parseCombinedItem(
                                    curr, fileResolver);
                            if (combinedItem != null) {
                                if (curr instanceof TourDataItemList) {
                                    ((TourDataItemList) curr)
                                            .addCombinedItem(combinedItem);
                                } else {
                                    throw new CyvelorParseException(
                                            curr.getClass().getName()
                                                    + " should not contain combined item");
                                }
                                addToNavList(combinedItem);
                                ancestors.push(curr);
                                curr = combinedItem;
                            }
                        } else if (elemname.equals(XML_ELEM_ITEM)) {
                            // parseItem consumes the item's text and end tag through nextText, so
                            // an item is never pushed and never becomes curr.
                            final TourDataItem item = parseItem(curr);
                            if (item != null) {
                                if (curr instanceof TourDataCombinedItem) {
                                    ((TourDataCombinedItem) curr).addItem(item);
                                } else if (curr instanceof TourDataItemList) {
                                    ((TourDataItemList) curr).addItem(item);
                                } else {
                                    throw new CyvelorParseException(
                                            curr.getClass().getName()
                                                    + " should not contain item");
                                }
                                addToNavList(item);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        final String elemname2 = mParser.getName();
                        if (elemname2.equals(XML_ELEM_SECTION)) {
                            // Each pop matches the push made when this container's start tag was
                            // handled; a SECTION end tag returns to the guide or the enclosing
                            // section.
                            curr = ancestors.pop();
                        } else if (elemname2.equals(XML_ELEM_ITEM_LIST)) {
                            curr = ancestors.pop();
                        } else if (elemname2.equals(XML_ELEM_COMBINED_ITEM)) {
                            curr = ancestors.pop();
                        } else if (elemname2.equals(XML_ELEM_ITEM)) {
                        } else if (elemname2.equals(XML_ELEM_GUIDE)) {
                            // Parsing stops at the GUIDE end tag, so anything after the root
                            // element is not read.
                            ready = true;
                        }
                        break;
                }
            }
        } catch (final XmlPullParserException e) {
            // Any of these four failures discards the whole guide, including the nodes built so
            // far; those nodes keep their entries in mIdNodeMap and mMapLinkList.
            Log.e(TAG, "loadTourGuide(): bad xml format " + e.getMessage());
            tourGuide = null;
        } catch (final IOException e) {
            Log.e(TAG, "loadTourGuide(): bad io " + e.getMessage());
            tourGuide = null;
        } catch (final CyvelorParseException e) {
            Log.e(TAG, "loadTourGuide(): bad content format " + e.getMessage());
            tourGuide = null;
        } catch (final NumberFormatException e) {
            // Raised by lat, lon, guide_id or parent_guide_id values that do not parse.
            Log.e(TAG, "loadTourGuide(): bad number " + e.getMessage());
            tourGuide = null;
        }

        return tourGuide;
    }

    /**
     * parse "GUIDE" xml element node
     */
    private TourDataGuide parseGuide(final String dirName, final String fileName)
            throws CyvelorParseException {
        // Called with the parser on the first start tag; any other root name aborts the guide
        // through the catch in loadTourGuide.
        if (!mParser.getName().equals(XML_ELEM_GUIDE)) {
            final String msg = "parseGuide(): format error root element is not GUIDE";
            Log.e(TAG, msg);
            throw new CyvelorParseException(msg);
        }
        String displayValue = mParser.getAttributeValue("",
                XML_ATTR_DISPLAY_VALUE);
        // A blank or missing display_value falls back to the source name, e.g. "lisbon.zip".
        if (displayValue == null || displayValue.trim().equals("")) {
            displayValue = fileName;
        }
        final String subDisplayValue = mParser.getAttributeValue("",
                XML_ATTR_SUBDISPLAY_VALUE);

        final String strGuideType = mParser.getAttributeValue("",
                XML_ATTR_GUIDE_TYPE);
        final int guideType = getGuideType(strGuideType);

        final TourDataGuide tourDataNode = new TourDataGuide(displayValue,
                subDisplayValue, fileName, dirName, guideType);
        // Reads the remaining GUIDE attributes from the same tag; this must happen before the
        // parser moves on.
        setGuideAttributes(tourDataNode);

        return tourDataNode;
    }

    /**
     * parse "SECTION" xml element
     */
    private TourDataSection parseSection(final TourDataNode parent,
                                         final FileResolver fileResolver) {
        final String displayValue = mParser.getAttributeValue("",
                XML_ATTR_DISPLAY_VALUE);
        final String subDisplayValue = mParser.getAttributeValue("",
                XML_ATTR_SUBDISPLAY_VALUE);
        final String path = mParser.getAttributeValue("", XML_ATTR_PATH);

        String fullPath = null;
        // A blank path keeps the node in its parent's folder; otherwise the path is appended with
        // a trailing separator, e.g. parent "tour/lisbon/" and path "food" give
        // "tour/lisbon/food/".
        if (path == null || path.trim().equals("")) {
            fullPath = parent.mFullPath;
        } else {
            fullPath = parent.mFullPath + path + mSeperator;
        }

        String fixedDisplayValue = displayValue;
        // A blank display_value shows the full path instead, e.g. "tour/lisbon/food/".
        if (displayValue == null || displayValue.trim().length() == 0) {
            fixedDisplayValue = fullPath;
        }

        final String strType = mParser.getAttributeValue("",
                XML_ATTR_SECTION_TYPE);
        final int sectionType = getSectionType(strType);

        TourDataSection tourDataNode;
        // map section
        if (sectionType == BaseTourData.ST_MAP) {
            tourDataNode = new TourDataMap(fixedDisplayValue, subDisplayValue, path,
                    fullPath, fileResolver);
        } else {
            tourDataNode = new TourDataSection(fixedDisplayValue, subDisplayValue, path,
                    fullPath, sectionType);
        }
        setSectionAttributes(tourDataNode);

        return tourDataNode;
    }

    /**
     * parse "ITEM_LIST" xml element
     */
    private TourDataItemList parseItemList(final TourDataNode parent,
                                           final FileResolver fileResolver) {
        final String displayValue = mParser.getAttributeValue("",
                XML_ATTR_DISPLAY_VALUE);
        final String subDisplayValue = mParser.getAttributeValue("",
                XML_ATTR_SUBDISPLAY_VALUE);
        final String path = mParser.getAttributeValue("", XML_ATTR_PATH);

        String fullPath = null;
        // Same path rule as parseSection: a blank path reuses the parent's folder, otherwise
        // parent path + path + separator.
        if (path == null || path.trim().equals("")) {
            fullPath = parent.mFullPath;
        } else {
            fullPath = parent.mFullPath + path + mSeperator;
        }

        String fixedDisplayValue = displayValue;
        if (displayValue == null || displayValue.trim().length() == 0) {
            fixedDisplayValue = fullPath;
        }

        final TourDataItemList tourDataNode = new TourDataItemList(
                fixedDisplayValue, subDisplayValue, path, fullPath);
        // Reads category from the same tag; a missing or unknown value gives CAT_NONE.
        setItemListAttributes(tourDataNode);

        return tourDataNode;
    }

    /**
     * parse "COMBINED_ITEM" xml element
     */
    private TourDataCombinedItem parseCombinedItem(final TourDataNode parent,
                                                   final FileResolver fileResolver) {
        final String displayValue = mParser.getAttributeValue("",
                XML_ATTR_DISPLAY_VALUE);
        final String subDisplayValue = mParser.getAttributeValue("",
                XML_ATTR_SUBDISPLAY_VALUE);
        final String path = mParser.getAttributeValue("", XML_ATTR_PATH);

        String fullPath = null;
        // Same path rule as sections and item lists.
        if (path == null || path.trim().equals("")) {
            fullPath = parent.mFullPath;
        } else {
            fullPath = parent.mFullPath + path + mSeperator;
        }

        String fixedDisplayValue = displayValue;
        if (displayValue == null || displayValue.trim().length() == 0) {
            fixedDisplayValue = fullPath;
        }

        final TourDataCombinedItem tourDataNode = new TourDataCombinedItem(
                fixedDisplayValue, subDisplayValue, path, fullPath);
        setCombinedItemAttributes(tourDataNode);

        // remove string in bracket of display_value
        String displayValueNonBracket = fixedDisplayValue;
        // Each bracket is searched on its own, ASCII first and then full-width, so mixed pairs
        // also match. Everything from the open bracket on is dropped and a space before it stays,
        // e.g. "Old Gate (East)" gives "Old Gate ". When the close bracket comes first, as in
        // "a)b(c", the value is kept whole.
        int openIndex = fixedDisplayValue.indexOf("(");
        if (openIndex == -1) {
            openIndex = fixedDisplayValue.indexOf("（");
        }
        int closeIndex = fixedDisplayValue.indexOf(")");
        if (closeIndex == -1) {
            closeIndex = fixedDisplayValue.indexOf("）");
        }
        if (openIndex != -1 && closeIndex != -1 && openIndex < closeIndex) {
            displayValueNonBracket = fixedDisplayValue.substring(0, openIndex);
        }
        tourDataNode.mDisplayValueNonBracket = displayValueNonBracket;

        return tourDataNode;
    }

    /**
     * parse "ITEM" xml element
     */
    private TourDataItem parseItem(final TourDataNode parent)
            throws XmlPullParserException, IOException {
        final String displayValue = mParser.getAttributeValue("",
                XML_ATTR_DISPLAY_VALUE);
        final String subDisplayValue = mParser.getAttributeValue("",
                XML_ATTR_SUBDISPLAY_VALUE);

        final String strItemType = mParser.getAttributeValue("",
                XML_ATTR_ITEM_TYPE);
        // getItemType recognises only text, html, image and location; any other item_type string
        // gives IT_NONE.
        final int itemType = getItemType(strItemType);

        String fixedDisplayValue = displayValue;
        // Items fall back to the literal "unknown", not to their path as containers do.
        if (fixedDisplayValue == null || fixedDisplayValue.trim().equals("")) {
            fixedDisplayValue = "unknown";
        }

        final String path = mParser.getAttributeValue("", XML_ATTR_PATH);

        String itemFullPath = null;
        String itemPath = null;
        // Unlike containers, a non-blank item path is appended without a trailing separator, e.g.
        // parent "tour/lisbon/food/" and "menu.html" give "tour/lisbon/food/menu.html"; a blank
        // path inherits both mFullPath and mPath from the parent.
        if (path == null || path.trim().length() == 0) {
            itemFullPath = parent.mFullPath;
            itemPath = parent.mPath;
        } else {
            itemFullPath = parent.mFullPath + path;
            itemPath = path;
        }

        final TourDataItem tourDataNode = new TourDataItem(fixedDisplayValue,
                subDisplayValue, itemPath, itemFullPath, itemType);
        // Attributes must be read before nextText, which moves the parser to the ITEM end tag.
        setItemAttributes(tourDataNode);

        // nextText requires ITEM to hold only text and throws XmlPullParserException on nested
        // elements, which drops the whole guide.
        tourDataNode.mText = mParser.nextText();

        // Whitespace-only text becomes null; other text is stored trimmed, e.g. "  Hours: 9-17 \n"
        // gives "Hours: 9-17".
        if (tourDataNode.mText != null && tourDataNode.mText.trim().length() == 0) {
            tourDataNode.mText = null;
        } else {
            tourDataNode.mText = tourDataNode.mText.trim();
        }

        return tourDataNode;
    }

    /**
     * guide attributes setup
     */
    private TourDataGuide setGuideAttributes(final TourDataGuide tourDataGuide) {
        // The icon path is relative to the guide's base path, e.g. "tour/lisbon/" + "icon.png".
        final String dirName = tourDataGuide.mFullPath;
        // icon path
        String value = mParser.getAttributeValue("", XML_ATTR_ICON_PATH);
        // Each optional attribute is copied only when it is non-blank; otherwise the field keeps
        // the value the constructor gave it.
        if (value != null && !value.trim().equals("")) {
            tourDataGuide.mIconFullPath = dirName + value;
        }
        // version
        value = mParser.getAttributeValue("", XML_ATTR_VERSION);
        if (value != null && !value.trim().equals("")) {
            tourDataGuide.mVersion = value;
        }
        // comment
        value = mParser.getAttributeValue("", XML_ATTR_COMMENT);
        if (value != null && !value.trim().equals("")) {
            tourDataGuide.mComment = value;
        }
        // lang
        value = mParser.getAttributeValue("", XML_ATTR_LANG);
        if (value != null && !value.trim().equals("")) {
            tourDataGuide.mLanguage = value;
        }
        // download_url
        value = mParser.getAttributeValue("", XML_ATTR_DOWNLOAD_URL);
        if (value != null && !value.trim().equals("")) {
            tourDataGuide.mDownloadUrl = value;
        }
        // web url
        value = mParser.getAttributeValue("", XML_ATTR_WEB_URL);
        if (value != null && !value.trim().equals("")) {
            tourDataGuide.mWebUrl = value;
        }

        // latitude
        value = mParser.getAttributeValue("", XML_ATTR_LAT);
        if (value != null && !value.trim().equals("")) {
            // parseDouble throws NumberFormatException on malformed input, which loadTourGuide
            // catches by dropping the guide.
            tourDataGuide.mLatitude = Double.parseDouble(value);
        }
        // longitude
        value = mParser.getAttributeValue("", XML_ATTR_LON);
        if (value != null && !value.trim().equals("")) {
            tourDataGuide.mLongitude = Double.parseDouble(value);
        }
        // city name
        value = mParser.getAttributeValue("", XML_ATTR_CITY_NAME);
        if (value != null && !value.trim().equals("")) {
            tourDataGuide.mCityName = value;
        } else {
            // A missing city_name falls back to the display value already resolved in parseGuide.
            tourDataGuide.mCityName = tourDataGuide.mDisplayValue;
        }
        // guide id
        value = mParser.getAttributeValue("", XML_ATTR_GUIDE_ID);
        if (value != null && !value.trim().equals("")) {
            // guide_id must be read before parent_guide_id, because the parent fallback below
            // copies mGuideId.
            tourDataGuide.mGuideId = Integer.parseInt(value);
        }
        // parent guide id
        value = mParser.getAttributeValue("", XML_ATTR_PARENT_GUIDE_ID);
        if (value != null && !value.trim().equals("")) {
            tourDataGuide.mParentGuideId = Integer.parseInt(value);
        } else {// if has no parent id, guide is its own parent
            tourDataGuide.mParentGuideId = tourDataGuide.mGuideId;
        }

        return tourDataGuide;
    }

    /**
     * only category attribute of ItemList
     */
    private TourDataItemList setItemListAttributes(
            final TourDataItemList tourDataItemList) {
        // A missing or unrecognised category maps to CAT_NONE.
        final String value = mParser.getAttributeValue("", XML_ATTR_CATEGORY);
        final int category = getCategory(value);
        tourDataItemList.mCategory = category;

        return tourDataItemList;
    }

    /**
     * section has none attributes
     */
    private TourDataSection setSectionAttributes(final TourDataSection tourDataNode) {
        // Returns the node unchanged; section_type and path are handled in parseSection.
        return tourDataNode;
    }

    /**
     * category, popup menu type and child guide id attributes of CombinedItem
     */
    private TourDataCombinedItem setCombinedItemAttributes(
            final TourDataCombinedItem tourDataCombinedItem) {
        // category
        String value = mParser.getAttributeValue("", XML_ATTR_CATEGORY);
        final int category = getCategory(value);
        tourDataCombinedItem.mCategory = category;
        // popup menu type
        value = mParser.getAttributeValue("", XML_ATTR_POPUP_MENU_TYPE);
        final int popupMenuType = getPopupMenuType(value);
        tourDataCombinedItem.mPopupMenuType = popupMenuType;

        // child guide id
        try {
            // Unlike the guide's numbers, a bad child_guide_id does not fail the guide: it is
            // logged and set to 0, so "" or "12a" both give 0, while a missing attribute leaves
            // the field as constructed.
            value = mParser.getAttributeValue("", XML_ATTR_CHILD_GUIDE_ID);
            if (value != null) {
                tourDataCombinedItem.mChildGuideId = Integer
                        .parseInt(value);
            }
        } catch (final NumberFormatException e) {
            Log.e(TAG, "Wrong format of child guide id");
            tourDataCombinedItem.mChildGuideId = 0;
        }

        return tourDataCombinedItem;
    }

    /**
     * address phone category lat lon attributes of Item
     */
    private TourDataItem setItemAttributes(final TourDataItem tourDataNode) {
        // category
        String value = mParser.getAttributeValue("", XML_ATTR_CATEGORY);
        // category is mapped as on lists and combined items; address and phone are copied only
        // when non-blank.
        final int category = getCategory(value);
        tourDataNode.mCategory = category;
        // address
        value = mParser.getAttributeValue("", XML_ATTR_ADDRESS);
        if (value != null && !value.trim().equals("")) {
            tourDataNode.mAddress = value;
        }
        // phone number
        value = mParser.getAttributeValue("", XML_ATTR_PHONE);
        if (value != null && !value.trim().equals("")) {
            tourDataNode.mPhone = value;
        }
        // latitude
        value = mParser.getAttributeValue("", XML_ATTR_LAT);
        if (value != null && !value.trim().equals("")) {
            // A malformed lat or lon throws NumberFormatException out to loadTourGuide, which
            // discards the whole guide.
            tourDataNode.mLatitude = Double.parseDouble(value);
        }
        // longitude
        value = mParser.getAttributeValue("", XML_ATTR_LON);
        if (value != null && !value.trim().equals("")) {
            tourDataNode.mLongitude = Double.parseDouble(value);
        }

        return tourDataNode;
    }

    /**
     * Each mapper returns a negative code of its family for a null or unrecognized string, for
     * example -50000 for guides and -40000 for sections. The screens compare against the same
     * BaseTourData names.
     */
    private int getGuideType(String strGuideType) {
        if (strGuideType == null) {
            return BaseTourData.GT_NONE;
        }

        // Matching is exact and case-sensitive, so "Main" gives GT_NONE; the other mappers below
        // follow the same rule.
        if (strGuideType.equals(XML_ATTR_VALUE_GT_MAIN)) {
            return BaseTourData.GT_MAIN;
        }
        if (strGuideType.equals(XML_ATTR_VALUE_GT_CHILD)) {
            return BaseTourData.GT_CHILD;
        }
        return BaseTourData.GT_NONE;
    }

    private int getSectionType(final String strSectionType) {
        if (strSectionType == null) {
            return BaseTourData.ST_NONE;
        }

        // Values are checked in a fixed order against exact lower-case strings; "information" here
        // is a section type, separate from the category spelled the same way.
        if (strSectionType.equals(XML_ATTR_VALUE_ST_IMPRESSION)) {
            return BaseTourData.ST_IMPRESSION;
        }

        if (strSectionType.equals(XML_ATTR_VALUE_ST_INFORMATION)) {
            return BaseTourData.ST_INFORMATION;
        }

        if (strSectionType.equals(XML_ATTR_VALUE_ST_RESTAURANT)) {
            return BaseTourData.ST_RESTAURANT;
        }

        if (strSectionType.equals(XML_ATTR_VALUE_ST_HOTEL)) {
            return BaseTourData.ST_HOTEL;
        }

        if (strSectionType.equals(XML_ATTR_VALUE_ST_TRAFFIC)) {
            return BaseTourData.ST_TRAFFIC;
        }

        if (strSectionType.equals(XML_ATTR_VALUE_ST_TRAVEL)) {
            return BaseTourData.ST_TRAVEL;
        }

        if (strSectionType.equals(XML_ATTR_VALUE_ST_ENTERTAINMENT)) {
            return BaseTourData.ST_ENTERTAINMENT;
        }

        if (strSectionType.equals(XML_ATTR_VALUE_ST_MORE)) {
            return BaseTourData.ST_MORE;
        }

        if (strSectionType.equals(XML_ATTR_VALUE_ST_SIGHT)) {
            return BaseTourData.ST_SIGHT;
        }

        if (strSectionType.equals(XML_ATTR_VALUE_ST_ROUTE)) {
            return BaseTourData.ST_ROUTE;
        }

        if (strSectionType.equals(XML_ATTR_VALUE_ST_MAP)) {
            return BaseTourData.ST_MAP;
        }

        return BaseTourData.ST_NONE;
    }

    private int getItemType(final String strFileType) {
        if (strFileType == null) {
            return BaseTourData.IT_NONE;
        }

        // The zoom_image, audio, video and button strings declared above are not checked here, so
        // they give IT_NONE.
        if (strFileType.equals(XML_ATTR_VALUE_IT_TEXT)) {
            return BaseTourData.IT_TEXT;
        }
        if (strFileType.equals(XML_ATTR_VALUE_IT_HTML)) {
            return BaseTourData.IT_HTML;
        }
        if (strFileType.equals(XML_ATTR_VALUE_IT_IMAGE)) {
            return BaseTourData.IT_IMAGE;
        }
        if (strFileType.equals(XML_ATTR_VALUE_IT_LOCATION)) {
            return BaseTourData.IT_LOCATION;
        }
        return BaseTourData.IT_NONE;
    }

    private int getCategory(final String strCategory) {
        if (strCategory == null) {
            return BaseTourData.CAT_NONE;
        }

        // key_information maps to CAT_QUICK_INFO; the other values map to the constant named after
        // them.
        if (strCategory.equals(XML_ATTR_VALUE_CAT_QUICK_INFORMATION)) {
            return BaseTourData.CAT_QUICK_INFO;
        }
        if (strCategory.equals(XML_ATTR_VALUE_CAT_INFORMATION)) {
            return BaseTourData.CAT_INFORMATION;
        }
        if (strCategory.equals(XML_ATTR_VALUE_CAT_INTRODUCTION)) {
            return BaseTourData.CAT_INTRODUCTION;
        }
        if (strCategory.equals(XML_ATTR_VALUE_CAT_MENU)) {
            return BaseTourData.CAT_MENU;
        }
        if (strCategory.equals(XML_ATTR_VALUE_CAT_AIRPORT)) {
            return BaseTourData.CAT_AIRPORT;
        }
        if (strCategory.equals(XML_ATTR_VALUE_CAT_RAILWAY)) {
            return BaseTourData.CAT_RAILWAY;
        }
        if (strCategory.equals(XML_ATTR_VALUE_CAT_BUS)) {
            return BaseTourData.CAT_BUS;
        }
        if (strCategory.equals(XML_ATTR_VALUE_CAT_METRO)) {
            return BaseTourData.CAT_METRO;
        }
        if (strCategory.equals(XML_ATTR_VALUE_CAT_TAXI)) {
            return BaseTourData.CAT_TAXI;
        }
        if (strCategory.equals(XML_ATTR_VALUE_CAT_FRONT_PAGE)) {
            return BaseTourData.CAT_FRONT_PAGE;
        }
        if (strCategory.equals(XML_ATTR_VALUE_CAT_PAGE_1)) {
            return BaseTourData.CAT_PAGE_1;
        }
        if (strCategory.equals(XML_ATTR_VALUE_CAT_PAGE_2)) {
            return BaseTourData.CAT_PAGE_2;
        }
        if (strCategory.equals(XML_ATTR_VALUE_CAT_PAGE_3)) {
            return BaseTourData.CAT_PAGE_3;
        }
        return BaseTourData.CAT_NONE;
    }

    private int getPopupMenuType(final String strPopupMenuType) {
        if (strPopupMenuType == null) {
            return BaseTourData.PMIT_NONE;
        }

        // Strings such as "hotel" or "introduction" map to popup menu constants here and to
        // section or category constants elsewhere, depending on which attribute was read.
        if (strPopupMenuType.equals(XML_ATTR_VALUE_POPUP_MENU_INTRODUCTION)) {
            return BaseTourData.PMIT_INTRODUCTION;
        }
        if (strPopupMenuType.equals(XML_ATTR_VALUE_POPUP_MENU_HOTEL)) {
            return BaseTourData.PMIT_HOTEL;
        }
        if (strPopupMenuType.equals(XML_ATTR_VALUE_POPUP_MENU_TRANSPORT)) {
            return BaseTourData.PMIT_TRANSPORT;
        }
        if (strPopupMenuType.equals(XML_ATTR_VALUE_POPUP_MENU_ROUTE)) {
            return BaseTourData.PMIT_ROUTE;
        }
        if (strPopupMenuType.equals(XML_ATTR_VALUE_POPUP_MENU_SEASON)) {
            return BaseTourData.PMIT_SEASON;
        }
        if (strPopupMenuType.equals(XML_ATTR_VALUE_POPUP_MENU_TIPS)) {
            return BaseTourData.PMIT_TIPS;
        }
        return BaseTourData.PMIT_NONE;
    }

    private void addToNavList(final TourDataNode tourDataNode) {
        // Only nodes flagged mIsMapLinkable are kept for findTourNode.
        if (tourDataNode.mIsMapLinkable) {
            mMapLinkList.add(tourDataNode);
        }
        // The static counter is pre-incremented, so the very first node gets 100001; the id is
        // also the node's key in mIdNodeMap.
        tourDataNode.mId = ++TOUR_NODE_ID_COUNT;
        mIdNodeMap.put(tourDataNode.mId, tourDataNode);
    }

    public TourDataNode findTourNode(final String displayName) {
        TourDataNode tourDataNode = null;
        for (final TourDataNode tNode : mMapLinkList) {
            // Returns the first map-linkable node, in parse order, whose display value occurs
            // inside displayName, e.g. "Old Gate East" matches a node named "Old Gate"; returns
            // null if none matches.
            if (displayName.contains(tNode.mDisplayValue)) {
                tourDataNode = tNode;
                break;
            }
        }

        return tourDataNode;
    }

    /**
     * 返回文件流
     */
    public InputStream getInputStream(final String pathName) {
        // Derives the guide key from the path: ROOT_DIR + "lisbon/food/a.jpg" gives "lisbon",
        // "tour/lisbon/x.html" gives "lisbon", and ROOT_DIR + "lisbon.zip/a.jpg" gives
        // "lisbon.zip". The resolver then receives the full, unchanged pathName.
        String fileName = pathName.replaceFirst(ROOT_DIR, "");
        if (fileName.startsWith(TOUR + mSeperator)) {
            fileName = fileName.substring(TOUR.length() + 1);
        }
        final int index = fileName.indexOf(mSeperator);
        if (index != -1) {
            fileName = fileName.substring(0, index);
        }
        // Null when the key names no loaded guide.
        final FileResolver fileResolver = mTourFileResolverMap.get(fileName);
        if (fileResolver != null) {
            return fileResolver.getInputStream(pathName);
        }
        return null;
    }

    /**
     * 返回文件列表。如果路径不是已加载的旅游指南，返回null
     * @param pathName
     *            文件夹路径并以'/'结尾
     * @param extentionName
     *            可为null
     */
    public String[] getFileList(final String pathName, final String extentionName) {
        // Same key derivation as getInputStream; the resolver gets the unchanged pathName.
        String fileName = pathName.replaceFirst(ROOT_DIR, "");
        if (fileName.startsWith(TOUR + mSeperator)) {
            fileName = fileName.substring(TOUR.length() + 1);
        }
        final int index = fileName.indexOf(mSeperator);
        if (index != -1) {
            fileName = fileName.substring(0, index);
        }
        final FileResolver fileResolver = mTourFileResolverMap.get(fileName);
        if (fileResolver != null) {
            return fileResolver.getFileList(pathName, extentionName);
        }
        return null;
    }

    /**
     * The key is the first segment after ROOT_DIR, or after "tour/" for an assets guide. The full,
     * unchanged fileName is passed on to the resolver.
     */
    public String getAudioFilePath(String fileName) {
        String key = fileName.replaceFirst(ROOT_DIR, "");
        if (key.startsWith(TOUR + mSeperator)) {
            key = key.substring(TOUR.length() + 1);
        }
        int index = key.indexOf(mSeperator);
        if (index != -1) {
            key = key.substring(0, index);
        }
        FileResolver fileResolver = mTourFileResolverMap
                .get(key);
        // Null when the key names no loaded guide.
        if (fileResolver != null) {
            return fileResolver.getAudioFilePath(fileName);
        } else {
            return null;
        }
    }

    public InputStream getAudioFileStream(String pathName) {
        InputStream inputStream = null;
        // Unlike the other lookups, this one expects the key as the first segment with no ROOT_DIR
        // or "tour/" prefix, and passes only the rest of the path: "lisbon.zip/audio/a.mp3" sends
        // "audio/a.mp3" to that guide's resolver. It returns null when there is no separator or no
        // matching guide.
        int index = pathName.indexOf(mSeperator);
        if (index != -1) {
            String key = pathName.substring(0, index);
            String fileName = pathName.substring(index + 1);
            FileResolver fileResolver = mTourFileResolverMap
                    .get(key);
            if (fileResolver != null) {
                inputStream = fileResolver.getInputStream(fileName,
                        524288);
            }
        }
        return inputStream;
    }
}
